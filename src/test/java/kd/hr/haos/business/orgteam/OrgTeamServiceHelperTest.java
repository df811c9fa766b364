/*
 * Covers two helper calls. batchGetSupOrgTeamInfo resolves a team's superiors from its structure
 * long number at a date, together with each superior's cooperating team for one relation type.
 * batchUpdateOrgTeamEnable refuses some team types and rows without an effective date, and
 * disables the others.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.OrgTeamServiceHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;

class OrgTeamServiceHelperTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    /**
     * Seeds a non-current, open-ended team version with the given structure number and name.
     */
    private static void hisOt(long bo, String structNumber, String name) {
        row("haos_adminorgteam", "boid", bo, "structnumber", structNumber, "name", name, "number", "N" + bo,
            "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    @Test
    void superiorTeamsWithCoopRelationsAndEnableToggle() {
        // Team 200's long number "S1!S2" places team 100 ("S1") above team 200 ("S2").
        row("haos_adminorgstructure", "orgteam", 200L, "structproject", 1010L, "structlongnumber", "S1!S2",
            "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
        hisOt(100L, "S1", "Up");
        hisOt(200L, "S2", "Self");
        hisOt(900L, "S9", "Coop");
        // Under relation type 5, team 100 cooperates with team 900.
        row("haos_orgteamcooprel", "org", 100L, "cooporgteam", 900L, "coopreltype", 5L, "enable", "1",
            "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);

        List<Map<String, Object>> sup = OrgTeamServiceHelper.batchGetSupOrgTeamInfo(Collections.singletonList(200L),
            OtTestData.date("2024-06-01"), 5L);

        // Only the superior 100 is returned, not 200 itself, and its cooperating team's name is
        // read from team 900's row.
        assertEquals(1, sup.size());
        assertEquals(100L, sup.get(0).get("orgTeamId"));
        assertEquals("Coop", sup.get(0).get("coopOrgTeamName"));

        // Team 300 has type 1020 and team 400 has type 1010; only 1020 may be changed.
        row("haos_adminorgteam", "id", 300L, "boid", 300L, "name", "P", "teamtype", 1020L, "enable", "1");
        row("haos_adminorgteam", "id", 400L, "boid", 400L, "name", "A", "teamtype", 1010L, "enable", "1");
        // Team 400 is refused because of its type, even though it has an effective date; the
        // message quotes its name.
        Map<String, Object> refused = OrgTeamServiceHelper.batchUpdateOrgTeamEnable(
            new DynamicObject[] {newRow("haos_adminorgteam", "id", 400L, "name", "A", "bsed", "2025-01-01")});
        assertEquals(false, refused.get("success"));
        assertEquals("“A”为行政类组织团队，不允许修改。", refused.get("message"));
        // Team 300 passes the type check but has no effective date, so it is refused with a
        // message naming it.
        Map<String, Object> noDate = OrgTeamServiceHelper.batchUpdateOrgTeamEnable(
            new DynamicObject[] {newRow("haos_adminorgteam", "id", 300L, "name", "P")});
        assertEquals(false, noDate.get("success"));
        assertEquals("P生效日期不能为空。", noDate.get("message"));
        Map<String, Object> done = OrgTeamServiceHelper.batchUpdateOrgTeamEnable(
            new DynamicObject[] {newRow("haos_adminorgteam", "id", 300L, "name", "P", "bsed", "2025-01-01")});
        // With a date, team 300 is disabled ("0") and the disabler 1 is recorded.
        assertEquals(true, done.get("success"));
        DynamicObject team = find("haos_adminorgteam", new QFilter("id", "=", 300L)).get(0);
        assertEquals("0", team.getString("enable"));
        assertEquals(1L, team.getLong("disabler.id"));
    }
}
