/*
 * Updates structure project effective dates once through StructProjectHelper.updateEffdt inside a
 * required transaction, then disables its own job and schedule by fixed ids and logs the elapsed
 * time.
 */
package kd.hr.haos.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.servicehelper.StructProjectHelper;

public class StructProjectUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(StructProjectUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        LOG.info("架构设置生效日期数据升级任务 开始执行:");
        // 执行数据升级
        executeUpgrade();
        // 禁用当前定时任务
        disableTask();
        // 结束日志，输出时耗
        LOG.info("架构设置生效日期数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - startTime);

    }

    private void executeUpgrade() {
        try (TXHandle required = TX.required()) {
            try {
                StructProjectHelper.updateEffdt();
            } catch (Exception exception) {
                // Any exception rolls the transaction back and is only logged, so execute goes on
                // to disable the task even after a failed update.
                required.markRollback();
                // 输出错误日志
                LOG.error("updateEffdt error", exception);
            }
        }
    }


    /**
     * Disables both the job id and the schedule id, so the one-time upgrade is switched off
     * entirely.
     */
    private void disableTask() {
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("3J=DN5+44I/8");
        scheduleManager.disableSchedule("3J=DV9+MWMA6");

    }
}
