// Stand-in of the platform's ref field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
