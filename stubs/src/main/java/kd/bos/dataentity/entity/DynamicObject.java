// Stand-in of the platform's data object: field values by name over an entity type, with references that load lazily.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    /** Loads the stored row of an entity by id (the in-memory store sets it). */
    private static BiFunction<String, Object, DynamicObject> rowLoader;
    /** Gives the declared type of an entity name (the metadata registry sets it). */
    private static Function<String, DynamicObjectType> typeLookup;

    static {
        try {
            Class.forName("kd.bos.entity.EntityRegistry");
            Class.forName("kd.bos.orm.EntityStore");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    /** A reference that holds only its id until another field is read. */
    private boolean lazy;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public static void setRowLoader(BiFunction<String, Object, DynamicObject> loader) {
        rowLoader = loader;
    }

    public static void setTypeLookup(Function<String, DynamicObjectType> lookup) {
        typeLookup = lookup;
    }

    /** A reference to a row of the entity that holds just its id. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObjectType refType = entity == null ? null : lookupType(entity);
        DynamicObject ref = new DynamicObject(refType == null ? new DynamicObjectType(entity == null ? "" : entity) : refType);
        ref.values.put("id", id);
        ref.lazy = entity != null;
        return ref;
    }

    static DynamicObjectType lookupType(String entity) {
        return typeLookup == null ? null : typeLookup.apply(entity);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values as set, without conversion (null when the field holds none). */
    public DataStorage getDataStorage() {
        return new DataStorage();
    }

    public class DataStorage {
        public Object getLocalValue(IDataEntityProperty prop) {
            return prop == null ? null : values.get(key(prop.getName()));
        }
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    /** Names of the fields holding a value, as set. */
    public List<String> valueNames() {
        List<String> names = new ArrayList<>();
        for (String k : values.keySet()) {
            DynamicProperty p = type.getProperty(k);
            names.add(p == null ? k : p.getName());
        }
        return names;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String k = key(name);
        if (values.containsKey(k) || type.getProperty(name) != null) {
            return fieldValue(name);
        }
        if (k.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(key(base)) || type.getProperty(base) != null) {
                return idOf(fieldValue(base));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equalsIgnoreCase(rest) ? ref.values.get("id") : ref.get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (lazy) {
            load();
            if (values.containsKey(k)) {
                return fieldValue(name);
            }
        }
        return null;
    }

    /** Every value a path reaches: one per row where it crosses an entry or a multi-select field. */
    public List<Object> getPathValues(String path) {
        List<Object> result = new ArrayList<>();
        String k = key(path);
        if (values.containsKey(k) || type.getProperty(path) != null || path.indexOf('.') < 0) {
            result.add(get(path));
            return result;
        }
        int dot = path.indexOf('.');
        Object head = get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                result.addAll(row.getPathValues(rest));
            }
        } else if (head instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) head;
            if ("id".equalsIgnoreCase(rest)) {
                result.add(ref.values.get("id"));
            } else {
                result.addAll(ref.getPathValues(rest));
            }
        } else {
            result.add(null);
        }
        return result;
    }

    private Object fieldValue(String name) {
        String k = key(name);
        DynamicProperty prop = type.getProperty(name);
        if (lazy && !"id".equals(k) && !values.containsKey(k)) {
            load();
        }
        Object v = values.get(k);
        if (prop == null) {
            return v;
        }
        if (v == null) {
            return defaultValue(prop);
        }
        if (prop.isRef() && !(v instanceof DynamicObject)) {
            DynamicObject ref = reference(prop.getRefEntity(), v);
            values.put(k, ref);
            return ref;
        }
        return v;
    }

    private Object defaultValue(DynamicProperty prop) {
        switch (prop.getKind()) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mref":
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
                values.put(key(prop.getName()), rows);
                return rows;
            default:
                return null;
        }
    }

    private void load() {
        lazy = false;
        Object id = values.get("id");
        if (rowLoader == null || id == null) {
            return;
        }
        DynamicObject full = rowLoader.apply(type.getName(), id);
        if (full == null) {
            return;
        }
        if (full.type != type && full.type.getName().equals(type.getName())) {
            type = full.type;
        }
        for (Map.Entry<String, Object> e : full.values.entrySet()) {
            values.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    public void set(String name, Object value) {
        String k = key(name);
        DynamicProperty prop = type.getProperty(name);
        if (prop == null && !values.containsKey(k) && k.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            DynamicProperty baseProp = type.getProperty(base);
            if ((baseProp != null && baseProp.isRef()) || values.get(key(base)) instanceof DynamicObject) {
                Object old = values.get(key(base));
                String entity = baseProp != null ? baseProp.getRefEntity()
                        : ((DynamicObject) old).getDynamicObjectType().getName();
                values.put(key(base), value == null ? null : reference(entity, value));
                return;
            }
        }
        if (prop == null && !type.isPlain()) {
            prop = type.addProperty(openProperty(name, value));
        }
        if (prop != null && prop.isRef() && value != null && !(value instanceof DynamicObject)) {
            value = reference(prop.getRefEntity(), value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.parent = this;
            }
        }
        values.put(k, value);
    }

    private static DynamicProperty openProperty(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new DynamicProperty(name, "ref", ((DynamicObject) value).getDynamicObjectType().getName());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicProperty p = new DynamicProperty(name, "entry", null);
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            p.setItemType(itemType == null ? new DynamicObjectType(name) : itemType);
            return p;
        }
        if (value instanceof ILocaleString) {
            return new DynamicProperty(name, "mltext", null);
        }
        return new DynamicProperty(name, "open", null);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number || v instanceof String) {
            if (v instanceof String && ((String) v).isEmpty() || v instanceof Number && ((Number) v).longValue() == 0L) {
                return null;
            }
            DynamicProperty prop = type.getProperty(name);
            return reference(prop == null ? null : prop.getRefEntity(), v);
        }
        return (DynamicObject) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty prop = type.getProperty(name);
        DynamicObjectType itemType = prop != null && prop.getItemType() != null ? prop.getItemType()
                : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString wrapped = v == null ? new LocaleString() : new LocaleString(String.valueOf(v));
        values.put(key(name), wrapped);
        return wrapped;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Character) {
            return Long.parseLong(String.valueOf(v));
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() == 1;
        }
        if (v == null) {
            return false;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).values.get("id");
            }
            if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            }
            sb.append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
