/*
 * Base for one dated, versioned part of a cascade aggregate; subclasses define how it follows a
 * parent part, whether it differs from an original, and whether adjacent parts merge.
 */
package kd.hr.haos.common.model.cascade;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 聚合根的一个部分：某个版本（vid）在其生效区间内的值
 */
public abstract class PartBo implements Cloneable {

    private Long vid;
    private LocalDateRange effectRange;

    /**
     * 根据上级部分重新计算本部分的值
     */
    public abstract void followParent(FollowModel followModel);

    /**
     * 与另一部分（原值）相比是否发生变化
     */
    public abstract boolean isChanged(PartBo another);

    /**
     * 与相邻的另一部分是否可以合并为一个区间
     */
    public abstract boolean canCombine(PartBo another);

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    /**
     * Shallow copy through Object.clone, with fields copied by reference; being protected, it is
     * reachable only from subclasses and this package.
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return (PartBo) super.clone();
    }
}
