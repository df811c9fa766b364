/*
 * Disables project-team records and writes the result to history, then to the org-team rows. Each
 * record in pjtList is copied into a new version with a fresh id. That version is saved in one
 * history batch together with the disabling of the records' org-team cooperation relations. The
 * same versions are then mirrored into org-team rows through batch sync, and the project-team
 * versions the history call returns go to the change-event handler. Callers set pjtList, and
 * optionally eventId, before calling disable.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.util.BatchSynOtUtils;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public class ProjectGroupDisableService extends AbstractProjectGroupDataService {
    private long eventId;
    private IdCreator idCreator;
    List<DynamicObject> pjtList;

    public void disable() {
        // Base init runs on every disable call, before the inherited prjOtNumberPrefix is used
        // below.
        super.init();
        List<DynamicObject> toSavedPjtList = pjtList.stream().map(this::copyMasterData).peek(pjt -> pjt.set("id", getIdCreator().getId()))
                .collect(Collectors.toList());
        HisVersionParamBo pjtHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(
                toSavedPjtList.toArray(new DynamicObject[0]), "haos_projteambaseinfo", false);
        // Each boid maps to the bsed of its new version. If two records share a boid, toMap throws
        // IllegalStateException.
        Map<Long, Date> boVsEffectDate = toSavedPjtList.stream().collect(Collectors.toMap(pjt -> pjt.getLong("boid"), pjt -> pjt.getDate("bsed")));
        HisVersionParamBo coopRelHisVersionParamBo = AdminOrgOpService.getInstance().disableOrgTransaction(
                boVsEffectDate, "org", "haos_orgteamcooprel", null);
        HisVersionParamListBo hisParamList = new HisVersionParamListBo();
        hisParamList.setEventId(getEventId());
        List<HisVersionParamBo> hisParamBo = new ArrayList<>();
        hisParamList.setListHisVersionParamBo(hisParamBo);
        hisParamBo.add(pjtHisVersionParam);
        hisParamBo.add(coopRelHisVersionParamBo);
        HisResponse<BatchVersionChangeRespData> hisResponse
                = HisModelController.getInstance().batchHisVersionChange(hisParamList);

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setEventId(getEventId());
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        batchSynModel.setNewList(Collections.emptyList());
        batchSynModel.setStatusChgList(BatchSynOtUtils.createOt4Scene(toSavedPjtList));
        batchSynModel.setSaveList(BatchSynOtUtils.createOt4Save(toSavedPjtList, prjOtNumberPrefix));
        batchSynModel.setStrucrProjectId(AdminOrgConstants.PROJECT_TEAM);
        orgTeamBatchSynService.syn();

        // The response holds entries for both param objects. Empty or null arrays are dropped
        // first, so dys[0] can be read, and only arrays whose first object is a project-team
        // entity are kept.
        DynamicObject[] newDynamicObjects = hisResponse.getData()
                .getVersionChangeRespDataList().stream().map(VersionChangeRespData::getNewDynamicObjects)
                .filter(dys -> dys != null && dys.length != 0)
                .filter(dys -> "haos_projteambaseinfo".equals(dys[0].getDynamicObjectType().getName()))
                .flatMap(Arrays::stream).toArray(DynamicObject[]::new);
        ProjChangeEventService.handleChangeEventHis(false, newDynamicObjects);
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setPjtList(List<DynamicObject> pjtList) {
        this.pjtList = pjtList;
    }

    /**
     * Zero means unset. The first call draws an id and stores it, so the history save and the sync
     * share one event id.
     */
    private long getEventId() {
        if (eventId == 0L) {
            eventId = getIdCreator().getId();
        }
        return eventId;
    }

    private IdCreator getIdCreator() {
        if (idCreator == null) {
            idCreator = new IdCreator();
        }
        return idCreator;
    }
}
