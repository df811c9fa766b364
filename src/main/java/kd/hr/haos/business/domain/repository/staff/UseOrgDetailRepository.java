/*
 * Wraps one HRBaseServiceHelper bound to the "haos_useorgdetail" entity and turns ids, dates or
 * caller filters into QFilter arrays that look up staffing use-organization detail rows, plus a
 * bulk save. Rows can be selected by staff, by use organization, by duty organization or by a
 * caller filter. Each method sets its own conditions on enable and datastatus, so the same staff
 * id can return different row sets from different methods. The repository keeps no state besides
 * the helper, so calls can come in any order.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.occupy.bean.QueryStaffDetailParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 编制使用组织明细数据访问层
 */
public class UseOrgDetailRepository {

    /**
     * Created once per instance in the constructor. Every method except
     * queryUseOrgDetailSimpleData runs its query through this helper.
     */
    private  HRBaseServiceHelper serviceHelper;

    /**
     * 单例
     */
    private static class StaffUseOrgDetailInstance {
        /**
         * The JVM initializes this holder class on the first getInstance call, so the shared
         * instance is built lazily and only once, with no explicit locking. The constructor stays
         * public, so other instances can still be created.
         */
        private static UseOrgDetailRepository INSTANCE = new UseOrgDetailRepository();
    }

    public static UseOrgDetailRepository getInstance() {
        return StaffUseOrgDetailInstance.INSTANCE;
    }


    public UseOrgDetailRepository(){
        serviceHelper = new HRBaseServiceHelper("haos_useorgdetail");
    }

    /**
     * 查询编制使用组织明细原始数据
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 按使用组织获取编制简要信息
     */
    public DynamicObject[] queryUseOrgDetailSimpleData(List<Long> orgIds) {
        // This local helper hides the field but targets the same entity, so the query result is
        // the same as with the shared helper.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_useorgdetail");
        QFilter qFilterApplyOrgId = new QFilter("useorg.boid", "in", orgIds);
        // Only rows whose datastatus is "1" or "2" are returned.
        QFilter applyStatus = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        DynamicObject[] list = serviceHelper.query("id,staff,useorg,vid,bo", new QFilter[]{qFilterApplyOrgId, applyStatus});
        return list;
    }

    /**
     * 按员工id取所有员工使用行政组织集合
     */
    public List<Long> queryUseOrgIdList(List<Long> idList) {
        QFilter staffIdQFilter = new QFilter("staff.id", "in", idList);
        DynamicObject[] useOrgs = serviceHelper.query("useorgbo.id", new QFilter[]{staffIdQFilter});
        // Each row gives its useorgbo id, and distinct keeps the first occurrence of each. For
        // example, rows with ids 5, 5, 7 give [5, 7].
        return Stream.of(useOrgs).map(it -> it.getLong("useorgbo")).distinct().collect(Collectors.toList());
    }

    /**
     * 按使用行政组织查询
     */
    public DynamicObject[] queryUseOrgDetail(List<Long> useOrgBoIdList) {
        QFilter useorgboFilter = new QFilter("useorgbo", "in", useOrgBoIdList);
        QFilter applyStatus = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        String selectFields = "id, useorg.id, useorgbo, bo";
        DynamicObject[] useOrgs = serviceHelper.query(selectFields, new QFilter[]{useorgboFilter, applyStatus});
        // Turns a null result into an empty array, so callers can loop over it without a null
        // check.
        if(Objects.isNull(useOrgs)){
            return new DynamicObject[0];
        }
        return useOrgs;
    }

    /**
     * 按员工id查询使用行政组织
     */
    public DynamicObject[] queryUseOrgByStaffId(List<Long> staffIdList) {
        String selectFields = "id, useorg.id, useorgbo, bo, staff, vid";
        // The match is on "staff" with no status or enable condition, so rows in every data status
        // come back.
        DynamicObject[] useOrgDynArr = serviceHelper.query(selectFields, new QFilter("staff", "in", staffIdList).toArray());
        if(Objects.isNull(useOrgDynArr)){
            return new DynamicObject[0];
        }
        return useOrgDynArr;
    }

