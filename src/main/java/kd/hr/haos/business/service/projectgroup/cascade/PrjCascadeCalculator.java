package kd.hr.haos.business.service.projectgroup.cascade;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队级联计算：项目团队的所属行政组织、根项目团队、业务单元按上级组织各版本分段跟随。
 * 上级为行政组织（组织分类1010）时取行政组织版本，上级为项目团队时取项目团队版本，上级在本批次中时取其计算结果。
 */
class PrjCascadeCalculator {

    static final long OT_CLASSIFY_ADMIN_ORG = 1010L;
    static final String PRJ_ENTITY = "haos_projteambaseinfo";

    /**
     * 本批次的项目团队：boid -> 行
     */
    private final Map<Long, DynamicObject> batchBoVsRow = new HashMap<>();
    private final Map<Long, List<PRJMasterBo>> boVsParts = new HashMap<>();

    PrjCascadeCalculator(List<DynamicObject> projectOrgList) {
        projectOrgList.forEach(row -> batchBoVsRow.put(row.getLong("boid"), row));
    }

    /**
     * 本批次项目团队在其生效区间内跟随上级得到的部分，上级没有版本的区间不产生部分
     */
    List<PRJMasterBo> getParts(DynamicObject row) {
        long bo = row.getLong("boid");
        List<PRJMasterBo> parts = boVsParts.get(bo);
        if (parts != null) {
            return parts;
        }
        boVsParts.put(bo, Collections.emptyList());
        LocalDateRange range = LocalDateRangeUtils.getEffectRange(row);
        long parentBo = row.getLong("parentorg.id");
        List<PRJMasterBo> parentParts;
        DynamicObject batchParent = batchBoVsRow.get(parentBo);
        if (batchParent != null) {
            parentParts = getEffectiveParts(batchParent);
        } else if (row.getLong("parentorg.otclassify.id") == OT_CLASSIFY_ADMIN_ORG) {
            parentParts = loadAdminOrgParts(parentBo, range);
        } else {
            parentParts = loadProjectTeamParts(parentBo, range);
        }
        parts = follow(row.getLong("id"), bo, range, parentParts);
        boVsParts.put(bo, parts);
        return parts;
    }

    /**
     * 本批次项目团队在整个生效区间内的值：跟随上级的部分，其余区间为自身的值
     */
    List<PRJMasterBo> getEffectiveParts(DynamicObject row) {
        List<PRJMasterBo> parts = new ArrayList<>(getParts(row));
        List<LocalDateRange> ranges = new ArrayList<>();
        parts.forEach(part -> ranges.add(part.getEffectRange()));
        LocalDateRangeUtils.getEffectRange(row).subtract(ranges)
                .forEach(range -> parts.add(createPart(row.getLong("id"), range, row.getLong("belongadminorg.id"),
                        row.getLong("rootprojectteam.id"), row.getLong("org.id"))));
        parts.sort(Comparator.comparing(part -> part.getEffectRange().getStart()));
        return parts;
    }

    /**
     * 版本vid在range内与上级各部分重叠的区间，逐段跟随上级
     */
    static List<PRJMasterBo> follow(long vid, long bo, LocalDateRange range, List<PRJMasterBo> parentParts) {
        Map<String, Object> paramMap = Collections.singletonMap(PRJMasterBo.PARAM_BO, bo);
        List<PRJMasterBo> parts = new ArrayList<>();
        for (PRJMasterBo parentPart : parentParts) {
            if (!parentPart.getEffectRange().overlaps(range)) {
                continue;
            }
            PRJMasterBo part = createPart(vid, parentPart.getEffectRange().intersection(range), null, null, null);
            part.followParent(new FollowModel(parentPart, part, paramMap));
            parts.add(part);
        }
        return parts;
    }

    static PRJMasterBo createPart(long vid, LocalDateRange range, Long belongAdOrgBo, Long rootProjectTeam, Long orgId) {
        PRJMasterBo part = new PRJMasterBo();
        part.setVid(vid);
        part.setEffectRange(range);
        part.setBelongAdOrgBo(belongAdOrgBo);
        part.setRootProjectTeam(rootProjectTeam);
        part.setOrgId(orgId);
        return part;
    }

    static PRJMasterBo createPart(DynamicObject prjOrg) {
        return createPart(prjOrg.getLong("id"), LocalDateRangeUtils.getEffectRange(prjOrg),
                prjOrg.getLong("belongadminorg.id"), prjOrg.getLong("rootprojectteam.id"), prjOrg.getLong("org.id"));
    }

    /**
     * 上级行政组织的版本：所属行政组织为其本身，没有根项目团队
     */
    private static List<PRJMasterBo> loadAdminOrgParts(long adminOrgBo, LocalDateRange range) {
        DynamicObject[] versions = queryVersions("haos_adminorgdetail", "id, boid, bsed, bsled, org.id",
                new QFilter("boid", "=", adminOrgBo), range);
        List<PRJMasterBo> parts = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            parts.add(createPart(version.getLong("id"), LocalDateRangeUtils.getEffectRange(version), adminOrgBo, null,
                    version.getLong("org.id")));
        }
        return parts;
    }

    private static List<PRJMasterBo> loadProjectTeamParts(long prjBo, LocalDateRange range) {
        DynamicObject[] versions = queryVersions(PRJ_ENTITY,
                "id, boid, bsed, bsled, belongadminorg.id, rootprojectteam.id, org.id", new QFilter("boid", "=", prjBo), range);
        List<PRJMasterBo> parts = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            parts.add(createPart(version));
        }
        return parts;
    }

    /**
     * 与区间重叠的历史版本
     */
    static DynamicObject[] queryVersions(String entity, String fields, QFilter filter, LocalDateRange range) {
        filter.and("iscurrentversion", "=", "0");
        filter.and("bsed", "<", toDate(range.getEnd()));
        filter.and("bsled", ">=", toDate(range.getStart()));
        return new HRBaseServiceHelper(entity).queryOriginalArray(fields, new QFilter[]{filter}, "bsed");
    }

    Map<Long, DynamicObject> getBatchBoVsRow() {
        return batchBoVsRow;
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
