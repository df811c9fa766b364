/*
 * Fills the effective date of custom structure projects that have none. It reads the projects with
 * a null effdt and queries their current-version root team records in one batch. It maps each
 * project to one date from those rows, sets that date on every fetched project and saves them all
 * in one update.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构设置(自定义结构项目)辅助
 */
public class StructProjectHelper {

    private static final Log LOG = LogFactory.getLog(StructProjectHelper.class);

    private static final HRBaseServiceHelper CUSTOM_STRUCT_PROJECT = new HRBaseServiceHelper("haos_customstructproject");

    private static final HRBaseServiceHelper CUSTOM_ORG_TEAM = new HRBaseServiceHelper("haos_cusadminorgteam");

    /**
     * 架构设置生效日期数据升级：未填生效日期的架构取其根组织团队的首个生效日期
     */
    public static void updateEffdt() {
        DynamicObject[] structProjects = CUSTOM_STRUCT_PROJECT.query("id,effdt",
            new QFilter[] {new QFilter("effdt", "is null", null)});
        if (structProjects.length == 0) {
            return;
        }
        Set<Long> structProjectIds = Arrays.stream(structProjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] roots = CUSTOM_ORG_TEAM.queryOriginalArray("structproject.id,firstbsed,bsed", new QFilter[] {
            new QFilter("structproject", "in", structProjectIds), new QFilter("isroot", "=", "1"),
            new QFilter("iscurrentversion", "=", "1")});
        // Each root row supplies firstbsed, or bsed when firstbsed is null; when a project has
        // several rows the merge keeps the earlier of two dates.
        Map<Long, Date> effdtMap = Arrays.stream(roots).collect(Collectors.toMap(dy -> dy.getLong("structproject.id"),
            dy -> dy.getDate("firstbsed") != null ? dy.getDate("firstbsed") : dy.getDate("bsed"), (d1, d2) -> d1.before(d2) ? d1 : d2));
        for (DynamicObject structProject : structProjects) {
            // A project with no matching root row gets null from the map, so its effdt stays
            // empty, but it is still passed to the update.
            structProject.set("effdt", effdtMap.get(structProject.getLong("id")));
        }
        CUSTOM_STRUCT_PROJECT.update(structProjects);
        // The logged count is the number of projects that found a date, not the number passed to
        // update.
        LOG.info("updateEffdt count: {}", effdtMap.size());
    }
}
