// Stand-in of the HR platform's history-model controller: stores the versions it is given.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        Call call = new Call();
        VersionChangeRespData data = save(param, call);
        call.trimSources();
        return new HisResponse<>(SUCCESS, data);
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        Call call = new Call();
        if (params.getListHisVersionParamBo() != null) {
            for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
                data.getVersionChangeRespDataList().add(save(param, call));
            }
        }
        call.trimSources();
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
     * A row whose {@code sourcevid} names a stored history version (iscurrentversion not "1", with a range) is a
     * piece of that version; a row whose {@code sourcevid} names a piece saved earlier in the same call is a piece
     * of that piece's source. A piece whose id is its source's id, or an id already saved earlier in the same call,
     * gets a new id, so each piece becomes a version of its own under the rules above. When the call ends, each
     * source keeps only the part of its range (as it was before the call) that none of its pieces covers: it is
     * trimmed to the first uncovered part, any later uncovered part is saved as a copy under a new id, and it is
     * deleted when its pieces cover it fully.
     */
    private VersionChangeRespData save(HisVersionParamBo param, Call call) {
        String entity = param.getEntityNumber();
        DynamicObject[] dyns = param.getHisDyns() == null ? new DynamicObject[0] : param.getHisDyns();
        long[] firstIds = param.getFirstVersionIds();
        List<Map<String, Object>> customized = param.getCustomizedFieldValues();
        List<DynamicObject> saved = new ArrayList<>();
        for (int i = 0; i < dyns.length; i++) {
            DynamicObject row = asEntity(dyns[i], entity);
            call.takePiece(entity, row);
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
            call.saved.add(key(entity, row.getLong("id")));
            saved.add(row);
            if (newBo) {
                DynamicObject first = asEntity(row, entity);
                first.set("id", firstId != 0L ? firstId : ID.genLongId());
                first.set("iscurrentversion", "0");
                if (custom != null) {
                    custom.forEach(first::set);
                }
                EntityStore.save(first);
                call.saved.add(key(entity, first.getLong("id")));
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

    private static String key(String entity, long id) {
        return entity + "#" + id;
    }

    /** What one call has saved, and the history versions its pieces came from. */
    private static final class Call {
        private final Set<String> saved = new HashSet<>();
        private final Map<String, Source> sources = new LinkedHashMap<>();
        private final Map<String, Source> pieceSources = new HashMap<>();

        private void takePiece(String entity, DynamicObject row) {
            long sourceVid = row.getLong("sourcevid");
            if (sourceVid == 0L) {
                return;
            }
            Source source = pieceSources.get(key(entity, sourceVid));
            if (source == null) {
                source = sources.get(key(entity, sourceVid));
            }
            if (source == null) {
                DynamicObject stored = EntityStore.loadOne(entity, sourceVid);
                if (stored == null || stored.getBoolean("iscurrentversion") || stored.getDate("bsed") == null
                        || stored.getDate("bsled") == null) {
                    return;
                }
                source = new Source(entity, stored);
                sources.put(key(entity, sourceVid), source);
            }
            long id = row.getLong("id");
            if (id == sourceVid || saved.contains(key(entity, id))) {
                row.set("id", ID.genLongId());
            }
            source.pieces.add(row);
            pieceSources.put(key(entity, row.getLong("id")), source);
        }

        private void trimSources() {
            for (Source source : sources.values()) {
                List<LocalDate[]> rest = source.uncovered();
                if (rest.isEmpty()) {
                    EntityStore.delete(source.entity, Collections.singletonList(source.row.getPkValue()));
                }
                for (int i = 0; i < rest.size(); i++) {
                    DynamicObject part = i == 0 ? source.row : asEntity(source.row, source.entity);
                    if (i > 0) {
                        part.set("id", ID.genLongId());
                    }
                    part.set("bsed", toDate(rest.get(i)[0]));
                    part.set("bsled", toDate(rest.get(i)[1]));
                    EntityStore.save(part);
                }
            }
        }
    }

    private static final class Source {
        private final String entity;
        private final DynamicObject row;
        private final List<DynamicObject> pieces = new ArrayList<>();

        private Source(String entity, DynamicObject row) {
            this.entity = entity;
            this.row = row;
        }

        /** The day ranges (both ends included) of the source that no piece covers, in order. */
        private List<LocalDate[]> uncovered() {
            List<LocalDate[]> rest = new ArrayList<>();
            LocalDate from = toLocalDate(row.getDate("bsed"));
            LocalDate end = toLocalDate(row.getDate("bsled"));
            pieces.sort(Comparator.comparing(piece -> piece.getDate("bsed")));
            for (DynamicObject piece : pieces) {
                LocalDate start = toLocalDate(piece.getDate("bsed"));
                if (start.isAfter(from) && !from.isAfter(end)) {
                    rest.add(new LocalDate[] {from, start.minusDays(1).isBefore(end) ? start.minusDays(1) : end});
                }
                LocalDate next = toLocalDate(piece.getDate("bsled")).plusDays(1);
                from = next.isAfter(from) ? next : from;
            }
            if (!from.isAfter(end)) {
                rest.add(new LocalDate[] {from, end});
            }
            return rest;
        }
    }

    private static LocalDate toLocalDate(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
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
