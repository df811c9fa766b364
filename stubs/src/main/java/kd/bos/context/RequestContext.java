// Stand-in of the platform's request context: the user, org and languages a call runs for, set by the start or a test.
package kd.bos.context;

import java.util.Collections;
import java.util.List;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext global = new RequestContext();

    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private List<String> enabledLangs;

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
        RequestContext copy = new RequestContext(currUserId, orgId);
        copy.lang = lang;
        copy.enabledLangs = enabledLangs;
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The current language, zh_CN when unset. */
    public Lang getLang() {
        return lang;
    }

    /** The numbers of the enabled languages, the current language when unset. */
    public List<String> getEnabledLangs() {
        return enabledLangs != null ? enabledLangs : Collections.singletonList(lang.name());
    }

    /** Stubs only: the current and enabled languages (null: unset). */
    public void setLangs(String lang, List<String> enabledLangs) {
        this.lang = lang == null ? Lang.zh_CN : Lang.valueOf(lang);
        this.enabledLangs = enabledLangs;
    }
}
