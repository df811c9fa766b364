/*
 * Runs the base data control upgrade task over H2 rows of two base data tables. It then checks
 * which use org rows exist in each table's _U companion, and that the task disabled its schedule
 * job and schedule. useOrgs lists the _U rows as dataId:useOrgId pairs, ordered by data id and
 * joined by single spaces. The task is run twice, so a second run must not add rows again.
 */
package kd.hr.haos.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Databases;
import kd.bos.schedule.api.InMemoryScheduleManager;

class BaseDataCtrlUpgradeTaskTest {

    @BeforeEach
    void setUp() {
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    private static String useOrgs(String table) {
        return H2Databases.query("hr", "SELECT FDATAID, FUSEORGID FROM " + table + "_U ORDER BY FDATAID", null, rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getLong(1)).append(':').append(rs.getLong(2)).append(' ');
            }
            return sb.toString().trim();
        });
    }

    @Test
    void addsUseOrgRowsOnlyForExclusiveDataWithoutOneAndDisablesItsJob() {
        // Expected outcome: rows 1 and 3 have strategy "5" and no _U row, so each gains one with
        // its create org as use org (1:10 and 3:20). Row 2, with strategy "2", gains none. Row 4
        // already has 4:30 and keeps only that row.
        H2Databases.runScript("hr", "INSERT INTO t_haos_adminorgtype (FID, FCREATEORGID, FCTRLSTRATEGY) VALUES (1, 10, '5');\n"
                + "INSERT INTO t_haos_adminorgtype (FID, FCREATEORGID, FCTRLSTRATEGY) VALUES (2, 10, '2');\n"
                + "INSERT INTO t_haos_safetype (FID, FCREATEORGID, FCTRLSTRATEGY) VALUES (3, 20, '5');\n"
                + "INSERT INTO t_haos_safetype (FID, FCREATEORGID, FCTRLSTRATEGY) VALUES (4, 20, '5');\n"
                + "INSERT INTO t_haos_safetype_U (FDATAID, FUSEORGID) VALUES (4, 30);\n");

        new BaseDataCtrlUpgradeTask().execute(RequestContext.get(), new HashMap<>());
        new BaseDataCtrlUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("1:10", useOrgs("t_haos_adminorgtype"));
        assertEquals("3:20 4:30", useOrgs("t_haos_safetype"));
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("351=IGF2JQ75"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("351A+NL7N6CV"));
    }
}
