/*
 * Checks the project-group code-rule helpers against a code rule registered for the team-info
 * entity. The test saves P0002 as a current team number, then recycles a model listing P0001 to
 * P0003 twice: once holding back the numbers in currentNumbers and once not. It then asks the same
 * model whether its numbers exist, whether they were modified, and for a batch of two numbers.
 */
package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.util.coderule.ProjectGroupCodeRuleHelper;
import kd.hr.haos.common.model.coderule.HAOSCodeRuleModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ProjectGroupCodeRuleHelperTest {

    private static final String ENTITY = "haos_projteambaseinfo";

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        // Registers the rule in a static registry, which tearDown clears so that no rule or
        // recycled number leaks into other tests.
        CodeRuleServiceHelper.register(ENTITY, "P", false);
    }

    @AfterEach
    void tearDown() {
        CodeRuleServiceHelper.clear();
    }

    @Test
    void recyclesOnlyNumbersNoLongerUsed() {
        HAOSCodeRuleModel model = new HAOSCodeRuleModel();
        model.setEntityNumber(ENTITY);
        model.setOrgId("1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        // P0002 is stored as a current team number, so it counts as still in use.
        DynamicObject current = helper.generateEmptyDynamicObject();
        current.set("number", "P0002");
        current.set("iscurrentversion", true);
        helper.saveOne(current);
        model.setNumbers(new String[]{"P0001", "P0002", "P0003"});
        model.setCurrentNumbers(new String[]{"P0003"});
        // With false only P0001 comes back: P0002 is in use in the store and P0003 is listed in
        // currentNumbers.
        ProjectGroupCodeRuleHelper.recycleNumber(model, false);
        assertEquals(Collections.singletonList("P0001"), CodeRuleServiceHelper.getRecycledNumbers(ENTITY));

        // With true P0003 is also recycled; the list grows to P0001, P0003 without a second P0001.
        ProjectGroupCodeRuleHelper.recycleNumber(model, true);
        assertEquals(java.util.Arrays.asList("P0001", "P0003"), CodeRuleServiceHelper.getRecycledNumbers(ENTITY));

        // The same model is reused: isExist is expected true and isModify false, and the batch of
        // two returns the recycled P0001 and P0003 in that order.
        assertTrue(ProjectGroupCodeRuleHelper.isExist(model));
        assertFalse(ProjectGroupCodeRuleHelper.isModify(model));
        assertArrayEquals(new String[]{"P0001", "P0003"}, ProjectGroupCodeRuleHelper.getBatchNumber(model, 2));
    }
}
