/*
 * Rebuilds org-team structure records when teams are modified, enabled or moved under a new
 * parent. Shared state is the EnablingModel field and the lazily loaded structure project. The
 * model must be set through setEnablingModel, or built by synByParentChange, before any entry
 * point runs. modify copies submitted values onto the stored teams. If any parent changed,
 * modifyStruct finds the affected structure long numbers, deletes those structures, and for each
 * structure project hands the teams to OrgTeamBatchSynService to build new structure versions.
 * enable only switches the enable flag on teams and on their structures.
 */
package kd.hr.haos.business.service.orgteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.util.BatchSynOtUtils;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.model.orgteam.EnablingModel;
import kd.hr.haos.common.util.DyCollectors;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * @Description 行政组织修改、启用，以及父部门变更时对结构进行重建。
 */
public class OrgTeamEnablingService {
    /**
     * The field list includes both parent.id and parentid because modifyStruct copies the new
     * parent into parentid before rebuilding.
     */
    public static final String OT_QUERY_FIELDS = "id, otclassify, createtime, sourcevid, boid, parent.id, parentid, bsed, bsled, structnumber, status, enable, initbatch, initdatasource, initstatus, billenable";
    /**
     * 载入模型
     */
    private EnablingModel enablingModel;
    /**
     * 结构项目
     */
    private DynamicObject structProjectDy;

    public void add() {
    }

    /**
     * 查询父组织下当前版本的下级组织，并据此重建结构
     */
    HisResponse<BatchVersionChangeRespData> synByParentChange(Set<Long> parentOtBoSet, long structProjectId) {
        // An empty result returns an empty response and leaves the model untouched.
        DynamicObject[] ots = OTQueryRepository.getInstance().queryCurrentByParent(OT_QUERY_FIELDS, parentOtBoSet);
        if (ots.length == 0) {
            return new HisResponse<>();
        }
        // A fresh model is built in which every loaded child counts as both parent-changed and
        // to-save, so modifyStruct rebuilds the structure of all of them. The structure project id
        // must be set before modifyStruct runs, because getStructProjectIdList4Query reads it.
        enablingModel = new EnablingModel();
        enablingModel.setModifyParentList(Arrays.asList(ots));
        enablingModel.setSaveList(Arrays.asList(ots));
        enablingModel.setStructProjectId(structProjectId);
        if (getModifyParentList().size() != 0) {
            // 修改结构
            return modifyStruct();
        }
        return new HisResponse<>();
    }

    /**
     * 修改入口
     * @return HisResponse<BatchVersionChangeRespData>
     */
    public HisResponse<BatchVersionChangeRespData> modify() {
        // 更新基础数据
        updateOt();
        // getModifyParentList turns a null list into an empty one, so a model without parent
        // changes only gets its base data updated.
        if (getModifyParentList().size() != 0) {
            // 修改结构
            return modifyStruct();
        }
        return new HisResponse<>();
    }

    /**
     * 单纯的行政组织启用
     */
    public void enable() {
        // One timestamp is shared by the teams and by their structures.
        Date now = new Date();
        // 更新行政组织
        List<DynamicObject> otList = enablingModel.getSaveList();
        Set<Long> otBoSet = otList.stream().collect(DyCollectors.toBoIdSet());
        DynamicObject[] ots = OTQueryRepository.getInstance().queryAllDataByBo("id, enable, modifytime", otBoSet);
        Arrays.stream(ots).forEach(ot -> {
            ot.set("enable", "1");
            ot.set("modifytime", now);
        });
        SaveServiceHelper.update(ots);
        // 连带更新结构
        DynamicObject[] structs = OTStructRepository.getInstance().queryAllDataByOtBo("id, enable, modifytime", otBoSet, getStructProjectIdList4Query());
        Arrays.stream(structs).forEach(struct -> {
            struct.set("enable", "1");
            struct.set("modifytime", now);
        });
        SaveServiceHelper.update(structs);
    }

