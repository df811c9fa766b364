/*
 * Turns a batch sync model of org team versions into one history-model request. Team versions are
 * split into current and past versions, and structures of new teams are built top-down under the
 * model's structure project. Structures of teams whose parent, info or status changed are rebuilt
 * and cut along the saved team versions. syn submits team, new-structure and changed-structure
 * parameters together in one non-atomic batch, while synOnlyStruct submits only the new
 * structures. setBatchSynModel must be called first, because every step reads the model.
 */
package kd.hr.haos.business.service.orgteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.util.HAOSDynamicObjectUtil;
import kd.hr.haos.business.service.orgteam.model.OtCascadeBo;
import kd.hr.haos.business.service.orgteam.model.OtStructBo;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.OtherStructSplitUtil;
import kd.hr.haos.business.util.cascade.MultiVersionTree;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.DyCollectors;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 组织团队批量同步：按同步模型保存团队版本，并新建/修订其结构
 */
public class OrgTeamBatchSynService {

    private static final String OT_ENTITY = "haos_adminorgteam";

    private static final String STRUCT_ENTITY = "haos_adminorgstructure";

    private BatchSynModel batchSynModel;

    /**
     * Instance-level source of fresh ids for new structure records and for the first-version ids
     * of current structures.
     */
    private final IdCreator idCreator = new IdCreator();

    /**
     * Must be set before syn or synOnlyStruct; the model is held by reference.
     */
    public void setBatchSynModel(BatchSynModel batchSynModel) {
        this.batchSynModel = batchSynModel;
    }

    /**
     * 同步团队版本及其结构：保存团队版本，新团队建结构，上级变更/信息变更/状态变更的团队修订其在结构项目下的结构
     */
    public HisResponse<BatchVersionChangeRespData> syn() {
        List<HisVersionParamBo> paramBoList = new ArrayList<>(4);
        paramBoList.addAll(buildOtParamBoList(getList(batchSynModel.getSaveList())));
        paramBoList.addAll(buildStructParamBoList(buildNewStructList()));
        // Status-change structures join the same list, so all revised structures go into a single
        // structure parameter, and that parameter is added only when the list is not empty.
        List<DynamicObject> structList = buildChgStructList();
        structList.addAll(buildStatusChgStructList());
        if (!structList.isEmpty()) {
            paramBoList.add(buildParamBo(structList, STRUCT_ENTITY));
        }
        return batchHisVersionChange(paramBoList);
    }

    /**
     * 上级变更：变更团队及其下级的结构自变更日期起跟随新上级；信息变更：结构复制。结果按保存的团队版本切割
     */
    private List<DynamicObject> buildChgStructList() {
        List<DynamicObject> chgParentList = getList(batchSynModel.getChgParentList());
        List<DynamicObject> chgInfoList = getList(batchSynModel.getChgInfoList());
        List<DynamicObject> structList = new ArrayList<>(16);
        for (DynamicObject chgOt : chgParentList) {
            structList.addAll(buildParentChgStructList(chgOt));
        }
        for (DynamicObject chgOt : chgInfoList) {
            // Structures of the team under the model's project, loaded between the changed
            // version's bsed and bsled.
            DynamicObject[] hisStructs = OTStructRepository.getInstance().loadByOrgDateStructId(
                Collections.singleton(chgOt.getLong("boid")), chgOt.getDate("bsed"), chgOt.getDate("bsled"),
                batchSynModel.getStrucrProjectId());
            // Each copy keeps the loaded record's fields and stores the record's own id as
            // sourcevid.
            Arrays.stream(hisStructs).map(hisStruct -> copyStruct(hisStruct, hisStruct.getLong("id"))).forEach(structList::add);
        }
        // With nothing collected the split is skipped and the empty, modifiable list is returned,
        // which syn then appends to.
        if (structList.isEmpty()) {
            return structList;
        }
        // The util cuts the collected structures along the saved team versions and sets their team
        // history ids.
        return OtherStructSplitUtil.splitStructAndSetHisId(getList(batchSynModel.getSaveList()), structList);
    }

