// Stand-in of the platform's form designer utility: blank models, save and delete over the in-memory metadata store.
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class MetaDataUtil {

    /** A blank content for the number in "id"; the new form gets a generated id. */
    public Map<String, Object> createBlankModel(Map<String, Object> param) {
        String formId = ID.genStringId();
        Map<String, Object> content = MetadataDao.newContent(formId, (String) param.get("id"), param.get("name"),
            (String) param.get("modelType"), (String) param.get("parentId"));
        content.put("bizappid", param.get("bizappid"));
        content.put("bizunitid", param.get("bizunitid"));
        if (param.containsKey("devType")) {
            content.put("devType", param.get("devType"));
            content.put("entityId", param.get("entityId"));
        }
        return content;
    }

    /** Stores the content; its number must not belong to another form. The entity object row is kept by number. */
    public Map<String, Object> save(Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>();
        String id = (String) content.get("id");
        String number = (String) content.get("number");
        String owner = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id == null || number == null || (owner != null && !owner.equals(id))) {
            List<ErrorInfo> errors = new ArrayList<>();
            errors.add(new ErrorInfo(number + " exists"));
            result.put("success", Boolean.FALSE);
            result.put("errors", errors);
            return result;
        }
        MetadataDao.store(content);
        @SuppressWarnings("unchecked")
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        DynamicObject entityObject = new DynamicObject(EntityRegistry.get("bos_entityobject"));
        entityObject.set("id", number);
        entityObject.set("number", number);
        entityObject.set("name", MetadataDao.toLocale(formMeta.get("Name")));
        entityObject.set("parent", formMeta.get("ParentId"));
        EntityStore.save(entityObject);
        result.put("success", Boolean.TRUE);
        result.put("id", id);
        return result;
    }

    public Map<String, Object> delFormMetadata(String id) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> content = MetadataDao.remove(id);
        if (content != null) {
            EntityStore.delete("bos_entityobject", new QFilter("id", "=", content.get("number")));
            EntityStore.delete("bos_devportal_unitrelform", new QFilter("form", "=", id));
        }
        result.put("success", content != null);
        return result;
    }
}
