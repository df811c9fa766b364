/*
 * Carries one entry of a staff data-permission rule together with its admin org, include-sub flag,
 * staff project, structure numbers and referenced staff id. Each of the three constructors fills a
 * different subset of fields, and anything a constructor leaves out stays null until a setter
 * fills it. The entry-row constructor reads the flag, project and referenced staff from the entry,
 * but it leaves structLongNumber and ruleConfigDataEntity null. The ExtendedDataEntity constructor
 * takes the flag, long number and staff id as arguments, and leaves entryId and staffProjectDyn
 * null.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * @description: 人员数据权限规则维护 分录数据
 */
public class StaffRuleConfigEntryBO {

    /**
     * 人员数据权限规则id
     */
    private Long ruleConfigId;
    /**
     * 人员数据权限规则dataEntity
     */
    private ExtendedDataEntity ruleConfigDataEntity;
    /**
     * 人员数据权限规则dyn
     */
    private DynamicObject ruleConfigDyn;
    /**
     * 分录id
     */
    private Long entryId;
    /**
     * 行政组织
     */
    private DynamicObject adminOrgDyn;
    /**
     * 行政组织id
     */
    private Long adminOrgId;
    /**
     * 行政组织名称
     */
    private String adminOrgName;
    /**
     * 包含下级组织
     */
    private Boolean includeSub;
    /**
     * 人员项目
     */
    private DynamicObject staffProjectDyn;
    /**
     * Through the entry-row constructor, 0 means the entry has no referenced staff. Through the
     * other constructors it is whatever was passed, or null.
     */
    private Long staffId;
    private String structNumber;
    private String structLongNumber;

    /**
     * Fills only includeSub and structLongNumber. Every id, name and dynamic object stays null.
     */
    public StaffRuleConfigEntryBO(boolean includeSub, String structLongNumber) {
        this.includeSub = includeSub;
        this.structLongNumber = structLongNumber;
    }

    /**
     * ruleConfigDataEntity, its data entity and adminOrgDyn must be non-null, because each is
     * dereferenced right away. The rule id comes from the data entity's id field.
     */
    public StaffRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject adminOrgDyn, boolean includeSub, String structLongNumber, Long staffId) {
        this.ruleConfigDyn = ruleConfigDataEntity.getDataEntity();
        this.ruleConfigId = ruleConfigDyn.getLong("id");

        this.ruleConfigDataEntity = ruleConfigDataEntity;

        this.adminOrgDyn = adminOrgDyn;
        // Both full constructors take the admin org's id, name and structnumber from the same row.
        this.adminOrgId = adminOrgDyn.getLong("id");
        this.adminOrgName = adminOrgDyn.getString("name");
        this.includeSub = includeSub;
        this.structNumber = adminOrgDyn.getString("structnumber");
        this.structLongNumber = structLongNumber;
        this.staffId = staffId;
    }

    /**
     * structLongNumber is not set here, so getStructLongNumber returns null for objects built this
     * way.
     */
    public StaffRuleConfigEntryBO(DynamicObject ruleConfigDyn, DynamicObject entryDyn, DynamicObject adminOrgDyn) {
        this.ruleConfigDyn = ruleConfigDyn;
        this.ruleConfigId = ruleConfigDyn.getLong("id");

        this.entryId = entryDyn.getLong("id");
        this.adminOrgDyn = adminOrgDyn;
        this.adminOrgId = adminOrgDyn.getLong("id");
        this.adminOrgName = adminOrgDyn.getString("name");
        // The primitive flag is boxed into the Boolean field.
        this.includeSub = entryDyn.getBoolean("includesub");
        this.staffProjectDyn = entryDyn.getDynamicObject("staffproject");
        this.structNumber = adminOrgDyn.getString("structnumber");
        DynamicObject refStaffDyn = entryDyn.getDynamicObject("refstaff");
        // When the entry has no refstaff, staffId becomes 0L rather than null. For example, an
        // empty reference yields 0.
        this.staffId = Objects.isNull(refStaffDyn) ? 0L : refStaffDyn.getLong("id");
    }

    public DynamicObject getAdminOrgDyn() {
        return adminOrgDyn;
    }

    public void setAdminOrgDyn(DynamicObject adminOrgDyn) {
        this.adminOrgDyn = adminOrgDyn;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getStaffId() {
        return staffId;
    }

    public void setStaffId(Long staffId) {
        this.staffId = staffId;
    }

    public Long getRuleConfigId() {
        return ruleConfigId;
    }

    public void setRuleConfigId(Long ruleConfigId) {
        this.ruleConfigId = ruleConfigId;
    }

    public ExtendedDataEntity getRuleConfigDataEntity() {
        return ruleConfigDataEntity;
    }

    public void setRuleConfigDataEntity(ExtendedDataEntity ruleConfigDataEntity) {
        this.ruleConfigDataEntity = ruleConfigDataEntity;
    }

    public DynamicObject getRuleConfigDyn() {
        return ruleConfigDyn;
    }

    public void setRuleConfigDyn(DynamicObject ruleConfigDyn) {
        this.ruleConfigDyn = ruleConfigDyn;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    /**
     * Every constructor sets this from a primitive boolean, so it is null only after
     * setIncludeSub(null).
     */
    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public DynamicObject getStaffProjectDyn() {
        return staffProjectDyn;
    }

    public void setStaffProjectDyn(DynamicObject staffProjectDyn) {
        this.staffProjectDyn = staffProjectDyn;
    }
}
