/*
 * Declares saving of staff rule configuration records.
 */
package kd.hr.haos.business.application.staff;

import kd.bos.dataentity.entity.DynamicObject;

public interface IStaffRuleConfigApplication {
    // 保存规则配置
    void saveRuleConfig(DynamicObject[] ruleConfigs);
}
