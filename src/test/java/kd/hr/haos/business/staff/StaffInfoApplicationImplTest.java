/*
 * Exercises StaffInfoApplicationImpl against an in-memory store by saving, re-saving and deleting
 * a staff plan page that has duty-org, use-org and position entries. The checks cover the rows of
 * the three detail entities, their history versions, and the plan's own fields. After the delete,
 * every one of the seven entities must be empty.
 */
package kd.hr.haos.business.staff;

import static kd.hr.haos.business.staff.StaffReportDataInitTaskTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.application.impl.staff.StaffInfoApplicationImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StaffInfoApplicationImplTest {

    /**
     * Cleared before each test so leftover rows cannot break the exact counts checked by one.
     */
    @BeforeEach
    void clear() {
        EntityStore.clear();
        H2Databases.reset();
        // User id 7 is the one later expected as the plan's modifier.
        RequestContext.set(new RequestContext(7L, 1L));
    }

    @Test
    void savesEntriesWithHistoryThenBaseDataAndDeletesThem() {
        // Admin org rows map org 20 to bo 200 and org 21 to bo 210; the use-org row is expected to
        // pick up 210.
        save("haos_adminorgdetail", 20L, "boid", 200L);
        save("haos_adminorgdetail", 21L, "boid", 210L);
        // Stored with number OLD so the later check for PLAN shows the page overwrote it.
        save("haos_staff", 1L, "enable", "1", "number", "OLD");
        StaffInfoApplicationImpl application = new StaffInfoApplicationImpl();

        DynamicObject page = page(5, true);
        application.saveStaffInfo(new DynamicObject[] {page});

        DynamicObject duty = one("haos_dutyorgdetail");
        assertEquals(20L, duty.getLong("dutyorg.id"));
        assertEquals(1L, duty.getLong("staff.id"));
        DynamicObject use = one("haos_useorgdetail");
        assertEquals(210L, use.getLong("useorgbo"));
        assertEquals(20L, use.getLong("dutyorg.id"));
        assertEquals(5, use.getInt("monthstaff1"));
        assertEquals("1", use.getString("datastatus"));
        // The position row sits under the use-org row, so it is expected to take that row's use
        // org 21 as orgteam and the plan's enable value.
        DynamicObject dim = one("haos_muldimendetail");
        assertEquals(300L, dim.getLong("dutyworkrole.id"));
        assertEquals(21L, dim.getLong("orgteam.id"));
        assertEquals("1", dim.getString("enable"));
        assertTrue(dim.getLong("bo") != 0L);
        DynamicObject useHis = one("haos_useorgdetailhis");
        // The detail's vid points at its single history version, which refers back to the detail.
        assertEquals(use.getLong("vid.id"), useHis.getLong("id"));
        assertEquals(use.getLong("id"), useHis.getLong("useorgdetail.id"));
        assertEquals(5, useHis.getInt("monthstaff1"));
        DynamicObject staff = one("haos_staff");
        assertEquals("PLAN", staff.getString("number"));
        assertEquals(7L, staff.getLong("modifier.id"));

        // Saved again without the position row and with another figure: the use-org row keeps its id,
        // the position row is invalidated.
        application.saveStaffInfo(new DynamicObject[] {page(6, false)});
        DynamicObject use2 = one("haos_useorgdetail");
        // Same id means the row was updated rather than replaced.
        assertEquals(use.getLong("id"), use2.getLong("id"));
        assertEquals(6, use2.getInt("monthstaff1"));
        // Still exactly one history row after two saves on the same day.
        assertEquals(6, one("haos_useorgdetailhis").getInt("monthstaff1"));
        DynamicObject dim2 = one("haos_muldimendetail");
        assertEquals("2", dim2.getString("datastatus"));
        // the position row took effect today, so its version is replaced by an invalided one it points at
        DynamicObject dimHis = one("haos_muldimendetailhis");
        assertEquals(dim2.getLong("vid.id"), dimHis.getLong("id"));
        assertEquals("2", dimHis.getString("datastatus"));
        assertFalse(dim2.getDate("leffdt").before(dim2.getDate("effdt")));
        // The duty row is untouched by the second save, so it is still the only row.
        assertEquals(1, EntityStore.find("haos_dutyorgdetail").size());

        // The first page object is enough to delete everything saved under plan 1.
        application.deleteStaffInfo(new DynamicObject[] {page});
        for (String entity : new String[] {"haos_staff", "haos_dutyorgdetail", "haos_useorgdetail", "haos_muldimendetail",
            "haos_dutyorgdetailhis", "haos_useorgdetailhis", "haos_muldimendetailhis"}) {
            assertEquals(0, EntityStore.find(entity).size(), entity);
        }
    }

    /**
     * Builds plan 1 with one duty row for org 20 and one use-org row for org 21 under duty org 20
     * carrying the given monthly figure. When asked, it adds a position row with role 300 and
     * figure 2 under the use-org row.
     */
    private static DynamicObject page(int monthStaff, boolean withPosition) {
        DynamicObject page = new HRBaseServiceHelper("haos_staff").generateEmptyDynamicObject();
        page.set("id", 1L);
        page.set("enable", "1");
        page.set("number", "PLAN");
        page.getDynamicObjectCollection("aentryentity").addNew().set("adutyorg", 20L);
        DynamicObject useOrgRow = page.getDynamicObjectCollection("bentryentity").addNew();
        useOrgRow.set("buseorg", 21L);
        useOrgRow.set("bdutyorg", 20L);
        useOrgRow.set("bmonthstaff1", monthStaff);
        if (withPosition) {
            DynamicObject positionRow = useOrgRow.getDynamicObjectCollection("centryentity").addNew();
            positionRow.set("cdutyworkrole", 300L);
            positionRow.set("cmonthstaff1", 2);
        }
        return page;
    }

    private static DynamicObject one(String entity) {
        List<DynamicObject> rows = EntityStore.find(entity);
        // The entity name is the failure message, so a wrong count names the entity.
        assertEquals(1, rows.size(), entity);
        return rows.get(0);
    }
}
