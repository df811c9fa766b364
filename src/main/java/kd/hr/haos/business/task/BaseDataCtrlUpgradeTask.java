/*
 * Runs the base data control upgrade helper inside a transaction, then disables a fixed job id and
 * schedule id. If anything throws, the transaction is marked for rollback, the error is logged and
 * rethrown, and the job stays enabled. The elapsed time is logged only when the run succeeds.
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
import kd.hr.haos.business.servicehelper.BaseDataCtrlUpgradeHelper;

/**
 * 基础资料管控数据升级任务
 */
public class BaseDataCtrlUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(AdminOrgSortCodeUpgradeTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        LOG.info("BaseDataCtrlUpgradeTask start:");
        try (TXHandle required = TX.required()) {
            try {
                BaseDataCtrlUpgradeHelper upgradeHelper = new BaseDataCtrlUpgradeHelper();
                upgradeHelper.upgrade();
                // 升级完成后禁用任务
                ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
                // Disabling happens inside the same try, so if it throws, the upgrade is rolled
                // back too.
                scheduleManager.disableJob("351=IGF2JQ75");
                scheduleManager.disableSchedule("351A+NL7N6CV");

            } catch (Exception ex) {
                required.markRollback();
                LOG.error(ex);
                throw ex;
            }
        }

        LOG.info("BaseDataCtrlUpgradeTask end, cost time {} ms", System.currentTimeMillis() - start);
    }

}
