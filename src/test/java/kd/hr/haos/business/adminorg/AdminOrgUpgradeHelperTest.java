/*
 * Checks AdminOrgUpgradeHelper.upgrade on a child org whose version starts before its parent was
 * established. Parent 1001 gets a version from 2020-03-15 plus a current-version row, and child
 * 1002 gets a version from 2020-01-01 whose struct and team-struct rows carry the long number X!C1
 * from 2020-03-15. After the upgrade the child has a separate parentless version for the gap, gap
 * struct rows at level 1, and struct rows from 2020-03-15 under the parent's long number.
 */
package kd.hr.haos.business.adminorg;

import static kd.hr.haos.business.adminorg.AdminOrgSortCodeUpgradeTaskTest.d;
import static kd.hr.haos.business.adminorg.AdminOrgSortCodeUpgradeTaskTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgUpgradeHelper;

class AdminOrgUpgradeHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.remove();
    }

    @Test
    void versionEstablishedBeforeParentIsSplitAndLongNumbersFollowParent() {
        row("haos_adminorgdetail", "id", 2001L, "boid", 1001L, "establishmentdate", d("2020-03-15"), "bsed", d("2020-03-15"),
            "bsled", d("2999-12-31"), "structnumber", "P1", "initdatasource", "1");
        // A second parent row, with id equal to its boid and flagged as current version; row()
        // cannot build it because it forces iscurrentversion to 0.
        DynamicObject pCur = BusinessDataServiceHelper.newDynamicObject("haos_adminorgdetail");
        pCur.set("id", 1001L);
        pCur.set("boid", 1001L);
        pCur.set("establishmentdate", d("2020-03-15"));
        pCur.set("iscurrentversion", "1");
        SaveServiceHelper.save(new DynamicObject[] {pCur});
        // The child's only version starts on 2020-01-01, before the parent's 2020-03-15
        // establishment date.
        row("haos_adminorgdetail", "id", 2002L, "boid", 1002L, "parentorg", 1001L, "establishmentdate", d("2020-01-01"),
            "bsed", d("2020-01-01"), "bsled", d("2999-12-31"), "structnumber", "C1", "initdatasource", "1");
        row("haos_adminorgstruct", "id", 5001L, "boid", 6001L, "adminorg", 1001L, "structproject", 1010L,
            "structlongnumber", "P1", "bsed", d("2020-03-15"), "bsled", d("2999-12-31"));
        // X!C1 does not begin with the parent's P1, so the test can see the long number rebuilt as
        // P1!C1.
        row("haos_adminorgstruct", "id", 5002L, "boid", 6002L, "adminorg", 1002L, "parentorg", 1001L, "structproject", 1010L,
            "structlongnumber", "X!C1", "level", 2, "bsed", d("2020-03-15"), "bsled", d("2999-12-31"));
        // Team query row for the child's version 2002; the upgrade must add a matching row for the
        // split-off version.
        row("haos_orgteamquery", "id", 2002L, "boid", 1002L, "parent", 1001L, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        row("haos_adminorgstructure", "id", 7001L, "boid", 8001L, "orgteam", 1001L, "structproject", 1010L,
            "structlongnumber", "P1", "bsed", d("2020-03-15"), "bsled", d("2999-12-31"));
        row("haos_adminorgstructure", "id", 7002L, "boid", 8002L, "orgteam", 1002L, "parentorgteam", 1001L,
            "structproject", 1010L, "structlongnumber", "X!C1", "bsed", d("2020-03-15"), "bsled", d("2999-12-31"));

        new AdminOrgUpgradeHelper().upgrade();

        // Rows other than the seeded 2002 are the versions that the upgrade split off.
        List<DynamicObject> split = EntityStore.find("haos_adminorgdetail", new QFilter("boid", "=", 1002L),
            new QFilter("id", "!=", 2002L));
        assertEquals(1, split.size());
        DynamicObject early = split.get(0);
        assertEquals(d("2020-01-01"), early.getDate("bsed"));
        // The gap version ends the day before the parent starts: 2020-03-15 minus one day is
        // 2020-03-14.
        assertEquals(d("2020-03-14"), early.getDate("bsled"));
        // With no parent valid during the gap, parentorg is empty and reads as id 0.
        assertEquals(0L, early.getLong("parentorg.id"));

        DynamicObject gapStruct = one("haos_adminorgstruct", new QFilter("adminorg", "=", 1002L), new QFilter("bsed", "=", d("2020-01-01")));
        // Without a parent, the long number is just the child's own structnumber C1, at level 1.
        assertEquals("C1", gapStruct.getString("structlongnumber"));
        assertEquals(1, gapStruct.getInt("level"));
        assertEquals(d("2020-03-14"), gapStruct.getDate("bsled"));
        DynamicObject gapTeamStruct = one("haos_adminorgstructure", new QFilter("orgteam", "=", 1002L),
            new QFilter("bsed", "=", d("2020-01-01")));
        // The gap team-struct row points to the id of the new split-off version.
        assertEquals(early.getLong("id"), gapTeamStruct.getLong("orgteamhisid"));
        assertEquals(1, EntityStore.find("haos_orgteamquery", new QFilter("id", "=", early.getLong("id"))).size());

        DynamicObject newStruct = one("haos_adminorgstruct", new QFilter("adminorg", "=", 1002L),
            new QFilter("structlongnumber", "=", "P1!C1"));
        assertEquals(d("2020-03-15"), newStruct.getDate("bsed"));
        assertEquals(d("2999-12-31"), newStruct.getDate("bsled"));
        assertEquals(2, newStruct.getInt("level"));
        assertEquals(1001L, newStruct.getLong("parentorg.id"));
        assertEquals(1, EntityStore.find("haos_adminorgstructure", new QFilter("orgteam", "=", 1002L),
            new QFilter("structlongnumber", "=", "P1!C1")).size());
    }

    /**
     * Fetches the single row that matches all the filters; the failure message lists every row of
     * the entity to show what the upgrade wrote.
     */
    private static DynamicObject one(String entity, QFilter... filters) {
        List<DynamicObject> rows = EntityStore.find(entity, filters);
        assertEquals(1, rows.size(), entity + " rows: " + EntityStore.find(entity));
        return rows.get(0);
    }
}
