/*
 * Checks that the REG table upgrade task creates the missing use-registration tables in H2 with
 * their primary keys and indexes, then disables the job and schedule of its own task id. Task t1
 * is registered with job1 and sch1 before the task runs with that id. count reads one integer from
 * the first row of a query. The task runs twice, and the second run must not fail on the tables it
 * already made.
 */
package kd.hr.haos.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Databases;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class REGTableUpgradeTaskTest {

    @BeforeEach
    void setUp() {
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    private static int count(String sql) {
        return H2Databases.query("hr", sql, null, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    @Test
    void createsMissingUseRegTablesWithKeysAndIndexesAndDisablesItsJob() {
        // The reason table already exists with only FDATAID. The zero-index assertion later
        // expects the task to leave this table without indexes.
        H2Databases.execute("hr", "CREATE TABLE T_HAOS_PROJCHANGEREASONUSEREG (FDATAID BIGINT)", null);
        // Confirms that t1 is not yet registered, so the registration that follows is the only
        // one.
        assertNull(ScheduleServiceHelper.queryTask("t1"));
        ScheduleServiceHelper.registerTask("t1", "job1", "sch1");
        REGTableUpgradeTask task = new REGTableUpgradeTask();
        task.setTaskId("t1");

        task.execute(RequestContext.get(), new HashMap<>());
        task.execute(RequestContext.get(), new HashMap<>());

        // Expected results: 3 tables whose names end in USEREG, 6 indexes named
        // IDX_..._USEREG_..., none of them on the pre-made reason table, and 8 columns in
        // T_HAOS_PROJCHANGESCENEUSEREG.
        assertEquals(3, count("SELECT COUNT(*) FROM KSQL_USERTABLES WHERE KSQL_TABNAME LIKE '%USEREG'"));
        assertEquals(6, count("SELECT COUNT(*) FROM KSQL_INDEXES WHERE KSQL_INDNAME LIKE 'IDX_%USEREG_%'"));
        assertEquals(0, count("SELECT COUNT(*) FROM KSQL_INDEXES WHERE KSQL_INDNAME LIKE 'IDX_HAOS_PROJCHANGEREASONUSEREG%'"));
        assertEquals(8, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'T_HAOS_PROJCHANGESCENEUSEREG'"));
        // The first insert of the pair (1, 2) must succeed so that the identical insert in
        // assertThrowsOnDuplicate can only fail on the key.
        H2Databases.execute("hr", "INSERT INTO T_HAOS_PROJCHANGESCENEUSEREG (FUSEORGID, FDATAID) VALUES (1, 2)", null);
        assertThrowsOnDuplicate();
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("job1"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("sch1"));
    }

    private static void assertThrowsOnDuplicate() {
        boolean failed = false;
        try {
            H2Databases.execute("hr", "INSERT INTO T_HAOS_PROJCHANGESCENEUSEREG (FUSEORGID, FDATAID) VALUES (1, 2)", null);
        } catch (RuntimeException e) {
            failed = true;
        }
        assertTrue(failed, "primary key (FDataID, FUseOrgID) in force");
    }
}
