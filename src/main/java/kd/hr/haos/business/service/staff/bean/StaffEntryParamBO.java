/*
 * Base for one row parameter of a headcount plan form entry. Subclasses declare the entry's
 * columns in addField and write a row in addRow from the fields held here, or in addRowFromDyn
 * from the row object in dyn. The remaining fields carry plan-level settings for subclasses:
 * rounding, cycle, direct headcount and the plan object. adminOrgId is fixed by the constructors
 * and has no setter.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 编制方案表单分录行参数：分录名、关键字段（组织或维度）及行数据；子类按各分录的列顺序写入 TableValueSetter
 */
public abstract class StaffEntryParamBO implements OrgStaffConstants {

    protected String entryName;

    /**
     * Names the field that identifies the row, as given by the caller; it is not checked here.
     */
    protected String keyField;

    /**
     * Zero until setId is called.
     */
    protected long id;

    protected long adminOrgId;

    protected long boId;

    /**
     * 行数据来源；为 null 时按参数本身建行
     */
    protected DynamicObject dyn;

    /**
     * 是否保留分录原有数据
     */
    protected boolean keepOriginalData;

    /**
     * 弹性编制取整方式
     */
    protected String roundType;

    /**
     * Zero until setStaffCycleId is called. There is no getter, so the field is read directly.
     */
    protected long staffCycleId;

    /**
     * 直属在职人数
     */
    protected int directNum;

    protected StaffProjectBo staffProjectBo;

    /**
     * Leaves every field at its default: null names and objects, zero ids and counts, and
     * keepOriginalData false.
     */
    public StaffEntryParamBO() {
    }

    public StaffEntryParamBO(String entryName, String keyField, long adminOrgId) {
        this.entryName = entryName;
        this.keyField = keyField;
        this.adminOrgId = adminOrgId;
    }

    /**
     * A null org object gives adminOrgId 0; otherwise the object's "id" value is used.
     */
    public StaffEntryParamBO(String entryName, String keyField, DynamicObject adminOrgDyn) {
        this(entryName, keyField, adminOrgDyn == null ? 0L : adminOrgDyn.getLong("id"));
    }

    /**
     * 声明分录列
     */
    public abstract void addField(TableValueSetter tableValueSetter);

    /**
     * 按参数建行
     */
    public abstract void addRow(TableValueSetter tableValueSetter);

    /**
     * 按行数据（dyn）建行
     */
    public abstract void addRowFromDyn(TableValueSetter tableValueSetter);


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

    public boolean isKeepOriginalData() {
        return keepOriginalData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }

    public void setStaffCycleId(long staffCycleId) {
        this.staffCycleId = staffCycleId;
    }

    public void setDirectNum(int directNum) {
        this.directNum = directNum;
    }

    public void setStaffProjectBo(StaffProjectBo staffProjectBo) {
        this.staffProjectBo = staffProjectBo;
    }
}
