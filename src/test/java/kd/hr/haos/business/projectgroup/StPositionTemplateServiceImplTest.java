/*
 * Runs the data upgrade task and checks how it extends stored import templates. An import template
 * with bizobject hbpm_stposition and an init template with scope hbpm_stpositioninit are expected
 * to gain rows. A template for another object is expected to stay as it is.
 */
package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.task.DataUpgradeTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StPositionTemplateServiceImplTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    /**
     * Saves a template of type IMPT with one tree row per given field; seq is read after addNew,
     * so the rows get 1, 2, 3 in order. The generated id is returned.
     */
    private static long template(String entity, String scopeField, String scope, String... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject tp = helper.generateEmptyDynamicObject();
        tp.set(scopeField, scope);
        tp.set("templatetype", "IMPT");
        DynamicObjectCollection rows = tp.getDynamicObjectCollection("treeentryentity");
        for (String f : fields) {
            DynamicObject row = rows.addNew();
            row.set("entitynumber", f);
            row.set("seq", rows.size());
        }
        helper.saveOne(tp);
        return tp.getLong("id");
    }

    /**
     * Reads the tree rows back as "value/seq", for example "description/1".
     */
    private static List<String> rows(String entity, long id, String field) {
        return new HRBaseServiceHelper(entity).loadDynamicObject(id).getDynamicObjectCollection("treeentryentity")
                .stream().map(row -> row.getString(field) + "/" + row.getInt("seq")).collect(Collectors.toList());
    }

    @Test
    void upgradeTaskAddsMissingFieldsAfterDescriptionIntoPositionTemplates() {
        long imp = template("bos_importtemplate", "bizobject", "hbpm_stposition", "description", "index", "number");
        long other = template("bos_importtemplate", "bizobject", "hbpm_other", "description");
        long init = template("hric_initinducttp", "entityobjscope", "hbpm_stpositioninit", "description");

        new DataUpgradeTask().execute(RequestContext.get(), Collections.emptyMap());

        // The existing rows keep their seq, and bsed is appended last with seq 2, right after
        // description's 1, so it shares 2 with index.
        assertEquals(Arrays.asList("description/1", "index/2", "number/3", "bsed/2"), rows("bos_importtemplate", imp, "entitynumber"));
        assertEquals(Collections.singletonList("description/1"), rows("bos_importtemplate", other, "entitynumber"));
        // The init template is read by numberalias; its original row has no alias and so shows as
        // null, and bsed and index are added, both with seq 2.
        assertEquals(Arrays.asList("null/1", "bsed/2", "index/2"), rows("hric_initinducttp", init, "numberalias"));
    }
}
