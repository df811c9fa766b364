/*
 * Exercises the person staff service across the life of a staff occupation. staffTry records a
 * pending occupation, staffConfirm makes it active, staffRollback and msgAbortProcess undo it,
 * syncAdd adds a hire directly, and msgEffect applies an event on its effective date. Each test
 * starts from reset StaffOccupyData and a yearly plan, then registers staff activities whose
 * controltype and staffactivitytype select the behavior. It then reads back person, change event,
 * detail and org person rows to check status, type and effective dates.
 */
package kd.hr.haos.business.staffoccupy;

import static kd.hr.haos.business.staffoccupy.StaffOccupyData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.haos.business.service.staff.service.impl.PersonStaffServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

class PersonStaffServiceImplTest {

    @BeforeEach
    void setUp() {
        StaffOccupyData.reset();
        StaffOccupyData.yearlyPlan(3, "2");
        // Activity 1010_S is registered for every test; other activities are added by the tests
        // that need them.
        StaffOccupyData.row("haos_staffactivity", "id", 1010L, "number", "1010_S", "controltype", "2", "staffactivitytype", "1");
    }

    /**
     * Reads every row of the entity with the fields the assertions use; the null filter applies no
     * restriction.
     */
    private static DynamicObject[] rows(String entity) {
        return new HRBaseServiceHelper(entity).query("id, status, stafftype, bo", null);
    }

    @Test
    void entryInTransitIsScheduledConfirmedOrRolledBack() throws Exception {
        StaffUseInParam param = new StaffUseInParam();
        param.setBizBillId(1L);
        param.setChangeEventNumber("1010_S");
        param.setCandidateId(5L);
        param.setOrgTeamId(100L);
        param.setEffDate(d("2024-06-01"));
        List<StaffUseInParam> params = new ArrayList<>(Collections.singletonList(param));
        IPersonStaffService service = new PersonStaffServiceImpl();

        // A candidate-only hire is expected to create one person row, one change event and one
        // detail row in status 0 with type 2 and bo 500.
        service.staffTry(params);

        assertEquals(1, rows("haos_personstaffinfo").length);
        assertEquals(1, rows("haos_personchangeevent").length);
        DynamicObject[] details = rows("haos_orgusestaffdetail");
        assertEquals(1, details.length);
        assertEquals("0", details[0].getString("status"));
        assertEquals("2", details[0].getString("stafftype"));
        assertEquals(500L, details[0].getLong("bo"));

        // Confirming moves that same detail row to status 1 without adding rows.
        service.staffConfirm(params);
        assertEquals("1", rows("haos_orgusestaffdetail")[0].getString("status"));

        StaffUseInParam other = new StaffUseInParam();
        other.setBizBillId(2L);
        other.setChangeEventNumber("1010_S");
        other.setCandidateId(6L);
        other.setOrgTeamId(100L);
        other.setEffDate(d("2024-06-01"));
        // A second bill adds a second detail row. Rolling back bill 2 removes only that row,
        // leaving the confirmed row and one change event.
        service.staffTry(new ArrayList<>(Collections.singletonList(other)));
        assertEquals(2, rows("haos_orgusestaffdetail").length);
        service.staffRollback(Collections.singletonList(2L));
        assertEquals(1, rows("haos_orgusestaffdetail").length);
        assertEquals(1, rows("haos_personchangeevent").length);
    }

    @Test
    void hireOfADepEmpWithAnEffectingDimensionRowAddsNoSecondRow() throws Exception {
        StaffOccupyData.row("haos_staffactivity", "id", 1020L, "number", "1020_S", "controltype", "1", "staffactivitytype", "1");
        // Org person 40 already links depEmp 9 and person 8 to org 100, and syncAdd is expected to
        // leave it as the only org person row.
        StaffOccupyData.row("haos_orgpersonstaffinfo", "id", 40L, "orgperson", 9L, "person", 8L, "orgteam", 100L, "status", "1");
        StaffUseInParam param = new StaffUseInParam();
        param.setBizBillId(3L);
        param.setChangeEventNumber("1020_S");
        param.setPersonId(8L);
        param.setDepEmpId(9L);
        param.setOrgTeamId(100L);
        param.setEffDate(d("2024-06-01"));

        new PersonStaffServiceImpl().syncAdd(new ArrayList<>(Collections.singletonList(param)));

        assertEquals(1, rows("haos_orgusestaffdetail").length);
        assertEquals(1, rows("haos_orgpersonstaffinfo").length);
    }

    /**
     * Builds an event for person 8 on org 100 with the given bill, activity number, depEmp and
     * effective date.
     */
    private static StaffUseInParam event(long bill, String number, long depEmp, String effDate) {
        StaffUseInParam param = new StaffUseInParam();
        param.setBizBillId(bill);
        param.setChangeEventNumber(number);
        param.setPersonId(8L);
        param.setDepEmpId(depEmp);
        param.setOrgTeamId(100L);
        param.setEffDate(d(effDate));
        return param;
    }

    /** Person 8 (depEmp 9) holds bo 500 since 2024-01-01 (detail 21, staff person 31, org person 40). */
    private static void held() {
        StaffOccupyData.row("haos_personstaffinfo", "id", 31L, "person", 8L, "status", "1");
        StaffOccupyData.row("haos_orgusestaffdetail", "id", 21L, "bo", 500L, "useorg", 100L, "orgperson", 9L, "personstaffinfo", 31L,
                "stafftype", "1", "status", "1", "effdt", d("2024-01-01"), "leffdt", d("2999-12-31"));
        StaffOccupyData.row("haos_orgpersonstaffinfo", "id", 40L, "orgperson", 9L, "person", 8L, "orgteam", 100L, "status", "1",
                "effdt", d("2024-01-01"), "leffdt", d("2999-12-31"));
    }

