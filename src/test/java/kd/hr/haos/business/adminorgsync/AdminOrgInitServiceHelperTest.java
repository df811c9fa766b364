/*
 * Checks that the init helper turns imported admin-org rows into history-version parameters under
 * an already saved parent org. setUp seeds the in-memory store with three org types and a saved
 * root R01 (struct S1, sort code 00001). importRows feeds two rows, P01 under R01 and C01 under
 * P01, through toAdminOrgDynamicObjectWithParent. byEntity flattens the resulting
 * HisVersionParamBo lists into comma-joined strings per entity so they can be compared. The second
 * test also seeds two past versions of the root and checks how an import that starts before the
 * root is split into current and invalid versions.
 */
package kd.hr.haos.business.adminorgsync;

import static kd.hr.haos.business.adminorgsync.AdminInitSyncOrgTaskTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

class AdminOrgInitServiceHelperTest {

    /**
     * Shared by date() and byEntity(), so days are parsed and printed with the same yyyy-MM-dd
     * pattern.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        // Empties the store so rows saved by one test are not seen by the next.
        EntityStore.clear();
        RequestContext.set(new RequestContext(7L, 1L));
        // The import names its types "company" and "dept", so these names are what it must match
        // against.
        row("haos_adminorgtype", "id", 11L, "name", "group", "enable", "1", "adminorgtypestd", 1010L);
        row("haos_adminorgtype", "id", 12L, "name", "company", "enable", "1", "adminorgtypestd", 1020L);
        row("haos_adminorgtype", "id", 14L, "name", "dept", "enable", "1", "adminorgtypestd", 1040L);
        // The saved root: boid equals id, its type is 11, and S1 is the struct number that
        // prefixes every child's structlongnumber.
        row("haos_adminorgdetail", "id", 1001L, "boid", 1001L, "number", "R01", "name", "Root", "adminorgtype", 11L,
                "structnumber", "S1", "establishmentdate", date("2019-01-01"), "iscurrentversion", "1", "datastatus", "1",
                "enable", "1");
        // Root struct row at S1; the imported rows' long numbers and levels build on it.
        row("haos_adminorgstruct", "adminorg", 1001L, "structlongnumber", "S1", "structproject", 1010L,
                "iscurrentversion", "1", "datastatus", "1");
        // Root sort code; each imported level appends another 00001 to it, joined with "!".
        row("haos_orgsortcode", "adminorg", 1001L, "sortcode", "00001", "iscurrentversion", "1");
    }

    @AfterEach
    void tearDown() {
        // the helper hands the first version ids and the invalid versions over through thread-locals
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.remove();
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.remove();
        AdminOrgInitServiceHelper.INVALID_HIS_DATA.remove();
    }

    /**
     * Turns the checked ParseException into an unchecked one, so date() can be called inline
     * inside row(...) argument lists.
     */
    static Date date(String day) {
        try {
            return DAY.parse(day);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The import: P01 (company) under the saved R01, C01 (department) under P01. */
    private static InitDataHolder importRows(String... established) {
        // rows holds the typed objects and raw holds the same rows as plain maps; the helper gets
        // both lists in the same order.
        List<DynamicObject> rows = new ArrayList<>();
        List<Map<String, Object>> raw = new ArrayList<>();
        // Each entry is {row key, number, type name, parent number}. Parents are given by number,
        // so P01 points at the saved R01 and C01 points at P01 from the same batch.
        String[][] data = {{"1", "P01", "company", "R01"}, {"2", "C01", "dept", "P01"}};
        for (String[] d : data) {
            // The row key minus one picks the day, so established[0] goes to P01 and
            // established[1] to C01. Passing fewer than two days throws
            // ArrayIndexOutOfBoundsException.
            String day = established[Integer.parseInt(d[0]) - 1];
            // The type object is new and holds only a name, not an id.
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("haos_adminorgtype");
            type.set("name", d[2]);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("haos_adminorgdetail");
            dy.set("number", d[1]);
            dy.set("name", "N" + d[1]);
            dy.set("adminorgtype", type);
            dy.set("establishmentdate", date(day));
            rows.add(dy);
            Map<String, Object> m = new HashMap<>();
            m.put("id", d[0]);
            m.put("number", d[1]);
            m.put("adminorgtype", d[2]);
            m.put("parentorg", d[3]);
            raw.add(m);
        }
        // Returns the holder whose initKeyAdminOrgMap and initHisData the tests read.
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObjectWithParent(rows, raw, 9L);
    }

    /**
     * Maps each param's entity number to one string per hisDyn, joining the requested fields with
     * commas. Dates print as yyyy-MM-dd and everything else goes through getString, so an empty
     * reference shows as "null". If two params share an entity number, put keeps only the last
     * one.
     */
    private static Map<String, List<String>> byEntity(List<HisVersionParamBo> params, String... fields) {
        Map<String, List<String>> result = new HashMap<>();
        for (HisVersionParamBo p : params) {
            result.put(p.getEntityNumber(), Arrays.stream(p.getHisDyns()).map(dy -> Arrays.stream(fields)
                    .map(f -> dy.get(f) instanceof Date ? DAY.format(dy.getDate(f)) : dy.getString(f))
                    .collect(Collectors.joining(","))).collect(Collectors.toList()));
        }
        return result;
    }

    @Test
    void turnsImportedRowsIntoVersionsUnderASavedParent() {
        // The assertions treat orgs[0] as P01 and orgs[1] as C01, so they depend on the map
        // returning its values in import order.
        DynamicObject[] orgs = importRows("2020-06-01", "2020-06-01").getInitKeyAdminOrgMap().values().toArray(new DynamicObject[0]);
        // Defaults are set before any param is built; the second test follows the same order.
        AdminOrgInitServiceHelper.setInitDefaultValue(orgs, 9L);
        List<HisVersionParamBo> params = new ArrayList<>(AdminOrgInitServiceHelper.buildAddNewHisVersionParam(orgs));
        params.add(AdminOrgInitServiceHelper.buildAddNewHisParam(orgs));
        params.add(AdminOrgInitServiceHelper.buildSortCodeAddNewHisParam(orgs));
        // The coop-relation map comes from the same orgs and goes through the plain history-param
        // builder.
        params.add(AdminOrgInitServiceHelper.buildAddNewHisParam(AdminOrgInitServiceHelper.getCurBatchOrgCoopRelBOMap(orgs)));
        // Ids and struct numbers are generated during the build, so they are read back here
        // instead of being fixed values.
        long p = orgs[0].getLong("id");
        long c = orgs[1].getLong("id");
        String ps = orgs[0].getString("structnumber");
        String cs = orgs[1].getString("structnumber");

        // Fields in order: number, parent number, owning company number, status, init status,
        // index, start date. C01 shows P01 as its company because P01 has the company type.
        Map<String, List<String>> rows = byEntity(params, "number", "parentorg.number", "belongcompany.number",
                "status", "initstatus", "index", "bsed");
        assertEquals(Arrays.asList("P01,R01,P01,C,0,1,2020-06-01", "C01,P01,P01,C,0,1,2020-06-01"),
                rows.get("haos_adminorgdetail"));
        // The company-typed P01 gets a company row and the department-typed C01 gets a department
        // row, each keyed by the org id.
        assertEquals(Arrays.asList(p), idsOf(params, "haos_adminorgcompany", "adminorg"));
        assertEquals(Arrays.asList(c), idsOf(params, "haos_adminorgdepartment", "adminorg"));
        // Each level appends its struct number with "!" and adds one to the level: S1 at level 1,
        // then S1!ps at level 2, then S1!ps!cs at level 3.
        assertEquals(Arrays.asList("S1!" + ps + ",2", "S1!" + ps + "!" + cs + ",3"),
                byEntity(params, "structlongnumber", "level").get("haos_adminorgstruct"));
        assertEquals(Arrays.asList("00001!00001", "00001!00001!00001"),
                byEntity(params, "sortcode").get("haos_orgsortcode"));
        // The order of coop rows is not fixed, so they are sorted in natural order before
        // comparing.
        List<String> coop = byEntity(params, "org", "cooporgteam", "coopreltype").get("haos_orgteamcooprel");
        coop.sort(null);
        // Each coop row points at the parent org: P01 at the saved root 1001 and C01 at P01, both
        // with type 1010, the same value as the root's struct project.
        assertEquals(Arrays.asList(p + ",1001,1010", c + "," + p + ",1010"), coop);
    }

    /**
     * Unlike byEntity, collects from every param of the entity, so rows spread over several params
     * are all kept.
     */
    private static List<Long> idsOf(List<HisVersionParamBo> params, String entity, String field) {
        return params.stream().filter(p -> p.getEntityNumber().equals(entity))
                .flatMap(p -> Arrays.stream(p.getHisDyns())).map(dy -> dy.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Writes two past versions of root 1001: one from 2019-01-01 to 2020-12-31 with datastatus 2,
     * and one from 2021-01-01 onward with datastatus 1. The extra arguments are name/value pairs
     * applied to both.
     */
    private static void history(String entity, String orgField, Object... extra) {
        String[][] versions = {{"2019-01-01", "2020-12-31", "2"}, {"2021-01-01", "2999-12-31", "1"}};
        for (String[] v : versions) {
            DynamicObject dy = row(entity, orgField, 1001L, "iscurrentversion", "0", "datastatus", v[2], "structproject",
                    1010L, "bsed", date(v[0]), "bsled", date(v[1]));
            // Reads extra two at a time; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < extra.length; i += 2) {
                dy.set((String) extra[i], extra[i + 1]);
            }
            // Saved again so the extra fields set after row(...) are stored.
            EntityStore.save(dy);
        }
    }

    @Test
    void buildsTheHistoryOfImportedRowsFromTheSavedParentsHistory() {
        history("haos_adminorgdetail", "boid", "number", "R01", "adminorgtype", 11L, "belongcompany", 1001L);
        history("haos_adminorgstruct", "adminorg", "structlongnumber", "S1", "level", 1);
        history("haos_orgsortcode", "adminorg", "sortcode", "00001");
        // The structure entity links to the org through orgteam instead of adminorg.
        history("haos_adminorgstructure", "orgteam", "structlongnumber", "S1", "level", 1);
        // P01 starts on 2018-06-01, before the root's earliest version on 2019-01-01. C01 starts
        // on 2020-06-01, inside that first version.
        InitDataHolder holder = importRows("2018-06-01", "2020-06-01");
        DynamicObject[] orgs = holder.getInitKeyAdminOrgMap().values().toArray(new DynamicObject[0]);
        AdminOrgInitServiceHelper.setInitDefaultValue(orgs, 9L);

        // The invalid versions come back through a thread-local, so they are read right after this
        // call and before tearDown clears it.
        List<HisVersionParamBo> current = AdminOrgInitServiceHelper.buildAddNewHisVersionParamWithInvalidHis(orgs,
                holder.getInitHisData());
        List<HisVersionParamBo> invalid = AdminOrgInitServiceHelper.INVALID_HIS_DATA.get();
        String ps = orgs[0].getString("structnumber");
        String cs = orgs[1].getString("structnumber");

        // P01's current version starts at the root's first version on 2019-01-01, not on its own
        // day. C01 keeps its own start date because its parent P01 exists by then.
        assertEquals(Arrays.asList("P01,R01,2019-01-01,2999-12-31", "C01,P01,2020-06-01,2999-12-31"),
                byEntity(current, "number", "parentorg.number", "bsed", "bsled").get("haos_adminorgdetail"));
        // The gap from 2018-06-01 to 2018-12-31, the day before the root's first version, becomes
        // an invalid version with no parent.
        assertEquals(Arrays.asList("P01,null,2018-06-01,2018-12-31"),
                byEntity(invalid, "number", "parentorg.number", "bsed", "bsled").get("haos_adminorgdetail"));
        // Current struct rows match the first test, because the current parent struct is still S1.
        assertEquals(Arrays.asList("S1!" + ps + ",2", "S1!" + ps + "!" + cs + ",3"),
                byEntity(current, "structlongnumber", "level").get("haos_adminorgstruct"));
        // the struct rows follow each version of the parent's struct (no merge), the first one cut at the establishment
        assertEquals(Arrays.asList(ps + ",1,2018-06-01", "S1!" + ps + ",2,2019-01-01", "S1!" + ps + "!" + cs + ",3,2020-06-01"),
                byEntity(invalid, "structlongnumber", "level", "bsed").get("haos_adminorgstruct"));
        assertEquals(Arrays.asList("00001!00001", "00001!00001!00001"),
                byEntity(current, "sortcode").get("haos_orgsortcode"));
        // Each structure row carries the id of its org in orgteamhisid.
        assertEquals(Arrays.asList("S1!" + ps + "," + orgs[0].getLong("id"), "S1!" + ps + "!" + cs + "," + orgs[1].getLong("id")),
                byEntity(current, "structlongnumber", "orgteamhisid").get("haos_adminorgstructure"));
        // One team row is built per imported org.
        assertEquals(2, byEntity(current, "number").get("haos_adminorgteam").size());
    }
}
