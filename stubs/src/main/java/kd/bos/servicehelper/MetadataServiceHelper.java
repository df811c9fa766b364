// Stand-in of the platform's metadata service, answering from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.EntityRegistry;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return EntityRegistry.get(entity);
    }
}
