/*
 * Immutable pair of a business id and its parent id; CycleCheckTree treats a null or 0 parent as
 * none.
 */
package kd.hr.haos.common.model.cascade;

/**
 * 循环校验节点：业务ID与其上级业务ID
 */
public class CycleCheckBo {

    private Long bo;

    private Long parentBo;

    public CycleCheckBo(Long bo, Long parentBo) {
        this.bo = bo;
        this.parentBo = parentBo;
    }

    public Long getBo() {
        return bo;
    }

    public Long getParentBo() {
        return parentBo;
    }
}
