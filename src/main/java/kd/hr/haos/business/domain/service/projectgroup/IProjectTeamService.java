package kd.hr.haos.business.domain.service.projectgroup;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;

/**
 * 项目团队领域服务
 */
public interface IProjectTeamService {

    /**
     * 根据项目团队版本id查询项目团队信息
     */
    DynamicObject[] getProjectTeamInfoByIdList(List<Long> proTeamIdList);

    /**
     * 根据根项目团队boid查询其历史版本
     */
    DynamicObject[] getHisRootProjectTeamInfoByBoIdSet(Set<Long> proTeamBoIdSet);

    /**
     * 行政组织业务单元变化时，所属项目团队跟随变化
     */
    void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList);
}
