// Stand-in of the platform's request context: the user and org a call runs for, set by the start or a test.
package kd.bos.context;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext global = new RequestContext();

    private long currUserId;
    private long orgId;

    public RequestContext() {
    }

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    /** The context of this thread, else the one set last by the start or a test. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : global;
    }

    /** Sets a copy of the given context on this thread (e.g. a pool thread). */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    /** Stubs only: sets the context for every thread (the start and tests). */
    public static void set(RequestContext rc) {
        global = rc == null ? new RequestContext() : rc;
        CURRENT.remove();
    }

    private RequestContext copy() {
        return new RequestContext(currUserId, orgId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
