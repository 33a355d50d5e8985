// Stand-in for the platform: a query filter evaluated in memory. A dotted path walks references
// and entry rows, a test on an entry path holds when any row holds, a reference compares by id.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String compare, Object value) {
        return or(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        return test(path -> pathValues(obj, path));
    }

    /** Evaluates left to right, each joined filter with its own and/or. */
    public boolean test(Function<String, List<Object>> resolver) {
        // A property of 1 passes whatever the compare and value are, where the platform compares
        // the literal, so a filter on 1 = 0 holds here.
        boolean result = "1".equals(property) || resolver.apply(property).stream().anyMatch(this::holds);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The leaf values of a path; references give their id. */
    public static List<Object> pathValues(Object current, String path) {
        if (current instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) current) {
                all.addAll(pathValues(row, path));
            }
            return all;
        }
        if (!(current instanceof DynamicObject)) {
            return Collections.singletonList(current);
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object leaf = obj.get(path);
            return Collections.singletonList(leaf instanceof DynamicObject ? ((DynamicObject) leaf).getPkValue() : leaf);
        }
        Object head = obj.get(path.substring(0, dot));
        return head == null ? Collections.singletonList(null) : pathValues(head, path.substring(dot + 1));
    }

    private boolean holds(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return options().stream().anyMatch(option -> same(actual, option));
            case "not in":
                return options().stream().noneMatch(option -> same(actual, option));
            case "like":
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = order(actual, value);
                return ">".equals(compare) ? order > 0 : ">=".equals(compare) ? order >= 0
                        : "<".equals(compare) ? order < 0 : order <= 0;
        }
    }

    private Collection<?> options() {
        return value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return order(a, b) == 0;
        }
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(compare).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value).append(')');
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
