// Stand-in of the platform's mref field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
