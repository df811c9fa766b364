/*
 * Computes the cascade after project teams change parent. The batch rows seed a calculator, then
 * descendant history versions are fetched one level at a time and added as followers of their own
 * parents. setProjectOrgList must come before getResult; with the default empty list the loop
 * never runs and the result is built from nothing.
 */
package kd.hr.haos.business.service.projectgroup.cascade;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变更上级的级联计算：
 * 本批次的项目团队对应其跟随新上级后变化的部分（vid为该行id）；
 * 其下级项目团队（逐级）在变更区间内的历史版本跟随变更后的上级，结果只含值发生变化的部分（vid为下级版本id）
 */
public class ParentChangeCascadeService {

    private List<DynamicObject> projectOrgList = Collections.emptyList();

    public void setProjectOrgList(List<DynamicObject> projectOrgList) {
        this.projectOrgList = projectOrgList;
    }

    public CascadeResult getResult() {
        PrjCascadeCalculator calculator = new PrjCascadeCalculator(projectOrgList);
        // Earliest start date in the batch; child versions ending before it are left out of the
        // queries. It is null only for an empty list, in which case the loop below never runs.
        Date minDate = projectOrgList.stream().map(prjOrg -> prjOrg.getDate("bsed")).min(Date::compareTo).orElse(null);
        // Bos already in the calculator; excluding them from later queries keeps a bo from being
        // added twice and makes the walk end even if parent links form a cycle.
        Set<Long> visited = projectOrgList.stream().map(prjOrg -> prjOrg.getLong("boid")).collect(Collectors.toSet());
        Set<Long> parentBos = new HashSet<>(visited);
        // Breadth-first walk: each pass queries the children of the previous level and makes them
        // the next level, stopping when a level has no children.
        while (!parentBos.isEmpty()) {
            DynamicObject[] children = queryChildVersions(parentBos, visited, minDate);
            // true makes each child version follow its own parentorg in the cascade.
            calculator.addVersions(children, true);
            parentBos = Arrays.stream(children).map(child -> child.getLong("boid")).collect(Collectors.toSet());
            visited.addAll(parentBos);
        }
        return calculator.getResult();
    }

    /**
     * 上级为parentBos、失效日期不早于minDate的下级项目团队历史版本
     */
    private static DynamicObject[] queryChildVersions(Set<Long> parentBos, Set<Long> excludeBos, Date minDate) {
        QFilter filter = new QFilter("parentorg", "in", parentBos);
        // Skips every bo already visited in an earlier level.
        filter.and("boid", "not in", excludeBos);
        filter.and("iscurrentversion", "=", "0");
        filter.and("bsled", ">=", minDate);
        return new HRBaseServiceHelper(PrjCascadeCalculator.PRJ_ENTITY).queryOriginalArray(
                PrjCascadeCalculator.PRJ_VERSION_FIELDS, new QFilter[]{filter});
    }
}
