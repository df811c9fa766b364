/*
 * Feeds one versioning response for project team 500 through ProjChangeEventService and
 * ProTeamMsgService. handleChangeEventHis writes a summary, an operation detail and an event
 * detail, and delEvent removes all three by team id. A rerun under another user credits that user
 * as creator. sendProTeamChgMsg then publishes one message built from the same response.
 */
package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProTeamMsgService;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class ProjChangeEventAndMsgTest {

    private static final String PRJ = "haos_projteambaseinfo";

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRProducerServiceHelper.clear();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    /**
     * Builds a version of team boid 500 with source version 499; every version shares the name
     * Alpha and start date 2024-03-01.
     */
    private static DynamicObject team(long id, boolean current) {
        DynamicObject dy = new HRBaseServiceHelper(PRJ).generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("boid", 500L);
        dy.set("sourcevid", 499L);
        dy.set("iscurrentversion", current);
        dy.set("name", new LocaleString("Alpha"));
        dy.set("bsed", java.sql.Date.valueOf("2024-03-01"));
        return dy;
    }

    /**
     * All rows the service writes are found through projteamid 500.
     */
    private static List<DynamicObject> rows(String entity) {
        return EntityStore.find(entity, new QFilter("projteamid", "=", 500L));
    }

    @Test
    void recordsDeletesAndPublishesVersionChanges() {
        DynamicObject current = team(500L, true);
        // Only the current row is saved; the changed version travels in the response alone.
        new HRBaseServiceHelper(PRJ).saveOne(current);
        // Version 501 carries scene, reason, operate and a change-parent type, and the operation
        // detail then flags a structure change.
        DynamicObject version = team(501L, false);
        version.set("changescene", 11L);
        version.set("changereason", 12L);
        version.set("changetype", ProjectGroupMDConstants.CHANGETYPE_CHANGEPARENT);
        version.set("changeoperate", 13L);
        BatchVersionChangeRespData data = new BatchVersionChangeRespData();
        // The response pairs the current row with the new version, in that order.
        data.getVersionChangeRespDataList().add(new VersionChangeRespData(PRJ, new DynamicObject[]{current, version}));
        HisResponse<BatchVersionChangeRespData> response = new HisResponse<>("200", data);

        ProjChangeEventService.handleChangeEventHis(response, PRJ, Boolean.TRUE);

        DynamicObject sum = rows("haos_projcheventsum").get(0);
        assertEquals(1, rows("haos_projcheventsum").size());
        // beforeorg takes source version 499 and afterorg the new version id 501, while
        // changescene 11 reads back as the text "11".
        assertEquals(499L, sum.getLong("beforeorg"));
        assertEquals(501L, sum.getLong("afterorg"));
        assertEquals("11", sum.getString("changescene"));
        // creator comes from the request context, which is user 1 here.
        assertEquals(1L, sum.getLong("creator"));
        DynamicObject op = rows("haos_projchopdetail").get(0);
        assertTrue(op.getBoolean("istructchange"));
        assertTrue(op.getBoolean("isinfochange"));
        // The operation detail links to the summary through the same event id.
        assertEquals(sum.getLong("event"), op.getLong("event"));
        assertEquals(1, rows("haos_projcheventdetail").size());

        // events of a project team: the summary names the team
        ProjChangeEventService.getInstance().delEvent(Collections.singletonList(sum.getLong("projteamid")));
        assertTrue(rows("haos_projcheventsum").isEmpty());
        assertTrue(rows("haos_projchopdetail").isEmpty());
        assertTrue(rows("haos_projcheventdetail").isEmpty());

        // Switches to user 8 for the rerun; since the earlier rows were deleted, the single
        // summary must now show creator 8.
        RequestContext.set(new RequestContext(8L, 1L));
        ProjChangeEventService.handleChangeEventHis(response, PRJ, Boolean.TRUE);
        assertEquals(8L, rows("haos_projcheventsum").get(0).getLong("creator"));

        ProTeamMsgService.getInstance().sendProTeamChgMsg(response);
        List<Map<String, Object>> published = HRProducerServiceHelper.getPublished();
        assertEquals(1, published.size());
        // One message for the one team, with action id 1032102, a title naming Alpha and non-empty
        // params.
        assertEquals(1032102L, published.get(0).get("actionId"));
        assertTrue(((String) published.get(0).get("msgTitle")).contains("Alpha"));
        assertFalse(((String) published.get(0).get("params")).isEmpty());
    }
}
