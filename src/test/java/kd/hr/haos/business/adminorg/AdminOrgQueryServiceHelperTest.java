/*
 * Checks AdminOrgQueryServiceHelper lookups against an in-memory store seeded with the three-level
 * chain A > B > C, each org with one open version from 2020, queried at 2024-01-01. The row and d
 * helpers come from AdminOrgSortCodeUpgradeTaskTest. setUp clears the store, the database and the
 * registered remote services and sets the request context before seeding, so each test starts from
 * the same data. Individual tests add rows on top, such as a company row, an older version of B,
 * or a stub for the remote charge service.
 */
package kd.hr.haos.business.adminorg;

import kd.bos.servicehelper.DispatchServiceHelper;
import static kd.hr.haos.business.adminorg.AdminOrgSortCodeUpgradeTaskTest.d;
import static kd.hr.haos.business.adminorg.AdminOrgSortCodeUpgradeTaskTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;

class AdminOrgQueryServiceHelperTest {

    /**
     * Query date; every seeded version runs from 2020-01-01 to 2999-12-31, so all of them are
     * valid at this date.
     */
    private final Date date = d("2024-01-01");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        DispatchServiceHelper.clear();
        RequestContext.set(new RequestContext(1L, 1L));
        org(1001L, 0L, "A", "S1", 1);
        org(1002L, 1001L, "B", "S1!S2", 2);
        org(1003L, 1002L, "C", "S1!S2!S3", 3);
    }

    /**
     * Writes a detail row with id boid + 1000 and a struct row with id boid + 2000 for one org, in
     * structure project 1010; structnumber is the last '!' segment, so S1!S2!S3 gives S3, and S1,
     * where lastIndexOf returns -1, gives the whole string.
     */
    private static void org(long boid, long parent, String name, String longNumber, int level) {
        String structNumber = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        row("haos_adminorgdetail", "id", boid + 1000, "boid", boid, "parentorg", parent, "number", name + "01", "name", name,
            "structnumber", structNumber, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        row("haos_adminorgstruct", "id", boid + 2000, "adminorg", boid, "structproject", 1010L, "structlongnumber", longNumber,
            "level", level, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
    }

    @Test
    void orgInfoWithCompanyRowAndStructWithLongName() {
        row("haos_adminorgcompany", "adminorg", 1002L, "companytype", 77L, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));

        // Results are keyed by the org id as text; the vid expected below is the detail row id,
        // 1002 + 1000.
        Map<String, Object> info = AdminOrgQueryServiceHelper.batchQueryAdminOrgInfo(Collections.singletonList(1002L), date).get("1002");
        assertEquals("B01", info.get("number"));
        assertEquals(1001L, info.get("parentorg"));
        assertEquals(2002L, info.get("vid"));
        assertEquals(77L, info.get("companytype"));

        Map<String, Object> struct = AdminOrgQueryServiceHelper.batchQueryAdminOrgStruct(Collections.singletonList(1003L), date, true)
            .get("1003");
        assertEquals("S1!S2!S3", struct.get("longnumber"));
        // longname joins the names along the chain from the top with '_'.
        assertEquals("A_B_C", struct.get("longname"));
        // An empty id list returns a map whose first key is error, rather than an empty map.
        assertEquals("error", AdminOrgQueryServiceHelper.batchQueryAdminOrgInfo(Collections.emptyList(), date).keySet().iterator().next());
    }

    @Test
    void subOrgsUpToTheGivenLevel() {
        // Level 1 yields the start org and its direct child, so B is included and C, two levels
        // down, is not.
        Set<Object> oneLevel = AdminOrgQueryServiceHelper.batchQuerySubOrg(Collections.singletonList(1001L), date, 1).stream()
            .map(map -> map.get("orgId")).collect(Collectors.toSet());
        assertEquals(new java.util.HashSet<>(Arrays.asList(1001L, 1002L)), oneLevel);
        List<Map<String, Object>> all = AdminOrgQueryServiceHelper.batchQueryAllSubOrg(Collections.singletonList(1002L), date);
        // Querying from B gives two rows, B and C, so the start org is counted among its sub orgs.
        assertEquals(2, all.size());
    }

    /** B's older version (B00, 2010-2019): lookups by number pick the version valid at the date; range and history give both. */
    @Test
    void numberLookupsDateRangeAndHistoryFollowTheVersions() {
        // The old version reuses id 1002, equal to the boid, names C as parent and has no struct
        // row.
        row("haos_adminorgdetail", "id", 1002L, "boid", 1002L, "parentorg", 1003L, "number", "B00", "name", "B",
            "bsed", d("2010-01-01"), "bsled", d("2019-12-31"));

        Map<String, Map<String, Object>> byNumber = AdminOrgQueryServiceHelper.getAdminOrgInfoByNumber(Arrays.asList("B00", "B01"), date);
        // B00 is left out because its only version ended in 2019, before the query date.
        assertEquals(Collections.singleton("B01"), byNumber.keySet());
        assertEquals(1001L, byNumber.get("B01").get("parentorg"));
        // At 2015-06-01 only the old version is valid, so B00 resolves to detail id 1002 with
        // parent C.
        Map<String, Object> old = AdminOrgQueryServiceHelper.batchQueryOrgInfoByOrgNumberList(Arrays.asList("B00", "B01"),
            d("2015-06-01")).get("B00");
        assertEquals(1002L, old.get("vid"));
        assertEquals(1003L, old.get("parentorg"));

        List<Map<String, Object>> range = AdminOrgQueryServiceHelper.batchQueryOrgInfo(d("2019-06-01"), date,
            Arrays.asList(1002L, 1003L)).get(1002L);
        // The range from 2019-06-01 to 2024-01-01 overlaps both versions of B, and they come back
        // older first.
        assertEquals(Arrays.asList(1002L, 2002L), range.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        assertEquals(2, AdminOrgQueryServiceHelper.batchQueryAdminOrgHis(Collections.singletonList(1002L)).length);
    }

    @Test
    void personInChargeComesFromTheRemoteServiceWithDatesAsText() {
        // Stub for the remote charge lookup: for the first org id passed, it answers with one
        // record whose start date is a Date.
        DispatchServiceHelper.register("hrpi", "IHRPIChargeService", "queryPastChargeByOrgId", args -> {
            Map<String, Object> charge = new HashMap<>();
            charge.put("person", 9L);
            charge.put("startdate", d("2023-05-06"));
            Map<Long, List<Map<String, Object>>> result = new HashMap<>();
            result.put(((List<Long>) args[0]).get(0), Collections.singletonList(charge));
            return result;
        });

        // The org id is passed as text, and the Date comes back formatted as yyyy-MM-dd.
        List<Map<String, Object>> persons = AdminOrgQueryServiceHelper.getPersonInfo("1001");
        assertEquals("2023-05-06", persons.get(0).get("startdate"));
        assertEquals(9L, persons.get(0).get("person"));
    }
}
