/*
 * Runs each project-group validator on a prepared team and counts the CalibratorBean findings it
 * returns. It also holds the static helpers d, save and concat that the other tests in this
 * package import. setUp seeds admin org 10, org team 100 (enabled) and org team 200 (disabled),
 * two cooperation types and team 500 as a current and a non-current version. It also seeds
 * relation 700 (500 to 200) and relation 701 (200 to 600). One test builds a new team 600 that
 * collides with this data; the other reloads 500 and makes changes that are no real change.
 */
package kd.hr.haos.business.projectgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.calibrator.*;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ProjectGroupValidatorsTest {

    /**
     * java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException
     * otherwise; the result is returned as its superclass java.util.Date.
     */
    static Date d(String s) {
        return java.sql.Date.valueOf(s);
    }

    /**
     * kv alternates field name and value, and the field names must be Strings; an odd length
     * throws ArrayIndexOutOfBoundsException on the last key. The row is returned after it is
     * saved.
     */
    static DynamicObject save(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        save("haos_adminorgdetail", "id", 10L, "boid", 10L, "name", new LocaleString("AO"));
        // Team 100 is enabled with firstbsed 2020-01-01 and team 200 is disabled with firstbsed
        // 2024-01-01; the tests use them as parent and cooperation partner.
        save("haos_adminorgteam", "id", 100L, "enable", "1", "iscurrentversion", true, "otclassify", 1010L,
                "firstbsed", d("2020-01-01"));
        save("haos_adminorgteam", "id", 200L, "name", new LocaleString("T2"), "enable", "0",
                "iscurrentversion", true, "firstbsed", d("2024-01-01"));
        save("haos_teamcoopreltype", "id", 1010L, "name", "superior", "enable", "1");
        save("haos_teamcoopreltype", "id", 1020L, "name", "partner", "enable", "1");
        // The fields shared by both versions of team 500; the two saved rows differ only in id,
        // iscurrentversion and datastatus.
        Object[] team = {"boid", 500L, "number", "P001", "name", new LocaleString("A/B"), "belongadminorg", 10L,
                "parentorg", 100L, "bsed", d("2023-01-01"), "bsled", d("2999-12-31"), "initstatus", "2",
                "projectname", new LocaleString("Proj"), "projectnumber", "PN1"};
        save("haos_projteambaseinfo", concat(team, "id", 500L, "iscurrentversion", true));
        save("haos_projteambaseinfo", concat(team, "id", 501L, "iscurrentversion", false, "datastatus", "1"));
        save("haos_orgteamcooprel", "id", 700L, "org", 500L, "coopreltype", 1020L, "cooporgteam", 200L,
                "enable", "1", "datastatus", "1", "iscurrentversion", "1");
        save("haos_orgteamcooprel", "id", 701L, "org", 200L, "coopreltype", 1020L, "cooporgteam", 600L,
                "enable", "1", "datastatus", "1", "iscurrentversion", "1");
    }

    /**
     * Appends b after a in a new array; the team's 18 elements plus 4 give 22.
     */
    static Object[] concat(Object[] a, Object... b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Wraps the target and the operation key in a context and returns how many findings the
     * validator reports.
     */
    static int count(ProjectGroupValidService validator, DynamicObject target, String op) {
        List<CalibratorBean> result = validator.valid(new ProjectGroupValidContext(target, op));
        return result.size();
    }

    @Test
    void newTeamBreaksEachRule() {
        // Team 600 reuses the number, name, project name and project number of team 500, starts
        // 2023-06-01 with startdate 2019-06-01 and establishmentdate 2019-12-01, has parent 100,
        // and cooperates with the disabled team 200.
        DynamicObject team = new HRBaseServiceHelper("haos_projteambaseinfo").generateEmptyDynamicObject();
        team.set("id", 600L);
        team.set("boid", 600L);
        team.set("number", "P001");
        team.set("name", new LocaleString("A/B"));
        team.set("projectname", new LocaleString("Proj"));
        team.set("projectnumber", "PN1");
        team.set("belongadminorg", 10L);
        team.set("parentorg", 100L);
        team.set("bsed", d("2023-06-01"));
        team.set("startdate", d("2019-06-01"));
        team.set("establishmentdate", d("2019-12-01"));
        DynamicObject entry = team.getDynamicObjectCollection("entryentity").addNew();
        entry.set("coopreltype", 1020L);
        entry.set("cooporgteam", 200L);
        String op = "donothing_save";

        // The expected number of findings for each validator on this one team.
        assertEquals(1, count(new ProjectGroupRuleCodeValidator(), team, op));
        assertEquals(2, count(new ProjectGroupNameValidator(), team, op));
        assertEquals(2, count(new ProjectGroupProjectInfoValidator(), team, op));
        assertEquals(2, count(new ProjectGroupCommonValidator(), team, op));
        assertEquals(0, count(new ProjectGroupParentStatusValidator(), team, op));
        assertEquals(2, count(new ProjectGroupCoopInfoValidator(), team, op));
        assertEquals(1, count(new ProjectGroupCoopRelCycleValidator(), team, op));
        // With 200, relation 701 leads from 200 back to 600, the team itself, closing a loop; team
        // 100 has no outgoing relation, so the finding disappears.
        entry.set("cooporgteam", 100L);
        assertEquals(0, count(new ProjectGroupCoopRelCycleValidator(), team, op));

        // A name with zh_CN "AB" and en_US "A_B" raises nothing here, but raises one finding once
        // both languages are enabled in the request context.
        LocaleString name = new LocaleString("zh_CN", "AB");
        name.put("en_US", "A_B");
        team.set("name", name);
        assertEquals(0, count(new ProjectGroupNameValidator(), team, op));
        RequestContext.get().setLangs(null, Arrays.asList("zh_CN", "en_US"));
        assertEquals(1, count(new ProjectGroupNameValidator(), team, op));

        // A name stored in a second enabled language is found through the plain query.
        LocaleString alpha = new LocaleString("zh_CN", "甲");
        alpha.put("en_US", "Alpha");
        // Team 510 is stored as a non-current version whose en_US name is Alpha.
        save("haos_projteambaseinfo", "id", 510L, "boid", 510L, "number", "P510", "name", alpha,
                "belongadminorg", 10L, "bsed", d("2023-01-01"), "bsled", d("2999-12-31"), "initstatus", "2",
                "iscurrentversion", false, "datastatus", "1");
        LocaleString second = new LocaleString("zh_CN", "乙");
        second.put("en_US", "Alpha");
        team.set("name", second);
        List<CalibratorBean> found = new ProjectGroupNameValidator().valid(new ProjectGroupValidContext(team, op));
        assertEquals(1, found.size());
        // The message starts with the en_US value that collided.
        assertEquals("Alpha：名称已存在，请修改。", found.get(0).getMessage());
        // With only zh_CN enabled, the en_US collision is no longer reported.
        RequestContext.get().setLangs(null, Arrays.asList("zh_CN"));
        assertEquals(0, count(new ProjectGroupNameValidator(), team, op));
    }

    @Test
    void changeOfExistingTeamNeedsARealChange() {
        // Team 500 is loaded unchanged apart from its dates, and entry 700 repeats the stored
        // relation's type and partner.
        DynamicObject team = new HRBaseServiceHelper("haos_projteambaseinfo").loadDynamicObject(500L);
        team.set("startdate", d("2022-01-01"));
        team.set("establishmentdate", d("2021-01-01"));
        DynamicObject entry = team.getDynamicObjectCollection("entryentity").addNew();
        entry.set("id", 700L);
        entry.set("coopreltype", 1020L);
        entry.set("cooporgteam", 200L);

        // With the parent still 100 and the relation unchanged, the change-parent, relation-change
        // and common validators each report one finding.
        assertEquals(1, count(new ProjectGroupChangeParentValidator(), team, "donothing_confirmchangeparent"));
        assertEquals(1, count(new ProjectGroupCoopRelChangeValidator(), team, "donothing_save_rel"));
        assertEquals(1, count(new ProjectGroupCommonValidator(), team, "donothing_confirmchangeinfo"));
        // Parent 999 has no org-team row: the change-parent finding goes away, and the
        // parent-status validator now reports one.
        team.set("parentorg", 999L);
        assertEquals(0, count(new ProjectGroupChangeParentValidator(), team, "donothing_confirmchangeparent"));
        assertEquals(1, count(new ProjectGroupParentStatusValidator(), team, "donothing_confirmchangeparent"));
    }
}
