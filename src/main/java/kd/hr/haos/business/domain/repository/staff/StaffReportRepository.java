/*
 * Stores computed staffing results in two entities, haos_orgstaffreport for organization rows and
 * haos_dimstaffreport for dimension rows, each through its own helper held by a lazily built
 * singleton. For each entity the class offers the same three steps: create an empty row, save an
 * array of rows, and delete every row whose staffid is in a given list.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人力编制-计算结果数据层
 */
public class StaffReportRepository {

    private HRBaseServiceHelper orgServiceHelper;
    private HRBaseServiceHelper dimServiceHelper;

    public StaffReportRepository() {

        this.orgServiceHelper = new HRBaseServiceHelper("haos_orgstaffreport");
        this.dimServiceHelper = new HRBaseServiceHelper("haos_dimstaffreport");
    }

    private static class Instance {
        private static StaffReportRepository INSTANCE = new StaffReportRepository();
    }

    public static StaffReportRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 根据staff deleteOrgDataByStaffId
     *
     * @param staffId 方案ID列表
     */
    public void deleteOrgDataByStaffId(final List<Long> staffId) {
        // Deletion goes by filter, so all organization result rows for the listed staff ids are
        // removed in one call rather than row by row.
        final QFilter staffIdFilter = new QFilter("staffid", QCP.in, staffId);
        this.orgServiceHelper.deleteByFilter(new QFilter[] {staffIdFilter});
    }

    /**
     * 根据staff dimension deleteDimDataByStaffId
     *
     * @param staffId 方案ID列表
     */
    public void deleteDimDataByStaffId(final List<Long> staffId) {
        final QFilter staffIdFilter = new QFilter("staffid", QCP.in, staffId);
        // Same staffid filter as deleteOrgDataByStaffId, but it acts only on the dimension result
        // entity; organization rows are left untouched.
        this.dimServiceHelper.deleteByFilter(new QFilter[] {staffIdFilter});
    }

    /**
     * saveOrgData
     *
     * @param orgdata 组织编制结果
     */
    public void saveOrgData(final DynamicObject[] orgdata) {
        this.orgServiceHelper.save(orgdata);
    }

    /**
     * saveDimData
     *
     * @param dimData 维度编制结果
     */
    public void saveDimData(final DynamicObject[] dimData) {
        this.dimServiceHelper.save(dimData);
    }

    public DynamicObject newEmptyOrgstaffReportDyn() {
        return this.orgServiceHelper.generateEmptyDynamicObject();
    }

    public DynamicObject newEmptyDimstaffReportDyn() {
        return this.dimServiceHelper.generateEmptyDynamicObject();
    }

}
