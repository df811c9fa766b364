/*
 * Checks that ProjectTeamChangeBuHelper.update, given an admin org, moves that org's project teams
 * onto the org named by its detail row. setUp stubs the role dispatch call, seeds detail 11 of
 * admin org 10 with org 2 from 2024-01-01, and seeds team 500 on org 1 and team 600 already on org
 * 2. The test expects one update to version only team 500 and to make one role call, and a second
 * update to add nothing.
 */
package kd.hr.haos.business.projectgroup;

import kd.bos.servicehelper.DispatchServiceHelper;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.ProjectTeamChangeBuHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class ProjectTeamChangeBuHelperTest {

    /**
     * Holds the first argument of each dispatched role call; the list belongs to the instance, and
     * JUnit makes a new instance for each test.
     */
    private final List<Object> roleCalls = new ArrayList<>();

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        RequestContext.set(new RequestContext(1L, 1L));
        // Replaces the remote changeProjectRoleOrg call with a stub that only records its first
        // argument; tearDown removes it so that it does not leak into other tests.
        DispatchServiceHelper.register("hbpm", "IProjectRoleService", "changeProjectRoleOrg", args -> roleCalls.add(args[0]));
        ProjectGroupValidatorsTest.save("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        ProjectGroupValidatorsTest.save("haos_adminorgdetail", "id", 11L, "boid", 10L, "org", 2L,
                "bsed", ProjectGroupValidatorsTest.d("2024-01-01"), "bsled", ProjectGroupValidatorsTest.d("2999-12-31"),
                "iscurrentversion", "0", "datastatus", "1", "initstatus", "2");
        team(501L, 500L, 1L);
        team(601L, 600L, 2L);
    }

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.clear();
    }

    /**
     * Each team is a non-current version whose sourcevid equals its boid and whose admin org is
     * 10.
     */
    private static void team(long id, long boid, long org) {
        ProjectGroupValidatorsTest.save("haos_projteambaseinfo", "id", id, "boid", boid, "sourcevid", boid,
                "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "belongadminorg", 10L, "org", org,
                "parentorg", 10L, "name", new LocaleString("T" + boid), "number", "P" + boid, "enable", "1",
                "bsed", ProjectGroupValidatorsTest.d("2023-01-01"), "bsled", ProjectGroupValidatorsTest.d("2999-12-31"));
    }

    @Test
    void teamsOfTheAdminOrgFollowItsNewBusinessUnit() {
        new ProjectTeamChangeBuHelper().update(10L);

        List<DynamicObject> moved = EntityStore.find("haos_projteambaseinfo", new QFilter("org", "=", 2L),
                new QFilter("boid", "=", 500L));
        assertEquals(1, moved.size());
        // The moved version starts on the detail's bsed, 2024-01-01, and the old version 501 is
        // closed on 2023-12-31.
        assertEquals(ProjectGroupValidatorsTest.d("2024-01-01"), moved.get(0).getDate("bsed"));
        // Team 600 is already on org 2, so it keeps its single row.
        assertEquals(1, EntityStore.find("haos_projteambaseinfo", new QFilter("boid", "=", 600L)).size());
        // A matching org-team row is written with the same id as the new version.
        assertEquals(1, EntityStore.find("haos_adminorgteam", new QFilter("id", "=", moved.get(0).getLong("id"))).size());
        assertEquals(1, roleCalls.size());
        // One role call whose argument is a list with a single entry, for the one moved team.
        assertEquals(1, ((List<?>) roleCalls.get(0)).size());
        assertEquals(ProjectGroupValidatorsTest.d("2023-12-31"), EntityStore.loadOne("haos_projteambaseinfo", 501L).getDate("bsled"));

        // A second run finds nothing left to move: 500 still has two rows and no role call is
        // added.
        new ProjectTeamChangeBuHelper().update(10L);
        assertEquals(2, EntityStore.find("haos_projteambaseinfo", new QFilter("boid", "=", 500L)).size());
        assertEquals(1, roleCalls.size());
    }
}
