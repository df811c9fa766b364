/*
 * Plain pair of an org id and its parent id for one move; both are boxed Longs and stay null when
 * the no-argument constructor is used and no setter is called.
 */
package kd.hr.haos.business.service.otherstruct.model;

/**
 * 其他结构项目下的一个组织变动：组织及其(新)上级
 */
public class OtherStructVO {

    private Long orgId;

    private Long parentId;

    public OtherStructVO() {
    }

    public OtherStructVO(Long orgId, Long parentId) {
        this.orgId = orgId;
        this.parentId = parentId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
