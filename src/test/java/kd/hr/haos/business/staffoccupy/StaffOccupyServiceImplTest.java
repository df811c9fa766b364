/*
 * Checks the staff occupation service against fixture data. queryStaffOccupyInfo judges requests
 * for use org 100 on 2024-06-01, and the tests read the answer under the key "D9".
 * queryUseAndDutyStaffInfo and queryPositionStaffInfo return plan figures keyed by the use org,
 * duty org or position id as a string. Each test starts from StaffOccupyData.reset and builds
 * entity rows through StaffOccupyData. Several tests also insert matching raw SQL rows into
 * t_haos_staff, t_haos_useorgdetail or t_haos_muldimendetail, using the same ids as the entity
 * rows.
 */
package kd.hr.haos.business.staffoccupy;

import static kd.hr.haos.business.staffoccupy.StaffOccupyData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;

class StaffOccupyServiceImplTest {

    @BeforeEach
    void setUp() {
        StaffOccupyData.reset();
    }

    /**
     * Builds one request for use org 100 on 2024-06-01 with dep emp id 9 and person id 8; every
     * test that uses it reads the result under "D9".
     */
    private static StaffQueryInParam request() {
        StaffQueryInParam param = new StaffQueryInParam();
        param.setOrgTeamId(100L);
        param.setEffDate(d("2024-06-01"));
        param.setDepEmpId(9L);
        param.setPersonId(8L);
        return param;
    }

    @Test
    void fullUseOrgIsRefusedWithItsName() {
        // Limit 1 under control strategy "2". The single effective occupation by person 7 with
        // staff type "1" fills it, so the request is expected to be controlled, over staffing and
        // refused, with one reason naming Sales, the name of admin org 100.
        StaffOccupyData.yearlyPlan(1, "2");
        StaffOccupyData.occupiedBy(21L, 7L, "1");

        StaffQueryOutParamMap result = new StaffOccupyServiceImpl(Collections.singletonList(request())).queryStaffOccupyInfo();

        StaffQueryOutParam out = result.get("D9");
        assertTrue(out.isControl());
        assertTrue(out.isOverStaffing());
        assertFalse(out.isAllow());
        assertEquals(1, out.getReasonList().size());
        assertTrue(out.getReasonList().get(0).contains("Sales"));
    }

    @Test
    void entryInTransitDoesNotOccupyWhenTheBuSwitchIsOff() {
        StaffOccupyData.yearlyPlan(1, "2");
        // The limit is full as before, but here the occupation has staff type "2" and is linked
        // through change event 33 to activity 1010, numbered "1010_S". With the homs parameter
        // effectoccupation set to false for BU 10, the test expects that occupation not to count,
        // so the request is allowed though still controlled.
        StaffOccupyData.occupiedBy(21L, 7L, "2");
        StaffOccupyData.row("haos_staffactivity", "id", 1010L, "number", "1010_S");
        StaffOccupyData.row("haos_personchangeevent", "id", 33L, "orgusestaffdetail", 21L, "changeevent", 1010L);
        SystemParamServiceHelper.setAppParameter("homs", 10L, "effectoccupation", Boolean.FALSE);

        StaffQueryOutParam out = new StaffOccupyServiceImpl(Collections.singletonList(request())).queryStaffOccupyInfo().get("D9");
        assertTrue(out.isControl());
        assertFalse(out.isOverStaffing());
        assertTrue(out.isAllow());
    }

