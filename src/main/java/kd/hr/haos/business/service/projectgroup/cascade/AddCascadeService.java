/*
 * Runs the project-team cascade for newly added rows by passing the list to a new
 * PrjCascadeCalculator; each getResult call builds a fresh calculator and so repeats its version
 * queries.
 */
package kd.hr.haos.business.service.projectgroup.cascade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.CascadeResult;

/**
 * 新增项目团队的级联计算：每个项目团队（boid）对应其跟随上级组织后变化的部分（PRJMasterBo，vid为该行id），
 * 上级组织没有版本的区间不产生部分
 */
public class AddCascadeService {

    private final List<DynamicObject> projectOrgList;

    public AddCascadeService(List<DynamicObject> projectOrgList) {
        this.projectOrgList = projectOrgList;
    }

    public CascadeResult getResult() {
        return new PrjCascadeCalculator(projectOrgList).getResult();
    }
}