    /**
     * 按实体使用行政组织boid 查询
     */
    public DynamicObject[] queryOriginalUseOrgStaff(List<Long> useOrgBoIdList, Date queryDate) {
        QFilter useOrgBoIdFilter = new QFilter("useorgbo", "in", useOrgBoIdList);
        // An "in" with the single value "1" selects the same rows as an equality test.
        QFilter enableFilter = new QFilter("enable", "in", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");

        // 按查询日期限定编制年度范围
        QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam(queryDate);
        // Both year bounds are inclusive and are chained onto one filter. Rows whose staff.year
        // falls outside the window from QueryStaffDetailParam are dropped.
        QFilter yearFilter = new QFilter("staff.year", ">=", queryStaffDetailParam.getMinDate());
        yearFilter.and("staff.year", "<=", queryStaffDetailParam.getMaxDate());
        // Selects the control settings, the yearly figure and one column for each of the 12
        // months. queryOriginalArray returns the raw row objects.
        String selectFields = "id, staff.org, staff.staffcycle, dutyorg, useorg, controlstrategy, elasticcontrol, elasticcount, useorgbo, yearstaff, "
                + "monthstaff1, monthstaff2, monthstaff3, monthstaff4, monthstaff5, monthstaff6, monthstaff7, monthstaff8, monthstaff9, monthstaff10, monthstaff11, monthstaff12";

        DynamicObject[] useOrgDynArr = serviceHelper.queryOriginalArray(
                selectFields,
                new QFilter[]{useOrgBoIdFilter, enableFilter, dataStatusFilter, yearFilter});
        if(Objects.isNull(useOrgDynArr)){
            return new DynamicObject[0];
        }
        return useOrgDynArr;
    }

    /**
     * 按人员id查询使用行政组织编辑
     */
    public DynamicObject[] queryUseOrgDetailById(Long id){
        // This method filters on datastatus but not on enable. queryUseOrgDetailByStaffId below
        // does the reverse.
        QFilter staffIdQFilter = new QFilter("staff.id", "=", id);
        QFilter statusQFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        return serviceHelper.query("id,staff,bo,useorg,useorgbo", new QFilter[]{staffIdQFilter, statusQFilter});
    }

    /**
     * 按人员查询使用行政组织
     */
    public DynamicObject[] queryUseOrgDetailByStaffId(String selectFields, long id) {
        QFilter staffIdQFilter = new QFilter("staff.id", "=", id);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        return serviceHelper.query(selectFields, new QFilter[]{staffIdQFilter, enableQFilter});
    }

    public DynamicObject[] queryUseOrgDynArrByIdList(List<Long> staffIdList) {
        QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
        // The status values come from the EventOperateEnums effecting and temp constants, not from
        // literals.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{
                EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue(),});
        return serviceHelper.query("id, pid, staff, useorg", new QFilter[]{staffIdFilter, dataStatusFilter});
    }

    /**
     * 按条件加载启用且生效中的编制详情
     */
    public DynamicObject[] loadUseOrgDetailByFilter(QFilter filter){
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Loads complete objects rather than selected fields. The caller's filter is combined with
        // the enable and status conditions.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{enableFilter, dataStatusFilter, filter});
    }

    /**
     * 按条件查询启用的编制信息
     */
    public DynamicObject[] queryUseOrgDetailByFilter(String selectField, QFilter filter){
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The status condition is chained onto the enable filter, so both must hold. The status
        // must be effecting or invalided.
        enableFilter.and("datastatus", "in", new String[]{EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(), EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue()});
        return serviceHelper.query(selectField, new QFilter[]{enableFilter, filter});
    }

    /**
     * 查询人员某任职组织的编制
     */
    public DynamicObject[] queryUseOrgDetailByDutyOrgId(String selectField, List<Long> dutyOrgIds,long staffId) {
        // All four conditions sit in one chained QFilter. Duty organizations are matched by boid,
        // and rows must belong to the given staff.
        QFilter filter = new QFilter("dutyorg.boid", "in", dutyOrgIds);
        filter.and("staff", "=", staffId);
        filter.and("enable", "=", "1");
        filter.and("datastatus", "in",
                new String[] { EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue() });
        return serviceHelper.query(selectField, new QFilter[] { filter });
    }

    /**
     * 保存编制实体
     */
    public void save(DynamicObject[] dynArr){
        // Saves the array through the shared helper in one call.
        serviceHelper.save(dynArr);
    }

}
