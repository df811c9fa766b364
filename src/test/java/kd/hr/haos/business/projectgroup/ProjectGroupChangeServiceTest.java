/*
 * Checks that the project-team change service writes new dated versions, with the operation key in
 * OpParam choosing what kind of change it makes. setUp builds admin-org teams 10 and 20 with their
 * detail rows. It then adds team 800 under 10 and team 900 under 800 through the add service, so
 * each test starts from a two-level tree. The parent-change test moves 800 to 20 from 2024-06-01
 * and expects new versions for both teams, with earlier versions cut off and current rows updated.
 * The info-change test renames 900 and expects only that team to change, and it expects a
 * constructor given an unsupported key to throw.
 */
package kd.hr.haos.business.projectgroup;

import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.d;
import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupAddService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupChangeService;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class ProjectGroupChangeServiceTest {

    /**
     * Clears the in-memory store, the H2 database and the app cache so that no rows or cached
     * values carry over between tests; the request context is built with 1L, and that value
     * reappears as creator.id in the parent-change test.
     */
    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        RequestContext.set(new RequestContext(1L, 1L));
        save("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        // Each admin org gets a team row whose boid equals its id and a detail row with id
        // adminOrg + 1 whose org is adminOrg / 10, so org 10 maps to 1 and org 20 maps to 2; the
        // parent-change test relies on the 2.
        for (long adminOrg : new long[]{10L, 20L}) {
            save("haos_adminorgteam", "id", adminOrg, "boid", adminOrg, "otclassify", 1010L, "iscurrentversion", "1");
            save("haos_adminorgdetail", "id", adminOrg + 1, "boid", adminOrg, "org", adminOrg / 10, "iscurrentversion", "0",
                    "bsed", d("2023-01-01"), "bsled", d("2999-12-31"));
        }
        // Added in this order so that 800, the parent of 900, is already saved when 900 is added.
        add(800L, 10L);
        add(900L, 800L);
    }

    private static void add(long boid, long parent) {
        ProjectGroupAddService service = new ProjectGroupAddService();
        service.setPjtOrgList(Collections.singletonList(ProjectGroupAddServiceTest.newTeam(boid, parent)));
        service.save();
    }

    /**
     * The versions each test's change is expected to create, all starting 2024-06-01.
     */
    private static List<DynamicObject> newVersions(long boid) {
        return versions("haos_projteambaseinfo", boid, "2024-06-01");
    }

    /**
     * Finds rows of an entity that match the boid, have a false iscurrentversion and have exactly
     * this bsed; passing an earlier bsed reaches the version that was replaced.
     */
    private static List<DynamicObject> versions(String entity, long boid, String bsed) {
        return EntityStore.find(entity, new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", false),
                new QFilter("bsed", "=", d(bsed)));
    }

    @Test
    void parentChangeCutsTheTeamAndCascadesToDescendants() {
        DynamicObject row = new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(800L);
        row.set("parentorg", 20L);
        row.set("bsed", d("2024-06-01"));
        // The key donothing_confirmchangeparent selects the parent-change path; the rows must be
        // set before init, and init must run before change.
        ProjectGroupChangeService service = new ProjectGroupChangeService(new OpParam("donothing_confirmchangeparent"));
        service.setPrjOrgs(new DynamicObject[]{row});
        service.init();
        HisResponse<BatchVersionChangeRespData> response = service.change();

        // Two new objects in the first response entry, one for 800 and one for its descendant 900.
        assertEquals(2, response.getData().getVersionChangeRespDataList().get(0).getNewDynamicObjects().length);
        DynamicObject team = newVersions(800L).get(0);
        assertEquals(20L, team.getLong("belongadminorg.id"));
        // Org 2 comes from the detail row of admin org 20, since 20 / 10 = 2.
        assertEquals(2L, team.getLong("org.id"));
        DynamicObject child = newVersions(900L).get(0);
        assertEquals(2L, child.getLong("org.id"));
        assertEquals(20L, child.getLong("belongadminorg.id"));
        // The descendant keeps 800 as its root even though it gets a new org and admin org.
        assertEquals(800L, child.getLong("rootprojectteam.id"));
        assertEquals(1L, child.getLong("creator.id"));
        // the earlier versions end the day before, and the current rows show the new parent
        for (String entity : new String[]{"haos_projteambaseinfo", "haos_adminorgteam"}) {
            // A new version starting 2024-06-01 closes the previous one a day earlier, on
            // 2024-05-31, in both the team info and the org team entity.
            assertEquals(d("2024-05-31"), versions(entity, 800L, "2024-01-01").get(0).getDate("bsled"));
        }
        assertEquals(20L, new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(800L).getLong("parentorg.id"));
        assertEquals(20L, new HRBaseServiceHelper("haos_adminorgteam").loadDynamicObject(800L).getLong("parent.id"));
        // The new org-team version of 900 points through sourcevid to the id of 900's earlier
        // team-info version.
        assertEquals(versions("haos_projteambaseinfo", 900L, "2024-01-01").get(0).getLong("id"),
                versions("haos_adminorgteam", 900L, "2024-06-01").get(0).getLong("sourcevid"));
    }

    @Test
    void infoChangeCopiesTheRowsAndOtherOperationsAreRefused() {
        DynamicObject row = new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(900L);
        row.set("name", new LocaleString("Renamed"));
        row.set("bsed", d("2024-06-01"));
        // The key donothing_confirmchangeinfo selects the info-change path, which is expected to
        // leave the parent and the descendants alone.
        ProjectGroupChangeService service = new ProjectGroupChangeService(new OpParam("donothing_confirmchangeinfo"));
        service.setPrjOrgs(new DynamicObject[]{row});
        service.init();
        service.change();

        List<DynamicObject> versions = newVersions(900L);
        assertEquals(1, versions.size());
        assertEquals("Renamed", versions.get(0).getString("name"));
        assertEquals("Renamed", new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(900L).getString("name"));
        assertEquals(d("2024-05-31"), versions("haos_projteambaseinfo", 900L, "2024-01-01").get(0).getDate("bsled"));
        // The parent 800 gets no new version from a change made to its child.
        assertEquals(0, newVersions(800L).size());
        // The constructor itself rejects donothing_save, before any rows are set.
        assertThrows(RuntimeException.class, () -> new ProjectGroupChangeService(new OpParam("donothing_save")));
    }
}
