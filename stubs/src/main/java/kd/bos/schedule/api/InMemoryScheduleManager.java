// Stand-in of the platform's schedule manager (stubs only): records the job ids and schedule ids disabled, for the start and tests.
package kd.bos.schedule.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class InMemoryScheduleManager implements ScheduleManager {

    private static final Set<String> DISABLED_JOBS = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Set<String> DISABLED_SCHEDULES = Collections.synchronizedSet(new LinkedHashSet<>());

    @Override
    public void disableJob(String jobId) {
        DISABLED_JOBS.add(jobId);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        DISABLED_SCHEDULES.add(scheduleId);
    }

    /** The job ids disabled so far, in order. */
    public static Set<String> getDisabledJobs() {
        synchronized (DISABLED_JOBS) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(DISABLED_JOBS));
        }
    }

    /** The schedule ids disabled so far, in order. */
    public static Set<String> getDisabledSchedules() {
        synchronized (DISABLED_SCHEDULES) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(DISABLED_SCHEDULES));
        }
    }

    public static void reset() {
        DISABLED_JOBS.clear();
        DISABLED_SCHEDULES.clear();
    }
}
