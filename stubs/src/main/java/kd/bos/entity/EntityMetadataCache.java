// Stand-in of the platform's entity metadata cache, answering from the metadata files.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    /** A type of the entity that holds only the given fields (undeclared ones are open fields). */
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> fields) {
        MainEntityType full = EntityRegistry.get(entity);
        MainEntityType sub = new MainEntityType(full.getName());
        sub.setTableName(full.getTableName());
        for (String field : fields) {
            DynamicProperty prop = full.getProperty(field);
            if (prop == null) {
                prop = new DynamicProperty(field, "open", null);
            }
            DynamicProperty copy = EntityRegistry.property(prop.getName(), prop.getKind(), prop.getRefEntity());
            if (prop.getItemType() != null) {
                copy.setItemType(prop.getItemType());
            }
            sub.addProperty(copy);
        }
        return sub;
    }
}
