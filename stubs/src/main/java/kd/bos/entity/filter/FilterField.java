// Stand-in of the platform's filter field: a field of an entity named by its key.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        return new FilterField(entityType.getProperty(fieldName));
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
