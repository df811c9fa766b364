/*
 * Checks how AdminInitSyncOrgTask and AdminOrgUnitSyncService push admin orgs into the platform
 * org entity bos_org, write sync log rows, and call IAdminOrgUnitSyncServiceExt plugins. setUp
 * resets the store and database and sets the request context. tearDown removes registered plugins
 * so that one test's plugin cannot run in another.
 */
package kd.hr.haos.business.adminorgsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.task.AdminInitSyncOrgTask;
import kd.sdk.hr.hrmp.haos.extpoint.AdminOrgUnitSynServiceExtModel;
import kd.sdk.hr.hrmp.haos.extpoint.IAdminOrgUnitSyncServiceExt;

class AdminInitSyncOrgTaskTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(7L, 1L));
    }

    @AfterEach
    void tearDown() {
        PluginProxy.clear();
    }

    /**
     * Unlike the adminorg tests' helper, this saves straight to EntityStore with fields exactly as
     * passed, and returns the row so it can be nested as a reference value.
     */
    static DynamicObject row(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        EntityStore.save(dy);
        return dy;
    }

    /**
     * Seeds one current, enabled, initialised org whose detail id equals its boid, of type 11 and
     * in init batch batch, plus a current struct row in project 1010 at the given level.
     */
    private static void org(long id, String number, Long parent, long batch, long level) {
        row("haos_adminorgdetail", "id", id, "boid", id, "number", number, "name", "N" + number, "parentorg", parent,
                "adminorgtype", 11L, "enable", "1", "iscurrentversion", "1", "initstatus", "2", "initbatch", batch);
        row("haos_adminorgstruct", "adminorg", id, "level", level, "structproject", 1010L, "iscurrentversion", "1",
                "enable", "1");
    }

    /**
     * Platform orgs are matched by number, because a pushed row keeps the admin org's number.
     */
    private static List<DynamicObject> platformOrgs(String number) {
        return EntityStore.find("bos_org", new QFilter("number", "=", number));
    }

    @Test
    void pushesInitialisedOrgsOfTheBatchesLevelByLevelAndLogsThem() {
        // A page size of 1 splits each level into batches of one org.
        row("haos_odcconfigparam", "number", "OrgInitPageSIze", "value", "1");
        row("haos_adminorgtype", "id", 11L, "name", "dept", "orgpattern", 5L);
        org(1001L, "P01", null, 7L, 1);
        org(1002L, "C01", 1001L, 7L, 2);
        org(1003L, "X01", 1001L, 7L, 2);
        org(1004L, "Y01", 1001L, 8L, 2);
        // X01 already has a platform structure row, and the assertions below show that it is not
        // pushed.
        row("bos_adminorg_structure", "org", 1003L, "view", row("bos_org_viewschema", "number", "01"), "isfreeze", false);

        // The batch text "7; 9" selects batches 7 and 9, while Y01 belongs to batch 8.
        new AdminInitSyncOrgTask().execute(RequestContext.get(), Collections.singletonMap("initBatchNumber", "7; 9"));

        DynamicObject child = platformOrgs("C01").get(0);
        // The platform org reuses the admin org's id and parent and takes orgpattern 5 from the
        // org type.
        assertEquals(1002L, child.getLong("id"));
        assertEquals(1001L, child.getLong("parent.id"));
        assertEquals(5L, child.getLong("orgpattern.id"));
        assertEquals(1, platformOrgs("P01").size());
        assertTrue(platformOrgs("X01").isEmpty());
        assertTrue(platformOrgs("Y01").isEmpty());
        List<DynamicObject> logs = EntityStore.find("haos_syncorglog");
        // Two log rows for the two pushed orgs, P01 and C01; the first has synctype 1.
        assertEquals(2, logs.size());
        assertEquals("1", logs.get(0).getString("synctype"));
        assertTrue(EntityStore.find("haos_syncorgfaillog").isEmpty());
    }

    @Test
    void registeredPluginExtendsEveryBatchOfALevel() {
        // With 1001 orgs on one level, the plugin's count over all calls must reach 1001, so every
        // org of the level passes through afterCreateOrgParam however the level is batched.
        row("haos_odcconfigparam", "number", "OrgInitPageSIze", "value", "2000");
        row("haos_adminorgtype", "id", 11L, "name", "dept", "orgpattern", 5L);
        for (long id = 1; id <= 1001; id++) {
            org(id, "O" + id, null, 7L, 1);
        }
        AtomicInteger extended = new AtomicInteger();
        // Registered under an interface name string; the callback only counts the params and
        // changes none of them.
        PluginProxy.register("kd.sdk.odc.haos.service.IAdminOrgUnitSyncServiceExt", new IAdminOrgUnitSyncServiceExt() {
            @Override
            public void afterCreateOrgParam(AdminOrgUnitSynServiceExtModel model) {
                extended.addAndGet(model.getOrgParamList().size());
            }
        });

        new AdminInitSyncOrgTask().execute(RequestContext.get(), Collections.singletonMap("initBatchNumber", "7"));

        assertEquals(1001, extended.get());
        assertEquals(1001, EntityStore.find("bos_org").size());
    }

    @Test
    void freezesUpdatesUnfreezesAndUpdatesTheRootWithoutExtensionPlugins() {
        // The root row uses id 100000, the same value PlatformRootUtils returns as the platform
        // root.
        row("haos_adminorgtype", "id", 11L, "name", "dept", "orgpattern", 0L);
        row("bos_org", "id", 100000L, "number", "ROOT");
        org(1001L, "P01", null, 7L, 1);
        DynamicObject p = EntityStore.loadOne("haos_adminorgdetail", 1001L);
        AdminOrgUnitSyncService service = AdminOrgUnitSyncService.getInstance();
        // Adds P01 to bos_org; the calls that follow all work on that row.
        service.syncOrgUnit(new DynamicObject[]{p});

        p.set("name", "renamed");
        // Disabling freezes the org's structure row and also pushes the pending rename to the
        // platform org.
        service.syncOrgChangeDisableUnit(new DynamicObject[]{p});
        DynamicObject struct = EntityStore.find("bos_adminorg_structure", new QFilter("org", "=", 1001L)).get(0);
        assertTrue(struct.getBoolean("isfreeze"));
        assertEquals("renamed", platformOrgs("P01").get(0).getString("name"));

        // Enabling unfreezes the same structure row.
        service.syncOrgChangeEnableUnit(new DynamicObject[]{p});
        struct = EntityStore.find("bos_adminorg_structure", new QFilter("org", "=", 1001L)).get(0);
        assertFalse(struct.getBoolean("isfreeze"));

        // The root update copies the detail row's name onto platform root 100000 and leaves its
        // number ROOT unchanged.
        service.syncUpdateRootOrg(row("haos_adminorgdetail", "name", "Group", "description", "d"));
        DynamicObject root = EntityStore.loadOne("bos_org", 100000L);
        assertEquals("Group", root.getString("name"));
        assertEquals("ROOT", root.getString("number"));
        // add, update, freeze, update, unfreeze, root update: one log row each; the root has no struct row to fail on
        assertEquals(6, EntityStore.find("haos_syncorglog").size());
        assertTrue(EntityStore.find("haos_syncorgfaillog").isEmpty());
    }
}
