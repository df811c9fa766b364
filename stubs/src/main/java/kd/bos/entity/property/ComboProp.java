// Stand-in of the platform's combo field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    private java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
