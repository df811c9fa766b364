// Stand-in of the platform's app metadata service: the menus of each app kept in memory; an app exists when its
// bos_devportal_bizapp row does.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.EntityStore;

public class AppMetaServiceHelper {
    private static final Map<String, List<AppMenuElement>> MENUS = new HashMap<>();

    public static synchronized void clear() {
        MENUS.clear();
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExt) {
        return loadAppMetadataById(appId, withExt);
    }

    /** A copy of the app's metadata (its menu list is a fresh list); null for an unknown app. */
    public static synchronized AppMetadata loadAppMetadataById(String appId, boolean withExt) {
        DynamicObject app = appId == null ? null : EntityStore.loadOne("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        AppMetadata metadata = new AppMetadata();
        metadata.setId(appId);
        metadata.setNumber(app.getString("number"));
        metadata.setAppMenus(new ArrayList<>(MENUS.getOrDefault(appId, new ArrayList<>())));
        return metadata;
    }

    /** Keeps the app's menus as given. */
    public static synchronized Map<String, Object> save(AppMetadata metadata) {
        MENUS.put(metadata.getId(), new ArrayList<>(metadata.getAppMenus()));
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }

    public static AppMenuElement CreateBlankAppMenuElement() {
        return new AppMenuElement();
    }
}
