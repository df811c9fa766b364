/*
 * Applies a confirmed change to a batch of project-team records: either an info change or a parent
 * change, chosen by the operation type given to the constructor. Callers set the records and
 * optionally an event id, then call init and then change. The chosen strategy builds the new
 * versions to save, and change stamps creation data on them. It syncs matching org-team rows, then
 * writes history versions in two groups split by end date and merges the two responses. The inner
 * strategy classes read prjOrgs and prjBoSet from the outer instance, so init must run before
 * change.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.projectgroup.bean.cascade.PRJMasterBo;
import kd.hr.haos.business.service.projectgroup.cascade.ParentChangeCascadeService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class ProjectGroupChangeService extends AbstractProjectGroupDataService {
    /**
     * Optional. saveHis passes it to the history call only when it is non-null and non-zero, while
     * saveOtHis hands it to the batch sync model as it is.
     */
    private Long eventId;
    private DynamicObject[] prjOrgs;
    private OpParam opParam;
    /**
     * Strategy fixed at construction; change and saveOtHis call into it, and it reads prjOrgs,
     * prjBoSet and the inherited idCreator of this instance.
     */
    private PrjOrgChangeProcessable changeService;
    /**
     * The boids of the records in this batch, filled by init. A version whose boid is here belongs
     * to the batch itself; any other version was pulled in by cascade.
     */
    private Set<Long> prjBoSet;

    public ProjectGroupChangeService(OpParam opParam) {
        this.opParam = opParam;
        // Only these two operation types are accepted, and any other throws here, so an instance
        // never exists without a strategy.
        switch (opParam.getOpType()) {
            case "donothing_confirmchangeinfo":
                changeService = new ChangeInfoService();
                break;
            case "donothing_confirmchangeparent":
                changeService = new changeParentService();
                break;
            default:
                throw new RuntimeException("no supported type");
        }
    }

    @Override
    public void init() {
        super.init();
        // The set is built before any id is replaced, though it reads only boid, which init leaves
        // unchanged.
        prjBoSet = Arrays.stream(prjOrgs).map(prjOrg -> prjOrg.getLong("boid")).collect(Collectors.toSet());
        // Any input record whose id still equals its boid gets a fresh id in place, so after init
        // no record in the caller's array shares its id with its boid.
        Arrays.stream(prjOrgs)
                .filter(prjOrg -> prjOrg.getLong("id") == prjOrg.getLong("boid"))
                .forEach(prjOrg -> {
                    prjOrg.set("id", idCreator.getId());
                });
    }

    public HisResponse<BatchVersionChangeRespData> change() {
        List<DynamicObject> needSavePrjOrgList = changeService.createSavePrjOrgList();

        // groupingBy creates only the keys that occur, so getOrDefault supplies an empty list for
        // a missing side. For example, with three versions of which two have boids in prjBoSet,
        // the true list holds two and the false list holds one.
        Map<Boolean, List<DynamicObject>> isCurBatchVsPrjOrgList = needSavePrjOrgList.stream()
                .collect(Collectors.groupingBy(prjOrg -> prjBoSet.contains(prjOrg.getLong("boid"))));
        List<DynamicObject> needSaveCurBatchPrjOrgList = isCurBatchVsPrjOrgList.getOrDefault(true, Collections.emptyList());
        List<DynamicObject> needSave4CascadePrjOrgList = isCurBatchVsPrjOrgList.getOrDefault(false, Collections.emptyList());
        // Neither strategy overrides these two methods, so the interface defaults apply: batch
        // versions get only a createtime, and cascaded versions also get the fixed creator.
        changeService.setValueAfterCascade(needSaveCurBatchPrjOrgList);
        changeService.setValueForCascade(needSave4CascadePrjOrgList);

        // The org-team sync runs before the history save, and its response is discarded; only the
        // history response is returned.
        saveOtHis(needSavePrjOrgList);
        return savePjt(needSavePrjOrgList);
    }

    /**
     * Versions whose bsled equals the far-future date from getDate2999 are saved in one history
     * call and all others in a second one, each call carrying a single param object. With an empty
     * list both groups are absent, so merge receives two nulls and the method returns null.
     */
    private HisResponse<BatchVersionChangeRespData> savePjt(List<DynamicObject> needSavePrjOrgList) {
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        Function<DynamicObject[], Map<Boolean, List<DynamicObject>>> groupFunction = dyArr -> {
            if (dyArr.length == 0) {
                return Collections.emptyMap();
            }
            return Arrays.stream(dyArr).collect(Collectors.groupingBy(dy -> date2999.equals(dy.getDate("bsled")), Collectors.toList()));
        };

        DynamicObject[] hisDyns = needSavePrjOrgList.toArray(new DynamicObject[0]);
        Map<Boolean, List<DynamicObject>> is2999VsDyList = groupFunction.apply(hisDyns);
        HisResponse<BatchVersionChangeRespData> effectingRespDataHisResponse = null;
        HisResponse<BatchVersionChangeRespData> invalidRespDataHisResponse = null;
        List<DynamicObject> effectingList = is2999VsDyList.get(Boolean.TRUE);
        if (effectingList != null) {
            HisVersionParamBo prjOrgHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(
                    effectingList.toArray(new DynamicObject[0]), "haos_projteambaseinfo", true);
            List<HisVersionParamBo> listHisVersionParamBo = new ArrayList<>(1);
            listHisVersionParamBo.add(prjOrgHisVersionParam);
            effectingRespDataHisResponse = saveHis(listHisVersionParamBo);
        }

        List<DynamicObject> invalidList = is2999VsDyList.get(Boolean.FALSE);
        if (invalidList != null) {
            HisVersionParamBo prjOrgHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(
                    invalidList.toArray(new DynamicObject[0]), "haos_projteambaseinfo", true);
            List<HisVersionParamBo> listHisVersionParamBo = new ArrayList<>(1);
            listHisVersionParamBo.add(prjOrgHisVersionParam);
            invalidRespDataHisResponse = saveHis(listHisVersionParamBo);
        }
        return merge(effectingRespDataHisResponse, invalidRespDataHisResponse);
    }

    /**
     * When both responses exist, the new objects of the invalid response's first entry are
     * appended to those of the effecting response's first entry, and the effecting response is
     * returned. For example, 2 effecting objects plus 1 invalid object give 3. Nothing else from
     * the invalid response is kept.
     */
    private HisResponse<BatchVersionChangeRespData> merge(HisResponse<BatchVersionChangeRespData> effectingRespDataHisResponse, HisResponse<BatchVersionChangeRespData> invalidRespDataHisResponse) {
        if (effectingRespDataHisResponse == null) {
            return invalidRespDataHisResponse;
        }

        if (invalidRespDataHisResponse == null) {
            return effectingRespDataHisResponse;
        }

        DynamicObject[] effectingNewDynamicObjects = effectingRespDataHisResponse.getData().getVersionChangeRespDataList().get(0)
                .getNewDynamicObjects();
        DynamicObject[] invalidNewDynamicObjects = invalidRespDataHisResponse.getData().getVersionChangeRespDataList().get(0)
                .getNewDynamicObjects();
        effectingRespDataHisResponse.getData().getVersionChangeRespDataList()
                .get(0).setNewDynamicObjects(Stream.concat(Arrays.stream(effectingNewDynamicObjects), Arrays.stream(invalidNewDynamicObjects))
                        .toArray(DynamicObject[]::new));

        return effectingRespDataHisResponse;
    }

    private HisResponse<BatchVersionChangeRespData> saveOtHis(List<DynamicObject> needSavePrjOrgList) {

        HRBaseServiceHelper otClassifyHelper = new HRBaseServiceHelper("haos_otclassify");
        DynamicObject otClassifyDyn = otClassifyHelper.generateEmptyDynamicObject();
        // Only the id is set on the classify reference, and this one instance is shared by every
        // org-team row built below.
        otClassifyDyn.set("id", 1020L);

        // Each org-team row is built by copying the version's fields, then applying the type and
        // business-field sync.
        List<DynamicObject> saveOtList = needSavePrjOrgList.stream().map(prjOrg -> {
            DynamicObject newOt = OTQueryRepository.getInstance().genEmptyDy();
            HRDynamicObjectUtils.copy(prjOrg, newOt);
            OrgTeamSynService.getInstance().setOtType(newOt);
            new OrgTeamSynService().synOrgTeamBizFields(newOt, prjOrg, prjOtNumberPrefix);
            // Parent and id are set after the copy and the sync, so the row's parent is the
            // version's parentorg and its id equals the version's id whatever those steps wrote.
            newOt.set("parent", prjOrg.getDynamicObject("parentorg"));
            newOt.set("id", prjOrg.getLong("id"));
            newOt.set("otclassify", otClassifyDyn);
            return newOt;
        }).collect(Collectors.toList());

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setEventId(getEventId());
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        // The strategy adds either the info-change list or the parent-change list. Both are built
        // by createOrgTeam from the input records, not from the versions being saved.
        changeService.setBatchSynModel(batchSynModel);
        batchSynModel.setNewList(Collections.emptyList());
        batchSynModel.setSaveList(saveOtList);
        batchSynModel.setStrucrProjectId(AdminOrgConstants.PROJECT_TEAM);
        return orgTeamBatchSynService.syn();
    }

    /**
     * Builds one light org-team row per input record, holding only the listed fields. parentid is
     * taken from parentorg.id, and the effect range is copied by LocalDateRangeUtils.
     */
    private List<DynamicObject> createOrgTeam() {
        return Arrays.stream(prjOrgs).map(prjOrg -> {
            DynamicObject ot = OTQueryRepository.getInstance().
                    genEmptyDy(Arrays.asList("id", "boid", "parentid",
                            "bsed", "bsled", "structnumber",
                            "status", "enable", "initbatch",
                            "initdatasource", "initstatus", "billenable"));
            ot.set("id", prjOrg.getLong("id"));
            ot.set("boid", prjOrg.getLong("boid"));
            ot.set("parentid", prjOrg.getLong("parentorg.id"));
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
     * atomicTrans is set to false for every history call made here.
     */
    private HisResponse<BatchVersionChangeRespData> saveHis(List<HisVersionParamBo> hisVersionParamBoList) {
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        if (eventId != null && !eventId.equals(0L)) {
            hisVersionParamListBo.setEventId(eventId);
        }
        hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public DynamicObject[] getPrjOrgs() {
        return prjOrgs;
    }

    public void setPrjOrgs(DynamicObject[] prjOrgs) {
        this.prjOrgs = prjOrgs;
    }

    /**
     * Produces one new version per input record, each a full copy with a fresh id. sourcevid is
     * set explicitly from the input record after the copy.
     */
    private class ChangeInfoService implements PrjOrgChangeProcessable {

        @Override
        public void setBatchSynModel(BatchSynModel batchSynModel) {
            batchSynModel.setChgInfoList(createOrgTeam());
        }

        @Override
        public List<DynamicObject> createSavePrjOrgList() {
            return Arrays.stream(prjOrgs).map(prjOrg -> {
                DynamicObject newPrjOrg = PRJOrgRepository.getInstance().genEmptyDy();
                HRDynamicObjectUtils.copy(prjOrg, newPrjOrg);
                newPrjOrg.set("id", idCreator.getId());
                newPrjOrg.set("sourcevid", prjOrg.getLong("sourcevid"));
                return newPrjOrg;
            }).collect(Collectors.toList());
        }
    }

    /**
     * Runs the parent-change cascade over the input records and loads every affected version by
     * its vid. It then overlays the in-memory input records by id, so their edited values replace
     * the loaded rows when new versions are built.
     */
    private class changeParentService implements PrjOrgChangeProcessable {

        @Override
        public void setBatchSynModel(BatchSynModel batchSynModel) {
            batchSynModel.setChgParentList(createOrgTeam());
        }

        @Override
        public List<DynamicObject> createSavePrjOrgList() {
            ParentChangeCascadeService parentChangeCascadeService = new ParentChangeCascadeService();
            parentChangeCascadeService.setProjectOrgList(Arrays.asList(prjOrgs));
            CascadeResult cascadeResult = parentChangeCascadeService.getResult();
            Set<Long> prjOrgIdSet = cascadeResult.getBoVsPartCascadeBo().values().stream()
                    .flatMap(Collection::stream).map(PartBo::getVid).collect(Collectors.toSet());
            DynamicObject[] dbPrjOrgs = PRJOrgRepository.getInstance().loadByIds(prjOrgIdSet);
            Map<Long, DynamicObject> idVsPrjOrg = Arrays.stream(dbPrjOrgs).collect(Collectors.toMap(prjOrg -> prjOrg.getLong("id"), obj -> obj));
            Arrays.stream(prjOrgs).forEach(prjOrg -> idVsPrjOrg.put(prjOrg.getLong("id"), prjOrg));
            SceneVsCascadeResult sceneVsCascadeResult = new SceneVsCascadeResult();
            // Cascade entries are split by boid: those of this batch go to parentChgResult, and
            // every other boid goes to cascadeResult.
            cascadeResult.foreach((bo, partBoList) -> {
                if (prjBoSet.contains(bo)) {
                    sceneVsCascadeResult.parentChgResult.put(bo, partBoList);
                } else {
                    sceneVsCascadeResult.cascadeResult.put(bo, partBoList);
                }
            });
            List<DynamicObject> resultList = new ArrayList<>();
            // Versions of other business objects reached by the cascade become new rows, each with
            // a fresh id.
            List<DynamicObject> cascadePrjOrgList = sceneVsCascadeResult.cascadeResult.getBoVsPartCascadeBo().values().stream()
                    .flatMap(Collection::stream).map(partBo -> (PRJMasterBo) partBo).map(prjMasterBo -> createPrjOrgWithPrjMasterBo(idVsPrjOrg, prjMasterBo))
                    .peek(dy -> dy.set("id", idCreator.getId())).collect(Collectors.toList());

            List<DynamicObject> parentChgPrjOrgList = Arrays.stream(prjOrgs).map(prjOrg -> {
                long prjOrgBo = prjOrg.getLong("boid");
                // partBoList is read without a null check, so the cascade result is expected to
                // hold an entry for every boid of the batch.
                List<PartBo> partBoList = sceneVsCascadeResult.parentChgResult.get(prjOrgBo);
                LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(prjOrg);
                List<LocalDateRange> cascadeDateRangeList = partBoList.stream().map(PartBo::getEffectRange).collect(Collectors.toList());
                // The ranges left after subtracting the cascaded ranges from the record's effect
                // range each get their own full copy of the input record, with a fresh id and that
                // range.
                List<LocalDateRange> unCascadeDateRangeList = effectRange.subtract(cascadeDateRangeList);
                List<DynamicObject> parentChgCascadePrjOrgList = partBoList.stream().map(partBo -> (PRJMasterBo) partBo)
                        .map(prjMasterBo -> createPrjOrgWithPrjMasterBo(idVsPrjOrg, prjMasterBo))
                        .peek(dy -> dy.set("id", idCreator.getId()))
                        .collect(Collectors.toList());
                List<DynamicObject> parentChgNoCascadePrgOrgList = unCascadeDateRangeList.stream().map(dateRange -> {
                    DynamicObject newPrjOrg = PRJOrgRepository.getInstance().genEmptyDy();
                    HRDynamicObjectUtils.copy(prjOrg, newPrjOrg);
                    newPrjOrg.set("id", idCreator.getId());
                    LocalDateRangeUtils.setEffectRange(newPrjOrg, dateRange);
                    return newPrjOrg;
                }).collect(Collectors.toList());
                List<DynamicObject> result = new ArrayList<>();
                result.addAll(parentChgCascadePrjOrgList);
                result.addAll(parentChgNoCascadePrgOrgList);
                // The cascaded and uncascaded versions of one record are chained together by
                // sourcevid.
                setPartBoSourceVid(prjOrg, result);
                return result;
            }).flatMap(Collection::stream).collect(Collectors.toList());
            // Parent-change versions of the batch come first in the returned list, followed by the
            // versions of other business objects.
            resultList.addAll(parentChgPrjOrgList);
            resultList.addAll(cascadePrjOrgList);
            return resultList;
        }

        /**
         * Sorts the list in place by bsed, then chains the versions. With versions A, B and C in
         * bsed order, A gets the input record's sourcevid, B gets A's id and C gets B's id.
         */
        private void setPartBoSourceVid(DynamicObject prjOrg, List<DynamicObject> result) {
            long tmpSourceVid = 0L;
            result.sort(Comparator.comparing(dyn -> dyn.getDate("bsed")));
            for (int i = 0; i < result.size(); i++) {
                DynamicObject newPrjOrg = result.get(i);
                if (i == 0) {
                    newPrjOrg.set("sourcevid", prjOrg.getLong("sourcevid"));
                } else {
                    newPrjOrg.set("sourcevid", tmpSourceVid);
                }
                tmpSourceVid = newPrjOrg.getLong("id");
            }
        }
    }

    public OpParam getOpParam() {
        return opParam;
    }

    /**
     * setBatchSynModel and createSavePrjOrgList default to doing nothing, and both strategies
     * override them.
     */
    interface PrjOrgChangeProcessable {
        default void setBatchSynModel(BatchSynModel batchSynModel) {
        }

        default List<DynamicObject> createSavePrjOrgList() {
            return Collections.emptyList();
        }

        default void setValueAfterCascade(List<DynamicObject> needSaveCurBatchPrjOrgList) {
            Date now = new Date();
            needSaveCurBatchPrjOrgList.forEach(dy -> dy.set("createtime", now));
        }

        default void setValueForCascade(List<DynamicObject> needSave4CascadePrjOrgList) {
            Date now = new Date();
            // The creator is a bos_user object with only its id set, and this one instance is
            // shared by every cascaded version.
            DynamicObject administrator = BusinessDataServiceHelper.newDynamicObject("bos_user");
            administrator.set("id", 1);
            needSave4CascadePrjOrgList.forEach(dy -> {
                dy.set("createtime", now);
                dy.set("creator", administrator);
            });
        }
    }

    /**
     * Holds the two parts of one cascade result: the entries whose boid is in the current batch,
     * and all other entries.
     */
    static class SceneVsCascadeResult {
        CascadeResult parentChgResult = new CascadeResult();
        CascadeResult cascadeResult = new CascadeResult();
    }
}
