// Stand-in of the platform's system parameter service: answers the parameters set per app and org by the start or a test.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** The parameters of an app for one org (empty when none is set). */
    public static Map<String, Object> loadAppParameterFromCache(String appId, long orgId) {
        Map<String, Object> params = PARAMS.get(appId + "#" + orgId);
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }

    /** The parameters of an app per org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> batchLoadAppParameterFromCache(String appId, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), loadAppParameterFromCache(appId, orgId));
        }
        return result;
    }

    /** Saves parameters of an app for one org (merged into those already set). */
    public static void saveAppParameter(String appId, long orgId, Map<String, Object> params) {
        PARAMS.computeIfAbsent(appId + "#" + orgId, k -> new ConcurrentHashMap<>()).putAll(params);
    }

    /** Stubs only: sets one parameter of an app for an org. */
    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        PARAMS.computeIfAbsent(appId + "#" + orgId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** Stubs only: forgets every parameter. */
    public static void reset() {
        PARAMS.clear();
    }
}
