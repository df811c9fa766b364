/*
 * Runs one batch synchronisation for a new team 200 placed under team 100, whose current structure
 * has long number "A". The model carries the team row to save, its query-scene row, the
 * first-version id, the new structure business object id and the structure project. The test
 * checks the structure rows and team version that syn writes.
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
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.OrgDateTimeUtil;

class OrgTeamBatchSynServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    @Test
    void newTeamGetsVersionAndStructureUnderParentStructure() {
        // The parent's structure is in project 1010, while the model passes 1020; the child's long
        // number is still expected to build on "A".
        row("haos_adminorgstructure", "id", 10L, "boid", 10L, "orgteam", 100L, "structproject", 1010L,
            "structlongnumber", "A", "iscurrentversion", true, "datastatus", "1", "initstatus", "2");
        DynamicObject ot = newRow("haos_adminorgteam", "id", 200L, "boid", 200L, "name", "T", "parent", 100L,
            "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED, "enable", "1");
        DynamicObject scene = newRow("haos_orgteamquery", "id", 200L, "boid", 200L, "parentid", 100L,
            "structnumber", "B", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED, "enable", "1");
        BatchSynModel model = new BatchSynModel();
        model.setSaveList(Collections.singletonList(ot));
        model.setNewList(Collections.singletonList(scene));
        // Team 200's first version gets id 201, and its structure business object gets id 300.
        model.setFirstVersionMap(Collections.singletonMap(200L, 201L));
        model.setNewOtBoVsStructBo(Collections.singletonMap(200L, 300L));
        model.setStrucrProjectId(1020L);
        OrgTeamBatchSynService service = new OrgTeamBatchSynService();
        service.setBatchSynModel(model);

        service.syn();

        List<DynamicObject> structs = find("haos_adminorgstructure", new QFilter("orgteam", "=", 200L));
        // Two structure rows are expected: the current one with id 300, and one for the first
        // version.
        assertEquals(2, structs.size());
        DynamicObject cur = find("haos_adminorgstructure", new QFilter("id", "=", 300L)).get(0);
        // The parent's "A" plus the scene's structure number "B" gives "A!B", one level below the
        // parent.
        assertEquals("A!B", cur.getString("structlongnumber"));
        assertEquals(2, cur.getInt("level"));
        assertEquals(100L, cur.getLong("parentorgteam.id"));
        assertEquals(1020L, cur.getLong("structproject.id"));
        // The non-current row is tied to team version 201 and shares business object 300 with the
        // current row.
        DynamicObject first = structs.stream().filter(dy -> dy.getLong("id") != 300L).findFirst().get();
        assertEquals(201L, first.getLong("orgteamhisid"));
        assertEquals(300L, first.getLong("boid"));
        // The first team version 201 is saved as well.
        assertEquals(1, find("haos_adminorgteam", new QFilter("id", "=", 201L)).size());
    }
}
