/*
 * Rebuilds the link records between users' filter schemes on the admin org chart form and the
 * admin org structure project, then disables its own job and schedule. executeUpgrade first
 * deletes every homs_strprotofilter row for that structure project. It then creates one new row
 * per bos_filterscheme row of form homs_adminorgchart, carrying the scheme id and that scheme's
 * user id, and saves them all together.
 */
package kd.hr.haos.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StructProjectFilterSchemeUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(StructProjectFilterSchemeUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long startTime = System.currentTimeMillis();
        LOG.info("start to upgrade:");
        // 执行数据升级
        executeUpgrade();
        // 禁用当前定时任务
        disableTask();
        // 结束日志，输出时耗
        LOG.info("end to upgrade cost {}ms", System.currentTimeMillis() - startTime);

    }

    private void executeUpgrade() {
        HRBaseServiceHelper structureSchemeHelper = new HRBaseServiceHelper("homs_strprotofilter");
        // Deleting first means a rerun recreates the links instead of adding a second set.
        structureSchemeHelper.deleteByFilter(new QFilter[]{new QFilter("structproject", QCP.equals, AdminOrgConstants.ADMINORG_STRUCT)});
        HRBaseServiceHelper filterSchemeHelper = new HRBaseServiceHelper("bos_filterscheme");
        QFilter filter = new QFilter("form", QCP.equals, "homs_adminorgchart");
        DynamicObject[] filterSchemes = filterSchemeHelper.query("userid", new QFilter[]{filter});
        // Sized to the scheme count, since exactly one link is built per filter scheme; with no
        // schemes, save is called with an empty array.
        List<DynamicObject> structureSchemes = new ArrayList<>(filterSchemes.length);
        for (DynamicObject filterScheme : filterSchemes) {
            DynamicObject structureScheme = structureSchemeHelper.generateEmptyDynamicObject();
            structureScheme.set("scheme", filterScheme.getPkValue());
            structureScheme.set("user", filterScheme.getLong("userid.id"));
            structureScheme.set("structproject", AdminOrgConstants.ADMINORG_STRUCT);
            structureSchemes.add(structureScheme);
        }
        structureSchemeHelper.save(structureSchemes.toArray(new DynamicObject[0]));
    }


    /**
     * Turns off the job and schedule by their fixed ids so the upgrade does not run again; it runs
     * after executeUpgrade, so an exception there skips it.
     */
    private void disableTask() {
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("3F+V=A0K+TDG");
        scheduleManager.disableSchedule("3F+VIBY=TKL8");

    }
}
