// Stand-in of the platform's background-task click handler base: holds the task id, job form and views that the start or a test gives it.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    public boolean release() {
        return true;
    }

    protected TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    protected boolean isExistProgressForm() {
        return progressPageId != null;
    }

    protected void setProgressPageId(String pageId) {
        this.progressPageId = pageId;
    }

    /** Stubs only: what the platform gives the handler before a click. */
    public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }
}
