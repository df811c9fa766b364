/*
 * Saves one new project team through ProjectGroupAddService and checks each store the save is
 * expected to write. Parent admin org 10 has three detail versions with orgs 1, 3 and 2, and the
 * team's versions follow them. The save also writes cooperation relations, admin org team rows
 * with a prefixed number, one current structure row and one change event summary. Rows are seeded
 * with the save and d helpers of ProjectGroupValidatorsTest.
 */
package kd.hr.haos.business.projectgroup;

import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.d;
import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupAddService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class ProjectGroupAddServiceTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        RequestContext.set(new RequestContext(1L, 1L));
        // The prefix PRJ appears in the admin org team number PRJ_P800 asserted below.
        save("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        save("haos_adminorgteam", "id", 10L, "boid", 10L, "otclassify", 1010L, "iscurrentversion", true);
        // Detail versions of org 10 are saved out of date order (orgs 1, 3, 2) and cover
        // 2023-01-01 to 2999-12-31 without gaps.
        save("haos_adminorgdetail", "id", 11L, "boid", 10L, "org", 1L, "iscurrentversion", "0",
                "bsed", d("2023-01-01"), "bsled", d("2024-02-29"));
        save("haos_adminorgdetail", "id", 13L, "boid", 10L, "org", 3L, "iscurrentversion", "0",
                "bsed", d("2024-03-01"), "bsled", d("2024-05-31"));
        save("haos_adminorgdetail", "id", 12L, "boid", 10L, "org", 2L, "iscurrentversion", "0",
                "bsed", d("2024-06-01"), "bsled", d("2999-12-31"));
    }

    /**
     * bsed 2024-01-01 falls in the first detail version, whose org 1 the team also carries.
     */
    static DynamicObject newTeam(long boid, long parent) {
        DynamicObject team = new HRBaseServiceHelper("haos_projteambaseinfo").generateEmptyDynamicObject();
        team.set("boid", boid);
        team.set("name", new LocaleString("Team" + boid));
        team.set("number", "P" + boid);
        team.set("bsed", d("2024-01-01"));
        team.set("parentorg", parent);
        team.set("belongadminorg", 10L);
        team.set("org", 1L);
        team.set("structnumber", "S" + boid);
        team.set("status", "C");
        team.set("enable", "1");
        team.set("initstatus", "2");
        // One cooperation entry with team 200; the saved relations list parent 10 ahead of it.
        DynamicObject coop = team.getDynamicObjectCollection("entryentity").addNew();
        coop.set("coopreltype", 1020L);
        coop.set("cooporgteam", 200L);
        return team;
    }

    @Test
    void createsVersionsFollowingTheParentAdminOrgWithTeamsRelationsAndEvents() {
        ProjectGroupAddService service = new ProjectGroupAddService();
        service.setPjtOrgList(Collections.singletonList(newTeam(800L, 10L)));
        service.save();

        // Non-current versions sorted by bsed: the first ends 2024-02-29 with org 1 and names 800
        // as its root project team.
        List<DynamicObject> rows = EntityStore.find("haos_projteambaseinfo", new QFilter[]{
                new QFilter("iscurrentversion", "=", false)}, "bsed");
        assertEquals(3, rows.size());
        assertEquals(d("2024-02-29"), rows.get(0).getDate("bsled"));
        assertEquals(1L, rows.get(0).getLong("org.id"));
        assertEquals(800L, rows.get(0).getLong("rootprojectteam.id"));
        // The second version runs 2024-03-01 to 2024-05-31 with org 3, matching detail version 13.
        assertEquals(d("2024-03-01"), rows.get(1).getDate("bsed"));
        assertEquals(3L, rows.get(1).getLong("org.id"));
        assertEquals(d("2024-05-31"), rows.get(1).getDate("bsled"));
        // The current row keeps id 800 and follows the last detail version, org 2 from 2024-06-01.
        DynamicObject current = new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(800L);
        assertEquals(2L, current.getLong("org.id"));
        assertEquals(d("2024-06-01"), current.getDate("bsed"));
        // Current relations of team 800 are ordered by index, giving [10, 200].
        List<Long> coopTeams = EntityStore.find("haos_orgteamcooprel", new QFilter[]{new QFilter("org", "=", 800L),
                new QFilter("iscurrentversion", "=", "1")}, "index").stream()
                .map(rel -> rel.getLong("cooporgteam.id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(10L, 200L), coopTeams);
        // Four admin org team rows share boid 800, and the one with id 800 is numbered prefix "_"
        // team number.
        assertEquals(4, EntityStore.find("haos_adminorgteam", new QFilter("boid", "=", 800L)).size());
        assertEquals("PRJ_P800", new HRBaseServiceHelper("haos_adminorgteam").loadDynamicObject(800L).getString("number"));
        // Exactly one current structure row and one change event summary exist for team 800.
        assertEquals(1, EntityStore.find("haos_adminorgstructure", new QFilter("orgteam", "=", 800L),
                new QFilter("iscurrentversion", "=", "1")).size());
        assertEquals(1, EntityStore.find("haos_projcheventsum", new QFilter("projteamid", "=", 800L)).size());
    }
}