    @Test
    void fullDutyOrgRefusesThoughTheUseOrgHasRoom() {
        // The use org limit of 5 leaves room. Entry 11 is then saved again with duty org 100,
        // whose duty org detail 13 allows only 1 under strategy "2". The one occupation fills the
        // duty org, so the refusal is expected to come from it, while the single reason still
        // names Sales.
        StaffOccupyData.yearlyPlan(5, "2");
        StaffOccupyData.row("haos_useorgdetail", "id", 11L, "dutyorg", 100L);
        StaffOccupyData.row("haos_dutyorgdetail", "id", 13L, "staff", 1L, "dutyorg", 100L, "staffcount", 1, "controlstrategy", "2",
                "enable", "1", "datastatus", "1");
        // Plan 1 is also written as a raw SQL row with the same id, org 10, cycle 1020 and year as
        // its entity row.
        DB.execute(DBRoute.of("haos"), "INSERT INTO t_haos_staff (fid, forgid, fstaffcycleid, fenable, fyear) VALUES (1, 10, 1020, '1', ?)",
                new Object[]{d("2024-01-01")});
        sqlUseOrg(11L, 100L, 500L, 5);
        StaffOccupyData.occupiedBy(21L, 7L, "1");

        StaffQueryOutParam out = new StaffOccupyServiceImpl(Collections.singletonList(request())).queryStaffOccupyInfo().get("D9");
        assertTrue(out.isOverStaffing());
        assertFalse(out.isAllow());
        assertEquals(1, out.getReasonList().size());
        assertTrue(out.getReasonList().get(0).contains("Sales"));
    }

    /**
     * Writes use org entry entryId of plan 1 into t_haos_useorgdetail with strategy "2", effective
     * from 2020-01-01 to 2999-12-31, the same span as the entity row from yearlyPlan.
     */
    private static void sqlUseOrg(long entryId, long boid, long bo, int yearStaff) {
        DB.execute(DBRoute.of("haos"), "INSERT INTO t_haos_useorgdetail (fentryid, fid, fuseorgboid, fboid, fyearstaff, fcontrolstrategy,"
                + " feffdt, fleffdt) VALUES (?, 1, ?, ?, ?, '2', ?, ?)", new Object[]{entryId, boid, bo, yearStaff, d("2020-01-01"), d("2999-12-31")});
    }

    @Test
    void remainingFiguresRollUpToTheDutyOrg() {
        StaffOccupyData.yearlyPlan(5, "2");
        // Adds a child use org, 101 "Sales East", on entry 12 with pid 11, so it sits under entry
        // 11. Its bo is 501 and its SQL limit is 3. Duty org 100 allows 10.
        StaffOccupyData.row("haos_adminorgdetail", "id", 101L, "boid", 101L, "name", "Sales East", "org", 10L, "iscurrentversion", "1");
        StaffOccupyData.row("haos_useorgdetail", "id", 12L, "staff", 1L, "useorg", 101L, "useorgbo", 101L, "bo", 501L, "pid", 11L,
                "enable", "1", "datastatus", "1");
        StaffOccupyData.row("haos_dutyorgdetail", "id", 13L, "staff", 1L, "dutyorg", 100L, "staffcount", 10, "controlstrategy", "2",
                "enable", "1", "datastatus", "1");
        DB.execute(DBRoute.of("haos"), "INSERT INTO t_haos_staff (fid, forgid, fstaffcycleid, fenable, fyear) VALUES (1, 10, 1020, '1', ?)",
                new Object[]{d("2024-01-01")});
        sqlUseOrg(11L, 100L, 500L, 5);
        sqlUseOrg(12L, 101L, 501L, 3);
        StaffOccupyData.occupiedBy(21L, 7L, "1");
        StaffOccupyData.occupiedBy(22L, 8L, "1");
        StaffOccupyData.occupiedBy(23L, 9L, "2");
        // Occupations 22 and 23 are saved again with bo 501, so the expected child figures count
        // them under use org 101.
        StaffOccupyData.row("haos_orgusestaffdetail", "id", 22L, "bo", 501L);
        StaffOccupyData.row("haos_orgusestaffdetail", "id", 23L, "bo", 501L);
        StaffOccupyData.row("haos_staffactivity", "id", 1010L, "number", "1010_S");
        // Only occupation 23 is linked to activity "1010_S", so it is the one reported as in
        // transit.
        StaffOccupyData.row("haos_personchangeevent", "id", 33L, "orgusestaffdetail", 23L, "changeevent", 1010L);

        OccupyStaffResult result = new StaffOccupyServiceImpl().queryUseAndDutyStaffInfo(d("2024-06-01"), 1L, d("2024-01-01"));

        // Child figures: the limit of 3, minus holder 22 and in-transit occupation 23, leaves 3 -
        // 1 - 1 = 1. The duty org counts holders 21 and 22 and in-transit 23 across both use orgs,
        // so it is left with 10 - 2 - 1 = 7.
        Map<String, Object> child = result.getUseOrgMap().get("101");
        assertEquals(3, child.get("staffNum"));
        assertEquals(1, child.get("holdStaff"));
        assertEquals(1, child.get("entryInTransit"));
        assertEquals(1, child.get("remainStaffNum"));
        Map<String, Object> duty = result.getDutyOrgMap().get("100");
        assertEquals(10, duty.get("staffNum"));
        assertEquals(2, duty.get("holdStaff"));
        assertEquals(1, duty.get("inTranHoldStaff"));
        assertEquals(7, duty.get("remainStaffNum"));
    }

