// Stand-in of the platform's extension-plugin proxy: plugins registered per extension point name.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        List<T> list = new ArrayList<>();
        for (Object p : PLUGINS.getOrDefault(extPointName, new ArrayList<>())) {
            list.add((T) p);
        }
        return new PluginProxy<>(list);
    }

    /** Registers a plugin for an extension point (the start or a test plays the platform's part). */
    public static void register(String extPointName, Object plugin) {
        PLUGINS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    /** Removes every registered plugin. */
    public static void clear() {
        PLUGINS.clear();
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> result = new ArrayList<>();
        for (T p : plugins) {
            result.add(call.apply(p));
        }
        return result;
    }
}
