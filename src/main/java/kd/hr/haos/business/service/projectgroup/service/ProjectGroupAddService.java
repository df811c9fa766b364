/*
 * Adds new project groups and everything that hangs off them, all through save(), which must run
 * in its fixed order because each step reads fields set by the one before. init stamps every input
 * row with a fresh id and the open-ended end date, and maps each boid to a first-version id. The
 * cascade step splits each row's effective range into dated versions held in toSavePjtOrgList.
 * savePjt writes those versions through the history model, synOT mirrors them into org-team
 * structures, and saveCoopRel writes cooperation relations. Finally, change events are recorded
 * from the versions the history interface returned.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.adminorg.teamcoop.OrgTeamCoopRelService;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.business.service.projectgroup.cascade.AddCascadeService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 项目组新增
 */
public class ProjectGroupAddService extends AbstractProjectGroupDataService {

    private static final Log LOGGER = LogFactory.getLog(ProjectGroupAddService.class);
    //待保存的项目组（版本新增数据，多版本数据分开存放）
    private List<DynamicObject> pjtOrgList;
    //待保存的项目组（修改数据库表的最终版本）
    private List<DynamicObject> toSavePjtOrgList;

    private static final OrgTeamBasicInfoBO PRJ_ORG_TEAM_BASIC_INFO_BO = OrgTeamSynService.PRJ_ORG_TEAM_BASIC_INFO_BO;
    //项目组虚拟组织结构number前缀
    private String prjOtNumberPrefix;
    /**
     * Passed with every history-model call and the org-team sync, so all writes from one save
     * share it; it stays 0 unless setEventId is called before save.
     */
    private long eventId;
    /**
     * End date marking a version as current; set in init and compared with equals to split the
     * current versions from closed ones.
     */
    private Date date2999;
    //boid -> first version id
    private Map<Long /*boid*/, Long /*first version id*/> boIdVsId;
    /**
     * Filled only when savePjt writes current versions; saveChangeTransaction acts only if it is
     * non-empty.
     */
    private List<DynamicObject> newPjtDataAfterCallHisInterface;

    public void save() {
        init();
        //计算级联
        cascadeCalculate();
        //保存
        savePjt();
        //同步组织机构
        synOT();
        //保存与其他机构协作关系
        saveCoopRel();
        //更新变动事务
        saveChangeTransaction();
    }

    /**
     * 计算级联
     */
    private void cascadeCalculate() {
        // The cascade is computed from the input rows after init has given them ids and open end
        // dates.
        AddCascadeService addCascadeService = new AddCascadeService(pjtOrgList);
        //计算级联
        CascadeResult cascadeResult = addCascadeService.getResult();
        //需要保存的项目组实体
        List<DynamicObject> newPrjOrgByCascadeResultList = createVersionByCascade(cascadeResult);
        // Must run before savePjt, which looks up first-version ids by the current versions' id,
        // which now holds the boid.
        beforeSaveProjectOrg(newPrjOrgByCascadeResultList);
        //修改数据库表的最终版本
        this.toSavePjtOrgList = newPrjOrgByCascadeResultList;
    }

    /**
     * 变更事务
     */
    private void saveChangeTransaction() {
        // 保存项目组变更事务
        if (!CollectionUtils.isEmpty(newPjtDataAfterCallHisInterface)) {
            // Only the versions returned by the history interface for current rows are passed, not
            // the closed ones.
            ProjChangeEventService.handleChangeEventHis(false,
                newPjtDataAfterCallHisInterface.toArray(new DynamicObject[0]));
        }
    }

    @Override
    void init() {
        super.init();
        // The same id, 1020, is used as the org-team classification in synOT, so the number prefix
        // and classification come from one source.
        this.prjOtNumberPrefix = OrgTeamSynService.getNumberByPrefixId(1020L);

        // 获取2999
        this.date2999= new HisEffDateCommonService().getDate2999(null);

        // 预置id，OT服务用到
        pjtOrgList.forEach(dy -> {
            dy.set("bsled", date2999);
            // These ids key the idVsDy map in createVersionByCascade and become the structure ids
            // in createOrgTeam.
            dy.set("id", idCreator.getId());
        });
        // Must run after ids are set, because it draws first-version ids from the same idCreator.
        initBoVsId();
    }

