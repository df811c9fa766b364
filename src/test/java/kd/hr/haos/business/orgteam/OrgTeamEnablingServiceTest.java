/*
 * Moves team 100, which has child 200, to a parent that only has a structure in the project that
 * team 100's project depends on. It checks that modify rebuilds the current structures of the
 * whole subtree, then that enable marks every row enabled. struct and ot seed current structure
 * and team rows with enable "10".
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.service.orgteam.OrgTeamEnablingService;
import kd.hr.haos.common.model.orgteam.EnablingModel;
import kd.hr.haos.common.util.OrgDateTimeUtil;

class OrgTeamEnablingServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    /**
     * Seeds a current structure row in the given project, with enable "10".
     */
    private static void struct(long otBo, String sln, long project) {
        row("haos_adminorgstructure", "orgteam", otBo, "structproject", project, "structlongnumber", sln, "enable", "10",
            "iscurrentversion", true, "datastatus", "1", "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    /**
     * Seeds a current team with the given parent and structure number, also with enable "10".
     */
    private static DynamicObject ot(long bo, long parent, String structNumber) {
        return newRow("haos_adminorgteam", "id", bo, "boid", bo, "name", "T" + bo, "number", "N" + bo, "parent", parent,
            "structnumber", structNumber, "enable", "10", "iscurrentversion", true, "datastatus", "1",
            "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    @Test
    void reparentRebuildsSubtreeStructuresThenEnableSetsAll() {
        // Project 1020 relies on 1010, so parent 400, which only has a structure in 1010, can
        // still be found for a team in 1020.
        row("haos_structproject", "id", 1020L, "relyonstructproject", 1010L);
        // Team 100 under 300 with number "A"; team 200 under 100 with number "B".
        SaveServiceHelper.save(new DynamicObject[] {ot(100L, 300L, "A"), ot(200L, 100L, "B")});
        struct(100L, "A", 1020L);
        struct(200L, "A!B", 1020L);
        row("haos_adminorgstructure", "orgteam", 400L, "structproject", 1010L, "structlongnumber", "X",
            "iscurrentversion", true, "datastatus", "1", "initstatus", "2");
        DynamicObject changed = ot(100L, 400L, "A");
        EnablingModel model = new EnablingModel();
        model.setSaveList(Collections.singletonList(changed));
        model.setModifyParentList(Collections.singletonList(changed));
        model.setStructProjectId(1020L);
        OrgTeamEnablingService service = new OrgTeamEnablingService();
        service.setEnablingModel(model);

        // modify is expected to return null when the move succeeds.
        assertNull(service.modify());

        assertEquals(400L, find("haos_orgteamquery", new QFilter("id", "=", 100L)).get(0).getLong("parent.id"));
        List<DynamicObject> child = find("haos_adminorgstructure", new QFilter("orgteam", "=", 200L),
            new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, child.size());
        // The child's single current structure is rebuilt from the new parent's "X", giving
        // "X!A!B".
        assertEquals("X!A!B", child.get(0).getString("structlongnumber"));
        assertEquals(400L, find("haos_adminorgstructure", new QFilter("orgteam", "=", 100L),
            new QFilter("iscurrentversion", "=", "1")).get(0).getLong("parentorgteam.id"));

        // enable reads the model's save list, so it is pointed at the changed team again.
        model.setSaveList(Collections.singletonList(changed));
        service.enable();
        // Every structure row of team 100, current or not, must end with enable "1" instead of the
        // seeded "10".
        for (DynamicObject dy : find("haos_adminorgstructure", new QFilter("orgteam", "=", 100L))) {
            assertEquals("1", dy.getString("enable"));
        }
        assertEquals("1", find("haos_orgteamquery", new QFilter("boid", "=", 100L)).get(0).getString("enable"));
    }
}
