/*
 * Checks that disabling a project team writes a dated disabled version and also disables its
 * cooperation relations and its org team, and records a change event. setUp seeds a number prefix
 * and admin-org team 10, then adds team 800 under it through the add service. The test loads 800,
 * sets enable to "0" and an effective date of 2024-06-01, and runs the disable service. It then
 * inspects every entity it expects the disable service to touch.
 */
package kd.hr.haos.business.projectgroup;

import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.d;
import static kd.hr.haos.business.projectgroup.ProjectGroupValidatorsTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupAddService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupDisableService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class ProjectGroupDisableServiceTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        RequestContext.set(new RequestContext(1L, 1L));
        save("hbss_numberprefix", "id", 1020L, "numberprefix", "PRJ");
        save("haos_adminorgteam", "id", 10L, "boid", 10L, "otclassify", 1010L, "iscurrentversion", "1");
        ProjectGroupAddService add = new ProjectGroupAddService();
        add.setPjtOrgList(Collections.singletonList(ProjectGroupAddServiceTest.newTeam(800L, 10L)));
        add.save();
    }

    @Test
    void disablesTheTeamItsRelationsAndOrgTeamAndRecordsTheEvent() {
        DynamicObject row = new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(800L);
        // Setting enable to "0" marks the row to disable, and bsed sets the date from which the
        // disable takes effect.
        row.set("enable", "0");
        row.set("bsed", d("2024-06-01"));
        ProjectGroupDisableService service = new ProjectGroupDisableService();
        service.setPjtList(Collections.singletonList(row));
        service.disable();

        // The disabled state is written as a new non-current version with enable "0".
        List<DynamicObject> disabled = EntityStore.find("haos_projteambaseinfo", new QFilter("boid", "=", 800L),
                new QFilter("enable", "=", "0"), new QFilter("iscurrentversion", "=", false));
        assertEquals(1, disabled.size());
        assertEquals(d("2024-06-01"), disabled.get(0).getDate("bsed"));
        // Two relation rows keyed by org 800 are expected to end up disabled.
        assertEquals(2, EntityStore.find("haos_orgteamcooprel", new QFilter("org", "=", 800L),
                new QFilter("enable", "=", "0")).size());
        // Sorted by bsed, so index 0 is the earlier version, now ending 2024-05-31, and index 1 is
        // the new disabled one.
        List<DynamicObject> otVersions = EntityStore.find("haos_adminorgteam", new QFilter[]{new QFilter("boid", "=", 800L),
                new QFilter("iscurrentversion", "=", false)}, "bsed");
        assertEquals(2, otVersions.size());
        assertEquals(d("2024-05-31"), otVersions.get(0).getDate("bsled"));
        assertEquals("0", otVersions.get(1).getString("enable"));
        // The current org-team row is disabled too, not only its history.
        assertEquals("0", new HRBaseServiceHelper("haos_adminorgteam").loadDynamicObject(800L).getString("enable"));
        // One event whose afterorg is the id of the new disabled team-info version.
        assertEquals(1, EntityStore.find("haos_projcheventsum", new QFilter("afterorg", "=", disabled.get(0).getLong("id")))
                .size());
    }
}
