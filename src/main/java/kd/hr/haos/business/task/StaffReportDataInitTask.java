/*
 * Runs the staff report data initialisation once as a scheduled task and then switches itself off.
 * The work runs in one required transaction that is rolled back and logged on any exception, after
 * which execute disables a fixed job and schedule and logs the elapsed milliseconds.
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
import kd.hr.haos.business.servicehelper.StaffReportDataInitServiceHelper;

public class StaffReportDataInitTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(StaffReportDataInitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        LOG.info("staffreport数据升级任务 开始执行:");
        executeUpgrade();

        // Disabling runs even when the upgrade rolled back, because executeUpgrade swallows its
        // exception, so this schedule does not repeat a failed run.
        disableTask();
        // 结束日志，输出时耗
        LOG.info("数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - startTime);

    }

    private void executeUpgrade() {
        try (TXHandle required = TX.required()) {
            try {
                StaffReportDataInitServiceHelper staffReportDataInitServiceHelper = new StaffReportDataInitServiceHelper();
                staffReportDataInitServiceHelper.datainit();
            } catch (Exception exception) {
                // Marks the transaction for rollback so that no partial initialisation is
                // committed when the handle closes.
                required.markRollback();
                // 输出错误日志
                LOG.error("staffreport upgrade error", exception);
            }
        }
    }

    private void disableTask() {
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("43FK0++Q80N1");
        scheduleManager.disableSchedule("43FKI+61O223");
    }


}
