// Stand-in of the platform's query helper: flat rows (references as ids) from the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.queryPlain(entityName, selectFields, filters, null, -1);
    }
}
