// Stand-in of the HR platform's history-model controller: stores the versions it is given.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public class HisModelController {
    public static final String SUCCESS = "200";
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return new HisResponse<>(SUCCESS, save(param));
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        if (params.getListHisVersionParamBo() != null) {
            for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
                data.getVersionChangeRespDataList().add(save(param));
            }
        }
        return new HisResponse<>(SUCCESS, data);
    }

    /**
     * Saves the rows of one parameter under its entity, in order, and answers with the rows saved:
     * <ul>
     * <li>a row without boid, or with boid = id when first-version ids or customized values are given, starts a new
     * business object: it is saved as the current version (boid = its id, iscurrentversion "1", datastatus "1" when
     * unset), and its first version is saved beside it (id = the first-version id or a new id, iscurrentversion "0",
     * with the customized values);</li>
     * <li>a row of an existing business object under an id of its own is saved as one of its versions
     * (iscurrentversion "0");</li>
     * <li>any other row (the current version itself) is saved as given.</li>
     * </ul>
     */
    private VersionChangeRespData save(HisVersionParamBo param) {
        String entity = param.getEntityNumber();
        DynamicObject[] dyns = param.getHisDyns() == null ? new DynamicObject[0] : param.getHisDyns();
        long[] firstIds = param.getFirstVersionIds();
        List<Map<String, Object>> customized = param.getCustomizedFieldValues();
        List<DynamicObject> saved = new ArrayList<>();
        for (int i = 0; i < dyns.length; i++) {
            DynamicObject row = asEntity(dyns[i], entity);
            long firstId = firstIds != null && i < firstIds.length ? firstIds[i] : 0L;
            Map<String, Object> custom = customized != null && i < customized.size() ? customized.get(i) : null;
            long boId = row.getLong("boid");
            boolean newBo = boId == 0L || (firstId != 0L || custom != null) && boId == row.getLong("id");
            if (newBo) {
                EntityStore.save(row);
                row.set("boid", row.getPkValue());
                row.set("iscurrentversion", "1");
                if (row.getString("datastatus") == null || row.getString("datastatus").isEmpty()) {
                    row.set("datastatus", "1");
                }
            } else if (boId != row.getLong("id")) {
                row.set("iscurrentversion", "0");
            }
            EntityStore.save(row);
            saved.add(row);
            if (newBo) {
                DynamicObject first = asEntity(row, entity);
                first.set("id", firstId != 0L ? firstId : ID.genLongId());
                first.set("iscurrentversion", "0");
                if (custom != null) {
                    custom.forEach(first::set);
                }
                EntityStore.save(first);
                saved.add(first);
            }
        }
        return new VersionChangeRespData(entity, saved.toArray(new DynamicObject[0]));
    }

    private static DynamicObject asEntity(DynamicObject source, String entity) {
        DynamicObject row = new DynamicObject(EntityRegistry.get(entity));
        for (String name : source.valueNames()) {
            row.set(name, source.get(name));
        }
        return row;
    }

    public void disableOrEnableBo(HisEnableParamBo param) {
        HisBaseBo base = param.getHisBaseBo();
        for (DynamicObject row : EntityStore.find(base.getEntityNumber(), new QFilter("boid", "in", base.getBoIdList()))) {
            row.set("enable", param.isDisabled() ? "0" : "1");
            EntityStore.save(row);
        }
    }

    public void deleteBo(HisBaseBo base) {
        EntityStore.delete(base.getEntityNumber(), new QFilter("boid", "in", base.getBoIdList()));
    }
}
