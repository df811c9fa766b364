/*
 * Saves use-organization staffing detail through the shared org info save chain and also stores
 * each entry's use-org boid on its detail row.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 使用组织编制信息保存类
 */
public class UseOrgInfoSaveChain extends AbstractOrgInfoSaveChain {

    public UseOrgInfoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, "haos_useorgdetail", "bentryentity", "useorg", "buseorg");
    }

    /**
     * 使用组织明细另记使用组织boid
     */
    @Override
    protected void setOrgBo(DynamicObject detail, DynamicObject entry) {
        detail.set("useorgbo", entry.getLong("buseorg.boid"));
    }
}
