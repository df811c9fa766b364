// Stand-in of the platform's background-job dispatcher: records the jobs dispatched (the start or a test may then run the task itself).
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;

public class JobForm {

    private static final List<JobFormInfo> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

    /**
     * The view is ignored and no job starts here, unlike the platform, which runs the job and
     * shows its progress in that view.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        DISPATCHED.add(jobFormInfo);
    }

    /** Stubs only: the job forms dispatched so far, in order. */
    public static List<JobFormInfo> getDispatched() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED);
        }
    }

    /** Stubs only. */
    public static void reset() {
        DISPATCHED.clear();
    }
}
