package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.domain.service.impl.position.StPositionTemplateServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StPositionTemplateServiceImplTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    private static long template(String entity, String scopeField, String scope, String... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject tp = helper.generateEmptyDynamicObject();
        tp.set(scopeField, scope);
        tp.set("templatetype", "IMPT");
        DynamicObjectCollection rows = tp.getDynamicObjectCollection("treeentryentity");
        int seq = 1;
        for (String f : fields) {
            DynamicObject row = rows.addNew();
            row.set("entitynumber", f);
            row.set("ismustinput", "0");
            row.set("seq", seq++);
        }
        helper.saveOne(tp);
        return tp.getLong("id");
    }

    @Test
    void addsFieldAfterDescriptionOnceIntoBothTemplates() {
        long imp = template("bos_importtemplate", "bizobject", "hbpm_stposition", "number", "description");
        long other = template("bos_importtemplate", "bizobject", "hbpm_other", "description");
        long init = template("hric_initinducttp", "entityobjscope", "hbpm_stpositioninit", "description");

        StPositionTemplateServiceImpl service = new StPositionTemplateServiceImpl();
        service.addFieldIntoImportTemplate("bsed", "1", "1");
        service.addFieldIntoImportTemplate("bsed", "1", "1");
        service.addFieldIntoInitImportTemplate("index", "Index", "0", "1");

        DynamicObjectCollection rows = new HRBaseServiceHelper("bos_importtemplate").loadDynamicObject(imp)
                .getDynamicObjectCollection("treeentryentity");
        assertEquals(3, rows.size());
        DynamicObject added = rows.get(2);
        assertEquals("bsed", added.getString("entitynumber"));
        assertEquals("1", added.getString("ismustinput"));
        assertEquals(3, added.getInt("seq"));
        assertEquals(1, new HRBaseServiceHelper("bos_importtemplate").loadDynamicObject(other)
                .getDynamicObjectCollection("treeentryentity").size());
        DynamicObject initRow = new HRBaseServiceHelper("hric_initinducttp").loadDynamicObject(init)
                .getDynamicObjectCollection("treeentryentity").get(1);
        assertEquals("index", initRow.getString("numberalias"));
        assertEquals("Index", initRow.getString("entityname"));
        assertEquals(2, initRow.getInt("seq"));
    }
}
