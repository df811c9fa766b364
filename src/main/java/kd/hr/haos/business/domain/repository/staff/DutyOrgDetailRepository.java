/*
 * Data access for haos_dutyorgdetail through one HRBaseServiceHelper. Most reads add enable = 1
 * and datastatus = 1, while queryOriginalArray applies only the filters the caller passes.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.occupy.bean.QueryStaffDetailParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制责任组织明细数据访问层
 */
public class DutyOrgDetailRepository {

    private HRBaseServiceHelper serviceHelper;

    private static class StaffDutyOrgDetailInstance {
        private static DutyOrgDetailRepository INSTANCE = new DutyOrgDetailRepository();
    }

    public static DutyOrgDetailRepository getInstance() {
        return StaffDutyOrgDetailInstance.INSTANCE;
    }

    /**
     * Each instance creates its own helper; getInstance returns the shared instance from the
     * holder class.
     */
    public DutyOrgDetailRepository() {
        serviceHelper = new HRBaseServiceHelper("haos_dutyorgdetail");
    }

    /**
     * 查询编制责任组织明细原始数据
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 按条件加载启用且生效中的责任组织明细
     */
    public DynamicObject[] loadDutyOrgDetailByFilter(QFilter filter) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // The caller's filter is combined with the enable and data-status conditions, and full
        // objects are loaded.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{enableFilter, dataStatusFilter, filter});
    }

    /**
     * 按编制方案查询启用的责任组织明细
     */
    public DynamicObject[] queryOriginalByStaff(String selectFields, long staffId) {
        QFilter staffFilter = new QFilter("staff", "=", staffId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Only the selected fields of the active details of one staff plan.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{staffFilter, enableFilter, dataStatusFilter});
    }

    /**
     * 按责任组织查询查询日期所在编制年度的包含下级编制数
     */
    public DynamicObject[] queryIncludeSubStaffByOrgId(List<Long> dutyOrgIds, Date queryDate) {
        QFilter dutyOrgFilter = new QFilter("dutyorg", "in", dutyOrgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // The param derives a minimum and a maximum date from queryDate, and staff.year must lie
        // between them, both bounds inclusive.
        QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam(queryDate);
        QFilter yearFilter = new QFilter("staff.year", ">=", queryStaffDetailParam.getMinDate());
        yearFilter.and("staff.year", "<=", queryStaffDetailParam.getMaxDate());
        // Fixed field list, including the org of the owning staff plan.
        String selectFields = "id, dutyorg, staffcount, controlstrategy, elasticcontrol, elasticcount, staff.org";
        return serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{dutyOrgFilter, enableFilter, dataStatusFilter, yearFilter});
    }
}
