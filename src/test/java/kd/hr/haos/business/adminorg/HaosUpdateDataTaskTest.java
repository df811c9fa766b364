/*
 * Checks that HaosUpdateDataTask runs only the updates whose parameter is 1: first the three
 * change-record updates for an org with two versions, then the chart-style card dimension copy.
 * save writes rows exactly as given, unlike the upgrade tests' row helper, which forces the status
 * fields.
 */
package kd.hr.haos.business.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.task.HaosUpdateDataTask;

class HaosUpdateDataTaskTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    static void save(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {dy});
    }

    @Test
    void runsTheUpdatesSetToOneOnly() {
        // Two versions of org 1001 with detail ids 2001 and 2002; their start dates, 2001-01-01
        // and 2002-01-01, are built from the id.
        for (long id : new long[] {2001L, 2002L}) {
            save("haos_adminorgdetail", "id", id, "boid", 1001L, "iscurrentversion", "0", "datastatus", "1",
                "initstatus", "2", "initdatasource", "1", "bsed", AdminOrgSortCodeUpgradeTaskTest.d(id + "-01-01"));
        }
        // A chart style with carddimension 7 and no carddimensionid set.
        save("homs_chartstyle", "id", 5001L, "carddimension", 7L);

        Map<String, Object> param = new HashMap<>();
        param.put("updateChangeTranSum", "1");
        param.put("updateChangeOperDetail", "1");
        param.put("updateChangeTranDetail", "1");
        param.put("updateChartStyleCarddimensionid", "0");
        new HaosUpdateDataTask().execute(RequestContext.get(), param);

        List<DynamicObject> sums = EntityStore.find("haos_changetransum");
        // Sorted by afterorg, so the first summary belongs to version 2001 and the second to
        // version 2002.
        sums.sort((a, b) -> Long.compare(a.getLong("afterorg"), b.getLong("afterorg")));
        assertEquals(2, sums.size());
        // The first version has no earlier version, so its beforeorg is 0; the second summary
        // links 2001 to 2002.
        assertEquals(0L, sums.get(0).getLong("beforeorg"));
        assertEquals(2001L, sums.get(1).getLong("beforeorg"));
        assertEquals(2002L, sums.get(1).getLong("afterorg"));
        // the operation and transaction details of a version share the event of its summary
        List<DynamicObject> details = EntityStore.find("haos_changeoperdetail");
        details.addAll(EntityStore.find("haos_changetrandetail"));
        // Two versions times two detail types give four rows.
        assertEquals(4, details.size());
        for (DynamicObject detail : details) {
            long event = sums.get(detail.getLong("afterorg") == 2001L ? 0 : 1).getLong("event");
            assertEquals(event, detail.getLong("event"));
        }
        // With its flag at 0, the card dimension id stays unset.
        assertEquals(0L, EntityStore.loadOne("homs_chartstyle", 5001L).getLong("carddimensionid"));

        param.put("updateChartStyleCarddimensionid", "1");
        param.put("updateChangeTranSum", "0");
        param.put("updateChangeOperDetail", "0");
        param.put("updateChangeTranDetail", "0");
        // Second run with only the chart-style flag: carddimension 7 is copied into
        // carddimensionid, and no further change summaries are added, so the count stays at 2.
        new HaosUpdateDataTask().execute(RequestContext.get(), param);
        assertEquals(7L, EntityStore.loadOne("homs_chartstyle", 5001L).getLong("carddimensionid"));
        assertEquals(2, EntityStore.find("haos_changetransum").size());
    }
}
