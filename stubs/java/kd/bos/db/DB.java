// Stand-in for the platform's database access. It runs no SQL: it keeps each batch it is given,
// in order, for a caller to read.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DB {

    /** One batch as it was given. */
    public record Batch(String routeKey, String sql, List<Object[]> params) {
    }

    private static final List<Batch> BATCHES = Collections.synchronizedList(new ArrayList<>());

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        BATCHES.add(new Batch(route.getRouteKey(), sql, new ArrayList<>(params)));
        return new int[params.size()];
    }

    /** The batches kept so far; a caller may clear it. */
    public static List<Batch> getBatches() {
        return BATCHES;
    }
}
