/*
 * Data access for person-position staffing dimension records (haos_orgpersonstaffinfo), each
 * linked to an orgperson, an orgteam and a person. Reads by orgperson return every record or only
 * those with status "1". The org and person reads keep records whose leffdt is on or after a start
 * date and select a fixed six-field list. getEmptyDynWithId builds a bare object of any entity
 * type carrying only an id, for use as a reference value. Writes save records as given and delete
 * by id.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员任职编制维度（haos_orgpersonstaffinfo）：任职经历按编制维度拆分后的记录
 */
public class OrgPersonStaffInfoRepository {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgpersonstaffinfo");

    private static class Instance {
        private static final OrgPersonStaffInfoRepository INSTANCE = new OrgPersonStaffInfoRepository();
    }

    public static OrgPersonStaffInfoRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 只带id的空对象（作为基础资料引用传递）
     */
    public DynamicObject getEmptyDynWithId(String entityName, Long id) {
        // The object takes the type of entityName, which can be any entity, not only
        // haos_orgpersonstaffinfo; nothing but id is set on it.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        dyn.set("id", id);
        return dyn;
    }

    public DynamicObject[] queryPersonStaffInfoByDepEmpIds(List<Long> depEmpIds) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("orgperson", "in", depEmpIds)});
    }

    /**
     * 任职经历当前有效的记录
     */
    public DynamicObject[] queryEffectDataByDepempId(List<Long> depEmpIds) {
        QFilter filter = new QFilter("orgperson", "in", depEmpIds);
        filter.and("status", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public DynamicObject[] queryPersonStaffInfoById(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 使用组织在开始日期及以后仍有效的记录
     */
    public DynamicObject[] queryByOrgIdListAndDate(List<Long> useOrgIds, Date startDate) {
        QFilter filter = new QFilter("orgteam", "in", useOrgIds);
        // Only the end date is checked, so records that start after startDate are kept too: with
        // startDate on day 5, a record running from day 8 to day 20 matches, while one ending on
        // day 4 does not.
        filter.and("leffdt", ">=", startDate);
        return serviceHelper.query("id, orgperson, orgteam, person, effdt, leffdt", new QFilter[]{filter});
    }

    /**
     * 人员在开始日期及以后仍有效的记录
     */
    public DynamicObject[] queryByPersonIdListAndDate(List<Long> personIds, Date startDate) {
        QFilter filter = new QFilter("person", "in", personIds);
        filter.and("leffdt", ">=", startDate);
        return serviceHelper.query("id, orgperson, orgteam, person, effdt, leffdt", new QFilter[]{filter});
    }

    public void save(DynamicObject[] dys) {
        serviceHelper.save(dys);
    }

    public void delete(List<Long> ids) {
        serviceHelper.deleteByFilter(new QFilter("id", "in", ids));
    }
}
