// Stand-in for the platform: queries over the in-memory store. A data set has one row per object,
// or one per entry row when a selected field names an entry; the filters apply to each row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * This stub ignores orderBy in both queries, and algoKey too, so ids and rows come in the order
 * objects were put into the store, where the platform's query sorts by the order given.
 */
public class QueryServiceHelper {

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, filters).keySet());
        return top < 0 || top >= ids.size() ? ids : ids.subList(0, top);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.table(entity).values()) {
            String entry = Arrays.stream(fields).filter(field -> field.contains(".")
                    && obj.get(field.substring(0, field.indexOf('.'))) instanceof DynamicObjectCollection)
                    .map(field -> field.substring(0, field.indexOf('.')).toLowerCase()).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Function<String, List<Object>> resolver = path -> entryRow != null && path.toLowerCase().startsWith(entry + ".")
                        ? QFilter.pathValues(entryRow, path.substring(entry.length() + 1)) : QFilter.pathValues(obj, path);
                if (Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(resolver))) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : fields) {
                        values.put(field.toLowerCase(), resolver.apply(field).get(0));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(rows);
    }
}
