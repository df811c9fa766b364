/*
 * Holds the inputs of a staffing-detail query: the entity to read, a date window, the staffing
 * year, entry ids and the dimension properties with their key-field names. minDate and maxDate
 * have no setters; they are derived from relDate through TimeConvertUtil each time setRelDate
 * runs, so the three dates stay consistent.
 */
package kd.hr.haos.business.service.staff.occupy.bean;

import java.util.Date;
import java.util.List;

import kd.hr.haos.business.util.TimeConvertUtil;

/**
 * 在编编制信息查询参数Bean
 */
public class QueryStaffDetailParam {

    /**
     * 查询的实体名称
     */
    private String entityName;

    /**
     * 查询起始日期
     */
    private Date minDate;

    /**
     * 查询结束日期
     */
    private Date maxDate;

    /**
     * 查询相对日期
     */
    private Date relDate;

    /**
     * 编制年度
     */
    private Date staffYear;

    /**
     * 查询的分录Id集合
     */
    private List<Long> entryBoList;

    /**
     * 维度实体查询的字段 - id 的属性名称
     */
    private String keyFieldIdPropName;

    /**
     * 维度实体查询的字段 - 名称 的属性名称
     */
    private String keyFieldNamePropName;

    /**
     * 查询对象的维度属性集合
     */
    private List<StaffDimenPropertyBO> staffDimenPropertyBOs;

    /**
     * Leaves every date null until setRelDate is called.
     */
    public QueryStaffDetailParam() {
    }

    /**
     * Goes through the final setter so the window is derived at construction; being final, it
     * cannot be overridden and run against a partly built subclass.
     */
    public QueryStaffDetailParam(Date relDate) {
        // 更新相对日期同时，更新起始日期和结束日期
        setRelDate(relDate);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public Date getRelDate() {
        return relDate;
    }

    /**
     * Both bounds are computed before relDate is stored; a later call replaces all three values
     * together.
     */
    public final void setRelDate(Date relDate) {
        this.minDate = TimeConvertUtil.getMinDate(relDate);
        this.maxDate = TimeConvertUtil.getMaxDate(relDate);
        this.relDate = relDate;
    }

    public List<StaffDimenPropertyBO> getStaffDimenPropertyBOs() {
        return staffDimenPropertyBOs;
    }

    public void setStaffDimenPropertyBOs(List<StaffDimenPropertyBO> staffDimenPropertyBOs) {
        this.staffDimenPropertyBOs = staffDimenPropertyBOs;
    }

    public String getKeyFieldIdPropName() {
        return keyFieldIdPropName;
    }

    public void setKeyFieldIdPropName(String keyFieldIdPropName) {
        this.keyFieldIdPropName = keyFieldIdPropName;
    }

    public Date getStaffYear() {
        return staffYear;
    }

    public void setStaffYear(Date staffYear) {
        this.staffYear = staffYear;
    }

    public List<Long> getEntryBoList() {
        return entryBoList;
    }

    /**
     * Stores the caller's list itself; the bean neither copies it nor checks for null.
     */
    public void setEntryBoList(List<Long> entryBoList) {
        this.entryBoList = entryBoList;
    }

    public String getKeyFieldNamePropName() {
        return keyFieldNamePropName;
    }

    public void setKeyFieldNamePropName(String keyFieldNamePropName) {
        this.keyFieldNamePropName = keyFieldNamePropName;
    }
}