    /**
     * 保存项目组数据
     */
    private void savePjt() {
        // 级联计算后，日期可能有生效日期和失效日期，所以需要分开
        List<DynamicObject> effectingDys = toSavePjtOrgList.stream()
                .filter(dy -> date2999.equals(dy.getDate("bsled")))
                .collect(Collectors.toList());

        if (kd.bos.util.CollectionUtils.isNotEmpty(effectingDys)) {
            // 保存生效的
            HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();

            HisVersionParamBo effectingVersionParam = AdminOrgHisServiceHelper.getHisVersionParam(effectingDys.toArray(new DynamicObject[0]),
                    "haos_projteambaseinfo", false);
            // After beforeSaveProjectOrg, the id of a current version holds the former boid, so
            // this finds the first-version id stored per boid; each such id must already be a key
            // in boIdVsId.
            long[] firstIdArr = effectingDys.stream().mapToLong(dy -> boIdVsId.get(dy.getLong("id"))).toArray();
            effectingVersionParam.setFirstVersionIds(firstIdArr);

            hisVersionParamListBo.setListHisVersionParamBo(Collections.singletonList(effectingVersionParam));
            hisVersionParamListBo.setEventId(this.getEventId());
            HisResponse<BatchVersionChangeRespData> respDataHisResponse = HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);

            // 记录接口返回的新版本数据
            this.newPjtDataAfterCallHisInterface = respDataHisResponse.getData().getVersionChangeRespDataList()
                    .stream().map(VersionChangeRespData::getNewDynamicObjects)
                    .flatMap(Arrays::stream)
                    .collect(Collectors.toList());
        }
        // 非生效日期的版本单独保存
        List<DynamicObject> invalidDys = toSavePjtOrgList.stream()
                .filter(dy -> !date2999.equals(dy.getDate("bsled")))
                .collect(Collectors.toList());

