/*
 * Drives one custom org team service through add, change, disable, enable and delete on a root
 * team and its child. After each step it checks the rows it finds by QFilter in the test data,
 * which is reset before each test. team reads a row by id. version reads the non-current version
 * of a business object that starts on a given date.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.newRow;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.orgteam.ICustomOrgTeamService;

class CustomOrgTeamServiceTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
    }

    /**
     * get(0) throws if nothing matches, so each lookup also asserts that the row exists.
     */
    private static DynamicObject team(long id) {
        return find("haos_cusadminorgteam", new QFilter("id", "=", id)).get(0);
    }

    private static DynamicObject version(long boId, String bsed) {
        return find("haos_cusadminorgteam", new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", false),
            new QFilter("bsed", "=", OtTestData.date(bsed))).get(0);
    }

    @Test
    void addChildUnderRootThenDisableAndDeleteChild() {
        // Classify 7 provides team type 8, which the child is expected to copy, and prefix 7 "cu"
        // gives the numbering. Number "C" becomes "CU_C", with the prefix in upper case and joined
        // by an underscore.
        row("haos_otclassify", "id", 7L, "teamtype", 8L, "orgtype", 9L);
        row("hbss_numberprefix", "id", 7L, "numberprefix", "cu");
        DynamicObject project = row("haos_customstructproject", "id", 5L, "otclassify", 7L);
        DynamicObject root = newRow("haos_cusadminorgteam", "id", 50L, "number", "R", "name", "Root",
            "structproject", project, "index", 1, "bsed", "2024-01-01");
        DynamicObject child = newRow("haos_cusadminorgteam", "id", 60L, "number", "C", "name", "Child",
            "structproject", project, "index", 12, "parent", root, "bsed", "2023-06-01");
        ICustomOrgTeamService service = ICustomOrgTeamService.getInstance();

        // Root and child go in one call; the child refers to the root object itself, not to an id.
        service.add(Arrays.asList(root, child));

        assertEquals("CU_C", team(60L).getString("number"));
        assertEquals(team(50L).getString("structnumber") + "!" + team(60L).getString("structnumber"),
            team(60L).getString("structlongnumber"));
        // Each level's index is zero-padded to five digits and joined with "!": root 1 gives 00001
        // and child 12 gives 00012.
        assertEquals("00001!00012", team(60L).getString("sortcode"));
        assertEquals(8L, team(60L).getLong("teamtype.id"));
        assertEquals(1, find("haos_customotstruct", new QFilter("orgteam", "=", 60L),
            new QFilter("iscurrentversion", "=", "1")).size());
        // the child starts before its root: a first version without parent, cut the day before the root starts
        DynamicObject firstChild = version(60L, "2023-06-01");
        assertEquals(OtTestData.date("2023-12-31"), firstChild.getDate("bsled"));
        assertNull(firstChild.get("parent"));
        // The root's current structure row points at history id 50, the root's own id.
        assertEquals(50L, find("haos_customotstruct", new QFilter("orgteam", "=", 50L),
            new QFilter("iscurrentversion", "=", true)).get(0).getLong("orgteamhisid"));

        // Changing the root's index to 3 with a later start date must end the earlier version the
        // day before. The child's sort code follows, changing from 00001!00012 to 00003!00012.
        DynamicObject changedRoot = team(50L);
        changedRoot.set("index", 3);
        changedRoot.set("bsed", OtTestData.date("2025-01-01"));
        service.change(Collections.singletonList(changedRoot));
        assertEquals(1, find("haos_cusadminorgteam", new QFilter("boid", "=", 50L),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("sortcode", "=", "00003")).size());
        assertEquals(OtTestData.date("2024-12-31"), version(50L, "2024-01-01").getDate("bsled"));
        assertEquals("00003", team(50L).getString("sortcode"));
        assertEquals("00003!00012", team(60L).getString("sortcode"));

        // Disabling the child must not spread to its parent, and the child's first structure row
        // keeps pointing at the child's first version.
        service.disable(Collections.singletonList(60L));
        assertEquals("0", team(60L).getString("enable"));
        assertEquals("1", team(50L).getString("enable"));
        assertEquals(firstChild.getLong("id"), find("haos_customotstruct", new QFilter("orgteam", "=", 60L),
            new QFilter("bsed", "=", OtTestData.date("2023-06-01"))).get(0).getLong("orgteamhisid"));
        service.enable(Collections.singletonList(60L));
        assertEquals("1", team(60L).getString("enable"));

        // Deleting removes every version of team 60 and its current structure row.
        service.delete(Collections.singletonList(60L));
        assertEquals(0, find("haos_cusadminorgteam", new QFilter("boid", "=", 60L)).size());
        assertEquals(0, find("haos_customotstruct", new QFilter("orgteam", "=", 60L),
            new QFilter("iscurrentversion", "=", "1")).size());
    }
}
