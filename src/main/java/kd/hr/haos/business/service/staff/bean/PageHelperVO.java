/*
 * Carries one page of query rows together with a page count for a paged view. The constructor
 * keeps the given list reference, and both fields can be replaced through setters.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于分页查询，分页使用的视图
 */
public class PageHelperVO {
    List<DynamicObject>  staffDimensionDy;

    int pageCount;

    public PageHelperVO(List<DynamicObject> staffDimensionDy, int pageCount) {
        this.staffDimensionDy = staffDimensionDy;
        this.pageCount = pageCount;
    }

    public List<DynamicObject> getStaffDimensionDy() {
        return staffDimensionDy;
    }

    public void setStaffDimensionDy(List<DynamicObject> staffDimensionDy) {
        this.staffDimensionDy = staffDimensionDy;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
