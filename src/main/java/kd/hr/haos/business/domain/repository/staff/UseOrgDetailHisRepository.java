/*
 * Reads and saves use organization detail history records in haos_useorgdetailhis through the
 * serviceHelper that the base repository builds from the key passed in the constructor, behind a
 * lazily built singleton. Lookups take a caller-built filter, an id list, the whole table, or a
 * match on the related staff name through useorgdetail.staff.name. save overrides the base method
 * and hands the array to the helper.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * 使用组织明细历史数据层
 **/
public class UseOrgDetailHisRepository extends HAOSBaseRepository {

    public UseOrgDetailHisRepository() {
        super("haos_useorgdetailhis");
    }

    private static class StaffUseOrgDetailHisInstance {
        public static UseOrgDetailHisRepository INSTANCE = new UseOrgDetailHisRepository();
    }

    public static UseOrgDetailHisRepository getInstance() {
        return StaffUseOrgDetailHisInstance.INSTANCE;
    }

    public DynamicObject[] queryArray(final String selectField, final QFilter[] filters) {
        return this.serviceHelper.query(selectField, filters);
    }

    public DynamicObject[] queryOriginalArray(final String selectField, final QFilter[] filters) {
        return this.serviceHelper.queryOriginalArray(selectField, filters);
    }

    /**
     * 根据ID查询详情
     *
     * @param idList id列表
     * @return DynamicObject[]
     */
    public DynamicObject[] loadById(final List<Long> idList) {
        final QFilter idFilter = new QFilter("id", QCP.in, idList);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
    }

    /**
     * 查询所有动态对象
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] loadAllDyn() {
        // Uses the 1 equals 1 filter from QFilterHelper so that no record is excluded, and loads
        // each record in full.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {QFilterHelper.create1Equals1Filter()});
    }

    /**
     * 根据编制名称查询动态对象
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] loadByStaffName(final String name) {
        // Follows the staff reference of the useorgdetail field and compares its name with like
        // rather than with equality.
        final QFilter nameFilter = new QFilter("useorgdetail.staff.name", QCP.like, name);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {nameFilter});
    }

    @Override
    public void save(final DynamicObject[] dynArr) {
        this.serviceHelper.save(dynArr);
    }

}
