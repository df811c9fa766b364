/*
 * Adds a relation type id to the id pair; CycleCheckTree reads only the id and the parent, not the
 * type.
 */
package kd.hr.haos.common.model.cascade;

/**
 * 带关系类型的循环校验节点
 */
public class CycleCheckBoWithType extends CycleCheckBo {

    private Long relTypeId;

    public CycleCheckBoWithType(Long bo, Long parentBo, Long relTypeId) {
        super(bo, parentBo);
        this.relTypeId = relTypeId;
    }

    public Long getRelTypeId() {
        return relTypeId;
    }
}
