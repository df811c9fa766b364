// Stand-in of the platform's business data service, over the in-memory entity store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityRegistry.get(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * selectFields is ignored, so all properties come back, unlike the platform, which loads only
     * the fields listed.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.find(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> rows = EntityStore.find(entity, filters, orderBy);
        int from = Math.min(rows.size(), Math.max(0, pageIndex) * pageSize);
        int to = Math.min(rows.size(), from + pageSize);
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.loadOne(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.loadOne(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return EntityStore.loadOne(entity, pk);
    }
}
