/*
 * Tests the rule engine that turns an org's type change into rows for the group, company and
 * department side tables, keyed by entity name. The org and its existing side rows are built in
 * memory with org id 1 and a fixed bsed. The side-row maps are keyed by that org id. Leaving a
 * type disables its row as of the org's bsed and copies the current org values into it, and
 * entering a type adds a new row. When the type stays the same, a row is written only if something
 * differs.
 */
package kd.hr.haos.business.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgInfoExpression;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgTypeChangeOnly4BatchChang.RuleEngine;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

class OrgTypeChangeOnly4BatchChangTest {

    /**
     * One fixed instant, used both as the org's bsed and as the expected bsed of every row
     * written.
     */
    private final Date bsed = new Date(1767225600000L);

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /** Group to department: group and company rows end as of the org's bsed, a department row starts. */
    @Test
    void groupToDepartmentDisablesOldRowsAndAddsDepartment() {
        // The org has department type 55 and group vision V2. The old group row still has V1 and
        // the old company row has the name "Old", so the results show whether values were copied
        // from the org.
        DynamicObject org = org(55L);
        org.set("groupvision", "V2");
        Map<Long, DynamicObject> groups = Collections.singletonMap(1L, row("haos_adminorggroup", "groupvision", "V1"));
        Map<Long, DynamicObject> companies = Collections.singletonMap(1L, row("haos_adminorgcompany", "companyname", "Old"));

        Map<String, DynamicObject> result = RuleEngine.process(new OrgInfoExpression(
            new Pair<>(AdminOrgType.GROUP, AdminOrgType.DEPARTMENT), org, groups, companies, new HashMap<>()));

        // The group and company rows are ended and one department row is added, so there are
        // exactly three entries.
        assertEquals(3, result.size());
        DynamicObject group = result.get("haos_adminorggroup");
        assertEquals("0", group.getString("enable"));
        assertEquals(bsed, group.getDate("bsed"));
        // The disabled group row takes the org's current vision V2 instead of keeping V1.
        assertEquals("V2", group.getString("groupvision"));
        assertEquals("0", result.get("haos_adminorgcompany").getString("enable"));
        // The company name is copied from the org's name "Sales", replacing "Old".
        assertEquals("Sales", result.get("haos_adminorgcompany").getString("companyname"));
        DynamicObject department = result.get("haos_adminorgdepartment");
        // The new department row takes its type 55 from the org and its adminorg from the org id
        // 1.
        assertEquals(55L, department.getLong("departmenttype.id"));
        assertEquals(1L, department.getLong("adminorg"));
    }

    /** Department kept: a new version only when the type or the enable state changed. */
    @Test
    void unchangedDepartmentWritesNothingUnlessTypeDiffers() {
        // The existing department row already has type 55.
        DynamicObject old = row("haos_adminorgdepartment", "departmenttype", DynamicObject.reference("haos_departmenttype", 55L));
        Pair<AdminOrgType, AdminOrgType> same = new Pair<>(AdminOrgType.DEPARTMENT, AdminOrgType.DEPARTMENT);
        Map<Long, DynamicObject> departments = Collections.singletonMap(1L, old);

        // Type 55 equals the stored 55 and both are enabled, so no row is produced. Null group and
        // company maps are accepted when only the department is involved.
        assertTrue(RuleEngine.process(new OrgInfoExpression(same, org(55L), null, null, departments)).isEmpty());
        // Type 66 differs from the stored 55, so a new department version starting at the org's
        // bsed is returned.
        Map<String, DynamicObject> changed = RuleEngine.process(new OrgInfoExpression(same, org(66L), null, null, departments));
        assertEquals(66L, changed.get("haos_adminorgdepartment").getLong("departmenttype.id"));
        assertEquals(bsed, changed.get("haos_adminorgdepartment").getDate("bsed"));
    }

    /**
     * Builds org 1, enabled, named "Sales", with the given department type and the shared bsed.
     */
    private DynamicObject org(long departmentTypeId) {
        DynamicObject org = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgdetail"));
        org.set("id", 1L);
        org.set("name", "Sales");
        org.set("enable", "1");
        org.set("bsed", bsed);
        org.set("departmenttype", DynamicObject.reference("haos_departmenttype", departmentTypeId));
        return org;
    }

    /**
     * Builds an enabled side-table row with id 9 for org 1, with one field set to the given value.
     */
    private DynamicObject row(String entity, String field, Object value) {
        DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        row.set("id", 9L);
        row.set("adminorg", 1L);
        row.set("enable", "1");
        row.set(field, value);
        return row;
    }
}
