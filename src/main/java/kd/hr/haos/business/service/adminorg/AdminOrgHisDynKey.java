/*
 * Maps each admin org history entity to its entity number, which callers pass to data services and
 * version parameters.
 */
package kd.hr.haos.business.service.adminorg;

/**
 * 行政组织历史模型各实体标识
 */
public enum AdminOrgHisDynKey {
    /** 行政组织 */
    ADMIN_ORG_KEY("haos_adminorgdetail"),
    /** 行政组织结构 */
    ADMIN_STRUCT_KEY("haos_adminorgstruct"),
    /** 行政组织排序码 */
    ADMIN_SORT_KEY("haos_orgsortcode"),
    /** 集团信息 */
    ADMIN_GROUP_KEY("haos_adminorggroup"),
    /** 公司信息 */
    ADMIN_COMPANY_KEY("haos_adminorgcompany"),
    /** 部门信息 */
    ADMIN_DEPARTMENT_KET("haos_adminorgdepartment");

    /**
     * Entity number returned by getDynKey.
     */
    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
