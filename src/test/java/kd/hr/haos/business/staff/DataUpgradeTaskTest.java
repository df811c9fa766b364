/*
 * Seeds entities and raw SQL through TaskStarter.loadSeed, runs the upgrade task with
 * staffHistoryUpgrade set to "1", and checks what it writes. It checks staff rule configs with
 * their entries, rule orgs and permission entries, a staff special-rule system parameter, and a bo
 * value copied into use-org history. It also checks that the task disables its own job and
 * schedule. Queries go through the sql helper, so each single-row check compares one "|"-joined
 * string.
 */
package kd.hr.haos.business.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.bos.schedule.start.TaskStarter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.task.DataUpgradeTask;

class DataUpgradeTaskTest {

    /**
     * Schedule state and system parameters are static, so they are reset here along with the store
     * and the database.
     */
    @BeforeEach
    void clear() {
        EntityStore.clear();
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        SystemParamServiceHelper.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    @Test
    void upgradesRuleConfigAndHistoryThenDisablesItsJob() {
        // Staff 1 (org 100, 2024, cycle 1010) has no config yet, while staff 2 (org 300, 2025,
        // cycle 1020) matches config 5, which is inserted by raw SQL with cycle 1010; use-org
        // detail 10 has bo 55, and its history row 11 has bo 0.
        TaskStarter.loadSeed(JSON.parseObject("{'entities': {"
            + "'haos_adminorgdetail': [{'id': 100, 'boid': 100, 'number': 'BU1'}, {'id': 200, 'boid': 200}],"
            + "'haos_staffproject': [{'id': 7, 'entryentity': [{'rule': '9001'}]}],"
            + "'haos_staff': [{'id': 1, 'enable': '1', 'org': 100, 'year': '2024-01-01', 'staffcycle': 1010, 'staffproject': 7},"
            + " {'id': 2, 'enable': '1', 'org': 300, 'year': '2025-01-01', 'staffcycle': 1020, 'staffproject': 7}],"
            + "'haos_staffruleconfig': [{'id': 5, 'org': 300, 'year': '2025-01-01'}],"
            + "'haos_useorgdetail': [{'id': 10, 'staff': 1, 'pid': 0, 'useorg': 200, 'bo': 55, 'datastatus': '1', 'enable': '1'},"
            + " {'id': 20, 'staff': 2, 'pid': 0, 'useorg': 400, 'datastatus': '1', 'enable': '1'}],"
            + "'haos_useorgdetailhis': [{'id': 11, 'useorgdetail': 10, 'bo': 0, 'datastatus': '1'}]},"
            + "'sql': {'hr': [\"INSERT INTO T_HAOS_STAFFRULECONFIG (FID, FYEAR, FORGID, FSTAFFCYCLEID)"
            + " VALUES (5, '2025-01-01', 300, 1010)\"]}}"));

        new DataUpgradeTask().execute(RequestContext.get(), Collections.singletonMap("staffHistoryUpgrade", "1"));

        // The new config for org 100 takes staff 1's cycle, 1010.
        assertEquals("100|1010", sql("SELECT FORGID, FSTAFFCYCLEID FROM T_HAOS_STAFFRULECONFIG WHERE FORGID = 100"));
        // The entry ties staff 1 to staff project 7 with include-sub set to 1.
        assertEquals("1|7|1", sql("SELECT FREFSTAFFID, FSTAFFPROJECTID, FINCLUDESUB FROM T_HAOS_STAFFRULEENTRY WHERE FREFSTAFFID = 1"));
        // Use-org 200 of detail 10 becomes the rule org of staff 1's entry.
        assertEquals("200", sql("SELECT O.FBASEDATAID FROM T_HAOS_STAFFRULEORG O JOIN T_HAOS_STAFFRULEENTRY E"
            + " ON O.FENTRYID = E.FENTRYID WHERE E.FREFSTAFFID = 1"));
        // The permission entry outside config 5 holds org 200.
        assertEquals("200", sql("SELECT FSTAFFRULEORGPERMID FROM T_HAOS_STAFFORGPERMENTRY WHERE FID <> 5"));
        // org 300 already had its 2025 config: it is updated and takes the new entry, not inserted again
        assertEquals("5|1020", sql("SELECT FID, FSTAFFCYCLEID FROM T_HAOS_STAFFRULECONFIG WHERE FORGID = 300"));
        assertEquals("5", sql("SELECT FID FROM T_HAOS_STAFFRULEENTRY WHERE FREFSTAFFID = 2"));
        // The parameter for org 100 is a JSON string whose policy comes from rule 9001 in staff
        // project 7's entry.
        assertEquals("9001", JSON.parseObject((String) StaffCommonService.getSystemParam(100L, "staffspecialrule"))
            .getString("policy"));
        // History row 11 takes bo 55 from its use-org detail 10.
        assertEquals(55L, EntityStore.loadOne("haos_useorgdetailhis", 11L).getLong("bo"));
        // the template fields of the same run: StPositionTemplateServiceImplTest
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("35YXRHX9CM3Q"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("35YYTT83K25Q"));
    }

    /**
     * Runs a query on the hr route and joins each row's columns with "|"; exactly one row returns
     * its text, and any other count returns "N rows", so zero or two matches fail the assertion
     * with a readable count.
     */
    private static String sql(String select) {
        return DB.query(DBRoute.of("hr"), select, null, rs -> {
            StringBuilder text = new StringBuilder();
            int count = 0;
            while (rs.next()) {
                count++;
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    text.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
            }
            return count == 1 ? text.toString() : count + " rows";
        });
    }
}
