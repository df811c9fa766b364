/*
 * A cascade part holding a sort code that a child derives from its parent plus a zero-padded
 * position. Equal sort codes count as unchanged and combinable.
 */
package kd.hr.haos.business.servicehelper.model.upgrade.sortcode;

import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @title: SortCodePartBo
 * @description: 单个组织排序码部分（行政组织多版本聚合类）
 */
public class SortCodePartBo extends PartBo {

    /**
     * 部分字段：排序码
     */
    String sortCode;

    /**
     * 写入排序码
     */
    @Override
    public void followParent(FollowModel followModel) {
        // Both casts are unconditional, so any other part type throws ClassCastException, and a
        // missing index entry fails when unboxed. Example: parent 00001 with index 7 gives
        // 00001!00007. %05d only pads, so 123456 stays six digits.
        SortCodePartBo parent = (SortCodePartBo) followModel.getParent();
        SortCodePartBo child = (SortCodePartBo) followModel.getChild();
        int index = (int) followModel.getParamMap().get("index");
        child.setSortCode(parent.getSortCode() + "!" + String.format("%05d", index));
    }

    // 如果排序码与另外一个排序码,不一致则是改变对象
    @Override
    public boolean isChanged(PartBo another) {
        // For the same argument the result is always the opposite of canCombine.
        SortCodePartBo changedSortCode = (SortCodePartBo) another;
        return !HRStringUtils.equals(this.getSortCode(), changedSortCode.getSortCode());
    }

    // 如果排序码与另外一个排序码,一致则可以合并
    @Override
    public boolean canCombine(PartBo another) {
        SortCodePartBo changedSortCode = (SortCodePartBo) another;
        return HRStringUtils.equals(this.getSortCode(), changedSortCode.getSortCode());
    }

    /**
     * Overridden so AdOrgCascadeBo, in this package, can call clone.
     */
    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }
}
