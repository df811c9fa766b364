/*
 * Checks StructProjectApplicationImpl against seeded structure projects. The first test has
 * batchQueryStructProConfig resolve projects for each property of a declared test entity, from a
 * config entry, org function codes or the base data type. The second test covers level queries,
 * root lookup, doWithStructModify and doWithAddNew on two custom projects (one with a root, one
 * without) and an unsaved project.
 */
package kd.hr.haos.business.orgteam;

import static kd.hr.haos.business.orgteam.OtTestData.find;
import static kd.hr.haos.business.orgteam.OtTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.application.impl.structproject.StructProjectApplicationImpl;
import kd.hr.haos.business.application.structproject.IStructProjectApplication;

class StructProjectConfigQueryTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
        // Declares three reference fields: org and hrorg to bos_org with codes 01 and 08, and team
        // to haos_adminorgteam; the config query resolves properties from this declaration.
        EntityRegistry.declare("entity haos_cfgtest\n  org ref bos_org 01\n  hrorg ref bos_org 08\n  team ref haos_adminorgteam");
    }

    /**
     * Seeds an enabled structure project numbered P plus its id, of the given classify, with
     * istoallareas set from toAllAreas.
     */
    private static void project(long id, long otClassify, boolean toAllAreas) {
        OtTestData.row("haos_structproject", "id", id, "number", "P" + id, "enable", "1", "otclassify", otClassify,
            "istoallareas", toAllAreas);
    }

    @Test
    void configEntryThenOrgFieldThenBaseDataTypeResolveProjects() {
        // Projects 1010 and 1030 share classify 1010, but only 1010 is all-area; 1020 is the
        // all-area project of classify 1020.
        project(1010L, 1010L, true);
        project(1030L, 1010L, false);
        project(1020L, 1020L, true);
        // Config for haos_cfgtest binding property cfg to project 1020 through a sub-entry; it is
        // saved by hand because entries are added after newRow.
        DynamicObject config = OtTestData.newRow("haos_structproconfig", "entitytype", "haos_cfgtest");
        DynamicObject entry = config.getDynamicObjectCollection("entryentity").addNew();
        entry.set("propkey", "cfg");
        entry.set("isallowmodify", true);
        entry.getDynamicObjectCollection("subentryentity").addNew().set("structproject", 1020L);
        SaveServiceHelper.save(new DynamicObject[] {config});

        Map<String, Object> params = new HashMap<>();
        // propkey and baseDataType are parallel lists, so the i-th key pairs with the i-th type:
        // cfg with x, team with haos_adminorgteam.
        params.put("propkey", Arrays.asList("cfg", "org", "hrorg", "team", "other"));
        params.put("baseDataType", Arrays.asList("x", "bos_org", "bos_org", "haos_adminorgteam", "haos_projteambaseinfo"));
        Map<String, Map<String, Object>> query = new HashMap<>();
        query.put("haos_cfgtest", params);
        List<Map<String, Object>> result = StructProjectApplicationImpl.getInstance().batchQueryStructProConfig(query);

        // The TreeMap sorts keys so the toString below is stable; hrorg yields no result entry,
        // since it is absent even as an empty set.
        Map<String, Set<Object>> keyVsProjects = new TreeMap<>();
        for (Map<String, Object> info : result) {
            keyVsProjects.put((String) info.get("propkey"), ((List<Map<String, Object>>) info.get("structproject")).stream()
                .map(project -> project.get("id")).collect(Collectors.toSet()));
        }
        // cfg from the config entry; org (org function 01) takes every 1010 project, hrorg (08) none by its base data
        // type; team (org team base data) takes the all-area projects of 1010 and 1020; other (project team) by its type
        assertEquals("{cfg=[1020], org=[1010, 1030], other=[1020], team=[1010, 1020]}", keyVsProjects.toString());
    }

    /**
     * Seeds a current structure row: boid is team + 100, and level is the count of '!' segments,
     * so R!A!B gives 3.
     */
    private static void struct(long project, long team, Long parent, String sln, boolean root) {
        row("haos_adminorgstructure", "boid", team + 100, "orgteam", team, "parentorgteam", parent, "structproject", project,
            "structlongnumber", sln, "level", sln.split("!").length, "isroot", root ? "1" : "0",
            "iscurrentversion", true, "datastatus", "1", "bsed", "2024-01-01", "bsled", "2999-12-31");
    }

    @Test
    void levelsCountFromTheRootModifyKeepsStructuresAndANewProjectOfACustomTypeGetsItsRoot() {
        // Custom team type 70 with classify 70 and number prefix aaa; both custom projects 7001
        // and 7002 use classify 70.
        row("hbss_teamtype", "id", 70L, "number", "st", "iscustom", true);
        row("haos_otclassify", "id", 70L, "number", "st", "teamtype", 70L, "orgtype", 1010L);
        row("hbss_numberprefix", "id", 70L, "numberprefix", "aaa", "teamtype", 70L);
        DynamicObject withRoot = row("haos_customstructproject", "id", 7001L, "number", "P1", "name", "P1",
            "enable", "1", "otclassify", 70L, "effdt", "2024-01-01");
        DynamicObject noRoot = row("haos_customstructproject", "id", 7002L, "number", "P2", "name", "P2",
            "enable", "1", "otclassify", 70L, "effdt", "2024-01-01");
        // Structure type 70 lists both projects as enabled entries and is saved after its entries
        // are added.
        DynamicObject type = OtTestData.newRow("haos_otherstructtype", "id", 70L, "number", "st");
        for (DynamicObject project : new DynamicObject[] {withRoot, noRoot}) {
            DynamicObject entry = type.getDynamicObjectCollection("entryentity").addNew();
            entry.set("struct_enable", true);
            entry.set("structproject", project.getLong("id"));
        }
        SaveServiceHelper.save(new DynamicObject[] {type});
        // Project 7001 has root 10 (R), children 11 and 14, and 12 and 13 below 11 at levels 3 and
        // 4.
        struct(7001L, 10L, null, "R", true);
        struct(7001L, 11L, 10L, "R!A", false);
        struct(7001L, 12L, 11L, "R!A!B", false);
        struct(7001L, 13L, 12L, "R!A!B!C", false);
        struct(7001L, 14L, 10L, "R!D", false);
        // Project 7002 has rows, but none of them is marked as root.
        struct(7002L, 20L, null, "X", false);
        struct(7002L, 21L, 20L, "X!Y", false);
        // Built with newRow and never saved, so project 7999 has no rows at all.
        DynamicObject unknown = OtTestData.newRow("haos_structproject", "id", 7999L);
        IStructProjectApplication app = StructProjectApplicationImpl.getInstance();

        // no org: one level below the project's root, nothing for the project without root or the unknown one
        assertEquals(new HashSet<>(Arrays.asList("7001_10", "7001_11", "7001_14")),
            app.queryStructInfoByProIdAndLevel(Arrays.asList(7001L, 7002L, 7999L), null, null, 1).keySet());
        // The root lookup of 7001 returns team 10, the row seeded with isroot 1.
        assertEquals(10L, app.queryRootByStructId(7001L, null).get("id"));

        for (DynamicObject project : new DynamicObject[] {withRoot, noRoot, unknown}) {
            app.doWithStructModify(project);
        }
        // All seven seeded structure rows remain after the modify calls.
        assertEquals(7, find("haos_adminorgstructure").size());

        for (DynamicObject project : new DynamicObject[] {withRoot, noRoot, unknown}) {
            app.doWithAddNew(project);
        }
        // 7001 already has a root, so doWithAddNew creates no haos_cusadminorgteam row for it.
        assertEquals(0, find("haos_cusadminorgteam", new QFilter("structproject", "=", 7001L)).size());
        // 7002 had no root; afterwards its root lookup returns a row with isroot "1", matched by
        // the current haos_cusadminorgteam row of the same id.
        Map<String, Object> newRoot = app.queryRootByStructId(7002L, null);
        assertEquals("1", newRoot.get("isroot"));
        assertEquals("1", find("haos_cusadminorgteam", new QFilter("id", "=", newRoot.get("id")),
            new QFilter("iscurrentversion", "=", "1")).get(0).getString("isroot"));
        // The unsaved project 7999 still has no root, so the lookup returns an empty map.
        assertTrue(app.queryRootByStructId(7999L, null).isEmpty());
    }
}
