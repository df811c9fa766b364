/*
 * Reads project-team versions and moves project teams to a new business unit when their owning
 * administrative organisation changes unit. changeByAdminOrgChangeOrg drives the move: it loads
 * the affected team versions and turns them into ProjectTeamBuBo records with toProjectTeamBuBo.
 * followParent then matches those records to each change and clips their effect ranges. Finally
 * the source versions are cloned with the new unit, submitted as history-version changes,
 * synchronised into the organisation-team structure and handed to the project-role service. The
 * class is reached through a lazily created shared instance and keeps no mutable state of its own.
 */
package kd.hr.haos.business.domain.service.impl.proteamgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.proteamgroup.mode.ProjectTeamBuBo;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.util.BatchSynOtUtils;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class ProjectTeamServiceImpl implements IProjectTeamService {

    /**
     * Holder class: the JVM builds INSTANCE only when getInstance first touches it, giving lazy,
     * thread-safe creation without explicit locking.
     */
    private static class ProjectTeamServiceInstance {
        private static ProjectTeamServiceImpl INSTANCE = new ProjectTeamServiceImpl();
    }

    public static ProjectTeamServiceImpl getInstance() {
        return ProjectTeamServiceImpl.ProjectTeamServiceInstance.INSTANCE;
    }

    /**
     * 根据项目团队ID查询项目团队信息
     *
     * @param proTeamIdList  -- 要查询的项目团队ID
     * @return 项目团队信息，ID为空时返回null
     */
    @Override
    public DynamicObject[] getProjectTeamInfoByIdList(List<Long> proTeamIdList) {
        // An empty id list yields null rather than an empty array, so callers must null-check; the
        // boid-based query below returns an empty array instead.
        if(ObjectUtils.isEmpty(proTeamIdList)) {
            return null;
        }
        PRJOrgRepository proTeamRepository = PRJOrgRepository.getInstance();
        String selectProTeamFields = "id,boid,name,number,bsed,bsled,rootprojectteam," +
                "projectname,projectidentify,simplename,parentorg," +
                "belongadminorg,establishmentdate,country,city,workplace,index,description,sourcevid";
        return proTeamRepository.getProTeamInfo(selectProTeamFields, proTeamIdList, null, null, "2");
    }

    @Override
    public DynamicObject[] getHisRootProjectTeamInfoByBoIdSet(Set<Long> proTeamBoIdSet) {
        if(ObjectUtils.isEmpty(proTeamBoIdSet)){
            return new DynamicObject[0];
        }
        PRJOrgRepository proTeamRepository = PRJOrgRepository.getInstance();
        String selectProTeamFields = "id,boid,bsed,bsled,name,number,projectname," +
                "rootprojectteam,projectidentify,sourcevid";
        // Rows are ordered by id descending, so among versions of the same boid the highest id
        // comes first.
        return proTeamRepository.getProTeamInfoByBoIdSet(selectProTeamFields, proTeamBoIdSet, false,null, "2"," id desc");
    }

    @Override
    public void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList) {
        // The admin-org set and the earliest effect date across all changes bound a single query
        // covering the whole batch; per-change matching happens later in followParent.
        Set<Long> adminOrgSet = projectTeamOrgChangeModelList.stream().map(ProjectTeamOrgChangeModel::getAdminOrgBo).collect(Collectors.toSet());
        List<Date> effectDateList = projectTeamOrgChangeModelList.stream().map(ProjectTeamOrgChangeModel::getEffectDate).collect(Collectors.toList());
        DynamicObject[] projectTeamDys = PRJOrgRepository.getInstance().queryProjectTeamWithSameAdOrg("id, boid, belongadminorg.id, org.id, bsed, bsled",
                adminOrgSet, LocalDateRangeUtils.getMinDate(effectDateList));
        List<ProjectTeamBuBo> projectTeamBuBoList = Arrays.stream(projectTeamDys).map(this::toProjectTeamBuBo).collect(Collectors.toList());
        // Grouping by owning admin org lets each change look up only the teams under its own
        // organisation.
        Map<Long, List<ProjectTeamBuBo>> adOrgVsPjtBuBo = projectTeamBuBoList.stream().collect(Collectors.groupingBy(ProjectTeamBuBo::getBelongAdminOrgId));
        List<ProjectTeamBuBo> toSaveProjectBoList = projectTeamOrgChangeModelList.stream()
                .map(followParent(adOrgVsPjtBuBo))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // When no team overlaps a change with a different unit there is nothing to save, so no
        // versioning, sync or role call is made.
        if (toSaveProjectBoList.size() == 0) {
            return;
        }
        Set<Long> pjtIdList = toSaveProjectBoList.stream().map(ProjectTeamBuBo::getVid).collect(Collectors.toSet());
        // The full version rows are reloaded by vid because the query above selected only a few
        // columns, while the new versions must copy every field.
        DynamicObject[] pjtHiss = PRJOrgRepository.getInstance().loadByIds(pjtIdList);
        Map<Long, DynamicObject> vidVsPjtHis = Arrays.stream(pjtHiss).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        IdCreator idCreator = new IdCreator();
        DynamicObjectType orgDyType = EntityMetadataCache.getSubDataEntityType("bos_org", Collections.singletonList("id"));

        // Each new version is a full copy of its source row with org replaced, the clipped effect
        // range applied and a fresh id from IdCreator; the org reference carries only its id.
        List<DynamicObject> toSavePjtDyList = toSaveProjectBoList.stream().map(projectTeamBuBo -> {
            DynamicObject pjtHis = vidVsPjtHis.get(projectTeamBuBo.getVid());
            DynamicObject newPjt = new DynamicObject(pjtHis.getDynamicObjectType());
            HRDynamicObjectUtils.copy(pjtHis, newPjt);
            DynamicObject org = new DynamicObject(orgDyType);
            org.set("id", projectTeamBuBo.getBuId());
            newPjt.set("org", org);
            LocalDateRangeUtils.setEffectRange(newPjt, projectTeamBuBo.getEffectRange());
            newPjt.set("id", idCreator.getId());
            return newPjt;
        }).collect(Collectors.toList());

        HisVersionParamListBo hisParamList = new HisVersionParamListBo();
        List<HisVersionParamBo> hisParamBo = new ArrayList<>();
        hisParamList.setListHisVersionParamBo(hisParamBo);

        // A single parameter block for entity haos_projteambaseinfo carries all new versions, so
        // the response read below at index 0 is the one for this block.
        HisVersionParamBo pjtHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(toSavePjtDyList.toArray(new DynamicObject[0]), "haos_projteambaseinfo", false);
        hisParamBo.add(pjtHisVersionParam);
        HisResponse<BatchVersionChangeRespData> hisResponse = HisModelController.getInstance().batchHisVersionChange(hisParamList);

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setNewList(Collections.emptyList());
        // The new list stays empty, and the save list is built from the same rows that were sent
        // for versioning.
        batchSynModel.setSaveList(BatchSynOtUtils.createOt4Save(toSavePjtDyList, OrgTeamSynService.getNumberByPrefixId(1020L)));
        batchSynModel.setStrucrProjectId(1020L);
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        orgTeamBatchSynService.syn();

        // 只保留非首版本的项目团队
        List<DynamicObject> prjTeamList = Arrays.
                stream(hisResponse.getData().getVersionChangeRespDataList().get(0).getNewDynamicObjects())
                .filter(prjTeam -> prjTeam.getLong("id") != prjTeam.getLong("boid"))
                .collect(Collectors.toList());
        // This call runs after versioning and sync, passing the role service the later versions
        // returned by the history change.
        HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "changeProjectRoleOrg", new Object[]{prjTeamList});
    }

    /**
     * For one change, takes the teams of its admin org and keeps those whose effect range overlaps
     * the change's and whose unit id differs from the change's unit. It returns copies carrying
     * the change's unit and the intersection of both ranges. Example: a team effective on days
     * 1–100 and a change effective on days 50–200 give a copy effective on days 50–100 under the
     * new unit. The copies leave the records in the grouped map untouched.
     */
    private Function<ProjectTeamOrgChangeModel, List<ProjectTeamBuBo>> followParent(Map<Long, List<ProjectTeamBuBo>> adOrgVsPjtBuBo) {
        return projectTeamOrgChangeModel -> {
            long adminOrgBo = projectTeamOrgChangeModel.getAdminOrgBo();
            List<ProjectTeamBuBo> projectTeamBuBoList = adOrgVsPjtBuBo.getOrDefault(adminOrgBo, Collections.emptyList());
            return projectTeamBuBoList.stream()
                    .filter(projectTeamBuBo -> projectTeamBuBo.getEffectRange().overlaps(projectTeamOrgChangeModel.getEffectRange()))
                    .filter(projectTeamBuBo -> projectTeamBuBo.getBuId() != projectTeamOrgChangeModel.getBuId())
                    .map(projectTeamBuBo -> {
                        ProjectTeamBuBo copy = new ProjectTeamBuBo();
                        ProjectTeamBuBo.copy(projectTeamBuBo, copy);
                        copy.setBuId(projectTeamOrgChangeModel.getBuId());
                        copy.setEffectRange(projectTeamOrgChangeModel.getEffectRange().intersection(copy.getEffectRange()));
                        return copy;
                    }).collect(Collectors.toList());
        };
    }

    /**
     * Maps a query row to a ProjectTeamBuBo: vid is the version row id used later to reload the
     * full row, buId is the current org, and belongAdminOrgId is the grouping key.
     */
    private ProjectTeamBuBo toProjectTeamBuBo(DynamicObject pjtDy) {
        ProjectTeamBuBo projectTeamBuBo = new ProjectTeamBuBo();
        projectTeamBuBo.setBelongAdminOrgId(pjtDy.getLong("belongadminorg.id"));
        projectTeamBuBo.setBo(pjtDy.getLong("boid"));
        projectTeamBuBo.setEffectRange(LocalDateRangeUtils.getEffectRange(pjtDy));
        projectTeamBuBo.setVid(pjtDy.getLong("id"));
        projectTeamBuBo.setBuId(pjtDy.getLong("org.id"));
        return projectTeamBuBo;
    }
}
