/*
 * Collects cascade aggregates for a batch of project-team rows and for the history versions of
 * each parent outside the batch, then hands them to MultiVersionCascadeHelper. The constructor
 * builds one aggregate per batch row linked to its parent, then queries each outside parent's
 * history versions from the earliest start among its batch children. Admin-org parents become root
 * aggregates without a root team; project-team parents are added as fixed versions that do not
 * follow their own parent. addVersions may append more aggregates, and getResult works on whatever
 * has been added by then.
 */
package kd.hr.haos.business.service.projectgroup.cascade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJCascadeBo;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.cascade.MultiVersionCascadeHelper;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队级联计算：项目团队的所属行政组织、根项目团队、业务单元按上级组织各版本分段跟随（多版本树）。
 * 上级不在本批次时取其版本：上级为行政组织（组织分类1010）时取行政组织版本，否则取项目团队版本。
 * 结果含本批次每个项目团队，没有变化的部分不在结果中
 */
class PrjCascadeCalculator {

    static final long OT_CLASSIFY_ADMIN_ORG = 1010L;
    static final String PRJ_ENTITY = "haos_projteambaseinfo";
    /**
     * Field list shared with ParentChangeCascadeService, so both read the same project-team
     * version columns.
     */
    static final String PRJ_VERSION_FIELDS = "id, boid, parentorg, bsed, bsled, belongadminorg.id, rootprojectteam.id, org.id";

    private final List<DynamicObject> projectOrgList;
    private final List<CascadeBo> cascadeBoList = new ArrayList<>();

    PrjCascadeCalculator(List<DynamicObject> projectOrgList) {
        this.projectOrgList = projectOrgList;
        // Boids in this batch; a parent found in this set already has its aggregate and needs no
        // query.
        Set<Long> batchBos = projectOrgList.stream().map(row -> row.getLong("boid")).collect(Collectors.toSet());
        // 不在本批次的上级 -> 本批次下级的最早生效日期
        Map<Long, Date> adminOrgVsMinDate = new HashMap<>();
        Map<Long, Date> prjVsMinDate = new HashMap<>();
        for (DynamicObject row : projectOrgList) {
            long parentBo = row.getLong("parentorg.id");
            // Batch rows keep their parent bo, so the helper makes them follow it.
            cascadeBoList.add(createCascadeBo(row.getLong("boid"), parentBo, createPart(row)));
            if (!batchBos.contains(parentBo)) {
                // The parent's classification decides which entity its versions are read from.
                Map<Long, Date> parentVsMinDate = row.getLong("parentorg.otclassify.id") == OT_CLASSIFY_ADMIN_ORG
                        ? adminOrgVsMinDate : prjVsMinDate;
                // Keeps the earlier date per parent. Example: two children starting on day 5 and
                // day 2 leave day 2, so the parent's versions are read from day 2 on.
                parentVsMinDate.merge(parentBo, row.getDate("bsed"), (a, b) -> a.before(b) ? a : b);
            }
        }
        // 上级行政组织的版本：所属行政组织为其本身，没有根项目团队
        adminOrgVsMinDate.forEach((adminOrgBo, minDate) -> {
            // Passing null as root team is what makes PRJMasterBo.followParent fall back to the
            // child's own bo, and the null parent bo keeps these versions fixed.
            for (DynamicObject version : queryVersions("haos_adminorgdetail", "id, boid, bsed, bsled, org.id", adminOrgBo, minDate)) {
                cascadeBoList.add(createCascadeBo(adminOrgBo, null, createPart(version.getLong("id"), version, adminOrgBo,
                        null, version.getLong("org.id"))));
            }
        });
        // Outside project-team parents are added with followParent false, so their stored values
        // stay fixed and only feed their children.
        prjVsMinDate.forEach((prjBo, minDate) -> addVersions(queryVersions(PRJ_ENTITY, PRJ_VERSION_FIELDS, prjBo, minDate), false));
    }

    /**
     * 加入项目团队历史版本（查询结果），followParent为true时跟随其上级
     */
    void addVersions(DynamicObject[] versions, boolean followParent) {
        // Each version becomes its own aggregate keyed by its boid, so one bo appears once per
        // version range.
        for (DynamicObject version : versions) {
            cascadeBoList.add(createCascadeBo(version.getLong("boid"), followParent ? version.getLong("parentorg") : null,
                    createPart(version.getLong("id"), version, version.getLong("belongadminorg.id"),
                            version.getLong("rootprojectteam.id"), version.getLong("org.id"))));
        }
    }

    CascadeResult getResult() {
        CascadeResult result = MultiVersionCascadeHelper.getCascadeResult(cascadeBoList);
        // Every batch boid gets an entry; teams the helper returned nothing for get an empty list.
        projectOrgList.forEach(row -> {
            if (result.get(row.getLong("boid")) == null) {
                result.put(row.getLong("boid"), new ArrayList<>(0));
            }
        });
        return result;
    }

    /**
     * Builds a part from a batch row using the row's own admin org, root team and org values.
     */
    private static PRJMasterBo createPart(DynamicObject row) {
        return createPart(row.getLong("id"), row, row.getLong("belongadminorg.id"), row.getLong("rootprojectteam.id"),
                row.getLong("org.id"));
    }

    /**
     * vid is the row or version id, and the part's range is derived from the same object by
     * LocalDateRangeUtils.
     */
    private static PRJMasterBo createPart(long vid, DynamicObject dy, Long belongAdOrgBo, Long rootProjectTeam, Long orgId) {
        PRJMasterBo part = new PRJMasterBo();
        part.setVid(vid);
        part.setEffectRange(LocalDateRangeUtils.getEffectRange(dy));
        part.setBelongAdOrgBo(belongAdOrgBo);
        part.setRootProjectTeam(rootProjectTeam);
        part.setOrgId(orgId);
        return part;
    }

    /**
     * The aggregate takes its range from its single part, so both always cover the same dates; a
     * null parentBo leaves it with no parent to follow.
     */
    private static PRJCascadeBo createCascadeBo(long bo, Long parentBo, PRJMasterBo part) {
        PRJCascadeBo cascadeBo = new PRJCascadeBo();
        cascadeBo.setBo(bo);
        cascadeBo.setParentBo(parentBo);
        cascadeBo.setEffectRange(part.getEffectRange());
        cascadeBo.getPrjMasterBoList().add(part);
        return cascadeBo;
    }

    /**
     * 失效日期不早于minDate的历史版本
     */
    private static DynamicObject[] queryVersions(String entity, String fields, long bo, Date minDate) {
        // Reads non-current versions of one bo and returns them ordered by bsed.
        QFilter filter = new QFilter("boid", "=", bo);
        filter.and("iscurrentversion", "=", "0");
        filter.and("bsled", ">=", minDate);
        return new HRBaseServiceHelper(entity).queryOriginalArray(fields, new QFilter[]{filter}, "bsed");
    }
}
