// Stand-in for the platform: the extension plugins registered at an extension point. The
// platform's part installs plugins with register.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final String extPoint;

    private PluginProxy(Class<T> type, String extPoint) {
        this.type = type;
        this.extPoint = extPoint;
    }

    public static void register(String extPoint, Object plugin) {
        REGISTRY.computeIfAbsent(extPoint, key -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return new PluginProxy<>(type, extPoint);
    }

    public static <T> PluginProxy<T> create(Object context, Class<T> type, String extPoint) {
        return new PluginProxy<>(type, extPoint);
    }

    /** A new list of the plugins of this point, in the order they were registered. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : REGISTRY.getOrDefault(extPoint, new ArrayList<>())) {
            plugins.add(type.cast(plugin));
        }
        return plugins;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : getPlugins()) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
