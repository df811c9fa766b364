/*
 * Drives OtherTeamStructService through one long scenario on the haos_adminorgstructure table.
 * First an ADD rebuild places team 100 under root team 300 in structure project 5001. Then a
 * PARENT change moves team 200 under team 100. Finally the project's rows are enabled and then
 * deleted. Each stage reads the store through find and checks the versions, long numbers, levels
 * and dates the service wrote. Later stages rely on rows left by earlier ones, so the steps cannot
 * be reordered.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.orgteam.OtherTeamStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;

class OtherTeamStructServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    @Test
    void projectIsRebuiltUnderItsRootThenMoveCutsOldVersionsThenEnabledAndDeleted() {
        // Root team 300 of project 5001 with long number R; this row, id 1, must still exist after
        // the rebuild.
        row("haos_adminorgstructure", "id", 1L, "boid", 1L, "orgteam", 300L, "structproject", 5001L, "structlongnumber", "R",
            "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "bsed", "2023-01-01", "bsled", OrgDateTimeUtil.BSLED);
        // an old structure of the project (deleted before the rebuild) and one of another project (kept)
        row("haos_adminorgstructure", "id", 2L, "boid", 2L, "orgteam", 100L, "parentorgteam", 300L, "structproject", 5001L,
            "structlongnumber", "R!OLD", "iscurrentversion", true, "datastatus", "1", "bsed", "2023-01-01", "bsled", OrgDateTimeUtil.BSLED);
        // Same root team but project 5002; it is the only row left after deleteByStructProject at
        // the end.
        row("haos_adminorgstructure", "id", 3L, "boid", 3L, "orgteam", 300L, "structproject", 5002L, "structlongnumber", "X");
        // Org-team query row of team 100 with history id 101 and struct number S100, which
        // supplies the S100 segment of the rebuilt long number.
        row("haos_orgteamquery", "id", 101L, "boid", 100L, "structnumber", "S100", "otclassify", 7L,
            "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "bsed", "2023-06-01", "bsled", OrgDateTimeUtil.BSLED);
        // Rebuild request effective 2024-01-01 with both delete switches on and root 300, adding
        // team 100 under 300.
        OtherStructEntity entity = new OtherStructEntity();
        entity.setStructProjectId(5001L);
        entity.setEffectDate(OtTestData.date("2024-01-01"));
        entity.setEnable("10");
        entity.setDeleteAll(true);
        entity.setDeleteFlag(true);
        entity.setRootOrgId(300L);
        entity.addOtherStruct(ChangeTransactionConstants.ADD, new OtherStructVO(100L, 300L));
        // Start date per team boid that the service is given: 2023-06-01 for 100 and 2023-01-01
        // for 300.
        Map<Long, java.util.Date> esDateBoIdMap = new HashMap<>();
        esDateBoIdMap.put(100L, OtTestData.date("2023-06-01"));
        esDateBoIdMap.put(300L, OtTestData.date("2023-01-01"));
        OtherTeamStructService service = new OtherTeamStructService(entity, esDateBoIdMap);
        // Empty lists under both keys: this stage passes no team versions, while the move below
        // passes one under FALSE.
        Map<Boolean, List<DynamicObject>> otMap = new HashMap<>();
        otMap.put(Boolean.TRUE, Collections.emptyList());
        otMap.put(Boolean.FALSE, Collections.emptyList());
        service.setOtMap(otMap);

        service.saveOtherTeamStruct();

        List<DynamicObject> cur = find("haos_adminorgstructure", new QFilter("orgteam", "=", 100L),
            new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, cur.size());
        // Root long number R joined by '!' with team 100's struct number S100 gives R!S100.
        assertEquals("R!S100", cur.get(0).getString("structlongnumber"));
        // The project's old structure R!OLD is removed, while root row id 1 stays.
        assertEquals(0, find("haos_adminorgstructure", new QFilter("structlongnumber", "=", "R!OLD")).size());
        assertEquals(1, find("haos_adminorgstructure", new QFilter("id", "=", 1L)).size());
        // Level 2 is one below root 300; the row starts on the effect date 2024-01-01, not on team
        // 100's 2023-06-01.
        assertEquals(2, cur.get(0).getInt("level"));
        assertEquals(300L, cur.get(0).getLong("parentorgteam.id"));
        assertEquals(OtTestData.date("2024-01-01"), cur.get(0).getDate("bsed"));
        // The non-current version of team 100 carries history id 101 from the query row.
        assertEquals(101L, find("haos_adminorgstructure", new QFilter("orgteam", "=", 100L),
            new QFilter("iscurrentversion", "=", "0")).get(0).getLong("orgteamhisid"));

        // Seeds team 200 under 300, and its child 210 under 200, at levels 2 and 3, matching the
        // segment counts of their long numbers.
        row("haos_adminorgstructure", "id", 12L, "boid", 20L, "orgteam", 200L, "parentorgteam", 300L, "structproject", 5001L,
            "structlongnumber", "R!S200", "level", 2, "iscurrentversion", false, "datastatus", "1", "initstatus", "2",
            "bsed", "2023-01-01", "bsled", OrgDateTimeUtil.BSLED);
        row("haos_adminorgstructure", "id", 13L, "boid", 30L, "orgteam", 210L, "parentorgteam", 200L, "structproject", 5001L,
            "structlongnumber", "R!S200!S210", "level", 3, "iscurrentversion", false, "datastatus", "1", "initstatus", "2",
            "bsed", "2023-01-01", "bsled", OrgDateTimeUtil.BSLED);
        OtherStructEntity move = new OtherStructEntity();
        move.setStructProjectId(5001L);
        move.setEffectDate(OtTestData.date("2025-06-01"));
        // PARENT change: team 200 moves under team 100, effective 2025-06-01.
        move.addOtherStruct(ChangeTransactionConstants.PARENT, new OtherStructVO(200L, 100L));
        Map<Long, java.util.Date> moveDates = new HashMap<>();
        moveDates.put(200L, OtTestData.date("2023-01-01"));
        moveDates.put(100L, OtTestData.date("2023-06-01"));
        OtherTeamStructService moveService = new OtherTeamStructService(move, moveDates);
        Map<Boolean, List<DynamicObject>> teamChange = new HashMap<>();
        teamChange.put(Boolean.TRUE, Collections.emptyList());
        // A team 100 version with id 102 starting on the move date is passed under FALSE; its id
        // later appears as orgteamhisid.
        teamChange.put(Boolean.FALSE, Collections.singletonList(OtTestData.newRow("haos_adminorgteam", "id", 102L, "boid", 100L,
            "bsed", "2025-06-01", "bsled", OrgDateTimeUtil.BSLED)));
        moveService.setOtMap(teamChange);
        moveService.saveOtherTeamStruct();

        // the moved team and its child end their old versions the day before; team 100 keeps its stretch before its change
        for (long id : new long[] {12L, 13L}) {
            // One day before 2025-06-01 gives 2025-05-31 as the new end of rows 12 and 13.
            assertEquals(OtTestData.date("2025-05-31"), find("haos_adminorgstructure", new QFilter("id", "=", id)).get(0).getDate("bsled"));
        }
        // Child 210 follows its parent, so R!S100 plus S200 and S210 gives R!S100!S200!S210 in the
        // version starting on the move date.
        assertEquals("R!S100!S200!S210", find("haos_adminorgstructure", new QFilter("orgteam", "=", 210L),
            new QFilter("bsed", "=", OtTestData.date("2025-06-01"))).get(0).getString("structlongnumber"));
        List<DynamicObject> team100 = find("haos_adminorgstructure", new QFilter("orgteam", "=", 100L),
            new QFilter("iscurrentversion", "=", false));
        // Sorting by start date puts the rebuilt version first: it ends 2025-05-31 and keeps
        // history 101, while the later version takes 102.
        team100.sort((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed")));
        assertEquals(2, team100.size());
        assertEquals(OtTestData.date("2025-05-31"), team100.get(0).getDate("bsled"));
        assertEquals(101L, team100.get(0).getLong("orgteamhisid"));
        assertEquals(102L, team100.get(1).getLong("orgteamhisid"));

        // Enabling by project 5001 and team 100 sets enable to "1" on the current row found in the
        // first stage.
        new OtherTeamStructService().enabledByStructProjectAndOrg(Collections.singleton(5001L), Collections.singleton(100L));
        assertEquals("1", find("haos_adminorgstructure", new QFilter("id", "=", cur.get(0).getLong("id"))).get(0).getString("enable"));
        // Deleting project 5001 leaves only row 3 of project 5002.
        new OtherTeamStructService().deleteByStructProject(Collections.singleton(5001L));
        assertEquals(3L, find("haos_adminorgstructure").get(0).getLong("id"));
        assertEquals(1, find("haos_adminorgstructure").size());
    }
}
