/*
 * Runs a scheduled background job that re-syncs staffing occupancy for each business unit in the
 * job parameters, starting from an optional date. execute reads the parameters, opens a new
 * transaction and starts a BackGroundTaskSubcriber on a pool thread. It then syncs each org in
 * turn and clears that org's in-sync tag. The subscriber reads the fields orgIdList, sourceType,
 * stop and exception, which execute writes, and reports progress every second until execute sets
 * stop in its finally block. A failure rolls the transaction back and is raised as a KDException
 * that carries the job number.
 */
package kd.hr.haos.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 同步特殊规则产生变化的员工的占编信息
 */
public class SyncSpecialRuleStaffTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SyncSpecialRuleStaffTask.class);

    /**
     * Shared with the subscriber thread, which polls getProgress on this same instance while
     * execute drives doSyncBuAllPerson.
     */
    private ISyncPersonStaffApplication iSyncPersonStaffApplication = new SyncPersonStaffApplicationImpl();

    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    /*
     * 支持多个BU
     */
    private List<Long> orgIdList;

    /*
     * 任务是否结束的标记
     */
    private boolean stop;

    /*
     * 任务是否异常标记
     */
    private boolean exception;

    /*
     * 来源类型
     */
    private String sourceType;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("start_syncspeicialrulestaff_task, map {}", map);

        if (map == null) {
            return;
        }
        // A missing jobNumber becomes an empty string; it is only used in the failure message.
        String jobNumber = map.getOrDefault("jobNumber", "").toString();
        // 开始日期，解析失败时为空
        Date startDate = null;
        try {
            // A ParseException is logged and leaves startDate null, so the sync still runs, with
            // no start date.
            startDate = HRDateTimeUtils.parseDate((String) map.get("startDate"));
        } catch (ParseException e) {
            logger.error("SyncSpecialRuleStaffTask errorinfo ", e);
        }
        // A missing orgId key yields an empty list, and the empty check below then ends the task
        // before any progress is reported or a transaction is opened.
        orgIdList = (List<Long>) map.getOrDefault("orgId", Lists.newArrayListWithExpectedSize(0));

        if (CollectionUtils.isEmpty(orgIdList)) {
            return;
        }
        // 统一将orgId转换为Long类型
        for (int i = 0; i < orgIdList.size(); i++) {
            // Elements may arrive as Integer, String or other types, so each is turned into text
            // and parsed; for example Integer 1001 becomes "1001" and then 1001L. A non-numeric
            // element throws NumberFormatException out of execute before the transaction opens.
            orgIdList.set(i, Long.parseLong(orgIdList.get(i) + ""));
        }

        // 来源类型，1：不占编规则产生变化
        sourceType = map.getOrDefault("sourceType", "").toString();

        String desc;
        if (HRStringUtils.equals(sourceType, "1")) {
            desc = ResManager.loadKDString("不占编规则发生变化，正在同步占编信息", "SyncSpecialRuleStaffTask_1",
                "hrmp-haos-business",
                new Object[0]);
        } else {
            desc = ResManager.loadKDString("正在同步占编信息。", "SyncSpecialRuleStaffTask_3",
                "hrmp-haos-business",
                new Object[0]);
        }
        // Reports 0% with the text for this source type before the sync begins.
        this.feedbackProgress(0, desc, null);
        // The whole multi-org sync runs in one new transaction, so a failure on any org rolls back
        // the work for all of them.
        TXHandle txHandle = TX.requiresNew();
        // Reset before the subscriber starts, because the subscriber reads it once stop turns true
        // to decide whether to clear the tags.
        exception = false;
        long start = System.currentTimeMillis();
        try {
            // Captures the request context on this thread so that run can install it on the pool
            // thread.
            BackGroundTaskSubcriber subcriber = new BackGroundTaskSubcriber(RequestContext.get());
            ThreadPools.executeOnce("task-BackGroundTaskSubcriber", subcriber);

            // This copy is needed because the lambda can only capture an effectively final
            // variable.
            final Date finalStartDate = startDate;
            orgIdList.forEach(orgId -> {
                // Each org's tag is cleared right after its own sync, so orgs that finished stay
                // released even if a later org fails.
                iSyncPersonStaffApplication.doSyncBuAllPerson(orgId, finalStartDate);
                // 去掉同步中标记
                syncPersonStaffService.cacheSyncIngTag(orgId, false);
            });
        } catch (Exception e) {
            exception = true;
            logger.error("iSyncPersonStaffApplication failed, orgId {}", orgIdList);
            logger.error("iSyncPersonStaffApplication Exception", e);
            // Marks the transaction for rollback, so close in the finally block rolls back instead
            // of committing.
            txHandle.markRollback();
        } finally {
            // Set on both success and failure so the subscriber loop always ends.
            stop = true;
            txHandle.close();

            long time = System.currentTimeMillis() - start;
            logger.info("iSyncPersonStaffApplication is end. cast {}", time);
        }

        // Thrown only after the finally block has closed the transaction and signalled the
        // subscriber to stop.
        if (exception) {
            throw new KDException(new ErrorCode("kd.hr.haos.business.task.SyncSpecialRuleStaffTask",
                String.format(ResManager.loadKDString(
                    "[批量同步]-员工占编信息任务异常。查看任务异常及重新执行路径：【系统服务云-系统管理-调度管理-异常日志】，作业编码：%s",
                    "SyncSpecialRuleStaffTask_0",
                    "hrmp-haos-business",
                    new Object[0]), jobNumber)),
                    new Object[0]);
        }

        // On success, reports success=true to the scheduler as custom data.
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("success", true);
        this.feedbackCustomdata(result);
    }

    /**
     * Heartbeat runnable. Each second it pushes progress as "progress/100", and it keeps each
     * org's in-sync tag set until execute finishes.
     */
    class BackGroundTaskSubcriber implements Runnable {

        RequestContext rc;

        BackGroundTaskSubcriber(RequestContext rc) {
            this.rc = rc;
        }

        @Override
        public void run() {
            // Installs the context captured in execute on this pool thread before any service call
            // is made.
            RequestContext.copyAndSet(rc);
            // 每秒循环一次，首次及每半小时刷新一次同步中标记
            int i = 1;
            // 30*60*1000 = 1,800,000 ms, and dividing by 1000 gives 1800. With one-second sleeps
            // the tag is set on pass 1 and then on passes 1800, 3600 and so on, about every half
            // hour.
            long halfHour = 30 * 60 * 1000L;
            while (true) {
                if (stop) {
                    // After a failure the tags are left as they are; after a success they are
                    // cleared once more for every org.
                    if (!exception) {
                        // 更新标记
                        orgIdList.stream().forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, false));
                    }
                    break;
                }
                int progress = iSyncPersonStaffApplication.getProgress();
                String desc;
                if (HRStringUtils.equals(sourceType, "1")) {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString("不占编规则发生变化，正在同步占编信息，同步进度“%1$s”/“%2$s”。", "SyncSpecialRuleStaffTask_2",
                        "hrmp-haos-business",
                        new Object[0]), progress, 100);
                } else {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString("不占编规则发生变化，正在同步占编信息，同步进度“%1$s”/“%2$s”。", "SyncSpecialRuleStaffTask_4",
                        "hrmp-haos-business",
                        new Object[0]), progress, 100);
                }
                feedbackProgress(progress, desc, null);

                // 主动更新标记
                if (i == 1 || i % (halfHour / 1000L) == 0) {
                    // 更新标记
                    orgIdList.stream().forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, true));
                }

                try {
                    Thread.sleep(1 * 1000L);
                    i++;
                } catch (InterruptedException ignored) {
                    // An interrupt ends the loop without touching the tags.
                    break;
                }
            }
        }
    }

}
