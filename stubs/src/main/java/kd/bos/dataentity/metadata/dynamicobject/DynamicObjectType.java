// Stand-in of the platform's entity type: a name, a table and ordered properties; open to fields set at run time.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String tableName;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    /** True for the row types of plain query results: every field is a simple value. */
    private boolean plain;

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.tableName = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isPlain() {
        return plain;
    }

    public void setPlain(boolean plain) {
        this.plain = plain;
    }

    public synchronized DynamicProperty addProperty(DynamicProperty prop) {
        DynamicProperty old = props.get(key(prop.getName()));
        if (old != null) {
            return old;
        }
        prop.setParent(this);
        props.put(key(prop.getName()), prop);
        return prop;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(key(name));
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(props.values());
        return result;
    }

    /** Fields of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>();
        for (DynamicProperty p : props.values()) {
            if ("entry".equals(p.getKind())) {
                result.putAll(p.getItemType().getAllFields());
            } else {
                result.put(p.getName(), p);
            }
        }
        return result;
    }

    /** This type and its entry types, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> result = new LinkedHashMap<>();
        result.put(name, this);
        for (DynamicProperty p : props.values()) {
            if ("entry".equals(p.getKind())) {
                result.putAll(p.getItemType().getAllEntities());
            }
        }
        return result;
    }

    public List<String> getPropertyNames() {
        List<String> result = new ArrayList<>();
        for (DynamicProperty p : props.values()) {
            result.add(p.getName());
        }
        return result;
    }

    private static String key(String name) {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return name;
    }
}
