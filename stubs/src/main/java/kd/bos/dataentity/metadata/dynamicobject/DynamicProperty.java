// Stand-in of the platform's dynamic property: a field with its kind (text, ref, entry...) read from the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    /** Kinds of the metadata file: text, mltext, integer, long, decimal, date, boolean, ref, mref, entry. */
    private final String name;
    private final String kind;
    private String refEntity;
    private DynamicObjectType itemType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** Entity referenced by a ref or mref field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Row type of an entry or a multi-select reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mref".equals(kind);
    }

    public DynamicObjectType getComplexType() {
        return itemType;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public String toString() {
        return name + ":" + kind;
    }
}
