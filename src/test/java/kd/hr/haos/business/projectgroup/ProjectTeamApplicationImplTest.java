/*
 * Checks getProjectTeamVersionInfoById, which is expected to return a map keyed by boid, each
 * holding a "before" map and an "after" map. setUp seeds number prefixes, admin org 10 with number
 * AO1, and two version chains that both name 500 as their root: 501 then 502 for boid 500, and 602
 * then 601 for boid 600. The expected project identities match the root version whose date range
 * covers each version's bsed. A second test expects bad id lists to be rejected with
 * KDBizException.
 */
package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.application.impl.projectgroup.ProjectTeamApplicationImpl;
import kd.hr.hbp.common.cache.HRAppCache;

class ProjectTeamApplicationImplTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        RequestContext.set(new RequestContext(1L, 1L));
        ProjectGroupValidatorsTest.save("hbss_numberprefix", "id", 1010L, "numberprefix", "ORG");
        ProjectGroupValidatorsTest.save("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        ProjectGroupValidatorsTest.save("haos_adminorgdetail", "id", 10L, "boid", 10L, "number", "AO1");
        version(501L, 500L, 0L, "2023-01-01", "2023-12-31", "Proj");
        version(502L, 500L, 501L, "2024-01-01", "2999-12-31", "Proj2");
        // In this chain the earlier version has the higher id, 602, and spans 2023-06-01 to
        // 2024-05-31.
        version(602L, 600L, 0L, "2023-06-01", "2024-05-31", null);
        version(601L, 600L, 602L, "2024-06-01", "2999-12-31", null);
    }

    /**
     * sourcevid links a version to the one it replaced (0 for the first version); projectidentify
     * copies the project name or stays null; the name is "N" + id and the number is "P" + boid.
     */
    private static void version(long id, long boid, long sourceVid, String bsed, String bsled, String projectName) {
        ProjectGroupValidatorsTest.save("haos_projteambaseinfo", "id", id, "boid", boid, "sourcevid", sourceVid,
                "iscurrentversion", false, "initstatus", "2", "rootprojectteam", 500L, "belongadminorg", 10L,
                "name", new LocaleString("N" + id), "number", "P" + boid, "bsed", ProjectGroupValidatorsTest.d(bsed),
                "bsled", ProjectGroupValidatorsTest.d(bsled),
                "projectname", projectName == null ? null : new LocaleString(projectName), "projectidentify", projectName);
    }

    @Test
    void givesBeforeAndAfterWithRootProjectInfo() {
        // Team 700 starts 2024-02-01 with no earlier version and no project name of its own.
        version(701L, 700L, 0L, "2024-02-01", "2999-12-31", null);
        Map<Long, Map<String, Map<String, Object>>> result = ProjectTeamApplicationImpl.getInstance()
                .getProjectTeamVersionInfoById(Arrays.asList(502L, 601L, 701L));

        Map<String, Object> after = result.get(500L).get("after");
        assertEquals(502L, after.get("id"));
        assertEquals("AO1", after.get("belongAdminOrgNumber"));
        assertEquals("Proj2", after.get("projectIdentify"));
        // The before map of 500 is 501, the version that 502 names in sourcevid.
        assertEquals(501L, result.get(500L).get("before").get("id"));
        assertEquals("Proj", result.get(500L).get("before").get("projectIdentify"));
        assertEquals("N601", String.valueOf(result.get(600L).get("after").get("name")));
        assertEquals("Proj2", result.get(600L).get("after").get("projectIdentify"));
        // 600's before version starts 2023-06-01, inside 501's range, which ends 2023-12-31, and
        // the expected identity is 501's Proj; its after version starts 2024-06-01, inside 502's
        // range, and the expected identity is Proj2.
        assertEquals("Proj", result.get(600L).get("before").get("projectIdentify"));
        assertEquals("Proj2", result.get(700L).get("after").get("projectIdentify"));
        // With sourcevid 0 there is no earlier version, so before is an empty map rather than
        // null.
        assertTrue(result.get(700L).get("before").isEmpty());
    }

    @Test
    void rejectsBadInput() {
        ProjectTeamApplicationImpl app = ProjectTeamApplicationImpl.getInstance();
        // An empty list, 51 copies of id 1, and two versions of the same boid 500 are each
        // expected to throw.
        assertThrows(KDBizException.class, () -> app.getProjectTeamVersionInfoById(Collections.emptyList()));
        assertThrows(KDBizException.class, () -> app.getProjectTeamVersionInfoById(Collections.nCopies(51, 1L)));
        assertThrows(KDBizException.class, () -> app.getProjectTeamVersionInfoById(Arrays.asList(501L, 502L)));
    }
}
