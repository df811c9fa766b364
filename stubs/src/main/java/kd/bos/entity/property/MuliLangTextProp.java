// Stand-in of the platform's mltext field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }
}
