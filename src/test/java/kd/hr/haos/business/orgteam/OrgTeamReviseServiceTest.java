package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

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

    private static void hisStruct(long id, long otBo, Long parentBo, String sln) {
        row("haos_adminorgstructure", "id", id, "boid", id, "orgteam", otBo, "parentorgteam", parentBo,
            "structproject", 1010L, "structlongnumber", sln, "iscurrentversion", false, "datastatus", "1",
            "initstatus", "2", "bsed", "2024-01-01", "bsled", OrgDateTimeUtil.BSLED);
    }

    private static DynamicObject struct(long id) {
        return find("haos_adminorgstructure", new QFilter("id", "=", id)).get(0);
    }

    @Test
    void parentChangeMovesTeamAndSubtreeUnderNewParentFromChangeDate() {
        hisStruct(1L, 300L, null, "P1");
        hisStruct(2L, 400L, null, "P2");
        hisStruct(11L, 100L, 300L, "P1!T");
        hisStruct(12L, 200L, 100L, "P1!T!C");
        DynamicObject ot = newRow("haos_adminorgteam", "id", 1001L, "boid", 100L, "parent", 400L, "structnumber", "T",
            "bsed", "2024-06-01", "bsled", OrgDateTimeUtil.BSLED);
        BatchSynModel model = new BatchSynModel();
        model.setSaveList(Collections.singletonList(ot));
        model.setChgParentList(Collections.singletonList(ot));

        new OrgTeamReviseService(model).revise();

        assertEquals("P2!T", struct(11L).getString("structlongnumber"));
        assertEquals(400L, struct(11L).getLong("parentorgteam.id"));
        assertEquals(1001L, struct(11L).getLong("orgteamhisid"));
        assertEquals(OtTestData.date("2024-06-01"), struct(11L).getDate("bsed"));
        assertEquals("P2!T!C", struct(12L).getString("structlongnumber"));
        assertEquals(3, struct(12L).getInt("level"));
        assertEquals("P2", struct(2L).getString("structlongnumber"));
        assertEquals(1, find("haos_adminorgteam", new QFilter("id", "=", 1001L)).size());
    }
}
