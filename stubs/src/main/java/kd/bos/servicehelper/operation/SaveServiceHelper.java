// Stand-in of the platform's save service, over the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
    /** Returns the saved objects (their ids set), as the module's callers cast them. */
    public static Object[] save(DynamicObject[] objects) {
        Object[] saved = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            EntityStore.save(objects[i]);
            saved[i] = objects[i];
        }
        return saved;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
