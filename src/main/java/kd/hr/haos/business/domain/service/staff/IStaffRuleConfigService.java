package kd.hr.haos.business.domain.service.staff;

/**
 * 编制数据权限规则配置服务
 */
public interface IStaffRuleConfigService {

    /**
     * 按已启用的编制方案生成规则配置（升级任务）
     */
    void saveStaffRuleConfigForTask();
}
