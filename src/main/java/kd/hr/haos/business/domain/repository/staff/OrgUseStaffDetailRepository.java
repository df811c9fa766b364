/*
 * Data access for use-org staffing occupation records (haos_orgusestaffdetail). Most reads select
 * the shared BASE_FIELDS list and filter on personstaffinfo or orgperson, with or without a status
 * or stafftype condition. The read by id loads whole records instead, and the occupation read by
 * bo takes its own fields. Writes save records as given and delete by id.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 控制主属（使用组织编制占用，haos_orgusestaffdetail）
 * status: "0" 预占, "1" 生效, "2" 被释放截断, "-1" 未生效; stafftype: "1" 占用, "2" 在途占用, "3"/"4" 释放
 */
public class OrgUseStaffDetailRepository {

    /**
     * Shared by four of the queries, so adding a column here widens all of them at once.
     */
    private static final String BASE_FIELDS = "id, bo, useorg, useorgdetail, personstaffinfo, orgperson, status, stafftype, effdt, leffdt";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgusestaffdetail");

    private static class Instance {
        private static final OrgUseStaffDetailRepository INSTANCE = new OrgUseStaffDetailRepository();
    }

    public static OrgUseStaffDetailRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 人员编制信息的生效占用
     */
    public DynamicObject[] queryEffStaffByStaffPersonId(List<Long> staffPersonIds) {
        QFilter filter = new QFilter("personstaffinfo", "in", staffPersonIds);
        filter.and("status", "=", "1");
        return serviceHelper.query(BASE_FIELDS, new QFilter[]{filter});
    }

    /**
     * 任职经历的生效占用
     */
    public DynamicObject[] queryEffStaffInfoByDepId(List<Long> depEmpIds) {
        QFilter filter = new QFilter("orgperson", "in", depEmpIds);
        filter.and("status", "=", "1");
        return serviceHelper.query(BASE_FIELDS, new QFilter[]{filter});
    }

    /**
     * 占用明细的占用数据（未生效的除外），date 为空时不按日期过滤
     */
    public DynamicObject[] queryOccupyUseStaffInfoByBOId(String fields, Date date, Set<Long> boIds) {
        QFilter filter = new QFilter("bo", "in", boIds);
        // Rows of every stafftype are kept and only status "-1" is dropped; when a date is given,
        // both the effdt and leffdt bounds are inclusive.
        filter.and("status", "!=", "-1");
        if (date != null) {
            filter.and("effdt", "<=", date);
            filter.and("leffdt", ">=", date);
        }
        return serviceHelper.query("id, " + fields, new QFilter[]{filter});
    }

    /**
     * 任职经历的指定占用类型（如释放中 "3"/"4"）的占用
     */
    public DynamicObject[] queryAllOrgUseStaffByPersonStaffInfoIds(List<Long> depEmpIds, String[] staffTypes) {
        // Filters on orgperson, the same key as queryEffStaffInfoByDepId, and applies no status
        // condition, so rows of any status with the given types are returned.
        QFilter filter = new QFilter("orgperson", "in", depEmpIds);
        filter.and("stafftype", "in", staffTypes);
        return serviceHelper.query(BASE_FIELDS, new QFilter[]{filter});
    }

    public DynamicObject[] queryOrgUseStaffByUidList(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 任职经历的占用，staffTypes 为空时不按占用类型过滤
     */
    public DynamicObject[] queryUseStaffInfoByDepempIdInStaffType(List<Long> depEmpIds, List<String> staffTypes) {
        QFilter filter = new QFilter("orgperson", "in", depEmpIds);
        // Only null skips the stafftype condition; an empty list still adds it.
        if (staffTypes != null) {
            filter.and("stafftype", "in", staffTypes);
        }
        return serviceHelper.query(BASE_FIELDS, new QFilter[]{filter});
    }

    public void save(DynamicObject[] dys) {
        serviceHelper.save(dys);
    }

    public void delete(List<Long> ids) {
        serviceHelper.deleteByFilter(new QFilter("id", "in", ids));
    }
}
