// Stand-in of the platform's metadata store: designer contents of forms kept in memory by form id.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * A form's designer content is a map with "id", "number", "caption", "formmeta", "entitymeta", "entitytree" and
 * "localeItems"; formmeta/entitymeta hold "Key", "Name", "ModelType", "ParentId" and an "Items" list whose first item
 * describes the form itself.
 */
public class MetadataDao {
    private static final Map<String, Map<String, Object>> FORMS = new LinkedHashMap<>();

    public static synchronized void clear() {
        FORMS.clear();
    }

    /** Registers an existing form (start/tests): id, number, model type and name. */
    public static synchronized void registerForm(String id, String number, String modelType, String name) {
        FORMS.put(id, newContent(id, number, new LocaleString(name), modelType, null));
    }

    /** A blank designer content for a form (used by the designer stand-in). */
    public static Map<String, Object> newContent(String id, String number, Object name, String modelType,
            String parentId) {
        Map<String, Object> content = new HashMap<>();
        content.put("id", id);
        content.put("number", number);
        content.put("caption", name);
        content.put("formmeta", part(id, number, name, modelType, parentId, false));
        content.put("entitymeta", part(id, number, name, modelType, parentId, true));
        Map<String, Object> tree = new HashMap<>();
        tree.put("Name", name);
        content.put("entitytree", tree);
        Map<String, Object> localeItems = new HashMap<>();
        localeItems.put("form", new ArrayList<Map<String, Object>>());
        localeItems.put("entity", new ArrayList<Map<String, Object>>());
        content.put("localeItems", localeItems);
        return content;
    }

    private static Map<String, Object> part(String id, String number, Object name, String modelType, String parentId,
            boolean entity) {
        Map<String, Object> part = new HashMap<>();
        part.put("Id", id);
        part.put("Key", number);
        part.put("Name", name);
        part.put("ModelType", modelType);
        part.put("ParentId", parentId);
        Map<String, Object> item = new HashMap<>();
        item.put("Id", id);
        item.put("Key", number);
        item.put("Name", name);
        if (entity) {
            item.put("PermissionDimension", new HashMap<String, Object>());
        }
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        items.add(item);
        part.put("Items", items);
        return part;
    }

    /** Stores a designer content under its id (used by the designer stand-in). */
    public static synchronized void store(Map<String, Object> content) {
        FORMS.put((String) content.get("id"), content);
    }

    public static synchronized Map<String, Object> remove(String id) {
        return id == null ? null : FORMS.remove(id);
    }

    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        for (Map.Entry<String, Map<String, Object>> e : FORMS.entrySet()) {
            if (number != null && number.equals(e.getValue().get("number"))) {
                return e.getKey();
            }
        }
        return null;
    }

    public static synchronized String getNumberById(String id) {
        Map<String, Object> content = id == null ? null : FORMS.get(id);
        return content == null ? null : (String) content.get("number");
    }

    public static synchronized AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> content = id == null ? null : FORMS.get(id);
        if (content == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        FormMetadata meta = new FormMetadata();
        meta.setId(id);
        meta.setKey((String) content.get("number"));
        meta.setModelType((String) formMeta.get("ModelType"));
        meta.setParentId((String) formMeta.get("ParentId"));
        meta.setName(toLocale(formMeta.get("Name")));
        return meta;
    }

    public static synchronized Map<String, Object> loadDesignerMetadata(String id) {
        return id == null ? null : FORMS.get(id);
    }

    @SuppressWarnings("unchecked")
    public static LocaleString toLocale(Object name) {
        if (name instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) name);
        }
        return name == null ? null : new LocaleString(String.valueOf(name));
    }
}
