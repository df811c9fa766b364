/*
 * A cascade part carrying a structure long number and a parent Bo id. followParent builds a
 * child's long number from its parent's number plus a segment taken from the follow model's
 * parameter map. isChanged and canCombine compare only the long numbers. clone is overridden so
 * that AdminOrgCascadeBo, in the same package, can copy these parts.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @title: OTStructPartBo
 * @description: 单个组织结构部分（行政组织多版本聚合类）
 */
public class OTStructPartBo extends PartBo {

    /**
     * Only stored and returned; neither the comparisons nor followParent read it.
     */
    private Long parentBoId;
    /**
     * 部分字段：结构长编码
     */
    private String structLongNumber;


    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getParentBoId() {
        return parentBoId;
    }

    public void setParentBoId(Long parentBoId) {
        this.parentBoId = parentBoId;
    }

    // 根据父级结构长编码填充子级结构长编码
    @Override
    public void followParent(FollowModel followModel) {
        // If either side is not an OTStructPartBo, the call does nothing. Example: parent long
        // number A!B with structnumber C gives the child A!B!C. A missing structnumber entry is
        // concatenated as the text null.
        if (followModel.getParent() instanceof OTStructPartBo) {
            if (followModel.getChild() instanceof OTStructPartBo) {
                OTStructPartBo parent = (OTStructPartBo) followModel.getParent();
                OTStructPartBo child = (OTStructPartBo) followModel.getChild();
                String structNumber = (String) followModel.getParamMap().get("structnumber");

                child.setStructLongNumber(parent.getStructLongNumber() + "!" + structNumber);
            }
        }
    }

    // 如果结构类型长编码与另外一个结构类型长编码,不一致则是改变对象
    @Override
    public boolean isChanged(PartBo another) {
        // Throws ClassCastException for any other PartBo type. For the same argument the result is
        // always the opposite of canCombine.
        OTStructPartBo otherPartBo = (OTStructPartBo) another;
        return !HRStringUtils.equals(this.getStructLongNumber(), otherPartBo.getStructLongNumber());
    }

    // 如果结构类型长编码与另外一个结构类型长编码,一致则可以合并
    @Override
    public boolean canCombine(PartBo another) {
        OTStructPartBo otherPartBo = (OTStructPartBo) another;
        return HRStringUtils.equals(this.getStructLongNumber(), otherPartBo.getStructLongNumber());
    }

    /**
     * Overridden so classes in this package can call clone, since Object.clone is protected.
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
