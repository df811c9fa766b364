/*
 * Saves the other team structure rows of one structure project when a change request is applied,
 * and provides helpers that enable, delete and copy such rows. For a save, callers pass the change
 * entity and a per-organization date map to the constructor and fill team versions, first-version
 * ids and related organizations through the setters. They then call saveOtherTeamStruct. That
 * method can delete old rows first. It builds rows for added teams and for affected paths, and
 * runs them through a multi-version cascade tree that recomputes paths, ranges and levels. It then
 * splits the rows along team versions and submits structure rows and team versions to the
 * history-version controller, the TRUE group before the FALSE group.
 */
package kd.hr.haos.business.service.orgteam;

import com.google.common.collect.Sets;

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
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.orgteam.model.OtCascadeBo;
import kd.hr.haos.business.service.orgteam.model.OtStructBo;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.business.util.HAOSDynamicObjectUtil;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.OtherStructSplitUtil;
import kd.hr.haos.business.util.cascade.MultiVersionTree;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class OtherTeamStructService {

    /**
     * Change request that drives a save: effect date, structure project, root org, change lists by
     * type (add, parent change), enable value, delete flags and event id. It is null after the
     * no-argument constructor.
     */
    private final OtherStructEntity otherStructEntity;

    /**
     * Maps an organization id to a date. Its key set selects the affected structures in buildData.
     * For a parent id, its value sets the earliest day a child may hang under that parent. Each
     * parent id in an add or parent change needs an entry, because the value is compared directly.
     */
    private final Map<Long, Date> esDateBoIdMap;

    /**
     * Team versions split by flag. TRUE entries also become new structure rows in buildAddStruct
     * and get first-version ids on submit. FALSE entries drive the team-version split in
     * saveOtherTeamStruct. It must be set before saveOtherTeamStruct, which reads it without a
     * null check.
     */
    private Map<Boolean, List<DynamicObject>> otMap;

    private Collection<DynamicObject> enablingOtList;

    /**
     * Maps a team id to the id of its first version. In buildAddStruct it overrides the
     * team-version id written to orgteamhisid. When the TRUE team group is submitted, each team id
     * needs an entry, because the value is unboxed into a long array.
     */
    private Map<Long, Long> firstIdMap;

    /**
     * Recreated at the start of each save. It supplies new structure ids, per-team boids, the ids
     * of split-off pieces and the ids of closed versions in buildMap.
     */
    private IdCreator idCreator;

    /**
     * Organizations whose virtual structures are removed before structure rows are deleted; null
     * or empty skips that step.
     */
    private Set<Long> relateOrgSet;

    /**
     * Leaves the change entity and date map null. This suits getOtherStructByOt,
     * enabledByStructProjectAndOrg and deleteByOrgSet, which read neither.
     */
    public OtherTeamStructService() {
        this(null, null);
    }

    public OtherTeamStructService(OtherStructEntity otherStructEntity, Map<Long, Date> esDateBoIdMap) {
        this.otherStructEntity = otherStructEntity;
        this.esDateBoIdMap = esDateBoIdMap;
    }

    public void saveOtherTeamStruct() {
        this.idCreator = new IdCreator();
        // 根据结构项目删除结构
        if (otherStructEntity.getDeleteAll()) {
            // Runs only when both the delete-all flag and the delete flag are set, because
            // deleteByFilter checks the second flag itself.
            deleteByFilter();
        }
        // 保存启用状态
        if (!CollectionUtils.isEmpty(enablingOtList)) {
            OTQueryRepository.getInstance().save(enablingOtList.toArray(new DynamicObject[0]));
        }
        // 新增/变更结构
        List<DynamicObject> structList = buildData();
        // 补充未变更团队的结构，并按团队版本拆分
        List<DynamicObject> insertOtList = otMap.get(Boolean.FALSE);
        // FALSE team versions need structure rows for every team, not only the changed ones. Teams
        // that already have rows in structList are taken out of the id set by orgteam.id. The
        // remaining teams get their current rows copied in, and the combined list is cut along the
        // team versions so each piece carries the matching team history id.
        if (!CollectionUtils.isEmpty(insertOtList)) {
            Set<Long> orgTeamIdSet = insertOtList.stream().map(dy -> dy.getLong("boid"))
                    .collect(Collectors.toSet());
            structList.forEach(dy -> orgTeamIdSet.remove(dy.getLong("orgteam.id")));
            structList.addAll(getStructListByOt(orgTeamIdSet));
            structList = OtherStructSplitUtil.splitStructAndSetHisId(insertOtList, structList, true);
        }
        // 获取结构的新历史ID
        Map<Boolean, List<DynamicObject>> map = buildMap(structList, otherStructEntity.getStructProjectId());
        // The TRUE group (current versions, whose id equals the boid) is submitted before the
        // FALSE group of closed versions. Each submit carries that group's structure rows together
        // with the team versions of the same flag.
        batchHisVersionChange(buildParamBoList(map, Boolean.TRUE));
        batchHisVersionChange(buildParamBoList(map, Boolean.FALSE));
    }

    /**
     * 当前结构没有变更时，获取当前的结构
     *
     * @param orgTeamIdSet
     * @return
     */
    private List<DynamicObject> getStructListByOt(Set<Long> orgTeamIdSet) {
        // When every untouched team already has rows, there is nothing to top up.
        if (CollectionUtils.isEmpty(orgTeamIdSet)) {
            return Collections.emptyList();
        }
        // Loads this project's structure history rows that are valid at the effect date for the
        // given teams. It returns new objects copied from them, so the loaded instances are not
        // the ones passed on to splitting and saving.
        DynamicObject[] hisStructs = OTStructRepository.getInstance()
                .loadHisByStructIdBoDate(orgTeamIdSet, otherStructEntity.getEffectDate(), otherStructEntity.getStructProjectId());
        return Arrays.stream(hisStructs).map(hisDy -> {
            DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(hisDy, newDy);
            return newDy;
        }).collect(Collectors.toList());
    }

    /**
     * 启用其他团队结构
     *
     * @param structProjectSet 结构项目
     * @param orgSet           组织
     */
    public void enabledByStructProjectAndOrg(Set<Long> structProjectSet, Set<Long> orgSet) {
        // Loads only the id and enable fields of the matching rows, sets enable to "1" on each and
        // saves them back.
        DynamicObject[] array = OTStructRepository.getInstance()
                .queryByStructProjectAndOrg("id,enable", structProjectSet, orgSet);
        for (DynamicObject dy : array) {
            dy.set("enable", "1");
        }
        OTStructRepository.getInstance().save(array);
    }

    /**
     * 根据结构项目删除其他团队结构
     *
     * @param structProjectSet
     */
    public void deleteByStructProject(Set<Long> structProjectSet) {
        // Removes the virtual structures of relateOrgSet first, then the structure rows of the
        // given projects. A null organization is passed here, while deleteByFilter passes the root
        // org id.
        deleteOrgSet();
        OTStructRepository.getInstance().deleteByStructProjectNotOrg(structProjectSet, null);
    }

    /**
     * 根据组织删除其他团队结构
     *
     * @param orgSet
     */
    public void deleteByOrgSet(Long structProjectId, Set<Long> orgSet, Set<Long> structOrgSet) {
        // Unlike deleteByStructProject, the organizations for virtual rows are passed in rather
        // than taken from relateOrgSet. Structure rows are removed only for structOrgSet within
        // one project.
        OTQueryRepository.getInstance().deleteVirtualByOrgSet(orgSet);
        OTStructRepository.getInstance().deleteByStructProjectOrg(structProjectId, structOrgSet);
    }

    /**
     * 获取其他团队结构
     *
     * @param otList
     */
    public List<DynamicObject> getOtherStructByOt(List<DynamicObject> otList) {
        if (CollectionUtils.isEmpty(otList)) {
            return Collections.emptyList();
        }
        Set<Long> otIdSet = new HashSet<>(otList.size());
        // 有效期范围
        DynamicObject otDy = otList.get(0);
        // The first version seeds both bounds of the query window. The window then widens to the
        // earliest bsed and latest bsled over all versions, e.g. versions day 1 to day 9 and day
        // 10 to day 30 give day 1 to day 30.
        Date minStartDate = otDy.getDate("bsed");
        Date maxEndDate = otDy.getDate("bsled");
        otIdSet.add(otDy.getLong("boid"));
        for (int index = 1; index < otList.size(); index++) {
            otDy = otList.get(index);
            otIdSet.add(otDy.getLong("boid"));
            Date date = otDy.getDate("bsed");
            if (date.compareTo(minStartDate) < 0) {
                minStartDate = date;
            }
            date = otDy.getDate("bsled");
            if (date.compareTo(maxEndDate) > 0) {
                maxEndDate = date;
            }
        }
        // Zero boids are dropped before the query. If only zeros were given, no query runs and the
        // result is empty.
        otIdSet.remove(0L);
        if (CollectionUtils.isEmpty(otIdSet)) {
            return Collections.emptyList();
        }
        // 结构根据团队及有效期查询
        DynamicObject[] structArray = OTStructRepository.getInstance()
                .loadByOrgDateOtherStruct(otIdSet, minStartDate, maxEndDate);
        if (structArray.length == 0) {
            return Collections.emptyList();
        }
        // copy结构
        List<DynamicObject> newStructList = new ArrayList<>(structArray.length);
        for (DynamicObject struct : structArray) {
            DynamicObject newStructDy = new DynamicObject(struct.getDynamicObjectType());
            HRDynamicObjectUtils.copy(struct, newStructDy);
            // Each copy's team history id is reset to 0. After splitting along the team versions,
            // any piece still at 0 matched no version and is filtered out below.
            newStructDy.set("orgteamhisid", 0L);
            newStructList.add(newStructDy);
        }
        // 分割结构
        newStructList = OtherStructSplitUtil.splitStructAndSetHisId(otList, newStructList);
        // 过滤数据
        newStructList = newStructList.stream()
                .filter(dy -> dy.getLong("orgteamhisid") != 0L)
                .collect(Collectors.toList());
        return newStructList;
    }

    /**
     * 根据是否是当前版本分组，并且设置必要字段
     *
     * @param otStructList 结构集合
     * @return
     */
    private Map<Boolean, List<DynamicObject>> buildMap(List<DynamicObject> otStructList, Long structProjectId) {
        // Every row in one call shares the same creator (the current user), create time and
        // project reference.
        DynamicObject creatorDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        creatorDy.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        DynamicObject structProject = HAOSDynamicObjectUtil.newDy("haos_structure", structProjectId);
        return otStructList.stream()
                .peek(dy -> {
                    HAOSDynamicObjectUtil.setInitFields(dy);
                    // 处理停用日期
                    if (dy.getDate("bsled").compareTo(OrgDateTimeUtil.BSLED) != 0) {
                        dy.set("iscurrentversion", Boolean.FALSE);
                    }
                    // 获取ID
                    if (dy.getBoolean("iscurrentversion")) {
                        dy.set("id", dy.getLong("boid"));
                    } else {
                        dy.set("id", idCreator.getId());
                    }
                    dy.set("structproject", structProject);
                    dy.set("createtime", date);
                    dy.set("creator", creatorDy);
                })
                .collect(Collectors.groupingBy(dy -> dy.getBoolean("iscurrentversion")));
    }

    /**
     * 构建数据
     *
     * @return
     */
    private List<DynamicObject> buildData() {
        // 父级变更的组织
        Map<Long, Long> parentChangeMap = otherStructEntity.getOtherStructByType(ChangeTransactionConstants.PARENT)
                .stream()
                .collect(Collectors.toMap(OtherStructVO::getOrgId, OtherStructVO::getParentId));
        // The keys come from mapping orgId to the new parentId; Collectors.toMap throws if an
        // orgId appears twice in the parent-change list.
        Set<Long> parentChangeOrgSet = parentChangeMap.keySet();
        Date effectDate = otherStructEntity.getEffectDate();
        // 查询影响的结构
        DynamicObjectCollection structLongNumberCol = OTStructRepository.getInstance()
                .queryHisColByBoDate(esDateBoIdMap.keySet(), effectDate, OrgDateTimeUtil.BSLED, otherStructEntity.getStructProjectId());
        // 将影响的结构分组，存在父结构变更的
        Map<Boolean, Set<String>> booleanMap = structLongNumberCol.stream()
                .collect(Collectors.groupingBy(struct -> parentChangeOrgSet.contains(struct.getLong("orgteam.id")),
                        Collectors.mapping(struct -> struct.getString("structlongnumber"), Collectors.toSet())));
        // 查询影响的结构
        DynamicObjectCollection structCol = OTStructRepository.getInstance()
                .queryHisColBySLN(booleanMap.get(Boolean.TRUE), booleanMap.get(Boolean.FALSE),
                        effectDate, OrgDateTimeUtil.BSLED, Collections.singletonList(otherStructEntity.getStructProjectId()));
        // Must run before the cascade, because it rewrites the parent and start date that the tree
        // is built from.
        setParentChangeValue(structCol);
        // 新增的
        List<DynamicObject> addStructList = buildAddStruct();
        // 计算变更数据
        CascadeResult cascadeResult = getCascadeResult(Stream.of(addStructList, structCol)
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));
        // 构建变更结果数据
        List<DynamicObject> structList = buildStructChangeData(parentChangeMap, cascadeResult, addStructList);
        // 状态变化
        OtherStructSplitUtil.addStatusChangeList(otherStructEntity, structList, true);
        // 兼容新增组织没有有效形式的，如：新增组织-生失效-父级变更（结束日期小于父级的有效日期）
        addStructList.stream().filter(dy -> dy.get("parentorgteam") == null).forEach(structList::add);
        return structList;
    }

    /**
     * 构建变更结果数据
     *
     * @param parentIdMap
     * @param cascadeResult
     * @param addStructList
     * @return
     */
    private List<DynamicObject> buildStructChangeData(Map<Long, Long> parentIdMap, CascadeResult cascadeResult,
                                                      List<DynamicObject> addStructList) {
        // 收集所有结构的版本ID
        Set<Long> idSet = cascadeResult.getBoVsPartCascadeBo().values().stream()
                .flatMap(Collection::stream)
                .map(PartBo::getVid).collect(Collectors.toSet());
        // 获取结构的全量数据
        DynamicObject[] structArray = OTStructRepository.getInstance().loadByIds(idSet);
        // Each part's vid is either a loaded row id or an added row's id, so both sources are
        // merged into one id map; toMap requires those ids to be distinct.
        Map<Long, DynamicObject> map = Stream.concat(Arrays.stream(structArray), addStructList.stream())
                .collect(Collectors.toMap(struct -> struct.getLong("id"), obj -> obj));
        return cascadeResult.getBoVsPartCascadeBo().values().stream()
                .flatMap(Collection::stream)
                .map(partBo -> {
                    // Every part is an OtStructBo, as built in getCascadeResult.
                    OtStructBo structBo = (OtStructBo) partBo;
                    DynamicObject hisDy = map.get(structBo.getVid());
                    DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(hisDy, newDy);
                    // Several pieces of one source row can share its vid as id but carry different
                    // ranges; buildMap later gives closed pieces fresh ids.
                    newDy.set("id", structBo.getVid());
                    // 时间范围、路径、父级、状态、层级
                    LocalDateRangeUtils.setEffectRange(newDy, partBo.getEffectRange());
                    newDy.set("structlongnumber", structBo.getSLN());
                    // Only teams in the parent-change list get the new parent and the request's
                    // enable value; the others keep the parent they were copied with.
                    Long parentId = parentIdMap.get(hisDy.getLong("orgteam.id"));
                    if (parentId != null) {
                        newDy.set("parentorgteam", HAOSDynamicObjectUtil.newDy("haos_adminorgstructure", parentId));
                        // 父级发生变更，状态跟着变更
                        newDy.set("enable", otherStructEntity.getEnable());
                    }
                    // Level is the count of "!"-separated segments, e.g. "A!B!C" gives 3.
                    newDy.set("level", structBo.getSLN().split("!").length);
                    return newDy;
                })
                .collect(Collectors.toList());
    }

    /**
     * 级联计算组织结构树
     *
     * @param allStructList
     * @return
     */
    private CascadeResult getCascadeResult(List<DynamicObject> allStructList) {
        List<OtCascadeBo> cascadeBoList = allStructList.stream()
                .map(structDy -> {
                    String structLongNumber = structDy.getString("structlongnumber");
                    OtCascadeBo cascadeBo = new OtCascadeBo();
                    cascadeBo.setBo(structDy.getLong("orgteam.id"));
                    cascadeBo.setParentBo(structDy.getLong("parentorgteam.id"));
                    cascadeBo.setEffectRange(LocalDateRangeUtils.getEffectRange(structDy));
                    // The tree receives only the last path segment as the team's own number:
                    // "A!B!C" gives "C", and a path without "!" is used whole. The full path and
                    // row id stay in the OtStructBo so results can be mapped back to source rows.
                    int index = structLongNumber.lastIndexOf("!");
                    cascadeBo.setStructNumber(index != -1 ? structLongNumber.substring(index + 1) : structLongNumber);
                    // 需要保留
                    OtStructBo structBo = new OtStructBo();
                    structBo.setVid(structDy.getLong("id"));
                    structBo.setEffectRange(cascadeBo.getEffectRange());
                    structBo.setSLN(structLongNumber);
                    List<OtStructBo> structBoList = new ArrayList<>();
                    structBoList.add(structBo);
                    cascadeBo.setOtStructBoList(structBoList);
                    return cascadeBo;
                })
                .collect(Collectors.toList());
        // The result is read only after traverse has run over the tree.
        MultiVersionTree multiVersionTree = MultiVersionTree.create(cascadeBoList);
        multiVersionTree.traverse();
        return multiVersionTree.getResult();
    }

    /**
     * 设置父级变更的字段值
     *
     * @param structCol
     */
    private void setParentChangeValue(DynamicObjectCollection structCol) {
        List<OtherStructVO> otherStructVOList = otherStructEntity.getOtherStructByType(ChangeTransactionConstants.PARENT);
        if (CollectionUtils.isEmpty(otherStructVOList)) {
            return;
        }
        Map<Long, Long> idParentMap = otherStructVOList.stream()
                .collect(Collectors.toMap(OtherStructVO::getOrgId, OtherStructVO::getParentId));
        Set<Long> parentChangeOrgSet = idParentMap.keySet();
        Date effectDate = otherStructEntity.getEffectDate();
        // Rows of teams in the parent-change list get the new parent. A row's start is raised to
        // the later of the effect date and the parent's date, truncated to the day, when it starts
        // earlier: with effect day 10 and parent day 15, a row starting on day 12 moves to day 15.
        structCol.stream().filter(dy -> parentChangeOrgSet.contains(dy.getLong("orgteam.id"))).forEach(dy -> {
            Long parentId = idParentMap.get(dy.getLong("orgteam.id"));
            dy.set("parentorgteam.id", parentId);
            // 结构受父组织影响，所以开始时间为父级的开始时间
            Date date = getTruncateDate(effectDate, esDateBoIdMap.get(parentId));
            if (dy.getDate("bsed").compareTo(date) < 0) {
                dy.set("bsed", date);
            }
        });
    }

    /**
     * 构建新增的组织结构
     *
     * @return
     */
    private List<DynamicObject> buildAddStruct() {
        List<OtherStructVO> addList = otherStructEntity.getOtherStructByType(ChangeTransactionConstants.ADD);
        if (CollectionUtils.isEmpty(addList)) {
            return Collections.emptyList();
        }
        // Maps orgId to its add entry. Each team in the TRUE team list must also be here, because
        // its parent is read from this map without a check.
        Map<Long, OtherStructVO> addParentMap = addList.stream()
                .collect(Collectors.toMap(OtherStructVO::getOrgId, otherStructVO -> otherStructVO));
        Date effectDate = otherStructEntity.getEffectDate();
        String enable = otherStructEntity.getEnable();
        // 获取组织的己生效历史
        DynamicObjectCollection otCol = OTQueryRepository.getInstance().queryColByBoIdAndDate(addParentMap.keySet(),
                effectDate, OrgDateTimeUtil.BSLED);
        if (!CollectionUtils.isEmpty(this.otMap.get(Boolean.TRUE))) {
            otCol.addAll(this.otMap.get(Boolean.TRUE));
        }
        List<DynamicObject> otStructList = new ArrayList<>(otCol.size());
        // Team versions from the effect date on, plus the TRUE team versions, are grouped by boid.
        // Each group becomes one structure business object with a single new boid and one
        // structure row per team version.
        Map<Long, List<DynamicObject>> otMap = otCol.stream().collect(Collectors.groupingBy(struct -> struct.getLong("boid")));
        otMap.forEach((key, value) -> {
            // 每个组织的第一条的BO ID
            Long boId = idCreator.getId();
            value.forEach(otDy -> {
                // 获取组织的新增的信息
                Long parentId = addParentMap.get(key).getParentId();
                DynamicObject otStructDy = HAOSDynamicObjectUtil.newDy("haos_adminorgstructure", idCreator.getId());
                otStructDy.set("enable", enable);
                otStructDy.set("boid", boId);
                otStructDy.set("orgteam", HAOSDynamicObjectUtil.newDy("haos_adminorgstructure", otDy.getLong("boid")));
                otStructDy.set("iscurrentversion", Boolean.TRUE);
                // A row starts at the later of the effect date and the team version's start,
                // truncated to the day, and ends with the version. Its path starts as the team's
                // own number at level 1, and the cascade rebuilds path and level later. All rows
                // are marked current here, and buildMap moves any row not ending at the open end
                // date to the closed group.
                Date startDate = getTruncateDate(effectDate, otDy.getDate("bsed"));
                otStructDy.set("bsed", startDate);
                otStructDy.set("bsled", otDy.getDate("bsled"));
                otStructDy.set("parentorgteam", HAOSDynamicObjectUtil.newDy("haos_adminorgstructure", parentId));
                otStructDy.set("structlongnumber", otDy.getString("structnumber"));
                otStructDy.set("level", 1);
                otStructDy.set("isroot", "0");
                // 每个组织的第一条的Vid
                Long vid = firstIdMap == null ? null : firstIdMap.get(key);
                if (vid != null) {
                    otStructDy.set("orgteamhisid", vid);
                } else {
                    otStructDy.set("orgteamhisid", otDy.getLong("id"));
                }
                otStructDy.set("otclassify", otDy.getLong("otclassify"));
                otStructList.add(otStructDy);
                // A row without a parent becomes a root; a row with one has its start checked
                // against the parent's start.
                if (parentId != null) {
                    // 检查本身是否已经有父级的时间范围内，没有需要拆分一条无父级时间范围
                    splitNoParentDy(otStructList, otStructDy, startDate, parentId);
                } else {
                    otStructDy.set("isroot", "1");
                }
            });
        });
        return otStructList;
    }

    /**
     * 组织本身是否已经有父级的时间范围内，没有需要拆分一条无父级时间范围
     *
     * @param otStructList
     * @param otStructDy
     * @param startDate
     * @param parentId
     */
    private void splitNoParentDy(List<DynamicObject> otStructList, DynamicObject otStructDy,
                                 Date startDate, Long parentId) {
        // 组织的上级在选择的生效日期是没有的，所以取父级的开始时间
        Date parentStartDate = getTruncateDate(otherStructEntity.getEffectDate(),
                esDateBoIdMap.get(parentId));
        // Take a row from day 10 to day 40 whose parent starts on day 20. A copy with a new id and
        // no parent covers day 10 to day 19, and the row itself now starts on day 20. A row that
        // ended before day 20 simply loses its parent. The copy keeps the row's boid, team and
        // history id.
        if (startDate.compareTo(parentStartDate) < 0) {
            // 需要拆分一条无父级的结构
            Date endDate = otStructDy.getDate("bsled");
            if (endDate.compareTo(parentStartDate) < 0) {
                // 结束日期早于父级开始日期，直接将上级取消
                otStructDy.set("parentorgteam", null);
            } else {
                DynamicObject noParentStructDy = new DynamicObject(otStructDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(otStructDy, noParentStructDy);
                noParentStructDy.set("parentorgteam", null);
                noParentStructDy.set("bsled", HRDateTimeUtils.addDay(parentStartDate, -1L));
                noParentStructDy.set("id", idCreator.getId());
                // 当前结构更改起始时间
                otStructDy.set("bsed", parentStartDate);
                otStructList.add(noParentStructDy);
            }
        }
    }

    /**
     * 根据结构项目、组织删除其他团队结构
     */
    private void deleteByFilter() {
        // Does nothing unless the delete flag is set, even when the caller has checked delete-all.
        if (!otherStructEntity.getDeleteFlag()) {
            return;
        }
        // 删除虚拟结构
        deleteOrgSet();
        // 删除结构
        OTStructRepository.getInstance()
                .deleteByStructProjectNotOrg(Sets.newHashSet(otherStructEntity.getStructProjectId()), otherStructEntity.getRootOrgId());
    }

    /**
     * 删除组织集合的虚拟结构
     */
    private void deleteOrgSet() {
        if (!CollectionUtils.isEmpty(relateOrgSet)) {
            OTQueryRepository.getInstance().deleteVirtualByOrgSet(relateOrgSet);
        }
    }

    /**
     * 构建不同的处理方式
     *
     * @param map
     * @param firstFlag
     * @return
     */
    private List<HisVersionParamBo> buildParamBoList(Map<Boolean, List<DynamicObject>> map, Boolean firstFlag) {
        // Returns up to two entries, the structure rows first and then the team versions of the
        // same flag. An entry is left out when its list is empty.
        List<HisVersionParamBo> hisBoList = new ArrayList<>(2);
        List<DynamicObject> structDyList = map.get(firstFlag);
        if (!CollectionUtils.isEmpty(structDyList)) {
            DynamicObject[] structArray = structDyList.toArray(new DynamicObject[0]);
            List<Map<String, Object>> customizedList = null;
            // For the TRUE group, each row's team history id is stored in its customized map
            // before the field is overwritten with the team id. The value passed alongside is
            // therefore the original one; swapping the two steps would lose it.
            if (firstFlag) {
                customizedList = new ArrayList<>(structArray.length);
                for (DynamicObject structDy : structArray) {
                    Map<String, Object> customizedMap = new HashMap<>(1);
                    customizedMap.put("orgteamhisid", structDy.getLong("orgteamhisid"));
                    structDy.set("orgteamhisid", structDy.getLong("orgteam.id"));
                    customizedList.add(customizedMap);
                }
            }
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(structArray, "haos_adminorgstructure", false, customizedList);
            paramBo.setNeedProcessAttachment(false);
            hisBoList.add(paramBo);
        }
        List<DynamicObject> otList = otMap.get(firstFlag);
        if (!CollectionUtils.isEmpty(otList)) {
            DynamicObject[] otArray = otList.toArray(new DynamicObject[0]);
            long[] firstVersionIds = null;
            // For TRUE team versions, the first version id is looked up in firstIdMap by the
            // team's id; for FALSE it stays null.
            if (firstFlag) {
                // 是否生成组织的第一条版本信息
                firstVersionIds = new long[otArray.length];
                for (int index = 0; index < otArray.length; index++) {
                    firstVersionIds[index] = firstIdMap.get(otArray[index].getLong("id"));
                }
            }
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(otArray, "haos_adminorgteam", false);
            paramBo.setFirstVersionIds(firstVersionIds);
            paramBo.setNeedProcessAttachment(false);
            hisBoList.add(paramBo);
        }
        return hisBoList;
    }

    /**
     * 批量变更数据
     *
     * @param hisBoList
     */
    private void batchHisVersionChange(List<HisVersionParamBo> hisBoList) {
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        // Submitted as a non-atomic batch tagged with the change request's event id, even when the
        // list is empty.
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(otherStructEntity.getEventId());
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    private Date getTruncateDate(Date effectDate, Date date) {
        // Picks the later of the two dates and truncates it to the day; when the dates are equal,
        // the effect date is used.
        return HRDateTimeUtils.truncateDate(effectDate.compareTo(date) < 0 ? date : effectDate);
    }

    public void setOtMap(Map<Boolean, List<DynamicObject>> otMap) {
        this.otMap = otMap;
    }

    public void setEnablingOtList(Collection<DynamicObject> enablingOtList) {
        this.enablingOtList = enablingOtList;
    }

    public void setFirstIdMap(Map<Long, Long> firstIdMap) {
        this.firstIdMap = firstIdMap;
    }

    public void setRelateOrgSet(Set<Long> relateOrgSet) {
        this.relateOrgSet = relateOrgSet;
    }
}
