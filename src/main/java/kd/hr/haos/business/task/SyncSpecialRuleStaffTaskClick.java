/*
 * Handles a click on the staffing-sync task's background entry. A finished task is cleared and
 * reported as completed or failed. A running task reopens its progress dialog, but only while the
 * launching page still exists. release lets the scheduler free the task only when its status is
 * COMPLETED.
 */
package kd.hr.haos.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class SyncSpecialRuleStaffTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        if (taskInfo.isTaskEnd()) {
            // Any ended task, whether it succeeded or failed, is removed on this click.
            e.setClearTask(true);
            // Every ended status other than COMPLETED is reported as a failure, with the job
            // number, so the user can look up the error log.
            if (taskInfo.getStatus().equals("COMPLETED")) {
                String msg = ResManager.loadKDString("[批量同步]-员工占编信息任务完成", "SyncSpecialRuleStaffTaskClick_0",
                        "hrmp-haos-business", new Object[0]);
                getMainView().showMessage(msg);
            } else {
                String msg = String.format(
                        ResManager.loadKDString(
                                "[批量同步]-员工占编信息任务异常。查看任务异常及重新执行路径：【系统服务云-系统管理-调度管理-异常日志】，作业编码：%s",
                                "SyncSpecialRuleStaffTaskClick_1", "hrmp-haos-business", new Object[0]),
                    getJobFormInfo().getJobInfo().getNumber());
                getMainView().showMessage(msg);
            }
        } else if (parentView == null) {
            String msg = ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
                "SyncSpecialRuleStaffTaskClick_2", "hrmp-haos-business", new Object[0]);
            getMainView().showMessage(msg);
        } else {
            showProgressForm(parentView);
        }
    }

    /**
     * 释放资源
     * @return 任务已完成时返回true
     */
    @Override
    public boolean release() {

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(getTaskId());
        // Returns true only for COMPLETED; every other status, including an ended failure, returns
        // false.
        return taskInfo.getStatus().equals("COMPLETED");
    }

    /**
     * 展示进度页面
     */
    private void showProgressForm(IFormView view) {
        // Skipped when a progress form already exists, so repeated clicks do not stack dialogs.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            // The progress form receives the serialized job info and the task id so it can follow
            // this task.
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            // Reuses the job form's close callback, so closing the dialog fires the callback that
            // the job was started with.
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            getMainView().sendFormAction(view);
            setProgressPageId(showParameter.getPageId());
        }
    }
}
