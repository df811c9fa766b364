/*
 * Holds one organization's staffing figures, keyed by a use-organization feature id. The
 * two-argument constructor fills most fields by looking that id up in the maps of a
 * StaffIncludeSubCountContext. It leaves structNumber and statisticalStaffCount unset (null), so
 * callers fill them later through the setters. The sub-level count is reached through two lookups:
 * feature id to duty org id, then duty org id to count.
 */
package kd.hr.haos.business.service.staff.bean;

public class OrgStaffBo {
    //使用组织id
    Long adminOrgId;
    //使用组织特征id
    Long adminOrgBoId;
    //父组织特征id
    Long parentOrgBoId;
    //组织结构树路径
    String structNumber;
    //组织结构树长路径
    String longStructNumber;
    //使用组织人数(基于使用组织特征维度)
    Integer staffCount;
    //管理组织id
    Long dutyOrgId;
    //下级人数(基于管理组织维度去统计的,把人员明细加工成基于管理组织维度去展示)
    Integer includeSubStaffCount;
    //统计后人数
    Integer statisticalStaffCount;

    public OrgStaffBo() {
    }

    /**
     * Each field comes from a Map.get on the context, so an id missing from a map leaves that
     * field null rather than failing.
     */
    public OrgStaffBo(Long adminOrgBoId, StaffIncludeSubCountContext staffIncludeSubCountContext) {
        this.adminOrgId = staffIncludeSubCountContext.getUseOrgBoIdVsUseOrgMap().get(adminOrgBoId);
        this.adminOrgBoId = adminOrgBoId;
        this.parentOrgBoId = staffIncludeSubCountContext.getUseOrgBoIdVsParentOrgIdMap().get(adminOrgBoId);
        this.longStructNumber = staffIncludeSubCountContext.getAdminOrgBoIdVsLongStructNumberMap().get(adminOrgBoId);
        this.staffCount = staffIncludeSubCountContext.getUseOrgBoIdVsStaffCountMap().get(adminOrgBoId);
        // The duty org id must be read before the include-sub lookup that depends on it. For
        // example, if feature id 10 maps to duty org 7 and duty org 7 maps to 25,
        // includeSubStaffCount is 25, and every feature id sharing duty org 7 gets the same 25.
        Long dutyOrgId = staffIncludeSubCountContext.getUseOrgBoIdVsDutyOrgMap().get(adminOrgBoId);
        this.dutyOrgId = dutyOrgId;
        this.includeSubStaffCount = staffIncludeSubCountContext.getDutyOrgIdVsIncludeSubCountMap().get(dutyOrgId);
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public void setAdminOrgBoId(Long adminOrgBoId) {
        this.adminOrgBoId = adminOrgBoId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public Integer getStaffCount() {
        return staffCount;
    }

    public void setStaffCount(Integer staffCount) {
        this.staffCount = staffCount;
    }

    public Long getDutyOrgId() {
        return dutyOrgId;
    }

    public void setDutyOrgId(Long dutyOrgId) {
        this.dutyOrgId = dutyOrgId;
    }

    public Integer getIncludeSubStaffCount() {
        return includeSubStaffCount;
    }

    public void setIncludeSubStaffCount(Integer includeSubStaffCount) {
        this.includeSubStaffCount = includeSubStaffCount;
    }

    public Integer getStatisticalStaffCount() {
        return statisticalStaffCount;
    }

    public void setStatisticalStaffCount(Integer statisticalStaffCount) {
        this.statisticalStaffCount = statisticalStaffCount;
    }
}
