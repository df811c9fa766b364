// Stand-in of the platform's app reader, over the bos_devportal_bizapp rows of the entity store.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class AppReader {
    public static String getAppNumberById(String appId) {
        DynamicObject app = appId == null ? null : EntityStore.loadOne("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
