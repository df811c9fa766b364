package kd.hr.haos.business.service.adminorg.strategy;

/**
 * 行政组织管理关系策略
 */
public class OrgStrategyService {
}
