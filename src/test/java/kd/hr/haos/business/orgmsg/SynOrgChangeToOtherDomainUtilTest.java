/*
 * Tests the util that tells other domains about a company change. Each call is written to a log
 * row and can be replayed from that row. The company row with a current version is saved first,
 * because a row's company is accepted only if it is found there. With no services registered,
 * every call fails, and the log records the org and failed status. Replaying one log with a fake
 * service registered sends the same arguments and marks the log as done with an empty error text.
 */
package kd.hr.haos.business.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.haos.business.util.SynOrgChangeToOtherDomainUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SynOrgChangeToOtherDomainUtilTest {

    private final HRBaseServiceHelper detail = new HRBaseServiceHelper("haos_adminorgdetail");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        DispatchServiceHelper.clear();
        RequestContext.set(new RequestContext(7L, 1L));
    }

    /** Only company changes to a known company are told; every call is logged, and a failed one is replayed from its log. */
    @Test
    void logsEachCallAndRetriesFromLog() {
        DynamicObject company = detail.generateEmptyDynamicObject();
        company.set("id", 2001L);
        company.set("boid", 200L);
        company.set("iscurrentversion", "1");
        detail.saveOne(company);

        // Only org 100 qualifies. It has change type "2" and points at the stored company 2001.
        // Org 101 has type "0", and org 102 points at the unknown company 9999.
        SynOrgChangeToOtherDomainUtil.synOrgChange(Arrays.asList(row(100L, "2", 2001L), row(101L, "0", 2001L),
            row(102L, "2", 9999L)));

        List<DynamicObject> logs = EntityStore.find("haos_synorgchangelog");
        // Three log rows, all for org 100, which means one row per call made for the single
        // qualifying org.
        assertEquals(3, logs.size());
        for (DynamicObject log : logs) {
            assertEquals("100", log.getString("adminorgtext"));
            // No fake service is registered yet, so every call fails and each log keeps status
            // "2".
            assertEquals("2", log.getString("synstatus"));
        }

        // Holds the arguments in an array slot, because the lambda can only capture effectively
        // final variables.
        Object[][] received = new Object[1][];
        DispatchServiceHelper.register("hspm", "IHSPMCompanyChangeService", "companyChangeSync", args -> {
            received[0] = args;
            return Collections.singletonMap("isSuccess", true);
        });
        // Reloads the log row by id, so the replay works only from what was saved.
        DynamicObject log = SynOrgChangeToOtherDomainUtil.querySynOrgChangeLog(logs.get(0).getLong("id"));
        // The replay of this log succeeds with only the hspm service registered.
        assertTrue(SynOrgChangeToOtherDomainUtil.retryByLog(log));
        // The first argument is the set of org boids from the log, here {100}.
        assertEquals(new HashSet<>(Collections.singletonList(100L)), received[0][0]);
        // the company goes out as its business object id, as in the first call
        assertEquals(200L, received[0][1]);
        DynamicObject saved = EntityStore.loadOne("haos_synorgchangelog", log.getLong("id"));
        // A successful replay sets status "1" and clears the error text to an empty string.
        assertEquals("1", saved.getString("synstatus"));
        assertEquals("", saved.getString("errorinfo"));
    }

    /**
     * Builds a change row with today's bsed, the given change type and org boid, and a reference
     * to the given company id.
     */
    private DynamicObject row(long orgBoId, String companyChangeType, long companyId) {
        DynamicObject row = detail.generateEmptyDynamicObject();
        row.set("bsed", new java.util.Date());
        row.set("companychangetype", companyChangeType);
        row.set("adminorgboid", orgBoId);
        row.set("belongcompany", DynamicObject.reference("haos_adminorgdetail", companyId));
        return row;
    }
}
