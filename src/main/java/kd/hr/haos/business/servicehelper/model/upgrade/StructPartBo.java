/*
 * A cascade part holding a structure long number and a parent Bo id. A child takes its long number
 * from its parent through followParent. Two parts with equal long numbers are treated as unchanged
 * and combinable. clone is overridden so AdminOrgCascadeBo, in the same package, can copy parts.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @title: StructPartBo
 * @description: 单个组织结构部分（行政组织多版本聚合类）
 */
public class StructPartBo extends PartBo {


    private String structLongNumber;
    /**
     * Kept only for callers; followParent and the comparisons ignore it.
     */
    private Long parentBoId;

    public Long getParentBoId() {
        return parentBoId;
    }

    public void setParentBoId(Long parentBoId) {
        this.parentBoId = parentBoId;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    // 根据父级结构长编码填充子级结构长编码
    @Override
    public void followParent(FollowModel followModel) {
        // Nothing happens unless both parent and child are StructPartBo. Example: parent X!Y with
        // structnumber Z yields X!Y!Z. A null parent number or a missing key is concatenated as
        // the text null.
        if (followModel.getParent() instanceof StructPartBo) {
            if (followModel.getChild() instanceof StructPartBo) {
                StructPartBo parent = (StructPartBo) followModel.getParent();
                StructPartBo child = (StructPartBo) followModel.getChild();
                String structNumber = (String) followModel.getParamMap().get("structnumber");

                child.setStructLongNumber(parent.getStructLongNumber() + "!" + structNumber);
            }
        }
    }

    // 如果结构类型长编码与另外一个结构类型长编码,不一致则是改变对象
    @Override
    public boolean isChanged(PartBo another) {
        // The unconditional cast throws ClassCastException for other part types. For a given
        // argument the result is always the negation of canCombine.
        StructPartBo otherPartBo = (StructPartBo) another;
        return !HRStringUtils.equals(this.getStructLongNumber(), otherPartBo.getStructLongNumber());
    }

    // 如果结构类型长编码与另外一个结构类型长编码,一致则可以合并
    @Override
    public boolean canCombine(PartBo another) {
        StructPartBo otherPartBo = (StructPartBo) another;
        return HRStringUtils.equals(this.getStructLongNumber(), otherPartBo.getStructLongNumber());
    }

    /**
     * Overriding makes clone callable from AdminOrgCascadeBo, which wraps its checked exception.
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
