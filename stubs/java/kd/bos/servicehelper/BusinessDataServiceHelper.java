// Stand-in for the platform: the in-memory store of business objects. Loads hand out the stored
// objects themselves.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The load that takes selectFields ignores them and gives the whole stored objects with every
 * property, where the platform loads only the fields named.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The stored objects of an entity, by id. */
    public static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity.toLowerCase(), key -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MainEntityType.of(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : table(entity).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(obj))) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return table(entity).get(pk);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> rows = table(type.getName());
        return Arrays.stream(pks).map(rows::get).filter(obj -> obj != null).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters).values().toArray(new DynamicObject[0]);
    }
}
