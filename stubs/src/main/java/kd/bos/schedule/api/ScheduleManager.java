// Stand-in of the platform's schedule manager service: disables jobs and schedules (see InMemoryScheduleManager).
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
