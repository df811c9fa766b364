// Stand-in of the HR platform's message producer: keeps the published actions in memory; a registered handler may answer.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> PUBLISHED = Collections.synchronizedList(new ArrayList<>());
    private static volatile Function<Map<String, Object>, Object> handler;

    public static Object publishAction(Map<String, Object> actionInfo) {
        PUBLISHED.add(actionInfo);
        Function<Map<String, Object>, Object> h = handler;
        return h == null ? null : h.apply(actionInfo);
    }

    /** Stubs only: the actions published so far. */
    public static List<Map<String, Object>> getPublished() {
        return new ArrayList<>(PUBLISHED);
    }

    /** Stubs only: sets (or with null removes) the answer of publishAction. */
    public static void register(Function<Map<String, Object>, Object> answer) {
        handler = answer;
    }

    /** Stubs only: forgets the published actions and the handler. */
    public static void clear() {
        PUBLISHED.clear();
        handler = null;
    }
}
