// Stand-in of the platform's schedule task record: the job and schedule a task run belongs to, and its status.
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String jobId;
    private String scheduleId;
    private String status;
    private boolean taskEnd;

    public TaskInfo(String id, String jobId, String scheduleId) {
        this.id = id;
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    /** e.g. "COMPLETED", "FAILED", "RUNNING". */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
