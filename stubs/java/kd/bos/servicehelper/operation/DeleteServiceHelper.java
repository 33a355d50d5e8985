// Stand-in for the platform: deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        Map<Object, ?> found = BusinessDataServiceHelper.loadFromCache(entity, filters);
        BusinessDataServiceHelper.table(entity).keySet().removeAll(found.keySet());
        return found.size();
    }
}
