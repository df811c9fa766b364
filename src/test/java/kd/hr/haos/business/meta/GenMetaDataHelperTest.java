/*
 * Tests GenMetaDataHelper against in-memory metadata and entity stores. The first test creates a
 * form from a registered parent, checks its app link, entity object and publish-app dimension, and
 * then renames it. The second creates an extension app from a parent app and checks the fields it
 * inherits or sets. setUp resets the stores and sets the current ISV to isv1.
 */
package kd.hr.haos.business.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.meta.util.GenMetaDataHelper;

class GenMetaDataHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        MetadataDao.clear();
        ISVService.setCurrentIsv("isv1");
    }

    @Test
    void createsFormThenRenamesIt() {
        // The parent form P1 must be registered before a form can be created from it.
        MetadataDao.registerForm("P1", "base_form", "BaseFormModel", "Base");

        Map<String, Object> result = GenMetaDataHelper.createMetaAndSave("base_form_aaa", "T-Org", "BaseFormModel",
            "P1", "unit1", "app1", "pubapp");

        assertEquals(Boolean.TRUE, result.get("success"));
        String formId = MetadataDao.getIdByNumber("base_form_aaa", MetaCategory.Form);
        // The returned form id is the one stored under the new number.
        assertEquals(formId, result.get("formid"));
        // A unit relation binds the new form to app app1.
        DynamicObject rel = EntityStore.find("bos_devportal_unitrelform", new QFilter("form", "=", formId)).get(0);
        assertEquals("app1", rel.getString("bizapp"));
        assertNotNull(EntityStore.loadOne("bos_entityobject", "base_form_aaa"));
        // Reads the first entity item from the designer metadata; it is kept and checked again
        // after the rename.
        Map<String, Object> entityItem = ((List<Map<String, Object>>) ((Map<String, Object>) MetadataDao
            .loadDesignerMetadata(formId).get("entitymeta")).get("Items")).get(0);
        // The publish app is stored as a JSON array string.
        assertEquals("[\"pubapp\"]", ((Map<String, Object>) entityItem.get("PermissionDimension")).get("PublishApps"));

        GenMetaDataHelper.editMetadata("base_form_aaa", "U-Org", "pubapp2");

        FormMetadata meta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        assertEquals("U-Org", meta.getName().getLocaleValue());
        // The item read before the rename now shows the new name, so editMetadata changes that
        // same designer map.
        assertEquals("U-Org", entityItem.get("Name"));
    }

    @Test
    void extendAppInheritsFromItsParent() {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "APP/1");
        app.set("number", "homs");
        app.set("name", "Org");
        // The parent's inheritpath starts with a comma, and its ISV differs from the current one.
        app.set("inheritpath", ",ROOT");
        app.set("isv", "other");
        SaveServiceHelper.save(new DynamicObject[] {app});

        String extId = GenMetaDataHelper.createExtendApp(null, "APP/1");

        DynamicObject ext = EntityStore.loadOne("bos_devportal_bizapp", extId);
        // The leading comma is dropped and the parent id is appended: ",ROOT" becomes
        // "ROOT,APP/1".
        assertEquals("ROOT,APP/1", ext.getString("inheritpath"));
        assertEquals("homs_ext", ext.getString("number"));
        assertEquals("APP/1", ext.getString("masterid"));
        assertEquals("APP/1", ext.getString("parentid"));
        // The ISV comes from the current ISV, not from the parent app.
        assertEquals("isv1", ext.getString("isv"));
        assertEquals("Org", ext.getString("name"));
        // The extension gets its own id, not the parent's.
        assertTrue(!"APP/1".equals(extId));
    }
}