    /** Position 88 (bo 600) of use org 100 in plan 1, limited to the given figure, with an effective holder. */
    private static void positionHeld(int yearStaff) {
        StaffOccupyData.row("hbpm_positionhr", "id", 88L, "name", "Clerk");
        // Position 88, named Clerk, gets its own multi-dimension entry 61 on bo 600 in plan 1,
        // with a limit of yearStaff.
        StaffOccupyData.row("haos_muldimendetail", "id", 61L, "staff", 1L, "useorg", 100L, "dutyworkrole", 88L, "bo", 600L,
                "enable", "1", "datastatus", "1", "effdt", d("2020-01-01"), "leffdt", d("2999-12-31"),
                "yearstaff", yearStaff, "controlstrategy", "2");
        StaffOccupyData.occupiedBy(21L, 7L, "1");
        // Use row 41 ties bo 600 to occupation 21 and to person staff info 31, which occupiedBy
        // created as 21 + 10.
        StaffOccupyData.row("haos_muldimusestaff", "id", 41L, "bo", 600L, "orgusestaffdetail", 21L, "personstaffinfo", 31L,
                "stafftype", "1", "status", "1", "effdt", d("2024-01-01"), "leffdt", d("2999-12-31"));
    }

    @Test
    void fullPositionIsRefusedThoughTheUseOrgHasRoom() {
        // The use org allows 5, but position 88 allows 1 and already has one holder. The refusal
        // is therefore expected to name the position, Clerk, instead of the use org.
        StaffOccupyData.yearlyPlan(5, "2");
        positionHeld(1);
        StaffQueryInParam param = request();
        param.setDutyWorkRoleId(88L);

        StaffQueryOutParam out = new StaffOccupyServiceImpl(Collections.singletonList(param)).queryStaffOccupyInfo().get("D9");
        assertTrue(out.isOverStaffing());
        assertFalse(out.isAllow());
        assertEquals(1, out.getReasonList().size());
        assertTrue(out.getReasonList().get(0).contains("Clerk"));
    }

    @Test
    void remainingFiguresByPositionComeFromItsSqlRow() {
        StaffOccupyData.yearlyPlan(5, "2");
        // A limit of 3 with the one holder from positionHeld, plus the matching SQL row in
        // t_haos_muldimendetail, gives 3 - 1 = 2 remaining, read under the string key "88".
        positionHeld(3);
        DB.execute(DBRoute.of("haos"), "INSERT INTO t_haos_staff (fid, forgid, fstaffcycleid, fenable, fyear) VALUES (1, 10, 1020, '1', ?)",
                new Object[]{d("2024-01-01")});
        DB.execute(DBRoute.of("haos"), "INSERT INTO t_haos_muldimendetail (fentryid, fid, fuseorgid, fdutyworkroleid, fboid, fyearstaff,"
                + " fcontrolstrategy, feffdt, fleffdt) VALUES (61, 1, 100, 88, 600, 3, '2', ?, ?)", new Object[]{d("2020-01-01"), d("2999-12-31")});

        Map<String, Object> position = new StaffOccupyServiceImpl().queryPositionStaffInfo(d("2024-06-01"), Collections.singletonList(88L)).get("88");
        assertEquals(3, position.get("staffNum"));
        assertEquals(1, position.get("holdStaff"));
        assertEquals(2, position.get("remainStaffNum"));
    }
}
