/*
 * Exercises the staff report initialization task against in-memory stores. It seeds plans,
 * use-org, duty-org and dimension detail rows plus old report rows, then runs the task once. It
 * then reads back the org and dimension report entities and the scheduler's lists of disabled jobs
 * and schedules. Every test starts from empty stores because setup resets entity storage, the H2
 * database and the schedule manager, and installs a fresh request context.
 */
package kd.hr.haos.business.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.hr.haos.business.task.StaffReportDataInitTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class StaffReportDataInitTaskTest {

    @BeforeEach
    void clear() {
        // Clearing all three stores first keeps rows or disabled jobs left by another test from
        // changing the counts asserted below.
        EntityStore.clear();
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    @Test
    void rebuildsMonthlyRowsOfEnabledPlansAndDisablesItsJob() throws Exception {
        save("haos_adminorgdetail", 20L, "boid", 200L);
        // Plan 1 is enabled and plan 2 is disabled, and only the enabled plan is expected to be
        // rebuilt.
        save("haos_staff", 1L, "enable", "1", "staffcycle", 1010L, "year", HRDateTimeUtils.parseDate("2024-01-01"));
        save("haos_staff", 2L, "enable", "0", "staffcycle", 1020L, "year", HRDateTimeUtils.parseDate("2024-01-01"));
        // The monthstaff3 value of 7 is expected as plan 1's March staffcount. Useorg 20 is the
        // admin org detail whose boid 200 is expected as the report's adminorg.
        save("haos_useorgdetail", 10L, "staff", 1L, "useorg", 20L, "monthstaff3", 7, "enable", "1", "datastatus", "1");
        // The duty org count of 9 is expected in the March row's staffcountwithsub column.
        save("haos_dutyorgdetail", 30L, "staff", 1L, "dutyorg", 20L, "staffcount", 9, "enable", "1", "datastatus", "1");
        save("haos_muldimendetail", 40L, "staff", 1L, "useorg", 20L, "job", 500L, "monthstaff3", 2, "enable", "1",
            "datastatus", "1");
        // Old report rows carry a count of 99. The row for plan 1 is expected to be replaced,
        // while the row for disabled plan 2 stays, giving 12 + 1 = 13 rows.
        save("haos_orgstaffreport", 90L, "staffid", 1L, "staffcount", 99);
        save("haos_orgstaffreport", 91L, "staffid", 2L, "staffcount", 99);

        new StaffReportDataInitTask().execute(RequestContext.get(), new HashMap<>());

        List<DynamicObject> orgRows = EntityStore.find("haos_orgstaffreport");
        assertEquals(13, orgRows.size(), "12 rebuilt rows of plan 1; the disabled plan's old row is not touched");
        List<DynamicObject> plan1 = orgRows.stream().filter(d -> d.getLong("staffid") == 1L)
            .sorted(Comparator.comparing(d -> d.getDate("month"))).collect(Collectors.toList());
        assertEquals(12, plan1.size());
        // Rows are sorted by month, so index 2 is the third month, March of the 2024 plan year.
        DynamicObject march = plan1.get(2);
        assertEquals("2024-03", HRDateTimeUtils.format(march.getDate("month"), "yyyy-MM"));
        assertEquals(7, march.getInt("staffcount"));
        assertEquals(9, march.getInt("staffcountwithsub"));
        assertEquals(200L, march.getLong("adminorg"));
        // Only the March column is seeded, so January's count is expected to be 0.
        assertEquals(0, plan1.get(0).getInt("staffcount"));

        List<DynamicObject> dimRows = EntityStore.find("haos_dimstaffreport");
        assertEquals(12, dimRows.size());
        DynamicObject dimMarch = dimRows.stream()
            .filter(d -> "2024-03".equals(HRDateTimeUtils.format(d.getDate("month"), "yyyy-MM"))).findFirst().get();
        assertEquals(2, dimMarch.getInt("staffcount"));
        assertEquals(500L, dimMarch.getLong("job.id"));
        assertEquals(1020L, dimMarch.getLong("staffdimension.id"));

        // After running, the task is expected to have disabled its own job and schedule; the
        // identifiers are compared exactly as given.
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("43FK0++Q80N1"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("43FKI+61O223"));
    }

    /**
     * Builds an empty object of the named entity, sets its id, then applies each key/value pair of
     * kv in order and saves it. kv must alternate String keys and values; an odd length fails on
     * kv[i + 1] and a non-String key fails the cast.
     */
    static void save(String entity, long id, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dyn = helper.generateEmptyDynamicObject();
        dyn.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            dyn.set((String) kv[i], kv[i + 1]);
        }
        helper.save(new DynamicObject[] {dyn});
    }
}
