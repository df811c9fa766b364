/*
 * Duty org chain: details go to haos_dutyorgdetail from page entry aentryentity, matched on
 * dutyorg and adutyorg.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 责任组织编制信息保存类
 */
public class DutyOrgInfoSaveChain extends AbstractOrgInfoSaveChain {

    public DutyOrgInfoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, "haos_dutyorgdetail", "aentryentity", "dutyorg", "adutyorg");
    }
}
