/*
 * Reads remaining-staff personnel types (haos_remainstafftype) by turning list filters written
 * against stafftype into filters on the type's own id.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 剩余编制的人员类型（1010 在编组织，1020 兼职组织）
 */
public class RemainStaffRepository {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_remainstafftype");

    private static class Instance {
        private static final RemainStaffRepository INSTANCE = new RemainStaffRepository();
    }

    public static RemainStaffRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 按列表上的"人员类型"筛选条件查询人员类型；没有筛选条件时返回空数组
     *
     * @param staffTypeFilters 属性为 stafftype 的筛选条件
     */
    public DynamicObject[] load(List<QFilter> staffTypeFilters) {
        if (staffTypeFilters == null || staffTypeFilters.isEmpty()) {
            return new DynamicObject[0];
        }
        // Each filter is copied before its property is switched to id, so the caller's list keeps
        // its stafftype filters; for example, stafftype in (a, b) becomes id in (a, b).
        QFilter[] idFilters = staffTypeFilters.stream().map(QFilter::copy)
                .peek(filter -> filter.__setProperty("id"))
                .toArray(QFilter[]::new);
        return serviceHelper.query("id, number, name", idFilters);
    }
}