    /**
     * Rebuilds the structures of one team whose parent changed, together with its subtree, for the
     * range of the change. It loads the structures of the team and its new parent, points the
     * team's own records at the new parent within the range, and lets MultiVersionTree cascade new
     * long numbers downward. It then returns copies of the affected records cut to the cascaded
     * ranges, or an empty list when the team has no structure in the range.
     */
    private List<DynamicObject> buildParentChgStructList(DynamicObject chgOt) {
        long otBoId = chgOt.getLong("boid");
        long parentId = chgOt.getLong("parentid");
        Date startDate = chgOt.getDate("bsed");
        Date endDate = chgOt.getDate("bsled");
        long structProjectId = batchSynModel.getStrucrProjectId();
        DynamicObjectCollection col = OTStructRepository.getInstance().queryHisColByBoDate(
            new HashSet<>(Arrays.asList(otBoId, parentId)), startDate, endDate, structProjectId);
        // TRUE holds the team's own long numbers and FALSE the new parent's. groupingBy creates
        // only keys that occur, so with no parent structure get(FALSE) is null.
        Map<Boolean, Set<String>> booleanMap = col.stream().collect(Collectors.groupingBy(
            struct -> struct.getLong("orgteam.id") == otBoId,
            Collectors.mapping(struct -> struct.getString("structlongnumber"), Collectors.toSet())));
        if (CollectionUtils.isEmpty(booleanMap.get(Boolean.TRUE))) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection allStructCol = OTStructRepository.getInstance().queryHisColBySLN(
            booleanMap.get(Boolean.TRUE), booleanMap.get(Boolean.FALSE), startDate, endDate,
            Collections.singletonList(structProjectId));
        // 变更团队的结构：新上级，区间限定在变更版本内
        List<DynamicObject> chgStructList = allStructCol.stream().filter(struct -> struct.getLong("orgteam.id") == otBoId)
            .collect(Collectors.toList());
        // These are the same objects held in allStructCol, so the new parent and clamped dates set
        // here are what toCascadeBo reads below. Example: a record from day 10 to day 100 with a
        // change range of day 40 to day 60 becomes day 40 to day 60.
        chgStructList.forEach(struct -> {
            struct.set("parentorgteam.id", parentId);
            if (struct.getDate("bsed").compareTo(startDate) < 0) {
                struct.set("bsed", startDate);
            }
            if (struct.getDate("bsled").compareTo(endDate) > 0) {
                struct.set("bsled", endDate);
            }
        });
        List<OtCascadeBo> cascadeBoList = allStructCol.stream().map(this::toCascadeBo).collect(Collectors.toList());
        MultiVersionTree tree = MultiVersionTree.create(cascadeBoList);
        tree.traverse();
        CascadeResult result = tree.getResult();
        // 长编码未变的变更团队也要换上级
        if (CollectionUtils.isEmpty(result.get(otBoId))) {
            // Fallback to the team's own retargeted, clamped parts, so the team still gets records
            // under the new parent when the cascade returned none for it.
            result.put(otBoId, chgStructList.stream().map(this::toCascadeBo)
                .flatMap(cascadeBo -> cascadeBo.getOtStructBoList().stream()).collect(Collectors.toList()));
        }
        // Collects the vids of every part in the result, so the full source records can be loaded
        // once and copied per part.
        Set<Long> idSet = result.getBoVsPartCascadeBo().values().stream().flatMap(Collection::stream)
            .map(PartBo::getVid).collect(Collectors.toSet());
        Map<Long, DynamicObject> idVsStruct = Arrays.stream(OTStructRepository.getInstance().loadByIds(idSet))
            .collect(Collectors.toMap(struct -> struct.getLong("id"), struct -> struct));
        return result.getBoVsPartCascadeBo().entrySet().stream().flatMap(entry -> entry.getValue().stream().map(partBo -> {
            OtStructBo structBo = (OtStructBo) partBo;
            // The copy takes all fields of the source record with sourcevid set to its id; the
            // part's range, long number and level then override the copied values.
            DynamicObject newStruct = copyStruct(idVsStruct.get(structBo.getVid()), structBo.getVid());
            LocalDateRangeUtils.setEffectRange(newStruct, partBo.getEffectRange());
            newStruct.set("structlongnumber", structBo.getSLN());
            // Level is the segment count, so "A!B!C" gives 3.
            newStruct.set("level", structBo.getSLN().split("!").length);
            if (entry.getKey() == otBoId) {
                // Only the changed team gets the new parent record, and a parentId of 0 clears it;
                // subtree records keep the parent copied from their source.
                newStruct.set("parentorgteam", parentId == 0L ? null : HAOSDynamicObjectUtil.newDy(OT_ENTITY, parentId));
            }
            return newStruct;
        })).collect(Collectors.toList());
    }

