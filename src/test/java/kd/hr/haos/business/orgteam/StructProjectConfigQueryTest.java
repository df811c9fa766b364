package kd.hr.haos.business.orgteam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityRegistry;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.application.impl.structproject.StructProjectApplicationImpl;

class StructProjectConfigQueryTest {

    @BeforeEach
    void setUp() {
        OtTestData.reset();
        EntityRegistry.declare("entity haos_cfgtest\n  org ref bos_org 01\n  hrorg ref bos_org 08\n  team ref haos_adminorgteam");
    }

    private static void project(long id, long otClassify, boolean toAllAreas) {
        OtTestData.row("haos_structproject", "id", id, "number", "P" + id, "enable", "1", "otclassify", otClassify,
            "istoallareas", toAllAreas);
    }

    @Test
    void configEntryThenOrgFieldThenBaseDataTypeResolveProjects() {
        project(1010L, 1010L, true);
        project(1030L, 1010L, false);
        project(1020L, 1020L, true);
        DynamicObject config = OtTestData.newRow("haos_structproconfig", "entitytype", "haos_cfgtest");
        DynamicObject entry = config.getDynamicObjectCollection("entryentity").addNew();
        entry.set("propkey", "cfg");
        entry.set("isallowmodify", true);
        entry.getDynamicObjectCollection("subentryentity").addNew().set("structproject", 1020L);
        SaveServiceHelper.save(new DynamicObject[] {config});

        Map<String, Object> params = new HashMap<>();
        params.put("propkey", Arrays.asList("cfg", "org", "hrorg", "team", "other"));
        params.put("baseDataType", Arrays.asList("x", "bos_org", "bos_org", "haos_adminorgteam", "haos_projteambaseinfo"));
        Map<String, Map<String, Object>> query = new HashMap<>();
        query.put("haos_cfgtest", params);
        List<Map<String, Object>> result = StructProjectApplicationImpl.getInstance().batchQueryStructProConfig(query);

        Map<String, Set<Object>> keyVsProjects = new TreeMap<>();
        for (Map<String, Object> info : result) {
            keyVsProjects.put((String) info.get("propkey"), ((List<Map<String, Object>>) info.get("structproject")).stream()
                .map(project -> project.get("id")).collect(Collectors.toSet()));
        }
        // cfg from the config entry; org (org function 01) takes every 1010 project, hrorg (08) none by its base data
        // type; team (org team base data) takes the all-area projects of 1010 and 1020; other (project team) by its type
        assertEquals("{cfg=[1020], org=[1010, 1030], other=[1020], team=[1010, 1020]}", keyVsProjects.toString());
    }
}