    /**
     * Loads one row by id with its status, type and effective range.
     */
    private static DynamicObject one(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne("id, status, stafftype, effdt, leffdt", id);
    }

    @Test
    void leaveTakingEffectEndsTheHeldRowTheDayBefore() throws Exception {
        held();
        StaffOccupyData.row("haos_staffactivity", "id", 1040L, "number", "1040_S", "controltype", "3", "staffactivitytype", "2");

        IPersonStaffService service = new PersonStaffServiceImpl();
        // The leave takes effect on 2024-06-01, so the held detail and org person rows are
        // expected to move to status 2 and end the day before, on 2024-05-31.
        service.msgEffect(new ArrayList<>(Collections.singletonList(event(5L, "1040_S", 9L, "2024-06-01"))));

        DynamicObject old = one("haos_orgusestaffdetail", 21L);
        assertEquals("2", old.getString("status"));
        assertEquals(d("2024-05-31"), old.getDate("leffdt"));
        DynamicObject orgPerson = one("haos_orgpersonstaffinfo", 40L);
        assertEquals("2", orgPerson.getString("status"));
        assertEquals(d("2024-05-31"), orgPerson.getDate("leffdt"));
        DynamicObject[] details = rows("haos_orgusestaffdetail");
        assertEquals(2, details.length);
        // The new row is whichever of the two is not 21. It is expected to be type 3 in status 1,
        // with no extra person row.
        DynamicObject released = details[0].getLong("id") == 21L ? details[1] : details[0];
        assertEquals("3", released.getString("stafftype"));
        assertEquals("1", released.getString("status"));
        assertEquals(1, rows("haos_personstaffinfo").length);
    }

    @Test
    void hireTakingEffectEndsBeforeAPendingLeave() throws Exception {
        StaffOccupyData.row("haos_staffactivity", "id", 1020L, "number", "1020_S", "controltype", "1", "staffactivitytype", "1");
        StaffOccupyData.row("haos_staffactivity", "id", 1030L, "number", "1030_S", "controltype", "4", "staffactivitytype", "2");
        // A type 4 row starting 2024-07-01, linked through change event 32 to activity 1030_S, is
        // the pending row that the hire must end before.
        StaffOccupyData.row("haos_orgusestaffdetail", "id", 22L, "bo", 500L, "orgperson", 9L, "stafftype", "4", "status", "1",
                "effdt", d("2024-07-01"), "leffdt", d("2999-12-31"));
        StaffOccupyData.row("haos_personchangeevent", "id", 32L, "orgusestaffdetail", 22L, "changeevent", 1030L, "perevent", 7L,
                "effdt", d("2024-07-01"));

        new PersonStaffServiceImpl().msgEffect(new ArrayList<>(Collections.singletonList(event(5L, "1020_S", 9L, "2024-06-01"))));

        // Excludes the pending row 22, so the first remaining row is the hire.
        DynamicObject hired = new HRBaseServiceHelper("haos_orgusestaffdetail").query("id, status, stafftype, leffdt",
                new QFilter[]{new QFilter("id", "!=", 22L)})[0];
        assertEquals("1", hired.getString("stafftype"));
        assertEquals("2", hired.getString("status"));
        // The hire takes effect on 2024-06-01 and ends on 2024-06-30, the day before the pending
        // row starts on 2024-07-01, with status 2.
        assertEquals(d("2024-06-30"), hired.getDate("leffdt"));
        assertEquals(1, rows("haos_orgpersonstaffinfo").length);
    }

    @Test
    void abortedTransferOutReopensTheHeldRow() throws Exception {
        held();
        StaffOccupyData.row("haos_staffactivity", "id", 1070L, "number", "1070_S", "controltype", "4", "staffactivitytype", "2");
        List<StaffUseInParam> params = new ArrayList<>(Collections.singletonList(event(6L, "1070_S", 9L, "2024-06-01")));
        IPersonStaffService service = new PersonStaffServiceImpl();
        // Trying and then confirming the transfer out ends the held row 21 with status 2.
        service.staffTry(params);
        service.staffConfirm(params);
        assertEquals("2", one("haos_orgusestaffdetail", 21L).getString("status"));

        service.msgAbortProcess(params);

        // Aborting restores row 21 to status 1 with its open end date of 2999-12-31, and leaves no
        // extra detail row and no change event.
        DynamicObject old = one("haos_orgusestaffdetail", 21L);
        assertEquals("1", old.getString("status"));
        assertEquals(d("2999-12-31"), old.getDate("leffdt"));
        assertEquals(1, rows("haos_orgusestaffdetail").length);
        assertEquals(0, rows("haos_personchangeevent").length);
    }

    @Test
    void abortedHireRemovesTheCandidateAndItsRows() throws Exception {
        StaffUseInParam param = event(1L, "1010_S", 0L, "2024-06-01");
        // Person and depEmp are cleared so that only candidate 5 identifies the hire.
        param.setPersonId(null);
        param.setDepEmpId(null);
        param.setCandidateId(5L);
        List<StaffUseInParam> params = new ArrayList<>(Collections.singletonList(param));
        IPersonStaffService service = new PersonStaffServiceImpl();
        service.staffTry(params);

        service.msgAbortProcess(params);

        // Aborting a tried hire removes the candidate's person row along with its detail row and
        // change event.
        assertEquals(0, rows("haos_personstaffinfo").length);
        assertEquals(0, rows("haos_orgusestaffdetail").length);
        assertEquals(0, rows("haos_personchangeevent").length);
    }
}
