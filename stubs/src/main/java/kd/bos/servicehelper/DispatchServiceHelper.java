// Stand-in of the platform's remote service dispatcher: answers from handlers registered per app, service and method.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private static String key(String app, String service, String method) {
        return app + "/" + service + "/" + method;
    }

    /** Stubs only: registers (or with null removes) the answer of one remote method. */
    public static void register(String app, String service, String method, Function<Object[], Object> handler) {
        if (handler == null) {
            HANDLERS.remove(key(app, service, method));
        } else {
            HANDLERS.put(key(app, service, method), handler);
        }
    }

    /** Stubs only: removes every registered handler. */
    public static void clear() {
        HANDLERS.clear();
    }

    /** The registered handler's answer, or null when none is registered; the cloud id is not part of the key. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        Function<Object[], Object> handler = HANDLERS.get(key(app, service, method));
        return handler == null ? null : handler.apply(args);
    }
}
