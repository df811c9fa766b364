package kd.hr.haos.business.service.projectgroup.cascade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变更上级的级联计算：
 * 本批次的项目团队对应其跟随新上级的部分（vid为该行id）；
 * 其下级项目团队（逐级）在变更区间内的历史版本跟随变更后的上级，结果只含值发生变化的部分（vid为下级版本id）
 */
public class ParentChangeCascadeService {

    private List<DynamicObject> projectOrgList = Collections.emptyList();

    public void setProjectOrgList(List<DynamicObject> projectOrgList) {
        this.projectOrgList = projectOrgList;
    }

    public CascadeResult getResult() {
        PrjCascadeCalculator calculator = new PrjCascadeCalculator(projectOrgList);
        CascadeResult result = new CascadeResult();
        // 各项目团队变更后在变更区间内的值，供下级跟随
        Map<Long, List<PRJMasterBo>> boVsEffectiveParts = new HashMap<>();
        for (DynamicObject prjOrg : projectOrgList) {
            long bo = prjOrg.getLong("boid");
            result.put(bo, new ArrayList<PartBo>(calculator.getParts(prjOrg)));
            boVsEffectiveParts.put(bo, calculator.getEffectiveParts(prjOrg));
        }
        if (projectOrgList.isEmpty()) {
            return result;
        }
        Date minDate = projectOrgList.stream().map(prjOrg -> prjOrg.getDate("bsed")).min(Date::compareTo).orElse(null);
        Set<Long> visited = new HashSet<>(boVsEffectiveParts.keySet());
        Set<Long> parentBos = new HashSet<>(visited);
        while (!parentBos.isEmpty()) {
            DynamicObject[] children = queryChildVersions(parentBos, visited, minDate);
            Map<Long, List<DynamicObject>> boVsVersions = Arrays.stream(children)
                    .collect(Collectors.groupingBy(child -> child.getLong("boid")));
            Set<Long> nextParentBos = new HashSet<>();
            boVsVersions.forEach((bo, versions) -> {
                List<PRJMasterBo> effectiveParts = new ArrayList<>();
                List<PartBo> changedParts = new ArrayList<>();
                for (DynamicObject version : versions) {
                    List<PRJMasterBo> parentParts = boVsEffectiveParts.get(version.getLong("parentorg"));
                    PRJMasterBo original = PrjCascadeCalculator.createPart(version);
                    for (PRJMasterBo part : PrjCascadeCalculator.follow(version.getLong("id"), bo,
                            original.getEffectRange(), parentParts)) {
                        effectiveParts.add(part);
                        if (part.isChanged(original)) {
                            changedParts.add(part);
                        }
                    }
                }
                boVsEffectiveParts.put(bo, effectiveParts);
                if (!changedParts.isEmpty()) {
                    result.put(bo, changedParts);
                }
                nextParentBos.add(bo);
            });
            visited.addAll(nextParentBos);
            parentBos = nextParentBos;
        }
        return result;
    }

    /**
     * 上级为parentBos、失效日期不早于minDate的下级项目团队历史版本
     */
    private static DynamicObject[] queryChildVersions(Set<Long> parentBos, Set<Long> excludeBos, Date minDate) {
        QFilter filter = new QFilter("parentorg", "in", parentBos);
        filter.and("boid", "not in", excludeBos);
        filter.and("iscurrentversion", "=", "0");
        filter.and("bsled", ">=", minDate);
        return new HRBaseServiceHelper(PrjCascadeCalculator.PRJ_ENTITY).queryOriginalArray(
                "id, boid, parentorg, bsed, bsled, belongadminorg.id, rootprojectteam.id, org.id", new QFilter[]{filter});
    }
}
