/*
 * Bundles how one staffing dimension is read: the entity name, the id and name property names of
 * its key field, the list of dimension properties and the dimension id. Apart from the dimension
 * id, its fields match the query settings held by QueryStaffDetailParam.
 */
package kd.hr.haos.business.service.staff.occupy.bean;

import java.util.List;

public class StaffDimensionConfig {

    /**
     * 编制维度实体字段
     */
    private String entityName;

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
     * 维度Id
     */
    private long dimensionId;

    /**
     * Leaves keyFieldNamePropName null; the five-argument form also sets it.
     */
    public StaffDimensionConfig(String entityName, String keyFieldIdPropName, List<StaffDimenPropertyBO> staffDimenPropertyBOs, long dimensionId) {
        this.entityName = entityName;
        this.keyFieldIdPropName = keyFieldIdPropName;
        this.staffDimenPropertyBOs = staffDimenPropertyBOs;
        this.dimensionId = dimensionId;
    }

    public StaffDimensionConfig(String entityName, String keyFieldIdPropName, String keyFieldNamePropName, List<StaffDimenPropertyBO> staffDimenPropertyBOs, long dimensionId) {
        this.entityName = entityName;
        this.keyFieldIdPropName = keyFieldIdPropName;
        this.keyFieldNamePropName = keyFieldNamePropName;
        this.staffDimenPropertyBOs = staffDimenPropertyBOs;
        this.dimensionId = dimensionId;
    }

    /**
     * Every reference field stays null and dimensionId stays 0 until the setters run.
     */
    public StaffDimensionConfig() {
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<StaffDimenPropertyBO> getStaffDimenPropertyBOs() {
        return staffDimenPropertyBOs;
    }

    /**
     * Stores the given list reference, so later changes to that list show through this config.
     */
    public void setStaffDimenPropertyBOs(List<StaffDimenPropertyBO> staffDimenPropertyBOs) {
        this.staffDimenPropertyBOs = staffDimenPropertyBOs;
    }


    /**
     * A primitive long, so an unset dimension reads as 0 rather than null.
     */
    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getKeyFieldIdPropName() {
        return keyFieldIdPropName;
    }

    public void setKeyFieldIdPropName(String keyFieldIdPropName) {
        this.keyFieldIdPropName = keyFieldIdPropName;
    }

    public String getKeyFieldNamePropName() {
        return keyFieldNamePropName;
    }

    public void setKeyFieldNamePropName(String keyFieldNamePropName) {
        this.keyFieldNamePropName = keyFieldNamePropName;
    }
}
