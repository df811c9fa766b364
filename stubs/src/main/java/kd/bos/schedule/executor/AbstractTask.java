// Stand-in of the platform's schedule task base: the start sets the task id and calls execute; progress and custom data fed back are kept in memory.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(percent + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** Stubs only: the task id the platform would give the run. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
