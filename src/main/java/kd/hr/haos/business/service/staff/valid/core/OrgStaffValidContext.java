/*
 * Carries the staffing plan that a validator checks.
 */
package kd.hr.haos.business.service.staff.valid.core;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人力编制方案（haos_staff）校验上下文：校验的方案
 */
public class OrgStaffValidContext {
    private DynamicObject targetObject;

    public OrgStaffValidContext(DynamicObject targetObject) {
        this.targetObject = targetObject;
    }

    public DynamicObject getTargetObject() {
        return targetObject;
    }
}