    /**
     * 更新行政组织的基本信息
     */
    private void updateOt() {
        Date now = new Date();
        // 源
        List<DynamicObject> saveList = enablingModel.getSaveList();
        // Submitted teams are keyed by boid so that each stored row can find its source.
        Map<Long, DynamicObject> boIdVsOt = saveList.stream().collect(DyCollectors.toBoIdVsDy());
        // 目标
        DynamicObject[] dbOts = OTQueryRepository.getInstance().loadAllDataByBo(boIdVsOt.keySet());
        // The property names of haos_adminorgteam drive the field-by-field copy below.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("haos_adminorgteam");
        Set<String> propNameSet = (Set<String>) dataEntityType.getProperties().stream().map(prop -> prop.getName()).collect(Collectors.toSet());
        // 遍历目标 ，从源数据拿到值
        Arrays.stream(dbOts).forEach(dbOt -> {
            // Stored rows were loaded by these same bo ids, so each row finds its submitted
            // counterpart.
            DynamicObject ot = boIdVsOt.get(dbOt.getLong("boid"));
            dbOt.set("name", ot.get("name"));
            dbOt.set("number", ot.get("number"));
            dbOt.set("org", ot.get("org"));
            dbOt.set("parent", ot.get("parent"));
            dbOt.set("bsed", ot.get("bsed"));
            dbOt.set("firstbsed", ot.get("bsed"));
            dbOt.set("firstbsed", ot.get("bsed"));
            dbOt.set("modifytime", now);
            // 如果字段名相同的话，直接复制
            HRDynamicObjectUtils.copy(ot, dbOt, propNameSet);
        });
        // 更新OT
        SaveServiceHelper.save(dbOts);
    }

    // 查询变更组织的结构，涉及到的OT的结构，然后删除并构建新版本
    private HisResponse<BatchVersionChangeRespData> modifyStruct() {
        /*********************
         一、准备工作
         *********************/
        Map<Long, DynamicObject> boIdVsOt = enablingModel.getSaveList().stream().collect(DyCollectors.toBoIdVsDy());
        /*********************
         二、查询数据
         *********************/
        // 查出【被变更的OT】的【当前版本结构】，如果不存在结构，连结构都没有，自然无需干，后面直接pass
        DynamicObject[] structDys = OTStructRepository.getInstance().queryOriginalCurDataCascadeByOtBo("id, orgteam.id, structlongnumber", boIdVsOt.keySet(), getStructProjectIdList4Query());
        // 得到【被变更的OT】中【真正的变更了父部门的OT】的结构的长编码
        Set<Long> parentChgBoIdSet = getModifyParentList().stream().collect(DyCollectors.toBoIdSet());
        // Only the structures of teams whose parent really changed supply long numbers. A saved
        // team that kept its parent does not start a cascade by itself.
        Set<String> parentChgSLN = Arrays.stream(structDys).filter(dy -> parentChgBoIdSet.contains(dy.getLong("orgteam.id"))).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        // 按长编码查出受影响的全部结构
        DynamicObjectCollection cascadeStructDyCol = OTStructRepository.getInstance().queryAllEnablingDataColBySLN(
                "id, boid, orgteam.id, parentorgteam.id, structlongnumber, bsed, bsled, structproject.id",
                parentChgSLN, getStructProjectIdList4Query());
        // 【结构受影响的OT集合】，要建立新版，不管有没有变更父部门
        Set<Long> otBoSet = cascadeStructDyCol.stream().map(struct -> struct.getLong("orgteam.id")).collect(Collectors.toSet());
        // An empty collection means none of the parent-changed teams had a current structure, so
        // nothing is deleted.
        if (cascadeStructDyCol.size() == 0) {
            return new HisResponse<>();
        }
        /*********************
         三、删除旧版数据
         *********************/
        OTStructRepository.getInstance().deleteDataByOtBo(otBoSet, getStructProjectIdList4Query());
        /*********************
         四、准备新版数据
         *********************/
        // 这些OT只需要更新父id
        DynamicObject[] cascadeOts = OTQueryRepository.getInstance().queryOrgById(OT_QUERY_FIELDS, otBoSet);
        Arrays.stream(cascadeOts).forEach(ot -> ot.set("parentid", ot.getLong("parent.id"))); // 这里的parent.id是新，parentid是旧
        /*********************
         五、构建新版数据 by structproject
         *********************/
        // 根据结构项目分组，分别重新构建
        Map<Long, Set<Long>> structProjectIdVsOtBoSet = cascadeStructDyCol.stream().collect(Collectors.groupingBy(
                dy -> dy.getLong("structproject.id"),
                Collectors.mapping(dy -> dy.getLong("orgteam.id"), Collectors.toSet())));
        // Rows are rebuilt per structure project, and project id 0 is skipped. For example,
        // {1010:{A,B}, 1020:{B,C}} leads to two synOnlyStruct calls, one with {A,B} and one with
        // {B,C}.
        structProjectIdVsOtBoSet.entrySet().stream()
                .filter(entry -> entry.getKey() != 0)
                .forEach(entry -> {
                    Long structProjectId = entry.getKey();
                    Set<Long> otSet = entry.getValue();
                    synOnlyStruct(parentChgBoIdSet, cascadeOts, otSet, structProjectId);
                });
        // Callers get null here, unlike the empty HisResponse returned by the early exits.
        return null;
    }

