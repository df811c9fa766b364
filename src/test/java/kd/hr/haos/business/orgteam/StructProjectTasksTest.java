/*
 * Runs two upgrade tasks against the in-memory store and schedule manager. One rewrites
 * structure-filter rows from the org chart's filter schemes. The other fills each custom structure
 * project's effdt from the first start date of its root team. Each test also expects a given job
 * or schedule id to be disabled afterwards.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.date;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.hr.haos.business.task.StructProjectFilterSchemeUpgradeTask;
import kd.hr.haos.business.task.StructProjectUpgradeTask;

class StructProjectTasksTest {

    @BeforeEach
    void setUp() {
        // Unlike OtTestData.reset, this setup also resets the schedule manager, whose disabled
        // lists are checked below, and does not touch the app cache.
        EntityStore.clear();
        H2Databases.reset();
        InMemoryScheduleManager.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    @Test
    void filterSchemesOfOrgChartBecomeStructureFiltersOfProject1010() {
        // Only scheme 11 belongs to form homs_adminorgchart; scheme 12 of another form must not be
        // carried over.
        row("bos_filterscheme", "id", 11L, "form", "homs_adminorgchart", "userid", 7L);
        row("bos_filterscheme", "id", 12L, "form", "other", "userid", 8L);
        // A prior filter row for project 1010 that the task replaces: one row remains, pointing to
        // scheme 11 and its user 7.
        row("homs_strprotofilter", "id", 99L, "scheme", 1L, "user", 1L, "structproject", 1010L);

        new StructProjectFilterSchemeUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        List<DynamicObject> rows = EntityStore.find("homs_strprotofilter");
        assertEquals(1, rows.size());
        assertEquals(11L, rows.get(0).getLong("scheme"));
        assertEquals(7L, rows.get(0).getLong("user"));
        assertTrue(InMemoryScheduleManager.getDisabledJobs().contains("3F+V=A0K+TDG"));
    }

    @Test
    void effectiveDateOfStructureSettingsComesFromRootTeam() {
        row("haos_customstructproject", "id", 5L, "number", "S1");
        row("haos_customstructproject", "id", 6L, "number", "S2");
        // Root team of project 5 starts 2024-03-01 but has firstbsed 2023-01-01, and effdt takes
        // the firstbsed value.
        row("haos_cusadminorgteam", "id", 50L, "boid", 50L, "structproject", 5L, "isroot", "1", "iscurrentversion", "1",
            "bsed", "2024-03-01", "firstbsed", "2023-01-01");

        new StructProjectUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(date("2023-01-01"),
            EntityStore.find("haos_customstructproject", new QFilter("id", "=", 5L)).get(0).getDate("effdt"));
        // Project 6 has no root team, so its effdt stays null.
        assertNull(EntityStore.find("haos_customstructproject", new QFilter("id", "=", 6L)).get(0).getDate("effdt"));
        assertTrue(InMemoryScheduleManager.getDisabledSchedules().contains("3J=DV9+MWMA6"));
    }
}
