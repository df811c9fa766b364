/*
 * Implements the staff rule configuration application contract, with a save entry point taking
 * rule configuration objects.
 */
package kd.hr.haos.business.application.impl.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.application.staff.IStaffRuleConfigApplication;

public class StaffRuleConfigApplicationImpl implements IStaffRuleConfigApplication {

    @Override
    public void saveRuleConfig(DynamicObject[] ruleConfigDyns) {
    }
}
