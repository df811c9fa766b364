// Stand-in of the HR platform's history-model controller: keeps versions as a history model does.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
        VersionChangeRespData data = call.save(param);
        call.finish();
        return new HisResponse<>(SUCCESS, data);
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        Call call = new Call();
        if (params.getListHisVersionParamBo() != null) {
            for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
                data.getVersionChangeRespDataList().add(call.save(param));
            }
        }
        call.finish();
        return new HisResponse<>(SUCCESS, data);
    }

    /**
     * One call: the ids its versions took, and per business object (by table and boid) its history versions as
     * stored before the call (rows other than the current row id = boid) and the versions the call saved.
     */
    private static final class Call {
        private final Set<String> ids = new HashSet<>();
        private final Map<String, Bo> bos = new LinkedHashMap<>();

        /**
         * Saves the rows of one parameter under its entity, in order, and answers with the rows saved:
         * <ul>
         * <li>a row without boid, or with boid = id when first-version ids or customized values are given, starts a
         * new business object: it is saved as its current row (boid = its id), and its first version beside it (id =
         * the first-version id or a new id, with the customized values);</li>
         * <li>a row of an existing business object under an id of its own is saved as one of its versions; an id that
         * an earlier version of the call took, or none, is replaced by a new id;</li>
         * <li>any other row (the current row itself) is saved as given.</li>
         * </ul>
         * New business objects and versions get datastatus "1" when unset.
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
                if ((newBo || boId != row.getLong("id"))
                        && (row.getString("datastatus") == null || row.getString("datastatus").isEmpty())) {
                    row.set("datastatus", "1");
                }
                if (newBo) {
                    EntityStore.save(row);
                    row.set("boid", row.getPkValue());
                    setCurrent(row, true);
                    EntityStore.save(row);
                    saved.add(row);
                    DynamicObject first = asEntity(row, entity);
                    first.set("id", firstId);
                    if (custom != null) {
                        custom.forEach(first::set);
                    }
                    bo(entity, row.getLong("id")).created = true;
                    saved.add(version(entity, first));
                } else if (boId != row.getLong("id")) {
                    saved.add(version(entity, row));
                } else {
                    EntityStore.save(row);
                    saved.add(row);
                }
            }
            return new VersionChangeRespData(entity, saved.toArray(new DynamicObject[0]));
        }

        private Bo bo(String entity, long boId) {
            return bos.computeIfAbsent(key(entity, boId), k -> new Bo(entity, boId));
        }

        /** Saves a version of its business object under an id no other version of the call took. */
        private DynamicObject version(String entity, DynamicObject row) {
            Bo bo = bo(entity, row.getLong("boid"));
            if (row.getLong("id") == 0L || !ids.add(key(entity, row.getLong("id")))) {
                row.set("id", ID.genLongId());
                ids.add(key(entity, row.getLong("id")));
            }
            setCurrent(row, false);
            row.set("hisversion", String.valueOf(++bo.hisVersion));
            EntityStore.save(row);
            bo.versions.add(row);
            return row;
        }

        /**
         * The versions saved win over the stored history versions of their business object in their date ranges:
         * each stored version keeps the parts of its range that none of them covers (the first part under its id,
         * unless a saved version took that id, the others as new versions), and is deleted when they cover it all.
         * Then the current row of a business object that existed before the call takes the values of the version
         * in effect today.
         */
        private void finish() {
            for (Bo bo : bos.values()) {
                for (DynamicObject stored : bo.stored) {
                    List<LocalDate[]> rest = bo.uncovered(stored);
                    boolean ownId = !ids.contains(key(bo.entity, stored.getLong("id")));
                    if (rest == null || ownId && rest.size() == 1 && rest.get(0)[0].equals(day(stored, "bsed"))
                            && rest.get(0)[1].equals(day(stored, "bsled"))) {
                        continue;
                    }
                    if (ownId && rest.isEmpty()) {
                        EntityStore.delete(bo.entity, Collections.singletonList(stored.getPkValue()));
                    }
                    for (int i = 0; i < rest.size(); i++) {
                        DynamicObject part = i == 0 && ownId ? stored : asEntity(stored, bo.entity);
                        if (part != stored) {
                            part.set("id", ID.genLongId());
                            part.set("hisversion", String.valueOf(++bo.hisVersion));
                        }
                        part.set("bsed", toDate(rest.get(i)[0]));
                        part.set("bsled", toDate(rest.get(i)[1]));
                        EntityStore.save(part);
                    }
                }
                if (!bo.created) {
                    bo.refreshCurrent();
                }
            }
        }
    }

    /** A business object touched by a call. */
    private static final class Bo {
        private final String entity;
        private final long boId;
        private final List<DynamicObject> stored = new ArrayList<>();
        private final List<DynamicObject> versions = new ArrayList<>();
        private long hisVersion;
        private boolean created;

        private Bo(String entity, long boId) {
            this.entity = entity;
            this.boId = boId;
            for (DynamicObject row : EntityStore.find(entity, new QFilter("boid", "=", boId))) {
                hisVersion = Math.max(hisVersion, row.getLong("hisversion"));
                if (row.getLong("id") != boId) {
                    stored.add(row);
                }
            }
        }

        /** The day ranges (both ends included) of a stored version that no saved version covers; null without range. */
        private List<LocalDate[]> uncovered(DynamicObject row) {
            LocalDate from = day(row, "bsed");
            LocalDate end = day(row, "bsled");
            if (from == null || end == null) {
                return null;
            }
            List<LocalDate[]> rest = new ArrayList<>();
            List<DynamicObject> pieces = new ArrayList<>(versions);
            pieces.removeIf(piece -> day(piece, "bsed") == null || day(piece, "bsled") == null);
            pieces.sort(Comparator.comparing(piece -> day(piece, "bsed")));
            for (DynamicObject piece : pieces) {
                LocalDate start = day(piece, "bsed");
                if (start.isAfter(from) && !from.isAfter(end)) {
                    rest.add(new LocalDate[] {from, start.minusDays(1).isBefore(end) ? start.minusDays(1) : end});
                }
                LocalDate next = day(piece, "bsled").plusDays(1);
                from = next.isAfter(from) ? next : from;
            }
            if (!from.isAfter(end)) {
                rest.add(new LocalDate[] {from, end});
            }
            return rest;
        }

        /** The current row (id = boid) takes the values of the version in effect today, if both exist. */
        private void refreshCurrent() {
            LocalDate today = LocalDate.now();
            DynamicObject now = null;
            for (DynamicObject row : EntityStore.find(entity, new QFilter("boid", "=", boId))) {
                if (row.getLong("id") != boId && day(row, "bsed") != null && !day(row, "bsed").isAfter(today)
                        && (day(row, "bsled") == null || !day(row, "bsled").isBefore(today))
                        && (now == null || day(row, "bsed").isAfter(day(now, "bsed")))) {
                    now = row;
                }
            }
            if (now == null || EntityStore.loadOne(entity, boId) == null) {
                return;
            }
            DynamicObject current = new DynamicObject(EntityRegistry.get(entity));
            for (String name : now.valueNames()) {
                if (!"id".equals(name) && !"boid".equals(name) && !"iscurrentversion".equals(name)) {
                    current.set(name, now.get(name));
                }
            }
            current.set("id", boId);
            EntityStore.save(current);
        }
    }

    /** iscurrentversion in its field's kind: a Boolean on a boolean field, else "1"/"0". */
    private static void setCurrent(DynamicObject row, boolean current) {
        DynamicProperty prop = row.getDynamicObjectType().getProperty("iscurrentversion");
        boolean kindBoolean = prop != null && "boolean".equals(prop.getKind());
        row.set("iscurrentversion", kindBoolean ? (Object) current : current ? "1" : "0");
    }

    private static DynamicObject asEntity(DynamicObject source, String entity) {
        DynamicObject row = new DynamicObject(EntityRegistry.get(entity));
        for (String name : source.valueNames()) {
            row.set(name, source.get(name));
        }
        return row;
    }

    /** Entities that share a table share ids and business objects. */
    private static String key(String entity, long id) {
        return EntityRegistry.get(entity).getTableName().toLowerCase(Locale.ROOT) + "#" + id;
    }

    private static LocalDate day(DynamicObject row, String field) {
        Date date = row.getDate(field);
        return date == null ? null : new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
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
