/*
 * Checks that adding the import/export templates for one structure type creates eight templates
 * whose numbers and entity ids are built from the type's number prefix. The prefix row is saved to
 * the entity store before the call, because the helper reads it from there. The test then picks
 * one update template by number and checks its unique-key fields, entity, org field and the order
 * of its field configs. It also checks that the first template returned is the "new" template of
 * the team entity and that its second field is required.
 */
package kd.hr.haos.business.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.meta.util.StructTypeIETempHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.api.HRImExptTemplateServiceHelper;
import kd.hr.hies.api.dto.EntityFieldConfig;
import kd.hr.hies.api.dto.HRTemplate;

class StructTypeIETempHelperTest {

    @BeforeEach
    void setUp() {
        // Reuses the platform setup from the struct class tests so that the same fake metadata and
        // services are in place before every test.
        StructClassHelperTest.setUpPlatform();
    }

    @Test
    void addsTheEightTemplatesOfTheType() {
        // The prefix row and the type both get id 77, and the template numbers below carry "aab",
        // the prefix "AAB" in lower case.
        DynamicObject prefix = new HRBaseServiceHelper("hbss_numberprefix").generateEmptyDynamicObject();
        prefix.set("id", 77L);
        prefix.set("numberprefix", "AAB");
        EntityStore.save(prefix);
        DynamicObject type = StructClassHelperTest.newStructType("st1");
        type.set("id", 77L);

        assertTrue(StructTypeIETempHelper.addTemplate(type));

        List<HRTemplate> templates = HRImExptTemplateServiceHelper.getTemplates();
        // Eight is the exact count, so any template added to or dropped from the helper breaks
        // this line.
        assertEquals(8, templates.size());
        HRTemplate outUpdate = templates.stream()
            .filter(t -> "haos_cusempposorgrel_aab_outupdate".equals(t.getNumber())).findFirst().get();
        // The unique value is a comma-joined list of three field keys, and the order in which they
        // appear is part of the assertion.
        assertEquals("outperson,orgteam,customorole", outUpdate.getMainentityuniqueval());
        assertEquals("haos_cusempposorgrel_aab", outUpdate.getEntity().getString("id"));
        assertEquals(100000L, outUpdate.getOrgfield().getLong("id"));
        // The whole field list is compared as one joined string, so both the set of field configs
        // and their order are fixed here.
        assertEquals("orgteam,customorole,outperson,name,gender,phone,perdesc,ischarge,startdate,sysenddate,description,index",
            outUpdate.getEntityFieldConfigs().stream().map(EntityFieldConfig::getFieldnumber).collect(Collectors.joining(",")));
        // The test assumes the list keeps the order in which templates were added, with the team
        // "new" template first.
        HRTemplate orgNew = templates.get(0);
        assertEquals("haos_cusadminorgteam_aab_new", orgNew.getNumber());
        assertTrue(orgNew.getEntityFieldConfigs().get(1).isIsmustinput());
    }
}
