/*
 * Queries and deletes staff plan records in haos_staff through one helper owned by a lazily built
 * singleton. Most methods build an id filter, often joined with a filter on the enable field, and
 * they differ in the columns they select and in whether they load whole objects, query named
 * fields or only test whether a record exists. Enable is compared as a string, and the methods use
 * the values 0, 1 and 10 in different combinations.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职责：查询人力方案数据 查询人力方案及相关字段
 */
public class StaffRepository {

    private static Log LOG = LogFactory.getLog(StaffRepository.class);

    private HRBaseServiceHelper serviceHelper;

    public StaffRepository() {
        this.serviceHelper = new HRBaseServiceHelper("haos_staff");
    }

    private static class StaffInstance {
        private static StaffRepository INSTANCE =
            new StaffRepository();
    }

    public static StaffRepository getInstance() {
        return StaffInstance.INSTANCE;
    }

    /**
     * 根据条件查询方案
     *
     * @param filter 查询条件
     */
    public DynamicObject[] loadDynamicObject(final QFilter filter) {
        // Loads full objects with every field, unlike the query methods below, which fill only the
        // listed columns.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
    }

    /**
     * 单条件查询方案
     *
     * @param staffId 方案ID
     */
    public DynamicObject loadDynamicObject(final Long staffId) {
        final QFilter idQFilter = new QFilter("id", QCP.equals, staffId);
        final DynamicObject staffDyn = this.serviceHelper.loadDynamicObject(idQFilter);
        return staffDyn;
    }

    public List<Long> queryStaffIdList(final Long orgId) {
        final QFilter ruleQFilter = new QFilter("org", QCP.equals, orgId);
        // Allows only enable values 0 and 1, so a plan with any other value, such as 10, is left
        // out.
        final QFilter enableQFilter = new QFilter("enable", QCP.in, new String[] {"0", "1"});
        final DynamicObject[] staffs = this.serviceHelper.query("id", new QFilter[] {ruleQFilter, enableQFilter});
        // Maps each row to its id; an empty result gives an empty list.
        return Stream.of(staffs).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObject queryStaff(final Long id) {
        final QFilter idQFilter = new QFilter("id", QCP.equals, id);
        // Selects the same columns as queryStaffByIdList except year.
        return this.serviceHelper.queryOne("id,org,staffproject,enable,status", new QFilter[] {idQFilter});
    }

    public DynamicObject[] queryStaffByIdList(final List<Long> idList) {
        final QFilter idQFilter = new QFilter("id", QCP.in, idList);
        return this.serviceHelper.query("id,org,staffproject,enable,status,year", new QFilter[] {idQFilter});
    }

    public DynamicObject queryStaffById(String selectFields,long id) {
        QFilter idQFilter = new QFilter("id", QCP.equals, id);
        // The caller picks the columns; id is a primitive long here, unlike the Long taken by the
        // other id lookups.
        return serviceHelper.queryOriginalOne(selectFields,new QFilter[] {idQFilter});
    }
    public DynamicObject[] queryEnableDyns() {
        final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return this.serviceHelper.query("id, name, year", new QFilter[] {enableFilter});
    }

    /**
     * 判断数据是否存在
     */
    public boolean isExistDynById(final Long id) {
        final QFilter idQFilter = new QFilter("id", QCP.equals, id);
        // Tests existence by id alone, whatever the enable value.
        return this.serviceHelper.isExists(new QFilter[] {idQFilter});
    }

    /**
     * 判断数据是否存在且状态为已启用或未启用
     */
    public boolean isExistEnableOrDisableDynById(final Long id) {
        final QFilter idQFilter = new QFilter("id", QCP.equals, id);
        // Adds enable in 1 or 0, so a record with another enable value, such as 10, counts as
        // absent.
        final QFilter enableOrDisableFilter = new QFilter("enable", QCP.in, Arrays.asList("1", "0"));
        return this.serviceHelper.isExists(new QFilter[] {idQFilter, enableOrDisableFilter});
    }

    /**
     * 查找启用并且不在传入的id中的方案
     *
     * @param staffIdList 排除的方案ID列表
     */
    public DynamicObject[] queryEnableAndNotInIdDyns(List<Long> staffIdList) {
        final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Joined with enable equal to 1, this returns enabled plans whose id is not in the list,
        // with only id and name filled.
        final QFilter nameFilter = new QFilter("id", QCP.not_in, staffIdList);
        return serviceHelper.query("id, name",new QFilter[] {enableFilter,nameFilter});
    }

    /**
     * 查询启用中和启用的方案
     */
    public DynamicObject[] queryEnabingAndEnableStaffDyn() {
        // Unlike queryEnabledStaffIds, this accepts enable value 10 as well as 1.
        final QFilter enableQFilter = new QFilter("enable", QCP.in, new String[] {"10", "1"});
        final DynamicObject[] staffDyns = this.serviceHelper.query("id, org, year, staffcycle, staffproject", new QFilter[] {enableQFilter});
        return staffDyns;
    }

    /**
     * 查询方案
     *
     * @param selectFields 查询字段
     * @param staffIdList 方案ID列表
     */
    public DynamicObject[] queryByStaffId(String selectFields, List<Long> staffIdList) {
        final QFilter staffIdQFilter = new QFilter("id", QCP.in, staffIdList);
        return this.serviceHelper.query(selectFields, new QFilter[] {staffIdQFilter});
    }

    /**
     * 查询启用状态方案
     *
     * @param selectFields 查询字段
     * @param staffIdList 方案ID列表
     */
    public DynamicObject[] queryEnabledStaffByStaffId(String selectFields, List<Long> staffIdList) {
        final QFilter staffIdQFilter = new QFilter("id", QCP.in, staffIdList);
        final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Both filters must hold, so an id in the list whose plan is not enabled is left out of
        // the result without notice.
        return this.serviceHelper.query(selectFields, new QFilter[] {staffIdQFilter, enableFilter});
    }

    /**
     * 方案删除
     *
     * @param  staffIdList 方案ID列表
     */
    public void deleteDynByStaffId(List<Long> staffIdList) {
        // Deletes by primary key after turning the list into an Object array of ids; a null list
        // throws NullPointerException at toArray.
        this.serviceHelper.delete(staffIdList.toArray());
    }

    /**
     * 查询状态为启用的人力编制方案ID
     *
     * @return 人力编制方案ID的动态对象数组
     */
    public DynamicObject[] queryEnabledStaffIds() {
        final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Only the id column is filled in each returned object.
        return serviceHelper.queryOriginalArray("id", new QFilter[] {enableFilter});
    }

}