    /**
     * Wraps one structure record as a cascade node holding a single part with the record id, range
     * and long number. The struct number is the last '!' segment, so "A!B!C" gives "C". The part
     * list is a modifiable ArrayList rather than the fixed-size singleton.
     */
    private OtCascadeBo toCascadeBo(DynamicObject struct) {
        String structLongNumber = struct.getString("structlongnumber");
        OtCascadeBo cascadeBo = new OtCascadeBo();
        cascadeBo.setBo(struct.getLong("orgteam.id"));
        cascadeBo.setParentBo(struct.getLong("parentorgteam.id"));
        cascadeBo.setEffectRange(LocalDateRangeUtils.getEffectRange(struct));
        cascadeBo.setStructNumber(structLongNumber.substring(structLongNumber.lastIndexOf('!') + 1));
        OtStructBo structBo = new OtStructBo();
        structBo.setVid(struct.getLong("id"));
        structBo.setEffectRange(cascadeBo.getEffectRange());
        structBo.setSLN(structLongNumber);
        cascadeBo.setOtStructBoList(new ArrayList<>(Collections.singletonList(structBo)));
        return cascadeBo;
    }

    /**
     * Copies every field of struct into a new record of the same type and stamps sourcevid with
     * the id the caller passes as its source.
     */
    private static DynamicObject copyStruct(DynamicObject struct, long sourceVid) {
        DynamicObject newStruct = new DynamicObject(struct.getDynamicObjectType());
        HRDynamicObjectUtils.copy(struct, newStruct);
        newStruct.set("sourcevid", sourceVid);
        return newStruct;
    }

    /**
     * 只新建结构：新团队(含需重建的下级)在结构项目下的结构
     */
    public HisResponse<BatchVersionChangeRespData> synOnlyStruct() {
        return batchHisVersionChange(buildStructParamBoList(buildNewStructList()));
    }

    /**
     * 团队版本：结束于2999的为当前版本，有首个版本id的作为新团队保存
     */
    private List<HisVersionParamBo> buildOtParamBoList(List<DynamicObject> otList) {
        if (otList.isEmpty()) {
            return Collections.emptyList();
        }
        Date bsled = OrgDateTimeUtil.BSLED;
        Map<Boolean, List<DynamicObject>> map = otList.stream()
            .collect(Collectors.partitioningBy(ot -> bsled.equals(ot.getDate("bsled"))));
        List<HisVersionParamBo> paramBoList = new ArrayList<>(2);
        List<DynamicObject> effectingList = map.get(Boolean.TRUE);
        if (!effectingList.isEmpty()) {
            HisVersionParamBo paramBo = buildParamBo(effectingList, OT_ENTITY);
            Map<Long, Long> firstVersionMap = batchSynModel.getFirstVersionMap();
            if (!CollectionUtils.isEmpty(firstVersionMap)) {
                // Gives one first-version id per current version, in the same order as
                // effectingList, with 0 for versions missing from the map; this is left unset when
                // the model has no map.
                paramBo.setFirstVersionIds(effectingList.stream()
                    .mapToLong(ot -> firstVersionMap.getOrDefault(ot.getLong("id"), 0L)).toArray());
            }
            paramBoList.add(paramBo);
        }
        if (!map.get(Boolean.FALSE).isEmpty()) {
            paramBoList.add(buildParamBo(map.get(Boolean.FALSE), OT_ENTITY));
        }
        return paramBoList;
    }

    /**
     * 新结构：当前版本以结构boid为id，首个历史版本的团队历史id放入自定义值；其余为历史版本
     */
    private List<HisVersionParamBo> buildStructParamBoList(List<DynamicObject> structList) {
        if (structList.isEmpty()) {
            return Collections.emptyList();
        }
        // Only current structures get customized values and first-version ids; past ones go
        // through buildParamBo.
        Map<Boolean, List<DynamicObject>> map = structList.stream()
            .collect(Collectors.partitioningBy(struct -> struct.getBoolean("iscurrentversion")));
        List<HisVersionParamBo> paramBoList = new ArrayList<>(2);
        List<DynamicObject> curList = map.get(Boolean.TRUE);
        if (!curList.isEmpty()) {
            List<Map<String, Object>> customizedList = new ArrayList<>(curList.size());
            long[] firstVersionIds = new long[curList.size()];
            for (int index = 0; index < curList.size(); index++) {
                DynamicObject struct = curList.get(index);
                Map<String, Object> customizedMap = new HashMap<>(2);
                // Saves the team version id set by buildNewStructList before the next line
                // overwrites the field with the team boid; swapping the two lines would lose it.
                customizedMap.put("orgteamhisid", struct.getLong("orgteamhisid"));
                customizedList.add(customizedMap);
                struct.set("orgteamhisid", struct.getLong("orgteam.id"));
                // Draws a fresh first-version id from the shared IdCreator, kept aligned by index
                // with curList and customizedList.
                firstVersionIds[index] = idCreator.getId();
            }
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(curList.toArray(new DynamicObject[0]),
                STRUCT_ENTITY, false, customizedList);
            paramBo.setFirstVersionIds(firstVersionIds);
            paramBo.setNeedProcessAttachment(false);
            paramBoList.add(paramBo);
        }
        if (!map.get(Boolean.FALSE).isEmpty()) {
            paramBoList.add(buildParamBo(map.get(Boolean.FALSE), STRUCT_ENTITY));
        }
        return paramBoList;
    }

