/*
 * Collects the parameters of a paged remaining-staff query: filter lists for the use-org, duty-org
 * and sort-code dimensions, plus start, limit and an order-by string. Staff id, modify time, cycle
 * and org id are not stored here but read through the attached RemainStaffBO. setStaffBO must
 * therefore be called before those getters, or they throw a NullPointerException.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class RemainStaffQueryBO {

    /**
     * 统计维度的使用组织维度过滤参数
     */
    private List<QFilter> useOrgFilter;

    /**
     * 统计维度的管理组织维度过滤参数
     */
    private List<QFilter> dutyOrgFilter;

    private List<QFilter> sortCodeFilter;

    private RemainStaffBO staffBO;

    /**
     * start and limit stay 0 until set.
     */
    private int start;

    private int limit;

    private String orderBys;

    public List<QFilter> getUseOrgFilter() {
        return useOrgFilter;
    }

    public void setUseOrgFilter(List<QFilter> useOrgFilter) {
        this.useOrgFilter = useOrgFilter;
    }

    public List<QFilter> getDutyOrgFilter() {
        return dutyOrgFilter;
    }

    public void setDutyOrgFilter(List<QFilter> dutyOrgFilter) {
        this.dutyOrgFilter = dutyOrgFilter;
    }

    public List<QFilter> getSortCodeFilter() {
        return sortCodeFilter;
    }

    public void setSortCodeFilter(List<QFilter> sortCodeFilter) {
        this.sortCodeFilter = sortCodeFilter;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public long getStaffId() {
        return staffBO.getStaffId();
    }

    public Date getModifyTime() {
        return staffBO.getModifyTime();
    }

    /**
     * No getter exists for the attached object; it is reached only through the delegating methods.
     */
    public void setStaffBO(RemainStaffBO staffBO) {
        this.staffBO = staffBO;
    }

    public StaffCycle getStaffCycle() {
        return staffBO.getStaffCycle();
    }

    public long getOrgId() {
        return staffBO.getOrgId();
    }
}
