/*
 * Reads and saves multi-dimension staffing detail rows of entity haos_muldimendetail through one
 * HRBaseServiceHelper built in the constructor. Two of the reads always add enable = "1" and
 * datastatus = "1" to what the caller asks for, so they return only enabled rows in that data
 * status. queryOriginalArray passes the caller's fields and filters through unchanged. Callers
 * normally share the instance from getInstance, though the public constructor also allows separate
 * instances.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制多维度明细数据访问层
 */
public class MuldimDetailRepository {

    private HRBaseServiceHelper serviceHelper;

    /**
     * Holder class: the instance is created only when getInstance first touches it, through
     * ordinary class initialisation.
     */
    private static class StaffMuldimDetailInstance {
        private static MuldimDetailRepository INSTANCE = new MuldimDetailRepository();
    }

    public static MuldimDetailRepository getInstance() {
        return StaffMuldimDetailInstance.INSTANCE;
    }

    public MuldimDetailRepository() {
        serviceHelper = new HRBaseServiceHelper("haos_muldimendetail");
    }

    /**
     * 查询多维度明细原始数据
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 按条件加载启用且生效中的多维度明细
     */
    public DynamicObject[] loadDimensionDetailByFilter(QFilter filter) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{enableFilter, dataStatusFilter, filter});
    }

    /**
     * 按使用组织及维度值查询启用且生效中的多维度明细
     *
     * @param useOrgBoIds 使用组织boid
     * @param dimensionIds 维度值id
     * @param dimensionKey 维度字段
     */
    public DynamicObject[] queryMuldimDetailData(List<Long> useOrgBoIds, List<Long> dimensionIds, String dimensionKey) {
        QFilter filter = new QFilter("useorg.boid", "in", useOrgBoIds);
        filter.and(dimensionKey, "in", dimensionIds);
        filter.and("enable", "=", "1");
        filter.and("datastatus", "=", "1");
        // dimensionKey is both the filtered property and the last selected field, so each returned
        // row carries the dimension value it matched on.
        return serviceHelper.query("id, bo, useorg, " + dimensionKey, new QFilter[]{filter});
    }

    /**
     * 保存多维度明细
     */
    public void save(DynamicObject[] dynArr) {
        serviceHelper.save(dynArr);
    }
}
