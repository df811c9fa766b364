/*
 * Checks that AdminOrgSortCodeUpgradeTask rebuilds a child's sort codes from its parent's sort
 * code versions and then disables its job and schedule. The file also provides the d and row
 * helpers that the other adminorg tests import. setUp resets the store, the database, the schedule
 * manager, the request context and FIRST_VERSION_IDS, so one test's state does not carry into the
 * next.
 */
package kd.hr.haos.business.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.task.AdminOrgSortCodeUpgradeTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class AdminOrgSortCodeUpgradeTaskTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.remove();
    }

    /**
     * Turns yyyy-MM-dd text into a Date and rethrows any parse failure unchecked, so fixtures need
     * no throws clause.
     */
    static Date d(String text) {
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves one row from alternating field-name and value arguments, then sets iscurrentversion 0,
     * datastatus 1 and initstatus 2 over whatever was passed, so these three cannot be chosen
     * through kv; an odd kv length throws ArrayIndexOutOfBoundsException on the last name.
     */
    static DynamicObject row(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        dy.set("iscurrentversion", "0");
        dy.set("datastatus", "1");
        dy.set("initstatus", "2");
        SaveServiceHelper.save(new DynamicObject[] {dy});
        return dy;
    }

    @Test
    void childSortCodeFollowsEachParentVersion() {
        // Parent 1001 has sort code 00001 until 2021-12-31 and 00002 after that; child 1002 has
        // index 3 in its detail row and an existing code 00009!00001 that the rebuilt codes must
        // not copy.
        row("haos_adminorgdetail", "id", 2001L, "boid", 1001L, "index", 1, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        row("haos_adminorgdetail", "id", 2002L, "boid", 1002L, "parentorg", 1001L, "index", 3,
            "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        row("haos_orgsortcode", "id", 3001L, "boid", 4001L, "adminorg", 1001L, "sortcode", "00001", "index", 1,
            "bsed", d("2020-01-01"), "bsled", d("2021-12-31"));
        row("haos_orgsortcode", "id", 3002L, "boid", 4001L, "adminorg", 1001L, "sortcode", "00002", "index", 2,
            "bsed", d("2022-01-01"), "bsled", d("2999-12-31"));
        row("haos_orgsortcode", "id", 3003L, "boid", 4002L, "adminorg", 1002L, "sortcode", "00009!00001", "index", 1,
            "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));

        // Runs the task with an empty parameter map.
        new AdminOrgSortCodeUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        // The new rows are those of the child's sort code object other than the seeded 3003,
        // sorted by start date.
        List<DynamicObject> written = EntityStore.find("haos_orgsortcode", new QFilter("boid", "=", 4002L),
                new QFilter("id", "!=", 3003L)).stream()
            .sorted((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed"))).collect(Collectors.toList());
        assertEquals(2, written.size());
        // Each new code is the parent's code for that period, then '!', then the child's index
        // padded to five digits, so 00001 and 3 give 00001!00003; the dates copy the bounds of the
        // parent's version.
        assertEquals("00001!00003", written.get(0).getString("sortcode"));
        assertEquals(3, written.get(0).getInt("index"));
        assertEquals(d("2020-01-01"), written.get(0).getDate("bsed"));
        assertEquals(d("2021-12-31"), written.get(0).getDate("bsled"));
        assertEquals("00002!00003", written.get(1).getString("sortcode"));
        assertEquals(d("2022-01-01"), written.get(1).getDate("bsed"));
        assertEquals(d("2999-12-31"), written.get(1).getDate("bsled"));
        // the parent's own codes are unchanged: nothing written for it
        assertEquals(2, EntityStore.find("haos_orgsortcode", new QFilter("boid", "=", 4001L)).size());
        // After the upgrade runs, the job and schedule with these ids are in the disabled sets.
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("33EOS212RQHI"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("33EOXK85LRBB"));
    }
}
