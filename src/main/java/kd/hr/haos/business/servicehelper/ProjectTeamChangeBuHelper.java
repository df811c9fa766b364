/*
 * Pushes business-unit changes of one administrative organization on to project teams. Both update
 * overloads load versions of that organization by its boid, either every history version or the
 * versions the repository returns for a given effective date. They turn each version row into a
 * ProjectTeamOrgChangeModel and hand the whole list to the project team service in a single call.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.service.impl.proteamgroup.ProjectTeamServiceImpl;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;

/**
 * @description 项目组主数据BU变化的helper
 */
public class ProjectTeamChangeBuHelper {

    public void update(long adminOrgBo) {
        // The selected fields are exactly the ones createProjectTeamOrgChangeModel reads, so any
        // field it starts to read must be added to this list.
        DynamicObject[] adminOrgs = AdOrgRepository.getInstance().queryAllHisOriginalArrayByBo(
                "id, boid, bsed, bsled, org.id",
                Collections.singleton(adminOrgBo));

        List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList = Arrays.stream(adminOrgs)
                .map(this::createProjectTeamOrgChangeModel)
                .collect(Collectors.toList());

        IProjectTeamService projectTeamService = new ProjectTeamServiceImpl();
        // The list goes over in one call even when the query found no versions, in which case it
        // is empty.
        projectTeamService.changeByAdminOrgChangeOrg(projectTeamOrgChangeModelList);
    }

    public void update(long adminOrgBo, Date bsed) {
        // Same field list as the all-history overload; only the version selection differs,
        // narrowed by the effective date bsed.
        DynamicObject[] adminOrgs = AdOrgRepository.getInstance().queryOriginalByBoAndEffectData(
                "id, boid, bsed, bsled, org.id",
                Collections.singleton(adminOrgBo),
                bsed);

        List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList = Arrays.stream(adminOrgs)
                .map(this::createProjectTeamOrgChangeModel)
                .collect(Collectors.toList());

        IProjectTeamService projectTeamService = new ProjectTeamServiceImpl();
        projectTeamService.changeByAdminOrgChangeOrg(projectTeamOrgChangeModelList);
    }

    /**
     * One model per version row: boid as the admin org, org.id as the business unit, bsed as the
     * effect date, and a range that LocalDateRangeUtils derives from the same row.
     */
    private ProjectTeamOrgChangeModel createProjectTeamOrgChangeModel(DynamicObject adminOrg) {
        ProjectTeamOrgChangeModel projectTeamOrgChangeModel = new ProjectTeamOrgChangeModel();
        projectTeamOrgChangeModel.setAdminOrgBo(adminOrg.getLong("boid"));
        projectTeamOrgChangeModel.setBuId(adminOrg.getLong("org.id"));
        projectTeamOrgChangeModel.setEffectDate(adminOrg.getDate("bsed"));
        projectTeamOrgChangeModel.setEffectRange(LocalDateRangeUtils.getEffectRange(adminOrg));
        return projectTeamOrgChangeModel;
    }

}