    /**
     * 按上级先于下级的顺序为新团队建结构：上级结构取本批新建的，否则取结构项目(及行政组织结构)下上级的当前结构
     */
    private List<DynamicObject> buildNewStructList() {
        List<DynamicObject> newList = getList(batchSynModel.getNewList());
        if (newList.isEmpty()) {
            return new ArrayList<>(0);
        }
        long structProjectId = batchSynModel.getStrucrProjectId();
        Map<Long, DynamicObject> boIdVsOt = newList.stream().collect(DyCollectors.toBoIdVsDy());
        Map<Long, Long> idVsPidMap = new HashMap<>(newList.size());
        boIdVsOt.forEach((boId, ot) -> idVsPidMap.put(boId, ot.getLong("parentid")));
        // Collects parents that are neither 0 nor new in this batch; they must already have a
        // structure, and only their long numbers are loaded.
        Set<Long> parentSet = idVsPidMap.values().stream()
            .filter(pid -> pid != 0L && !boIdVsOt.containsKey(pid)).collect(Collectors.toSet());
        Map<Long, String> otVsSLN = new HashMap<>(newList.size());
        if (!parentSet.isEmpty()) {
            DynamicObject[] parentStructs = OTStructRepository.getInstance().queryOriginalCurDataCascadeByOtBo(
                "orgteam.id, structlongnumber, structproject.id", parentSet, Arrays.asList(structProjectId, AdminOrgConstants.ADMINORG_STRUCT));
            // 同一上级在本结构项目下的结构优先
            for (DynamicObject parentStruct : parentStructs) {
                // Keeps the first structure seen for a parent unless a later one belongs to this
                // project, so the project's structure wins over the admin org structure whatever
                // the query order.
                if (!otVsSLN.containsKey(parentStruct.getLong("orgteam.id"))
                    || parentStruct.getLong("structproject.id") == structProjectId) {
                    otVsSLN.put(parentStruct.getLong("orgteam.id"), parentStruct.getString("structlongnumber"));
                }
            }
        }
        Map<Long, Long> firstVersionMap = batchSynModel.getFirstVersionMap() == null ? Collections.emptyMap()
            : batchSynModel.getFirstVersionMap();
        Map<Long, Long> otBoVsStructBo = batchSynModel.getNewOtBoVsStructBo() == null ? Collections.emptyMap()
            : batchSynModel.getNewOtBoVsStructBo();
        DynamicObject creator = HAOSDynamicObjectUtil.newDy("bos_user", RequestContext.get().getCurrUserId());
        Date now = new Date();
        List<DynamicObject> structList = new ArrayList<>(newList.size());
        // Each parent must come out of levelTraverse before its children. An in-batch parent's
        // long number is in otVsSLN only after it has been processed, and a missing one makes the
        // child a root.
        for (Long otBoId : new Tree(idVsPidMap).levelTraverse()) {
            DynamicObject ot = boIdVsOt.get(otBoId);
            long parentId = ot.getLong("parentid");
            String parentSLN = otVsSLN.get(parentId);
            // A team whose parent is 0 or has no known structure becomes a root with its own
            // number; otherwise parent "A!B" with number "C" gives "A!B!C".
            String structLongNumber = parentSLN == null ? ot.getString("structnumber")
                : parentSLN + "!" + ot.getString("structnumber");
            otVsSLN.put(otBoId, structLongNumber);
            Long structBoId = otBoVsStructBo.get(otBoId);
            // Reuses a struct boid preset in the model, else draws a new id; boid is then set
            // equal to the id.
            DynamicObject struct = HAOSDynamicObjectUtil.newDy(STRUCT_ENTITY, structBoId == null ? idCreator.getId() : structBoId);
            struct.set("boid", struct.getLong("id"));
            struct.set("orgteam", HAOSDynamicObjectUtil.newDy(OT_ENTITY, otBoId));
            struct.set("parentorgteam", parentSLN == null ? null : HAOSDynamicObjectUtil.newDy(OT_ENTITY, parentId));
            struct.set("isroot", parentSLN == null ? "1" : "0");
            struct.set("structproject", structProjectId);
            struct.set("structlongnumber", structLongNumber);
            struct.set("level", structLongNumber.split("!").length);
            struct.set("bsed", ot.getDate("bsed"));
            struct.set("bsled", ot.getDate("bsled"));
            struct.set("firstbsed", ot.getDate("bsed"));
            // Current only when the team version ends at BSLED, which decides its route in
            // buildStructParamBoList.
            struct.set("iscurrentversion", OrgDateTimeUtil.BSLED.equals(ot.getDate("bsled")));
            struct.set("datastatus", "1");
            struct.set("enable", ot.get("enable"));
            struct.set("status", ot.get("status"));
            struct.set("initstatus", ot.get("initstatus"));
            struct.set("initbatch", ot.get("initbatch"));
            struct.set("initdatasource", ot.get("initdatasource"));
            Long firstVersionId = firstVersionMap.get(otBoId);
            // The team history id is the model's first-version id when present and non-zero, else
            // the team version's own id; sourcevid is 0 because the record is built without a
            // source record.
            struct.set("orgteamhisid", firstVersionId == null || firstVersionId == 0L ? ot.getLong("id") : firstVersionId);
            struct.set("sourcevid", 0L);
            struct.set("creator", creator);
            struct.set("createtime", now);
            structList.add(struct);
        }
        return structList;
    }

