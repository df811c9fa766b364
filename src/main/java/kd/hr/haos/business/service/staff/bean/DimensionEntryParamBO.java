/*
 * Mutable holder filled through setters; the tab page name has only a setter, so it cannot be read
 * back through this class.
 */
package kd.hr.haos.business.service.staff.bean;

/**
 * 使用组织下的一个维度子分录：维度id、分录名、关键字段及所在页签
 */
public class DimensionEntryParamBO {

    private long dimensionId;

    private String entryName;

    private String keyField;

    private String tabPageName;

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getKeyField() {
        return keyField;
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    public void setTabPageName(String tabPageName) {
        this.tabPageName = tabPageName;
    }
}
