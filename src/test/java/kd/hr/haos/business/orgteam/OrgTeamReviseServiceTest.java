/*
 * Tests OrgTeamReviseService.revise on non-current structure versions: a parent change, a parent
 * change combined with an earlier first effective date, and an info-only change. hisStruct seeds
 * structure versions, all tied to team version 999. changedTeam is team 100's new version 1001,
 * which moves it under 400 from a later change date. versions returns a team's structure rows
 * sorted by start date, so assertions can index them in time order.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.orgteam.OrgTeamReviseService;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.OrgDateTimeUtil;

class OrgTeamReviseServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    /**
     * The business object id is the row id plus 100; every row is non-current, open-ended and tied
     * to team version 999.
     */
    private static void hisStruct(long id, long otBo, Long parentBo, String sln) {
        row("haos_adminorgstructure", "id", id, "boid", id + 100, "orgteam", otBo, "parentorgteam", parentBo,
            "structproject", 1010L, "structlongnumber", sln, "iscurrentversion", false, "datastatus", "1",
            "initstatus", "2", "orgteamhisid", 999L, "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    private static DynamicObject struct(long id) {
        return find("haos_adminorgstructure", new QFilter("id", "=", id)).get(0);
    }

    /** The structure versions of an org team, by start date. */
    private static List<DynamicObject> versions(long otBo) {
        List<DynamicObject> rows = find("haos_adminorgstructure", new QFilter("orgteam", "=", otBo));
        // The store's order is not relied on; sorting by start date makes get(0) the earliest
        // version.
        rows.sort((a, b) -> a.getDate("bsed").compareTo(b.getDate("bsed")));
        return rows;
    }

    private static DynamicObject changedTeam() {
        return newRow("haos_adminorgteam", "id", 1001L, "boid", 100L, "parent", 400L, "structnumber", "T",
            "bsed", "2024-06-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    @Test
    void parentChangeMovesTeamAndSubtreeUnderNewParentFromChangeDate() {
        // P1 (300) and P2 (400) are roots, T (100) sits under P1, and C (200) sits under T.
        hisStruct(1L, 300L, null, "P1");
        hisStruct(2L, 400L, null, "P2");
        hisStruct(11L, 100L, 300L, "P1!T");
        hisStruct(12L, 200L, 100L, "P1!T!C");
        DynamicObject ot = changedTeam();
        BatchSynModel model = new BatchSynModel();
        model.setSaveList(Collections.singletonList(ot));
        model.setChgParentList(Collections.singletonList(ot));

        new OrgTeamReviseService(model).revise();

        List<DynamicObject> team = versions(100L);
        // T splits at the change date. The old version under P1 ends the day before; the new one
        // under P2 is tied to version 1001.
        assertEquals(2, team.size());
        assertEquals("P1!T", team.get(0).getString("structlongnumber"));
        assertEquals(300L, team.get(0).getLong("parentorgteam.id"));
        assertEquals(OtTestData.date("2024-05-31"), team.get(0).getDate("bsled"));
        assertEquals("P2!T", team.get(1).getString("structlongnumber"));
        assertEquals(400L, team.get(1).getLong("parentorgteam.id"));
        assertEquals(1001L, team.get(1).getLong("orgteamhisid"));
        assertEquals(OtTestData.date("2024-06-01"), team.get(1).getDate("bsed"));
        List<DynamicObject> child = versions(200L);
        // The child keeps its old path first and gets P2!T!C last, at level 3 because the path has
        // three segments.
        assertEquals("P1!T!C", child.get(0).getString("structlongnumber"));
        assertEquals("P2!T!C", child.get(child.size() - 1).getString("structlongnumber"));
        assertEquals(3, child.get(child.size() - 1).getInt("level"));
        // The new parent's own structure is not altered.
        assertEquals("P2", struct(2L).getString("structlongnumber"));
        assertEquals(1, find("haos_adminorgteam", new QFilter("id", "=", 1001L)).size());
    }

    @Test
    void firstEffectiveDateMovesTheParentChangeToItAndAddsAParentlessStructure() {
        hisStruct(1L, 300L, null, "P1");
        hisStruct(2L, 400L, null, "P2");
        hisStruct(11L, 100L, 300L, "P1!T");
        // Team version 1000 starts before the change date and before P2's structure starts.
        row("haos_adminorgteam", "id", 1000L, "boid", 100L, "datastatus", "1", "iscurrentversion", false,
            "bsed", "2023-09-01", "bsled", "2024-05-31");
        DynamicObject ot = changedTeam();
        BatchSynModel model = new BatchSynModel();
        model.setSaveList(Collections.singletonList(ot));
        model.setChgParentList(Collections.singletonList(ot));
        // Team 100's first effective date is earlier than every seeded structure.
        model.setEsDateBoIdMap(Collections.singletonMap(100L, OtTestData.date("2023-06-01")));

        new OrgTeamReviseService(model).revise();

        // the new parent P2 starts 2024-01-01: before it the team stands alone from its first date
        List<DynamicObject> team = versions(100L);
        assertEquals("T", team.get(0).getString("structlongnumber"));
        // Before P2 exists the team has no parent: parent id 0 and long number just "T".
        assertEquals(0L, team.get(0).getLong("parentorgteam.id"));
        assertEquals(OtTestData.date("2023-06-01"), team.get(0).getDate("bsed"));
        assertEquals(OtTestData.date("2023-12-31"), team.get(0).getDate("bsled"));
        assertEquals("P2!T", team.get(1).getString("structlongnumber"));
        assertEquals(OtTestData.date("2024-01-01"), team.get(1).getDate("bsed"));
        // The first effective date is also written to version 1000's query row as firstbsed.
        assertEquals(OtTestData.date("2023-06-01"),
            find("haos_orgteamquery", new QFilter("id", "=", 1000L)).get(0).getDate("firstbsed"));
    }

    @Test
    void infoChangeCutsTheStructureAtTheChangeDate() {
        hisStruct(11L, 100L, 300L, "P1!T");
        DynamicObject ot = changedTeam();
        // The parent stays 300, so only information changes and the long number stays the same.
        ot.set("parent", 300L);
        BatchSynModel model = new BatchSynModel();
        model.setSaveList(Collections.singletonList(ot));
        model.setChgInfoList(Collections.singletonList(ot));
        model.setEsDateBoIdMap(Collections.singletonMap(100L, OtTestData.date("2023-06-01")));

        new OrgTeamReviseService(model).revise();

        List<DynamicObject> team = versions(100L);
        assertEquals(2, team.size());
        assertEquals(999L, team.get(0).getLong("orgteamhisid"));
        // the earliest structure starts on the team's first effective date
        assertEquals(OtTestData.date("2023-06-01"), team.get(0).getDate("bsed"));
        // The old structure ends the day before the change date, and the new one starts on it,
        // tied to version 1001.
        assertEquals(OtTestData.date("2024-05-31"), team.get(0).getDate("bsled"));
        assertEquals(1001L, team.get(1).getLong("orgteamhisid"));
        assertEquals(OtTestData.date("2024-06-01"), team.get(1).getDate("bsed"));
        assertEquals("P1!T", team.get(1).getString("structlongnumber"));
    }
}
