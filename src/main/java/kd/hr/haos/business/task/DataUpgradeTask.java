/*
 * Runs staff and position data upgrades as separate steps, each in its own transaction. The steps
 * are: the special rule data, rule config and change scene table upgrade; an optional staff
 * history upgrade; adding two fields to the position import template; and adding the same two
 * fields, with localized names, to the init import template. A failing step marks only its own
 * transaction for rollback and is logged, not rethrown. Later steps still run, and the task always
 * disables its fixed job and schedule afterwards.
 */
package kd.hr.haos.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.domain.service.impl.position.StPositionTemplateServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.StaffRuleConfigServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.StaffUpgradeServiceImpl;
import kd.hr.haos.business.servicehelper.StaffSpecialRuleTranUpdateDataServiceHelper;

/**
 * 数据升级任务
 */
public class DataUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        LOG.info("数据升级任务 开始执行:");
        executeUpgrade(map);
        // This is reached even when steps failed, because executeUpgrade swallows their
        // exceptions, so failed steps are not retried by the schedule.
        disableTask();
        LOG.info("数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - start);
    }

    private void executeUpgrade(Map<String, Object> map) {
        // 特殊规则数据升级,独立事务
        try (TXHandle required = TX.required()) {
            try {
                new StaffSpecialRuleTranUpdateDataServiceHelper().upgrade();
                // 升级特殊规则配置
                new StaffRuleConfigServiceImpl().saveStaffRuleConfigForTask();
                ProjectChangeSceneUTableUpgrade changeSceneUTableUpgrade = new ProjectChangeSceneUTableUpgrade();
                // This is called directly with null arguments and shares this step's transaction.
                changeSceneUTableUpgrade.afterExecuteSqlWithResult(null, null, null, null);
            } catch (Exception e) {
                // The rollback covers all three calls in this block, so they commit or fail
                // together.
                required.markRollback();
                LOG.error("staff upgrade error", e);
            }
        }

        // 升级历史数据,独立事务
        Object staffHistoryUpgrade = map.get("staffHistoryUpgrade");
        // The value is compared through toString, so both the string "1" and, for example, the
        // Integer 1 turn the history upgrade on, while a missing key skips it.
        if(Objects.nonNull(staffHistoryUpgrade) && "1".equals(staffHistoryUpgrade.toString())){
            try (TXHandle required = TX.required()) {
                try {
                    new StaffUpgradeServiceImpl().entryHisDataUpgrade();
                } catch (Exception e) {
                    required.markRollback();
                    LOG.error("staffhis upgrade error", e);
                }
            }
        }
        // 导入模板增加 生效日期 排序号 字段, 独立事务
        try (TXHandle required = TX.required()) {
            try {
                new StPositionTemplateServiceImpl().addFieldIntoImportTemplate("bsed","1", "1");
                // Both fields are added in one transaction, so a failure on "index" also rolls
                // back "bsed".
                new StPositionTemplateServiceImpl().addFieldIntoImportTemplate("index","0", "1");
            } catch (Exception e) {
                required.markRollback();
                LOG.error("addBsedIntoImportTemplate error", e);
            }
        }

        // 初始化导入模板增加 生效日期 排序号 字段, 独立事务
        try (TXHandle required = TX.required()) {
            try {
                // 生效日期
                String effectivedatename = ResManager.loadKDString("生效日期", "DataUpgradeTask_0", "hrmp-haos-business", new Object[0]);
                new StPositionTemplateServiceImpl().addFieldIntoInitImportTemplate("bsed", effectivedatename, "1", "1");
                //排序号
                String index = ResManager.loadKDString("排序号", "DataUpgradeTask_1", "hrmp-haos-business", new Object[0]);
                new StPositionTemplateServiceImpl().addFieldIntoInitImportTemplate("index",index, "0", "1");
            } catch (Exception e) {
                required.markRollback();
                LOG.error("addBsedIntoInitImportTemplate error", e);
            }
        }
    }

    /**
     * The ids are fixed, so this disables the same job and schedule every time.
     */
    private void disableTask() {
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("35YXRHX9CM3Q");
        scheduleManager.disableSchedule("35YYTT83K25Q");
    }

}
