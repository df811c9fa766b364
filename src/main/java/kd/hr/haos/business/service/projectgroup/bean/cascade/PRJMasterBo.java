/*
 * Project-team part that carries the owning admin org, the root project team and the org id, and
 * takes them from its parent during the cascade. followParent copies all three from the parent and
 * fills the root team from the param map when the parent has none. isChanged and canCombine
 * compare the same three values, so a part counts as changed exactly when it cannot be merged with
 * the other one.
 */
package kd.hr.haos.business.service.projectgroup.bean.cascade;

import java.util.Objects;

import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * 项目团队主数据部分：所属行政组织、根项目团队、业务单元，随上级组织变化
 */
public class PRJMasterBo extends PartBo {

    /**
     * 跟随上级时传入的参数：本项目团队的boid（上级为行政组织时，本团队即根项目团队）
     */
    public static final String PARAM_BO = "bo";

    private Long belongAdOrgBo;
    private Long rootProjectTeam;
    private Long orgId;

    /**
     * 上级为项目团队时取其所属行政组织、根项目团队、业务单元；
     * 上级为行政组织时（无根项目团队），所属行政组织为上级本身，根项目团队为自身
     */
    @Override
    public void followParent(FollowModel followModel) {
        PRJMasterBo parent = (PRJMasterBo) followModel.getParent();
        this.belongAdOrgBo = parent.getBelongAdOrgBo();
        this.orgId = parent.getOrgId();
        // Example: an admin-org parent part has no root team, so a team whose bo is 100 gets 100
        // from the param map; a team below that team then inherits 100 from its parent part.
        this.rootProjectTeam = parent.getRootProjectTeam() != null ? parent.getRootProjectTeam()
                : (Long) followModel.getParamMap().get(PARAM_BO);
    }

    @Override
    public boolean isChanged(PartBo another) {
        return !sameValues((PRJMasterBo) another);
    }

    @Override
    public boolean canCombine(PartBo another) {
        return sameValues((PRJMasterBo) another);
    }

    /**
     * Objects.equals treats two nulls as equal, so two parts that both lack a root team still
     * match.
     */
    private boolean sameValues(PRJMasterBo another) {
        return Objects.equals(belongAdOrgBo, another.belongAdOrgBo)
                && Objects.equals(rootProjectTeam, another.rootProjectTeam)
                && Objects.equals(orgId, another.orgId);
    }

    @Override
    public PRJMasterBo clone() throws CloneNotSupportedException {
        // The three fields are immutable Long values, so a copy and its source cannot affect each
        // other through them.
        return (PRJMasterBo) super.clone();
    }

    public Long getBelongAdOrgBo() {
        return belongAdOrgBo;
    }

    public void setBelongAdOrgBo(Long belongAdOrgBo) {
        this.belongAdOrgBo = belongAdOrgBo;
    }

    public Long getRootProjectTeam() {
        return rootProjectTeam;
    }

    public void setRootProjectTeam(Long rootProjectTeam) {
        this.rootProjectTeam = rootProjectTeam;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
