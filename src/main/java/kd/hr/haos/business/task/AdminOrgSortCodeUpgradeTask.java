/*
 * Runs the admin org sortcode upgrade helper inside a transaction, then disables a fixed job id
 * and schedule id. If anything throws, the transaction is marked for rollback, the error is logged
 * and rethrown, and the job stays enabled. The end log with the elapsed time is written only when
 * the run succeeds.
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
import kd.hr.haos.business.servicehelper.AdminOrgSortCodeUpgradeHelper;

/**
 * 组织 sortcode 编码升级任务
 */
public class AdminOrgSortCodeUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(AdminOrgSortCodeUpgradeTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        LOG.info("AdminOrgSortCodeUpgradeTask start:");
        try (TXHandle required = TX.required()) {
            try {
                AdminOrgSortCodeUpgradeHelper upgradeHelper = new AdminOrgSortCodeUpgradeHelper();
                upgradeHelper.upgrade();
                // 升级完成后禁用任务
                ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
                // Disabling happens inside the same try, so if it throws, the upgrade is rolled
                // back too.
                scheduleManager.disableJob("33EOS212RQHI");
                scheduleManager.disableSchedule("33EOXK85LRBB");
            } catch (Exception ex) {
                required.markRollback();
                LOG.error(ex);
                throw ex;
            }
        }
        // This line is reached only on success, since any exception leaves the method before it.
        LOG.info("AdminOrgSortCodeUpgradeTask end, cost time {} ms", System.currentTimeMillis() - start);
    }

}
