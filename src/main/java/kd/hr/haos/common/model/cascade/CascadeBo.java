/*
 * Base for a versioned aggregate in the cascade: subclasses supply part-getter functions and
 * follow parameters, and MultiVersionTree clones it for each date segment and resets the range.
 */
package kd.hr.haos.common.model.cascade;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 多版本级联的聚合根：某个业务对象（bo）在一个生效区间内的版本，及其上级 bo
 */
public abstract class CascadeBo implements Cloneable {

    private Long bo;
    private Long parentBo;
    private LocalDateRange effectRange;

    /**
     * 取得本聚合根各部分的函数，同一下标的部分跟随上级聚合根同一下标的部分
     */
    public abstract List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList();

    /**
     * 跟随上级时使用的参数
     */
    public abstract Map<String, Object> getParamMap();

    public Long getBo() {
        return bo;
    }

    public void setBo(Long bo) {
        this.bo = bo;
    }

    public Long getParentBo() {
        return parentBo;
    }

    public void setParentBo(Long parentBo) {
        this.parentBo = parentBo;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    /**
     * super.clone copies fields by reference; the range is immutable, so sharing it does no harm,
     * but part lists held by a subclass stay shared with the original unless the subclass copies
     * them.
     */
    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        return (CascadeBo) super.clone();
    }
}