    private void synOnlyStruct(Set<Long> parentChgBoIdSet, DynamicObject[] cascadeOts, Set<Long> curStructProjectIdOtBoSet, long structProjectId) {
        // 【被变更的OT】中【跟当前结构项目相关的OT】
        List<DynamicObject> modifyParentOtList = enablingModel.getSaveList().stream()
                .filter(dy -> parentChgBoIdSet.contains(dy.getLong("boid")))
                .filter(dy -> curStructProjectIdOtBoSet.contains(dy.getLong("boid")))
                .collect(Collectors.toList());
        // Converted copies go only into newList, while the unconverted rows go into saveList.
        List<DynamicObject> modifyParentOtList4Scene = modifyParentOtList.stream()
                .map(BatchSynOtUtils.createNewOt4Scene())
                .collect(Collectors.toList());
        // 从【结构受影响的OT集合】中去除掉【被变更的OT】的OT集合，来得到【不在被变更OT范围内，但是需要直接复制一份新版的OT】集合
        List<DynamicObject> notInChgParentCascadeOtList = Arrays.stream(cascadeOts)
                .filter(dy -> !parentChgBoIdSet.contains(dy.getLong("boid")))
                .filter(dy -> curStructProjectIdOtBoSet.contains(dy.getLong("boid")))
                .collect(Collectors.toList());
        // 要进行新建的OT  = （【不在被变更OT范围内，但是需要直接复制一份新版的OT】）∪（【在被变更OT范围内并且跟当前结构项目相关的OT】新版）
        List<DynamicObject> saveList = new ArrayList<>();
        saveList.addAll(notInChgParentCascadeOtList); // 来自被联动影响的OT集合，复用进行父id更新
        // Adds the save-list OTs in this project whose parent changed. The others are already in the cascaded list.
        saveList.addAll(modifyParentOtList); // 来自最初的OT集合，复用
        // 新建的结构  = 【在被变更OT范围内并且跟当前结构项目相关的OT】新版 ∪　【除去在被变更OT范围内但又受其影响的OT集合】新版
        List<DynamicObject> newList = new ArrayList<>(); // 前一个是被变更的OT的新结构，后一个是其下属全部重新建立结构
        newList.addAll(modifyParentOtList4Scene);
        newList.addAll(notInChgParentCascadeOtList);
        // 获取到 otboid -> sourcevid 的映射
        Map<Long, Long> firstVersionMap = Arrays.stream(cascadeOts).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("sourcevid")));
        // Each project gets its own batch service. The model is attached first and filled through
        // the same reference, and all setters must run before synOnlyStruct is called.
        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        batchSynModel.setSaveList(saveList);
        batchSynModel.setNewList(newList);
        batchSynModel.setFirstVersionMap(firstVersionMap);
        batchSynModel.setStrucrProjectId(structProjectId);
        orgTeamBatchSynService.synOnlyStruct();
    }

    private List<DynamicObject> getModifyParentList() {
        return getNonNullOrEmptyList(enablingModel.getModifyParentList());
    }

    private List<DynamicObject> getModifyInfoList() {
        return getNonNullOrEmptyList(enablingModel.getModifyInfoList());
    }

    private List<DynamicObject> getEnableList() {
        return getNonNullOrEmptyList(enablingModel.getEnableList());
    }

    /**
     * The caller's list is returned as is, or an immutable empty list when it is null, so callers
     * only read from it.
     */
    private List<DynamicObject> getNonNullOrEmptyList(List<DynamicObject> dynamicObjectList) {
        return dynamicObjectList == null ? Collections.emptyList() : dynamicObjectList;
    }

    public void setEnablingModel(EnablingModel enablingModel) {
        this.enablingModel = enablingModel;
    }

    private DynamicObject getStructProject(){
        // The project is loaded once per instance, so later calls on the same instance keep the
        // first project even if the model's id changes. If no row exists for the id, indexing [0]
        // throws.
        if(null == structProjectDy){
            structProjectDy = StructProjectRepository.getInstance().loadByIds(Collections.singletonList(enablingModel.getStructProjectId()))[0];
        }
        return structProjectDy;
    }

    private List<Long> getStructProjectIdList4Query(){
        long id = getStructProject().getLong("id");
        long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
        // Project 1010 expands to the fixed list 1010, 1020, 1030. Any other project yields itself
        // plus the project it relies on, for example 2000 relying on 1010 gives [2000, 1010].
        if (id == 1010L) {
            return Arrays.asList(1010L, 1020L, 1030L);
        }
        return Arrays.asList(id , relyOnStructProjectId);
    }
}
