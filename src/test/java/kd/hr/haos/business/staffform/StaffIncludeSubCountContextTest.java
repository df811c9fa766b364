/*
 * Checks the org staff value object built from a shared count context. The context is created for
 * a date and a list of admin org ids. Each OrgStaffBo then reads from it its own count, its count
 * with subordinates, its structure long number, its parent and its org ids. The seed data forms a
 * two-level tree, Sales (boid 100) over Sales East (boid 101), under one enabled 2024 plan.
 */
package kd.hr.haos.business.staffform;

import static kd.hr.haos.business.staffform.StaffEntryHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.service.staff.bean.OrgStaffBo;
import kd.hr.haos.business.service.staff.bean.StaffIncludeSubCountContext;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class StaffIncludeSubCountContextTest {

    private static Date d(String text) throws Exception {
        return HRDateTimeUtils.parseDate(text);
    }

    @BeforeEach
    void setUp() throws Exception {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        save("haos_adminorgdetail", "id", 1001L, "boid", 100L, "structnumber", "S1", "name", "Sales");
        // Root structure row: parentorg 0 and long number S1 put boid 100 at the top of the tree.
        save("haos_adminorgstruct", "id", 2001L, "adminorg", 100L, "parentorg", 0L, "structlongnumber", "S1",
                "iscurrentversion", "1", "structproject", AdminOrgConstants.ADMINORG_STRUCT);
        save("haos_staff", "id", 1L, "enable", "1", "year", d("2024-01-01"), "org", 10L, "staffcycle", 1020L);
        // Use-org row for Sales with yearstaff 5 and duty org 1001, the expected sources of the
        // parent's own count and its duty org id.
        save("haos_useorgdetail", "id", 11L, "staff", 1L, "useorg", 1001L, "useorgbo", 100L, "dutyorg", 1001L,
                "yearstaff", 5, "controlstrategy", "1", "enable", "1", "datastatus", "1");
        save("haos_adminorgdetail", "id", 1002L, "boid", 101L, "structnumber", "S2", "name", "Sales East");
        // Child structure row whose long number S1!S2 and parent 100 place Sales East beneath
        // Sales.
        save("haos_adminorgstruct", "id", 2002L, "adminorg", 101L, "parentorg", 100L, "structlongnumber", "S1!S2",
                "iscurrentversion", "1", "structproject", AdminOrgConstants.ADMINORG_STRUCT);
        // Child use-org row with yearstaff 3; its pid 11 refers to the parent's use-org row.
        save("haos_useorgdetail", "id", 12L, "staff", 1L, "useorg", 1002L, "useorgbo", 101L, "pid", 11L,
                "yearstaff", 3, "controlstrategy", "1", "enable", "1", "datastatus", "1");
        // Duty org total of 10 for org 1001. The parent's count with subordinates is expected to
        // equal this, not 5 + 3 = 8.
        save("haos_dutyorgdetail", "id", 13L, "staff", 1L, "dutyorg", 1001L, "staffcount", 10, "enable", "1", "datastatus", "1");
    }

    @Test
    void orgAndSubOrgCountsWithTheDutyOrgTotal() throws Exception {
        // Built for a date inside the 2024 plan year with only id 1001 listed; the child org 101
        // is still read from the same context.
        StaffIncludeSubCountContext context = new StaffIncludeSubCountContext(d("2024-06-01"), Collections.singletonList(1001L));

        // OrgStaffBo is given a boid; boid 100 is expected to resolve to version id 1001.
        OrgStaffBo parent = new OrgStaffBo(100L, context);
        assertEquals(5, parent.getStaffCount());
        assertEquals(10, parent.getIncludeSubStaffCount());
        assertEquals("S1", parent.getLongStructNumber());
        assertEquals(1001L, parent.getAdminOrgId());
        assertEquals(1001L, parent.getDutyOrgId());
        OrgStaffBo child = new OrgStaffBo(101L, context);
        assertEquals(3, child.getStaffCount());
        assertEquals(100L, child.getParentOrgBoId());
        assertEquals("S1!S2", child.getLongStructNumber());
    }
}
