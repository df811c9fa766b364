/*
 * Thin wrapper over one helper bound to haos_staffruleconfig, held by a lazily built singleton.
 * Every method passes its arguments on unchanged: an existence test for a single filter, a column
 * query over a filter array, and a full load over a filter array.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职责：HAOS_STAFFRULECONFIG表查询数据
 */
public class StaffRuleConfigRepository {

    private HRBaseServiceHelper serviceHelper;

    public StaffRuleConfigRepository() {
        this.serviceHelper = new HRBaseServiceHelper("haos_staffruleconfig");
    }

    private static class StaffRuleConfigInstance {
        private static StaffRuleConfigRepository INSTANCE =
            new StaffRuleConfigRepository();
    }

    public static StaffRuleConfigRepository getInstance() {
        return StaffRuleConfigInstance.INSTANCE;
    }

    /**
     * isExists 判断根据qFilter判断数据库中是否有该数据
     *
     * @param qFilter 查询条件
     */
    public boolean isExist(final QFilter qFilter) {
        // Returns true when at least one record matches the filter.
        return this.serviceHelper.isExists(qFilter);
    }

    /**
     * queryOriginalArray
     *
     * @param selectField 查询字段
     * @param qFilters 查询条件
     */
    public DynamicObject[] queryOriginalArray(final String selectField, final QFilter[] qFilters) {
        return this.serviceHelper.queryOriginalArray(selectField, qFilters);
    }

    /**
     *  loadRuleConfigDynArray
     *
     * @param qFilters 查询条件
     */
    public DynamicObject[] loadRuleConfigDynArray(final QFilter[] qFilters) {
        // Unlike queryOriginalArray, this loads whole objects and takes no field list.
        return this.serviceHelper.loadDynamicObjectArray(qFilters);
    }

}
