/*
 * Tests OrgTeamSynService on project-group teams. It covers numbering by prefix, first-version ids
 * handed over through AdminOrgHisDynamicUtils, current and first-version structures under an
 * existing parent, disabling, and a parent change. A parent change collects history parameters for
 * structures and teams instead of saving them. Each test starts from reset data and seeds prefix
 * 1020 as "PRJ".
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

class OrgTeamSynServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    @Test
    void prefixedNewTeamGetsStructureUnderParentThenDisableSync() {
        // Prefix 1020 "PRJ" turns a number "G1" into "PRJ_G1".
        row("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        // The parent's current structure is "A" at level 1.
        row("haos_adminorgstructure", "id", 10L, "boid", 10L, "orgteam", 100L, "structproject", 1010L,
            "structlongnumber", "A", "level", 1, "iscurrentversion", true, "datastatus", "1", "initstatus", "2");
        DynamicObject group = newRow("haos_adminorgteam", "id", 200L, "number", "G1", "name", "G", "parent", 100L,
            "structnumber", "B", "enable", "1", "initstatus", "2", "iscurrentversion", true,
            "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
        DynamicObject child = newRow("haos_adminorgteam", "id", 300L, "number", "G2", "name", "G2", "parent", 200L,
            "structnumber", "C", "enable", "1", "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
        // The ids are used in the order the teams are passed (child, then group), so 301 goes to
        // 300 and 201 goes to 200.
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(new long[] {301L, 201L});

        assertEquals("PRJ", OrgTeamSynService.getNumberByPrefixId(1020L));
        OrgTeamSynService.getInstance().syncNewOrgTeam(Arrays.asList(child, group), 0L,
            new OrgTeamBasicInfoBO(1020L, 1020L, 1020L, 1020L, "orgteam.id", "parent"));

        assertEquals("PRJ_G1", find("haos_adminorgteam", new QFilter("id", "=", 200L)).get(0).getString("number"));
        List<DynamicObject> cur = find("haos_adminorgstructure", new QFilter("orgteam", "=", 200L),
            new QFilter("iscurrentversion", "=", "1"));
        assertEquals("A!B", cur.get(0).getString("structlongnumber"));
        // The group's structure is "A" plus its own "B", at one level below the parent's level 1.
        assertEquals(2, cur.get(0).getInt("level"));
        assertEquals(100L, cur.get(0).getLong("parentorgteam.id"));
        assertEquals(201L, find("haos_adminorgstructure", new QFilter("orgteam", "=", 200L),
            new QFilter("iscurrentversion", "=", "0")).get(0).getLong("orgteamhisid"));
        assertEquals(301L, find("haos_adminorgstructure", new QFilter("orgteam", "=", 300L),
            new QFilter("iscurrentversion", "=", "0")).get(0).getLong("orgteamhisid"));

        // Disabling at a later date turns the current team off, keeps the earlier version enabled
        // from its original start, and disables the current structure.
        OrgTeamSynService.getInstance().disableSync(new DynamicObject[] {newRow("haos_adminorgteam", "id", 200L,
            "bsed", "2025-01-01")}, 0L);
        assertEquals("0", find("haos_adminorgteam", new QFilter("id", "=", 200L)).get(0).getString("enable"));
        assertEquals(1, find("haos_adminorgteam", new QFilter("boid", "=", 200L), new QFilter("iscurrentversion", "=", false),
            new QFilter("enable", "=", "1"), new QFilter("bsed", "=", OtTestData.date("2024-01-01"))).size());
        assertEquals("0", find("haos_adminorgstructure", new QFilter("id", "=", cur.get(0).getLong("id"))).get(0).getString("enable"));
    }

    @Test
    void addNewSyncSavesTeamAndStructureWithFirstVersionIds() {
        row("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        DynamicObject parent = row("haos_adminorgteam", "id", 100L, "boid", 100L, "iscurrentversion", true);
        // The base-info row names its parent through parentorg, and the team is expected to carry
        // it as parent 100.
        DynamicObject group = newRow("haos_projteambaseinfo", "id", 300L, "number", "N1", "parentorg", parent,
            "enable", "1", "bsed", "2024-01-01");
        DynamicObject struct = newRow("haos_adminorgstructure", "orgteam", 300L, "parentorg", parent,
            "structlongnumber", "A!N", "level", 2, "bsed", "2024-01-01");
        // New team 300 gets first version 301 through the map, not through the id array.
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.set(new java.util.HashMap<>(Collections.singletonMap(300L, 301L)));

        OrgTeamSynService.getInstance().addNewSync(new DynamicObject[] {group}, new DynamicObject[] {struct}, 0L,
            OrgTeamSynService.PRJ_ORG_TEAM_BASIC_INFO_BO);

        DynamicObject team = find("haos_adminorgteam", new QFilter("id", "=", 300L)).get(0);
        assertEquals("PRJ_N1", team.getString("number"));
        assertEquals(100L, team.getLong("parent.id"));
        assertEquals(300L, find("haos_adminorgteam", new QFilter("id", "=", 301L)).get(0).getLong("boid"));
        DynamicObject cur = find("haos_adminorgstructure", new QFilter("orgteam", "=", 300L),
            new QFilter("iscurrentversion", "=", "1")).get(0);
        assertEquals(100L, cur.getLong("parentorgteam.id"));
        // The current structure points at the team id 300, and the earlier one points at first
        // version 301.
        assertEquals(300L, cur.getLong("orgteamhisid"));
        assertEquals(301L, find("haos_adminorgstructure", new QFilter("orgteam", "=", 300L),
            new QFilter("iscurrentversion", "=", "0")).get(0).getLong("orgteamhisid"));

        // the first-version ids of that save do not reach the next one
        OrgTeamSynService.getInstance().disableSync(new DynamicObject[] {newRow("haos_adminorgteam", "id", 300L,
            "bsed", "2025-01-01")}, 0L);
        // The first-version id 301 from the earlier save is not reused, so version 301 stays
        // enabled.
        assertEquals("1", find("haos_adminorgteam", new QFilter("id", "=", 301L)).get(0).getString("enable"));
    }

    /**
     * The level is the number of "!"-separated parts: "A!B!D" gives 3.
     */
    private static void curStruct(long otBo, Long parent, String sln, String isLeaf) {
        row("haos_adminorgstructure", "orgteam", otBo, "parentorgteam", parent, "structproject", 1020L, "structlongnumber", sln,
            "level", sln.split("!").length, "isleaf", isLeaf, "iscurrentversion", true, "datastatus", "1");
    }

    @Test
    void parentChangeBuildsSubtreeStructuresAndTeamVersion() {
        row("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        // Tree: A (100) over B (200) over D (500), and C (300) as a separate leaf.
        curStruct(100L, null, "A", "0");
        curStruct(300L, null, "C", "1");
        curStruct(200L, 100L, "A!B", "0");
        curStruct(500L, 200L, "A!B!D", "1");
        row("haos_adminorgteam", "id", 200L, "boid", 200L, "number", "PRJ_G1", "iscurrentversion", true);
        List<HisVersionParamBo> params = new ArrayList<>();

        // Moving 200 under 300 does not save; it appends history parameters: first the structure
        // versions, then the team version.
        OrgTeamSynService.getInstance().orgChgSync(new DynamicObject[] {newRow("haos_projteambaseinfo", "id", 200L,
            "parentorg", 300L, "number", "G2", "name", "G", "bsed", "2025-01-01")}, params, "projectgroup");

        Map<String, String> slnVsLeaf = Arrays.stream(params.get(0).getHisDyns())
            .collect(Collectors.toMap(dy -> dy.getString("structlongnumber"), dy -> dy.getString("isleaf")));
        // A loses its only child and becomes a leaf (1), C gains B and stops being one (0), B
        // keeps D, and D stays a leaf.
        assertEquals("{A=1, C=0, C!B=0, C!B!D=1}", new TreeMap<>(slnVsLeaf).toString());
        // the old parent becomes a leaf from the move date on
        assertEquals(OtTestData.date("2025-01-01"), Arrays.stream(params.get(0).getHisDyns())
            .filter(dy -> "A".equals(dy.getString("structlongnumber"))).findFirst().get().getDate("bsed"));
        // The team's new number "G2" gets the prefix, giving "PRJ_G2".
        assertEquals("PRJ_G2", params.get(1).getHisDyns()[0].getString("number"));
    }
}
