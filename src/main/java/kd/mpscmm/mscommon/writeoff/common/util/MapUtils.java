/*
 * Helpers for maps whose values are lists or sets. They create inner containers on demand, so
 * callers can append without null checks.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map 工具
 */
public class MapUtils {

    /**
     * 按两层key合并列表
     */
    public static <V> void add(Map<String, Map<String, List<V>>> target, Map<String, Map<String, List<V>>> source) {
        // Lists are appended, not replaced: merging {r: {s: [a]}} into {r: {s: [b]}} gives {r: {s:
        // [b, a]}}, and the source lists are left unchanged.
        for (Map.Entry<String, Map<String, List<V>>> route : source.entrySet()) {
            Map<String, List<V>> targetRoute = target.computeIfAbsent(route.getKey(), key -> new HashMap<>(8));
            for (Map.Entry<String, List<V>> values : route.getValue().entrySet()) {
                mapGetListValue(targetRoute, values.getKey()).addAll(values.getValue());
            }
        }
    }

    public static void addSet(Map<String, Set<String>> target, Map<String, Set<String>> source) {
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            // Sets under the same key are unioned.
            target.computeIfAbsent(entry.getKey(), key -> new HashSet<>(16)).addAll(entry.getValue());
        }
    }

    /**
     * key对应的列表，没有时新建
     */
    public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>(8));
    }
}
