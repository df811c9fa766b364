// Stand-in of the platform's org service: records the orgs it is given as platform org rows (bos_org, bos_adminorg_structure in view "01").
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";
    private static final String STRUCT = "bos_adminorg_structure";
    private static final String VIEW = "bos_org_viewschema";

    public static void add(List<OrgParam> params) {
        params.forEach(OrgUnitServiceHelper::addOne);
    }

    public static void add(OrgParam param) {
        addOne(param);
    }

    public static void addOrUpdate(List<OrgParam> params) {
        for (OrgParam p : params) {
            long id = p.getId() != 0 ? p.getId() : p.getCustomOrgId();
            if (id != 0 && EntityStore.loadOne(ORG, id) != null) {
                p.setId(id);
                updateOne(p);
            } else {
                addOne(p);
            }
        }
    }

    public static void update(List<OrgParam> params) {
        params.forEach(OrgUnitServiceHelper::updateOne);
    }

    public static void update(OrgParam param) {
        updateOne(param);
    }

    public static void freeze(List<OrgParam> params) {
        params.forEach(p -> setFreeze(p, true));
    }

    public static void unFreeze(List<OrgParam> params) {
        params.forEach(p -> setFreeze(p, false));
    }

    private static void addOne(OrgParam p) {
        if (StringUtils.isEmpty(p.getNumber())) {
            fail(p, "number is empty");
            return;
        }
        if (!EntityStore.find(ORG, new QFilter("number", "=", p.getNumber())).isEmpty()) {
            fail(p, "number " + p.getNumber() + " exists");
            return;
        }
        long id = p.getCustomOrgId() != 0 ? p.getCustomOrgId() : ID.genLongId();
        if (EntityStore.loadOne(ORG, id) != null) {
            fail(p, "org " + id + " exists");
            return;
        }
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject(ORG);
        org.set("id", id);
        org.set("enable", "1");
        EntityStore.save(fill(org, p));
        DynamicObject struct = BusinessDataServiceHelper.newDynamicObject(STRUCT);
        struct.set("org", id);
        struct.set("view", adminViewId());
        struct.set("isfreeze", Boolean.FALSE);
        struct.set("parent", p.getParentId() == 0 ? null : p.getParentId());
        EntityStore.save(struct);
        p.setId(id);
        p.setSuccess(true);
    }

    private static void updateOne(OrgParam p) {
        DynamicObject org = EntityStore.loadOne(ORG, p.getId());
        if (org == null) {
            fail(p, "org " + p.getId() + " not found");
            return;
        }
        EntityStore.save(fill(org, p));
        for (DynamicObject struct : structRows(p.getId())) {
            struct.set("parent", p.getParentId() == 0 ? null : p.getParentId());
            EntityStore.save(struct);
        }
        p.setSuccess(true);
    }

    private static void setFreeze(OrgParam p, boolean freeze) {
        List<DynamicObject> rows = structRows(p.getId());
        if (rows.isEmpty()) {
            fail(p, "org " + p.getId() + " not found");
            return;
        }
        for (DynamicObject struct : rows) {
            struct.set("isfreeze", freeze);
            EntityStore.save(struct);
        }
        p.setSuccess(true);
    }

    private static DynamicObject fill(DynamicObject org, OrgParam p) {
        org.set("number", p.getNumber());
        org.set("name", p.getName());
        org.set("parent", p.getParentId() == 0 ? null : p.getParentId());
        org.set("description", p.getDescription());
        if (p.getOrgPatternId() != 0) {
            org.set("orgpattern", p.getOrgPatternId());
        }
        return org;
    }

    private static List<DynamicObject> structRows(long orgId) {
        if (orgId == 0) {
            return Collections.emptyList();
        }
        return EntityStore.find(STRUCT, new QFilter("org", "=", orgId), new QFilter("view.number", "=", "01"));
    }

    private static long adminViewId() {
        List<DynamicObject> views = EntityStore.find(VIEW, new QFilter("number", "=", "01"));
        if (!views.isEmpty()) {
            return views.get(0).getLong("id");
        }
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject(VIEW);
        view.set("number", "01");
        EntityStore.save(view);
        return view.getLong("id");
    }

    private static void fail(OrgParam p, String msg) {
        p.setSuccess(false);
        p.setMsg(msg);
    }
}
