/*
 * Tests the import row validators. Each validator takes a map from row key to imported org and
 * adds messages to a shared result map under the same key. imported() builds a row with its type
 * loaded from the store and with enable and datastatus set to "1". The first test runs nine
 * validators in turn on three faulty rows and compares each row's full message list, so messages
 * pile up in the order the validators run. The second test covers the length, date, type and
 * data-effect rules. setUp gives user 7 access to org 501 only, and tearDown removes it.
 */
package kd.hr.haos.business.adminorgsync;

import static kd.hr.haos.business.adminorgsync.AdminInitSyncOrgTaskTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

class AdminOrgInitValidateServiceHelperTest {

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.set(new RequestContext(7L, 1L));
        // User 7 is the user in the request context. Org 501 is the only org this user may access.
        HRPermissionServiceHelper.setUserOrgs(7L, Collections.singletonList(501L));
    }

    @AfterEach
    void tearDown() {
        // Clears the permission so it does not carry into other tests.
        HRPermissionServiceHelper.setUserOrgs(7L, null);
    }

    /**
     * The establishment date is the epoch, so it is never in the future unless a test overrides
     * it. A null org leaves the org field empty.
     */
    private static DynamicObject imported(long id, String number, String name, long type, DynamicObject parent, Long org) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("haos_adminorgdetail");
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", name);
        dy.set("adminorgtype", EntityStore.loadOne("haos_adminorgtype", type));
        dy.set("parentorg", parent);
        dy.set("establishmentdate", new java.util.Date(0));
        dy.set("enable", "1");
        dy.set("datastatus", "1");
        dy.set("org", org == null ? null : EntityStore.loadOne("bos_org", org));
        return dy;
    }

    /**
     * Returns an empty list when no validator added anything for the key, so an assertion still
     * has a list to compare.
     */
    private static List<String> texts(Map<Long, List<String>> result, long key) {
        return result.getOrDefault(key, new ArrayList<>());
    }

    @Test
    void fillsTheMessagesOfEachImportedRow() {
        row("bos_org", "id", 501L, "number", "HR01", "name", "HR");
        row("bos_org_structure", "org", 501L, "enable", "1", "view", row("bos_org_viewschema", "number", "21"));
        row("haos_adminorgtype", "id", 12L, "name", "company", "enable", "1", "adminorgtypestd", 1020L);
        // Type 14 carries a createorg; type 15 is disabled.
        row("haos_adminorgtype", "id", 14L, "name", "dept", "enable", "1", "adminorgtypestd", 1040L, "createorg", 999L);
        row("haos_adminorgtype", "id", 15L, "name", "old", "enable", "0", "adminorgtypestd", 1040L);
        // The saved parent has number P01 and the dept type; row 3 reuses that number.
        DynamicObject parent = row("haos_adminorgdetail", "id", 1001L, "boid", 1001L, "number", "P01", "name", "Parent",
                "adminorgtype", 14L, "enable", "1", "datastatus", "1", "iscurrentversion", "1", "status", "C");

        // Insertion order keeps the rows in order 1, 2, 3, and row 2 reads row 1 by key.
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        // A company-typed row under a dept-typed parent, which breaks the parent-type rule.
        rows.put(1L, imported(2001L, "A01", "Alpha", 12L, parent, 501L));
        // Row 2 has a "/" in its name, the disabled type 15, and row 1 (which has its own fault)
        // as its parent.
        rows.put(2L, imported(2002L, "B01", "Be/ta", 15L, rows.get(1L), 501L));
        // Row 3 has no name, no org, and the same number as its parent P01.
        rows.put(3L, imported(2003L, "P01", null, 14L, parent, null));
        // Each raw map holds only the row key as a string, matching the keys of rows.
        List<Map<String, Object>> raw = rows.keySet().stream().map(k -> {
            Map<String, Object> m = new HashMap<>();
            m.put("id", String.valueOf(k));
            return m;
        }).collect(Collectors.toList());

        Map<Long, List<String>> result = new HashMap<>();
        AdminOrgInitValidateServiceHelper.validateIsEmpty(rows, result, raw);
        AdminOrgInitValidateServiceHelper.validateUniqueNumber(rows, result, false);
        AdminOrgInitValidateServiceHelper.validateName(rows, result);
        AdminOrgInitValidateServiceHelper.validateParentOrg(rows, result);
        AdminOrgInitValidateServiceHelper.validateLevel4Model(rows, result);
        AdminOrgInitValidateServiceHelper.validateDatabaseEnable(rows, result, raw);
        AdminOrgInitValidateServiceHelper.validateDatabaseUseRange(rows, result);
        AdminOrgInitValidateServiceHelper.validateOrg(rows, result);
        // Runs last because it reports a parent that already has messages: row 2 gets a message
        // for parent A01.
        AdminOrgInitValidateServiceHelper.validateParentOrgInfo(rows, result);

        assertEquals(Collections.singletonList(
                "行政组织类型为“公司”的上级行政组织类型只能为“集团/区域/公司”， 请修改。"), texts(result, 1L));
        // Row 2's messages come in the order the validators ran. Type 15 is stored but disabled,
        // and it is reported as a value that does not exist.
        assertEquals(java.util.Arrays.asList(
                "行政组织名称不允许有特殊的分隔符（!_/\\）,请修改。",
                "“行政组织类型”的值不存在，请修改。",
                "行政组织类型：“old”不在组织体系管理组织“HR”的使用范围内，请检查。",
                "上级行政组织“A01”有错误信息，请重新检查。"), texts(result, 2L));
        // Row 3: missing name, missing org code, a number already stored, a number equal to its
        // parent's, and an empty org outside the user's permitted orgs.
        assertEquals(java.util.Arrays.asList(
                "请按要求填写“行政组织名称”。",
                "请按要求填写“组织体系管理组织编码”。",
                "行政组织编码已存在，请修改。",
                "上级行政组织的编码不能与该行政组织的编码相同，请修改。",
                "组织体系管理组织不在权限范围内。"), texts(result, 3L));

        // a row with no other fault whose name and parent match a platform org that is already an admin org
        DynamicObject platform = row("bos_org", "id", 1002L, "number", "D02", "name", "Delta");
        // The platform org's admin structure has a parent numbered P01, the same as the imported
        // row's parent, and is not frozen.
        row("bos_adminorg_structure", "org", platform, "parent", row("bos_org", "id", 601L, "number", "P01"),
                "view", row("bos_org_viewschema", "number", "01"), "isfreeze", false);
        row("haos_adminorgdetail", "id", 1002L, "boid", 1002L, "number", "D02", "name", "Delta");
        Map<Long, DynamicObject> clash = new LinkedHashMap<>();
        // Row 4 has no fault of its own; only its name and parent number match the platform org.
        clash.put(4L, imported(2004L, "D01", "Delta", 14L, parent, 501L));
        Map<Long, List<String>> clashResult = new HashMap<>();
        AdminOrgInitValidateServiceHelper.validateName(clash, clashResult);
        // The message quotes the imported name and the number and name of the clashing platform
        // org.
        assertEquals(Collections.singletonList("“Delta”与“D02DeltaID”重复，请修改组织编码和组织名称。"), texts(clashResult, 4L));
    }

    @Test
    void lengthDateTypeAndDataRulesEachReportTheirBreak() {
        row("haos_adminorgtype", "id", 12L, "name", "company", "enable", "1", "adminorgtypestd", 1020L);
        DynamicObject cn = row("bd_country", "id", 86L, "number", "CN", "name", "China");
        DynamicObject us = row("bd_country", "id", 1L, "number", "US", "name", "USA");
        DynamicObject city = row("bd_admindivision", "id", 300L, "number", "SZ", "name", "Shenzhen", "country", cn);

        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        // 101 characters, one more than the 100 the name allows.
        rows.put(1L, imported(2001L, "A01", new String(new char[101]).replace('\0', 'a'), 12L, null, 501L));
        // A group vision on a company-typed row is rejected.
        rows.get(1L).set("groupvision", "V");
        rows.put(2L, imported(2002L, "B01", "B", 12L, null, 501L));
        // Two days in the future, so it breaks the rule that establishment is on or before today;
        // "2" is not an allowed status value.
        rows.get(2L).set("establishmentdate", new java.util.Date(System.currentTimeMillis() + 86400000L * 2));
        rows.get(2L).set("enable", "2");
        rows.put(3L, imported(2003L, "C01", "C", 12L, null, 501L));
        rows.get(3L).set("enable", "0");
        // The disable date is two days before the epoch establishment date, so it is not later
        // than establishment.
        rows.get(3L).set("disabledate", new java.util.Date(-86400000L * 2));
        rows.get(3L).set("companyarea", us);
        // The city belongs to CN while the company area is US, so the pair does not match.
        rows.get(3L).set("city", city);

        Map<Long, List<String>> result = new HashMap<>();
        AdminOrgInitValidateServiceHelper.validateLength(rows, result);
        AdminOrgInitValidateServiceHelper.validateDate(rows, result);
        AdminOrgInitValidateServiceHelper.validateAdminorgType(rows, result, false);
        AdminOrgInitValidateServiceHelper.validateDataEffective(rows, result);

        assertEquals(java.util.Arrays.asList("行政组织名称超长，只支持填写100个字符，请修改。",
                "行政组织类型为“公司”时，“集团愿景”无需填写，请修改。"), texts(result, 1L));
        assertEquals(java.util.Arrays.asList("成立日期必须早于或等于当前日期，请修改。",
                "业务状态只能填“已启用”或“已停用”。"), texts(result, 2L));
        assertEquals(java.util.Arrays.asList("停用日期必须晚于成立日期，请修改。",
                "所在城市“Shenzhen”不属于国家/地区“USA”，请修改。"), texts(result, 3L));
    }
}
