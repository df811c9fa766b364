// Stand-in of the platform's combo field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
