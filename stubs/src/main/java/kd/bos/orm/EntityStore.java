// Stand-in of the platform's entity persistence: one in-memory store per JVM, one table per entity (stubs only).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityRegistry;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept as plain maps (references as ids, multi-select references as id lists, entries as row lists) per
 * table, so that entities sharing a table share rows. Reads build fresh objects; writes merge the fields present.
 */
public final class EntityStore {
    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new HashMap<>();

    static {
        DynamicObject.setRowLoader(EntityStore::loadOne);
    }

    private EntityStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(MainEntityType type) {
        return TABLES.computeIfAbsent(type.getTableName().toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    // ---------- writing

    public static synchronized Object save(DynamicObject obj) {
        MainEntityType type = EntityRegistry.get(obj.getDynamicObjectType().getName());
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        Map<String, Object> row = table(type).computeIfAbsent(key(id), k -> new LinkedHashMap<>());
        write(obj, row);
        row.put("id", key(id));
        return id;
    }

    private static void write(DynamicObject obj, Map<String, Object> row) {
        for (String name : obj.valueNames()) {
            Object v = obj.get(name);
            DynamicProperty prop = obj.getDynamicObjectType().getProperty(name);
            row.put(name.toLowerCase(Locale.ROOT), stored(v, prop));
        }
    }

    private static Object stored(Object v, DynamicProperty prop) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            boolean mref = prop != null && "mref".equals(prop.getKind());
            for (DynamicObject item : (DynamicObjectCollection) v) {
                if (mref) {
                    rows.add(key(DynamicObject.toLong(item.get("fbasedataid"))));
                    continue;
                }
                Object itemId = item.getPkValue();
                if (itemId == null || (itemId instanceof Number && ((Number) itemId).longValue() == 0L)) {
                    item.set("id", ID.genLongId());
                }
                Map<String, Object> itemRow = new LinkedHashMap<>();
                write(item, itemRow);
                rows.add(itemRow);
            }
            return rows;
        }
        if (v instanceof ILocaleString) {
            return LocaleString.fromMap((ILocaleString) v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        LinkedHashMap<Object, Map<String, Object>> table = table(EntityRegistry.get(entity));
        int n = 0;
        for (Object id : ids) {
            if (table.remove(key(id)) != null) {
                n++;
            }
        }
        return n;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : find(entity, filters)) {
            ids.add(obj.getPkValue());
        }
        return delete(entity, ids);
    }

    // ---------- reading

    public static synchronized DynamicObject loadOne(String entity, Object id) {
        MainEntityType type = EntityRegistry.get(entity);
        Map<String, Object> row = table(type).get(key(id));
        return row == null ? null : build(type, row);
    }

    /** Rows of the entity passing all filters, as fresh objects, in the order given ("f1 desc, f2"). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = find(entity, filters);
        sort(result, orderBy);
        return result;
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        MainEntityType type = EntityRegistry.get(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(type).values())) {
            DynamicObject obj = build(type, row);
            if (QFilter.matchesAll(obj, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(a.get(field), b.get(field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            DynamicProperty prop = type.getProperty(name);
            if (v instanceof List) {
                DynamicObjectType itemType = prop != null && prop.getItemType() != null ? prop.getItemType()
                        : new DynamicObjectType(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                boolean mref = prop != null && "mref".equals(prop.getKind());
                for (Object item : (List<Object>) v) {
                    if (mref) {
                        DynamicObject ref = new DynamicObject(itemType);
                        ref.set("fbasedataid", item);
                        rows.add(ref);
                    } else {
                        rows.add(build(itemType, (Map<String, Object>) item));
                    }
                }
                obj.set(prop == null ? name : prop.getName(), rows);
            } else {
                Object copy = v instanceof Date ? new Date(((Date) v).getTime())
                        : v instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) v) : v;
                obj.set(prop == null ? name : prop.getName(), copy);
            }
        }
        return obj;
    }

    /**
     * Flat rows keyed by the select names ("org.id", "x as y"): references give their ids, multi-language texts their
     * text. A select or filter path through an entry gives one row per entry row.
     */
    public static synchronized DynamicObjectCollection queryPlain(String entity, String select, QFilter[] filters,
                                                                  String orderBy, int top) {
        MainEntityType type = EntityRegistry.get(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String part : select == null ? new String[0] : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+(?i:as)\\s+");
            String path = words[0].trim();
            fields.add(new String[]{path, words.length > 1 ? words[1].trim() : path});
            entry = entry != null ? entry : entryOf(type, path);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && entry == null) {
                    entry = entryOf(type, f.getProperty());
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        rowType.setPlain(true);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1], "open", null));
        }
        List<DynamicObject> views = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(type).values())) {
            DynamicObject obj = build(type, row);
            if (entry == null) {
                views.add(obj);
                continue;
            }
            DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
            List<DynamicObject> items = new ArrayList<>(entryRows);
            for (DynamicObject item : items) {
                DynamicObject view = build(type, row);
                DynamicObjectCollection one = view.getDynamicObjectCollection(entry);
                one.clear();
                one.add(item);
                views.add(view);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject view : views) {
            if (QFilter.matchesAll(view, filters)) {
                passed.add(view);
            }
        }
        sort(passed, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject view : passed) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(rowType);
            for (String[] f : fields) {
                Object v = view.get(f[0]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof DynamicObjectCollection) {
                    v = null;
                }
                out.set(f[1], v);
            }
            result.add(out);
        }
        return result;
    }

    private static String entryOf(DynamicObjectType type, String path) {
        if (path == null || path.indexOf('.') < 0) {
            return null;
        }
        DynamicProperty prop = type.getProperty(path.substring(0, path.indexOf('.')));
        return prop != null && "entry".equals(prop.getKind()) ? prop.getName() : null;
    }

    /** Copies of all rows of every table, for printing what a run wrote (writes put new values, never change them). */
    public static synchronized Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> e : TABLES.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : e.getValue().values()) {
                rows.add(new LinkedHashMap<>(row));
            }
            result.put(e.getKey(), rows);
        }
        return result;
    }
}