    /**
     * 状态变更团队的结构：在团队版本区间内的部分跟随团队状态
     */
    private List<DynamicObject> buildStatusChgStructList() {
        List<DynamicObject> statusChgList = getList(batchSynModel.getStatusChgList());
        if (statusChgList.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> otBoSet = statusChgList.stream().collect(DyCollectors.toBoIdSet());
        // The list is non-empty here, so min always has a value, and structures are loaded from
        // the earliest bsed among the changed teams.
        Date minBsed = statusChgList.stream().map(ot -> ot.getDate("bsed")).min(Date::compareTo).get();
        DynamicObject[] hisStructs = OTStructRepository.getInstance()
            .loadHisByStructIdBoDate(otBoSet, minBsed, batchSynModel.getStrucrProjectId());
        List<DynamicObject> structList = Arrays.stream(hisStructs).map(hisStruct -> {
            DynamicObject newStruct = new DynamicObject(hisStruct.getDynamicObjectType());
            HRDynamicObjectUtils.copy(hisStruct, newStruct);
            return newStruct;
        }).collect(Collectors.toList());
        // The util cuts the copies along the changed team versions and sets their team history id,
        // which the loop below matches against team version ids.
        structList = OtherStructSplitUtil.splitStructAndSetHisId(statusChgList, structList);
        Map<Long, DynamicObject> idVsOt = statusChgList.stream()
            .collect(Collectors.toMap(ot -> ot.getLong("id"), ot -> ot, (ot1, ot2) -> ot1));
        structList.forEach(struct -> {
            DynamicObject ot = idVsOt.get(struct.getLong("orgteamhisid"));
            // Structures whose team history id matches no changed version keep their copied enable
            // flag and modify time.
            if (ot != null) {
                struct.set("enable", ot.get("enable"));
                struct.set("modifytime", new Date());
            }
        });
        return structList;
    }

    /**
     * Wraps records as one history parameter without attachment processing; it is shared by every
     * team and structure parameter except the current new structures, which set the same flag
     * themselves.
     */
    private HisVersionParamBo buildParamBo(List<DynamicObject> dyList, String entityNumber) {
        HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(dyList.toArray(new DynamicObject[0]),
            entityNumber, false);
        paramBo.setNeedProcessAttachment(false);
        return paramBo;
    }

    private HisResponse<BatchVersionChangeRespData> batchHisVersionChange(List<HisVersionParamBo> paramBoList) {
        // An empty list yields an empty response without calling the history model.
        if (paramBoList.isEmpty()) {
            return new HisResponse<>();
        }
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        // The batch is non-atomic, and an event id is attached only when the model has a non-zero
        // one.
        hisVersionParamListBo.setAtomicTrans(false);
        Long eventId = batchSynModel.getEventId();
        if (eventId != null && eventId != 0L) {
            hisVersionParamListBo.setEventId(eventId);
        }
        hisVersionParamListBo.setListHisVersionParamBo(paramBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * Turns a null list from the model into an empty immutable list, so callers can stream it but
     * must not add to it.
     */
    private static List<DynamicObject> getList(List<DynamicObject> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