        // Closed versions go in a second batch without first-version ids, and the response is not
        // kept, so they add no change events.
        if (kd.bos.util.CollectionUtils.isNotEmpty(invalidDys)) {
            // 保存失效的
            HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();

            HisVersionParamBo invalidVersionParam = AdminOrgHisServiceHelper.getHisVersionParam(invalidDys.toArray(new DynamicObject[0]),
                    "haos_projteambaseinfo", false);

            hisVersionParamListBo.setListHisVersionParamBo(Collections.singletonList(invalidVersionParam));
            hisVersionParamListBo.setEventId(this.getEventId());
            HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
        }
    }

    /**
     * Relations are built from the original input rows, not the cascaded versions, and are written
     * as new history data under the same event id.
     */
    private void saveCoopRel() {
        ProjectGroupBaseService projectGroupBaseService = new ProjectGroupBaseService();
        Map<Long, List<TeamCoopRelBO>> orgCoopRelBOMap = projectGroupBaseService
                .getBatchOrgCoopRelBOMapByBo(pjtOrgList.toArray(new DynamicObject[0]));
        OrgTeamCoopRelService coopRelService = OrgTeamCoopRelService.getInstance();
        HisVersionParamBo teamCoopRelHisParam = coopRelService.buildAddNewHisParam(orgCoopRelBOMap);

        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setListHisVersionParamBo(Collections.singletonList(teamCoopRelHisParam));
        hisVersionParamListBo.setEventId(this.getEventId());
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * Only versions ending on the open date are rewritten; closed versions keep their generated id
     * and their boid.
     */
    private void beforeSaveProjectOrg(List<DynamicObject> newPrjOrgByCascadeResultList) {
        // 2999的版本以boid作为id
        newPrjOrgByCascadeResultList.stream().filter(dy -> date2999.equals(dy.getDate("bsled")))
                .forEach(dy -> {
                    dy.set("id", dy.get("boid"));
                    dy.set("boid", null);
                });
    }

    /**
     * OT同步
     */
    private void synOT() {
        HRBaseServiceHelper otClassifyHelper = new HRBaseServiceHelper("haos_otclassify");
        DynamicObject otClassifyDyn = otClassifyHelper.generateEmptyDynamicObject();
        otClassifyDyn.set("id", 1020L);

        // One org-team row is built per saved version, taking that version's id, its parent org
        // and the prefixed number.
        List<DynamicObject> saveOtList = toSavePjtOrgList.stream().map(prjOrg -> {
            DynamicObject newOt = OTQueryRepository.getInstance().genEmptyDy();
            HRDynamicObjectUtils.copy(prjOrg, newOt);
            OrgTeamSynService.getInstance().setOtType(newOt);
            OrgTeamSynService orgTeamSynService = new OrgTeamSynService();
            orgTeamSynService.synOrgTeamBizFields(newOt, prjOrg, this.prjOtNumberPrefix);
            newOt.set("parent", prjOrg.getDynamicObject("parentorg"));
            newOt.set("id", prjOrg.getLong("id"));
            newOt.set("otclassify", otClassifyDyn);
            return newOt;
        }).collect(Collectors.toList());

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setEventId(this.getEventId());
        // The model is handed over before it is filled; syn() is called only after every field
        // below has been set.
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        batchSynModel.setNewList(createOrgTeam(pjtOrgList));
        // toMap throws IllegalStateException if two input rows share a boid, so boids must be
        // unique in one save.
        batchSynModel.setNewOtBoVsStructBo(pjtOrgList.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> idCreator.getId())));
        batchSynModel.setSaveList(saveOtList);
        // The same boid-to-first-version map used for the project versions is passed on, so
        // org-team and project data share first-version ids.
        batchSynModel.setFirstVersionMap(createFirstVersionMap());
        batchSynModel.setStrucrProjectId(AdminOrgConstants.PROJECT_TEAM);
        orgTeamBatchSynService.syn();
    }

    /**
     * Builds every version for each input row. The parts the cascade covers come from
     * createPrjOrgWithPrjMasterBo. Whatever the effective range leaves after subtracting those
     * parts becomes copies of the input row. For example, if the cascade covers only the later
     * part of the range, the earlier part left by subtract gets its own copy with a new id.
     */
    private List<DynamicObject> createVersionByCascade(CascadeResult cascadeResult) {
        Map<Long, DynamicObject> idVsDy = pjtOrgList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        return pjtOrgList.stream().map(prjOrg -> {
            List<DynamicObject> result = new ArrayList<>();
            // 获取级联结果
            List<PartBo> partBoList = cascadeResult.get(prjOrg.getLong("boid"));
            // 获取项目的有效期
            LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(prjOrg);

            // 有联动的区间按级联结果生成项目组数据
            List<DynamicObject> newPrjOrgListWithCascade = partBoList.stream().map(partBo -> (PRJMasterBo) partBo)
                    .map(partBo -> createPrjOrgWithPrjMasterBo(idVsDy, partBo))
                    .collect(Collectors.toList());

            List<LocalDateRange> cascadeDateRangeList = partBoList.stream().map(PartBo::getEffectRange).collect(Collectors.toList());
            // 剩余没有联动的区间全部新建数据
            List<LocalDateRange> unCascadeDateRangeList = effectRange.subtract(cascadeDateRangeList);
            List<DynamicObject> newPrjOrgListWithOutCascade = unCascadeDateRangeList.stream()
                    .map(dateRange -> {
                        // Copies are taken from the input row found by its init-time id, so they
                        // keep its boid and fields; only the id and effective range change.
                        DynamicObject original = idVsDy.get(prjOrg.getLong("id"));
                        DynamicObject copy = new DynamicObject(original.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(original, copy);
                        copy.set("id", idCreator.getId());
                        LocalDateRangeUtils.setEffectRange(copy, dateRange);
                        return copy;
                    }).collect(Collectors.toList());
            result.addAll(newPrjOrgListWithCascade);
            result.addAll(newPrjOrgListWithOutCascade);
            return result;
        }).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Builds one structure row per input row, not per version, using the id set in init and the
     * parent org's id as parentid.
     */
    private List<DynamicObject> createOrgTeam(List<DynamicObject> pjtOrgList) {
        return pjtOrgList.stream().map(prjOrg -> {
            DynamicObject ot = OTQueryRepository.getInstance().genEmptyDy(Arrays.asList(
                    "id", "boid", "parentid",
                    "bsed", "bsled", "structnumber",
                    "status", "enable", "initbatch",
                    "initdatasource", "initstatus"));
            ot.set("id", prjOrg.getLong("id"));
            ot.set("boid", prjOrg.getLong("boid"));
            ot.set("parentid", prjOrg.getLong("parentorg.id"));

            // Copies the effective range of the input row, which init left ending on the open
            // date.
            LocalDateRangeUtils.synEffectRange(prjOrg, ot);

            ot.set("structnumber", prjOrg.get("structnumber"));
            ot.set("status", prjOrg.get("status"));
            ot.set("enable", prjOrg.get("enable"));
            ot.set("initstatus", prjOrg.get("initstatus"));
            ot.set("initbatch", prjOrg.get("initbatch"));
            ot.set("initdatasource", prjOrg.get("initdatasource"));

            return ot;
        }).collect(Collectors.toList());
    }

    /**
     * 初始化boid与首版本id的对应关系
     */
    private void initBoVsId() {
        // A map supplied through setBoIdVsId is used and extended in place rather than replaced.
        if (this.boIdVsId == null) {
            this.boIdVsId = new HashMap<>();
        }
        this.pjtOrgList.forEach(dy -> {
            // putIfAbsent keeps a first-version id the caller already supplied for a boid; a
            // repeated boid reuses the first id generated.
            Long aLong = this.boIdVsId.putIfAbsent(dy.getLong("boid"), idCreator.getId());
        });
    }

    /**
     * Returns the live map, so the org-team sync sees the same entries savePjt used.
     */
    private Map<Long, Long> createFirstVersionMap() {
        return this.boIdVsId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Optional; it must be called before save to take effect, and the map given is mutated by
     * initBoVsId.
     */
    public void setBoIdVsId(Map<Long, Long> boIdVsId) {
        this.boIdVsId = boIdVsId;
    }

    /**
     * Required before save; init, the cascade, the org-team sync and the cooperation relations all
     * read this list, and init modifies its rows.
     */
    public void setPjtOrgList(List<DynamicObject> pjtOrgList) {
        this.pjtOrgList = pjtOrgList;
    }
}
