// Stand-in of the HR platform's application cache (in memory, per app key).
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static HRAppCache get(String appKey) {
        return CACHES.computeIfAbsent(appKey, key -> new HRAppCache());
    }

    /** Test support: forget every cached value. */
    public static void clearAll() {
        CACHES.clear();
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
