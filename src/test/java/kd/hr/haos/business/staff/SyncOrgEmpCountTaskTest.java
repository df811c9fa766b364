/*
 * Checks that the org headcount sync task writes one count row per org that has a current, enabled
 * structure row. The expected count is the number of distinct persons in effective posts. Seed
 * data is loaded from JSON into the in-memory stores, the task runs once, and the resulting count
 * rows are keyed by their org for the assertions.
 */
package kd.hr.haos.business.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.start.TaskStarter;
import kd.hr.haos.business.task.SyncOrgEmpCountTask;

class SyncOrgEmpCountTaskTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
        H2Databases.reset();
        // User id 3 lets the test confirm that a newly created count row records the running user
        // as its creator.
        RequestContext.set(new RequestContext(3L, 1L));
    }

    @Test
    void upsertsTheDirectHeadcountOfEachEffectiveOrg() {
        // Fields shared by every structure row. Structure row 3 has no adminorg, and the two-row
        // result shows it yields no count row.
        String struct = "'iscurrentversion': '1', 'enable': '1', 'structproject': 1010, 'initstatus': '2'";
        // Fields shared by the in-post detail rows: status 1, staff type 1 and a range that covers
        // the run date.
        String inPost = "'status': '1', 'stafftype': '1', 'effdt': '2020-01-01', 'leffdt': '2999-12-31'";
        // Org 100 has four detail rows: person 1, person 2 twice, and person 3 in a status-2 row
        // that ended in 2021. The expected count of 2 means person 2 is counted once and the ended
        // row is not counted.
        TaskStarter.loadSeed(JSON.parseObject("{'entities': {"
            + "'haos_adminorgdetail': [{'id': 100, 'boid': 100}, {'id': 101, 'boid': 101}],"
            + "'haos_adminorgstruct': [{'id': 1, 'adminorg': 100, " + struct + "}, {'id': 2, 'adminorg': 101, " + struct + "},"
            + "  {'id': 3, " + struct + "}],"
            + "'haos_orgusestaffdetail': [{'id': 1, 'useorg': 100, 'personstaffinfo': 1, " + inPost + "},"
            + "  {'id': 2, 'useorg': 100, 'personstaffinfo': 2, " + inPost + "},"
            + "  {'id': 3, 'useorg': 100, 'personstaffinfo': 2, " + inPost + "},"
            + "  {'id': 4, 'useorg': 100, 'personstaffinfo': 3, 'status': '2', 'stafftype': '1', 'effdt': '2020-01-01', 'leffdt': '2021-01-01'}],"
            + "'haos_stafforgempcount': [{'id': 50, 'useorgbo': 101, 'count': 9}]}}"));

        new SyncOrgEmpCountTask().execute(RequestContext.get(), Collections.emptyMap());

        Map<Long, DynamicObject> counts = EntityStore.find("haos_stafforgempcount").stream()
            .collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo.id"), dyn -> dyn));
        assertEquals(2, counts.size());
        assertEquals(2, counts.get(100L).getInt("count"));
        assertEquals(3L, counts.get(100L).getLong("creator.id"));
        // Org 101 has no post rows, so its existing row 50 keeps its id and its count of 9 drops
        // to 0 rather than the row being deleted.
        assertEquals(50L, counts.get(101L).getLong("id"));
        assertEquals(0, counts.get(101L).getInt("count"));
    }
}
