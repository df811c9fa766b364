// Stand-in of the platform's schedule query helper: answers task records from a registry the start or a test fills.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** The registered task; an unknown id gives null. */
    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(String.valueOf(taskId));
    }

    /** Stubs only: registers the job and schedule of a task id. */
    public static TaskInfo registerTask(String taskId, String jobId, String scheduleId) {
        TaskInfo info = new TaskInfo(taskId, jobId, scheduleId);
        TASKS.put(String.valueOf(taskId), info);
        return info;
    }

    /** Stubs only: registers a full task record (status, end flag) under its id. */
    public static void registerTask(TaskInfo info) {
        TASKS.put(String.valueOf(info.getId()), info);
    }
}
