/*
 * Stores source field values per row primary key and reads one column back as a set. The field
 * list is fixed at creation. Rows keep insertion order, and adding an existing key replaces its
 * row.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按主键存放的源单字段取值
 */
public class DataTable {

    private final List<String> fields;
    private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>(16);

    private DataTable(List<String> fields) {
        this.fields = fields;
    }

    public static DataTable create(String[] fields) {
        return new DataTable(Arrays.asList(fields));
    }

    public void addData(Long pk, Map<String, Object> values) {
        rows.put(pk, values);
    }

    /**
     * 一个字段的全部非空取值，基础资料取其id
     */
    public Set<Object> getColumnValues(String field) {
        Set<Object> values = new LinkedHashSet<>(16);
        // A field outside the declared list yields an empty set, even if rows hold a value under
        // that name.
        if (!fields.contains(field)) {
            return values;
        }
        for (Map<String, Object> row : rows.values()) {
            Object value = row.get(field);
            // Base data values are reduced to their primary key, so two rows pointing at the same
            // record add one value. The LinkedHashSet keeps first-seen order.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
