package kd.hr.haos.common.constants.changetransaction;

/**
 * 变动事务类型
 */
public interface ChangeTransactionConstants {

    // 新增
    String ADD = "add";

    // 上级变更
    String PARENT = "parent";

    // 状态变更(启用/停用)
    String STATUS = "status";
}
