/*
 * Revises the organization-structure rows when a change to an organization team takes effect, then
 * saves the team versions and the structure rows through the multi-version history controller in
 * one batch. The path builds structure rows either from a cascade over a parent change or from
 * copies of history rows for an info change. Each row is then cut at the edges of the matching
 * team version's effective range and linked to that version's id. Create time and level are
 * stamped on the rows, other structure rows are appended, and everything is submitted. All input
 * comes from the BatchSynModel given at construction, and its first-effective-date map is read by
 * several helpers and written back to queried versions last.
 */
package kd.hr.haos.business.service.orgteam;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.orgteam.model.OtCascadeBo;
import kd.hr.haos.business.service.orgteam.model.OtStructBo;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.cascade.MultiVersionTree;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 类描述:保持数据一致 -- 变更生效修订行政组织关系
 */
public class OrgTeamReviseService {
    private static final Log LOGGER = LogFactory.getLog(OrgTeamReviseService.class);
    /**
     * Holds the saved team versions, the parent-change and info-change lists, the first-effective
     * dates and the event id that every step reads.
     */
    private final BatchSynModel batchSynModel;

    public OrgTeamReviseService(BatchSynModel batchSynModel) {
        this.batchSynModel = batchSynModel;
    }

    /**
     * The order matters: rows must be split and linked before defaults are stamped, and rows from
     * OtherTeamStructService are appended after setDefaultValue, so their create time and level
     * are not set here.
     */
    public void revise() {
        // 获取变更生效的变更单生成的的启用版本行政组织
        List<DynamicObject> orgTeamDyList = batchSynModel.getSaveList();
        // With no saved versions nothing is queried or saved, and the first-effective dates are
        // not revised either.
        if (CollectionUtils.isEmpty(orgTeamDyList)) {
            LOGGER.info("no data");
            return;
        }

        // 构建新的组织关系
        List<DynamicObject> structDyList = buildStructDyList();
        // 切割组织关系,设置行政组织id。
        structDyList = splitStructAndSetHisId(orgTeamDyList, structDyList);
        // 设置默认值
        setDefaultValue(structDyList);
        // 获取其他组织关系数据
        OtherTeamStructService otStructService = new OtherTeamStructService();
        List<DynamicObject> otherStructList = otStructService.getOtherStructByOt(orgTeamDyList);
        structDyList.addAll(otherStructList);

        // 统一接口保存多生效版本的数据
        batchHisVersionChange(buildParamBoList(orgTeamDyList, structDyList));
        // 修订首次生效日期
        reviseFirstDate();
    }

    private List<DynamicObject> splitStructAndSetHisId(List<DynamicObject> orgTeamDyList, List<DynamicObject> structDyList) {
        // Groups rows by team id so that each saved version works on the list of its own team; the
        // lists in the map are the ones the per-version step adds split pieces into.
        Map<Long, List<DynamicObject>> structMap = structDyList.stream().collect(Collectors.groupingBy(struct -> struct.getLong("orgteam.id")));
        for (DynamicObject orgTeamDy : orgTeamDyList) {
            List<DynamicObject> list = structMap.get(orgTeamDy.getLong("boid"));
            if (CollectionUtils.isEmpty(list)) {
                // Every saved version must find at least one row of its team, otherwise the whole
                // revision stops before anything is saved. An empty row list, which happens when
                // neither change list has entries, ends here for the first version.
                throw new KDBizException("no find struct data---orgTeamId=" + orgTeamDy.getLong("boid"));
            }
            // 切割组织关系,设置行政组织id。
            splitStructAndSetHisId(orgTeamDy, list);
        }

        // Flattening the map values returns the original rows, the split-off pieces added to those
        // same lists, and unchanged rows of teams that have no saved version.
        return structMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }


    /**
     * Rows enclosed by the version range take the version id as they are. Partly overlapping rows
     * lose their outside parts to new pieces and are narrowed to the overlap. ListIterator.add
     * inserts before the cursor, so pieces made here are not visited again in this loop. A later
     * call for another version of the same team starts a fresh iterator and does see them.
     */
    private void splitStructAndSetHisId(DynamicObject orgTeamDy, List<DynamicObject> structDyList) {
        LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(orgTeamDy);
        ListIterator<DynamicObject> it = structDyList.listIterator();
        while (it.hasNext()) {
            DynamicObject structDy = it.next();
            LocalDateRange structEffectRange = LocalDateRangeUtils.getEffectRange(structDy);
            // 判断组织关系组织与启用版本是否重叠
            if (structEffectRange.overlaps(effectRange)) {
                // 判断组织关系的组织是否在启用版本范围内
                if (effectRange.encloses(structEffectRange)) {
                    // 完全覆盖直接设置组织id
                    structDy.set("orgteamhisid", orgTeamDy.getLong("id"));
                    // An enclosed row needs no cutting, so scanning continues with the next row.
                    continue;
                }
                // 1、将组织关系根据启用版本范围外的数据进行切割
                splitStructData(it, structDy, effectRange, structEffectRange);
                // 2、设置行政组织历史id
                structDy.set("orgteamhisid", orgTeamDy.getLong("id"));
                // 3、判断是否被覆盖，覆盖直接返回
                if (structEffectRange.encloses(effectRange)) {
                    // Example: a row spanning the year and a version spanning spring get pieces
                    // before and after, and the row itself shrinks to the version range.
                    LocalDateRangeUtils.setEffectRange(structDy, effectRange);
                    // Once one row covers the whole version range, the remaining rows of this team
                    // are not checked for this version.
                    return;
                }
                // 4、调整交叉数据为启用版本范围内
                LocalDateRangeUtils.setEffectRange(structDy, structEffectRange.intersection(effectRange));
            }
        }
    }

    /**
     * 根据组织关系数据切割数据
     *
     * @param it               组织关系迭代器
     * @param structDy         组织关系实体对象
     * @param effectRange      启用版本范围
     * @param structEffectRange 组织关系范围
     **/
    private void splitStructData(ListIterator<DynamicObject> it, DynamicObject structDy, LocalDateRange effectRange, LocalDateRange structEffectRange) {
        // 获取启用版本范围以外的范围
        List<LocalDateRange> list = splitEffectRange(effectRange, structEffectRange);
        // Each piece is a full copy of the row with only its range replaced, so it keeps the row's
        // parent, long number and the version link it had before the cut.
        for (LocalDateRange dateRange : list) {
            DynamicObject newDy = new DynamicObject(structDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(structDy, newDy);
            LocalDateRangeUtils.setEffectRange(newDy, dateRange);
            // 存储拆分的数据
            it.add(newDy);
        }
    }

    /**
     * 获取启用版本范围以外的范围(最多有两个范围，前后各一个范围)。获取原组织关系的范围减去启用版本的范围
     *
     * @param effectRange       启用版本的范围
     * @param structEffectRange 组织关系生效范围
     * @return 启用版本以外的范围
     **/
    private List<LocalDateRange> splitEffectRange(LocalDateRange effectRange, LocalDateRange structEffectRange) {
        // There are at most two pieces, one for the part before the version range and one for the
        // part after it. The list is empty when neither edge of the row sticks out.
        List<LocalDateRange> list = new ArrayList<>(2);
        // 判断结构体对象的开始时间是否早于生效的开始时间
        if (structEffectRange.getStart().compareTo(effectRange.getStart()) < 0) {
            // Keeps the part before the effect range. A range leaves out its end date, so the piece
            // ends the day before the effect starts, e.g. struct 01-01..12-31 with effect
            // 03-01..06-30 gives 01-01..02-28 here.
            list.add(LocalDateRange.of(structEffectRange.getStart(), effectRange.getStart()));
        }
        // 判断结构体对象的结束时间是否晚于生效的结束时间
        if (structEffectRange.getEnd().compareTo(effectRange.getEnd()) > 0) {
            // Keeps the part after the effect range, from the day after the effect ends, e.g.
            // 07-01..12-31 in the same example. The middle row is then narrowed to 03-01..06-30 by
            // the caller.
            list.add(LocalDateRange.of(effectRange.getEnd(), structEffectRange.getEnd()));
        }
        return list;
    }

    /**
     * 修订首次生效日期
     **/
    private void reviseFirstDate() {
        // With no first-effective dates this step does nothing, and it runs only after the batch
        // save has finished.
        Map<Long, Date> esDateBoIdMap = batchSynModel.getEsDateBoIdMap();
        if (CollectionUtils.isEmpty(esDateBoIdMap)) {
            return;
        }
        // Loads the invalidated and effecting versions of each team in the map and gives all of
        // them that team's date, then saves them in a separate call.
        DynamicObject[] orgTeamDys = OTQueryRepository.getInstance().queryByBoIdAndDataStatus("id,boid,firstbsed", esDateBoIdMap.keySet(),
                Arrays.asList(EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()));
        for (DynamicObject orgTeamDy : orgTeamDys) {
            orgTeamDy.set("firstbsed", esDateBoIdMap.get(orgTeamDy.getLong("boid")));
        }
        OTQueryRepository.getInstance().save(orgTeamDys);
    }

    /**
     * 构建多生效版本接口入参
     *
     * @param orgTeamDyList 行政组织数据
     * @param structDyList  组织关系数据
     * @return 多生效版本接口入参数据
     **/
    private List<HisVersionParamBo> buildParamBoList(List<DynamicObject> orgTeamDyList, List<DynamicObject> structDyList) {
        // The team versions go first under haos_adminorgteam and the structure rows second under
        // haos_adminorgstructure; attachment handling is turned off for both.
        List<HisVersionParamBo> hisBoList = new ArrayList<>(2);
        HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(orgTeamDyList.toArray(new DynamicObject[0]), "haos_adminorgteam", false);
        paramBo.setNeedProcessAttachment(false);
        hisBoList.add(paramBo);
        paramBo = AdminOrgHisServiceHelper.getHisVersionParam(structDyList.toArray(new DynamicObject[0]), "haos_adminorgstructure", false);
        paramBo.setNeedProcessAttachment(false);
        hisBoList.add(paramBo);
        return hisBoList;
    }

    /**
     * 构建组织关系的数据
     *
     * @return 组织关系的数据集合
     **/
    private List<DynamicObject> buildStructDyList() {
        // Without a parent change the info-change path is used, which returns an empty list when
        // there is no info change either.
        if (CollectionUtils.isEmpty(batchSynModel.getChgParentList())) {
            return buildOtherStructDyList();
        }
        // 有调整父时，生效范围交叉的数据做切割
        CascadeResult result = getCascadeResult();
        // Gathers the source row ids of all cascade parts and loads them in one query, keyed by
        // id, so each part can copy its source row.
        Set<Long> idSet = result.getBoVsPartCascadeBo().values().stream()
                .flatMap(Collection::stream)
                .map(PartBo::getVid)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> map = Arrays.stream(OTStructRepository.getInstance().loadByIds(idSet)).collect(Collectors.toMap(struct -> struct.getLong("id"), obj -> obj));
        // Only the first parent-change entry is applied.
        DynamicObject orgTeamDy = batchSynModel.getChgParentList().get(0);
        List<DynamicObject> structDyList = result.getBoVsPartCascadeBo().values().stream()
                .flatMap(Collection::stream)
                .map(partBo -> {
                    OtStructBo structBo = (OtStructBo) partBo;
                    DynamicObject hisDy = map.get(structBo.getVid());
                    DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(hisDy, newDy);
                    LocalDateRangeUtils.setEffectRange(newDy, partBo.getEffectRange());
                    // The long number comes from the cascade result, and sourcevid records which
                    // history row the copy came from.
                    newDy.set("structlongnumber", structBo.getSLN());
                    newDy.set("sourcevid", structBo.getVid());
                    // Only rows of the changed team get the new parent; rows of other teams keep
                    // their copied parent and take only the recomputed long number.
                    if (orgTeamDy.getLong("boid") == newDy.getLong("orgteam.id")) {
                        setParent(newDy, orgTeamDy.getLong("parent.id"));
                    }
                    return newDy;
                })
                .collect(Collectors.toList());

        // 首次生效日期早于组织关系的开始日期时，补充无上级的组织关系
        addNoParentData(structDyList, orgTeamDy);

        return structDyList;
    }


    /**
     * 构建信息变更时的组织关系数据
     *
     * @return 组织关系数据集合
     **/
    private List<DynamicObject> buildOtherStructDyList() {
        // The info-change path also uses only the first entry of its list.
        if (CollectionUtils.isEmpty(batchSynModel.getChgInfoList())) {
            return new ArrayList<>(0);
        }

        DynamicObject chgInfoDy = batchSynModel.getChgInfoList().get(0);
        Long orgTeamId = chgInfoDy.getLong("boid");
        List<DynamicObject> orgTeamDyList = batchSynModel.getSaveList();
        Set<Long> orgTeamIdSet = orgTeamDyList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        // Loads the history rows of every saved team that fall within the info change's start and
        // end dates, and copies each one with sourcevid set to the id of its source.
        DynamicObject[] hisStructs = OTStructRepository.getInstance().loadHisByBoDate(orgTeamIdSet, chgInfoDy.getDate("bsed"), chgInfoDy.getDate("bsled"));
        // 复制历史组织关系数据
        List<DynamicObject> newStructList = Arrays.stream(hisStructs)
                .map(hisDy -> {
                    DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(hisDy, newDy);
                    newDy.set("sourcevid", hisDy.getLong("id"));
                    return newDy;
                })
                .collect(Collectors.toList());
        // 获取行政组织对应的首次生效日期
        Date esDate = getEsDate(orgTeamId);
        if (esDate == null) {
            return newStructList;
        }
        // 构建map
        Map<Long, List<DynamicObject>> hisStructMap = newStructList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("orgteam.id")));
        // 设置行政组织有变更的首次生效日期为行政组织的首次生效日期
        setStartDate(esDate, hisStructMap.get(orgTeamId));
        // 过滤出变更的行政组织数据
        orgTeamDyList = orgTeamDyList.stream().filter(dy -> dy.getLong("boid") == orgTeamId).collect(Collectors.toList());
        // This is the earliest row after the sort done in setStartDate.
        DynamicObject firstDy = hisStructMap.get(orgTeamId).get(0);
        // 第一条组织关系的长编码与行政组织一致时无需处理
        if (firstDy.getString("structlongnumber").equals(orgTeamDyList.get(0).getString("structnumber"))) {
            return newStructList;
        }
        // 存在无上级的行政组织版本时，补充对应的无上级组织关系
        Optional<DynamicObject> orgTeamOp = orgTeamDyList.stream().filter(dy -> dy.get("parent") == null).findFirst();
        // When a version without a parent exists, the first row is split: a copy with no parent
        // and the version's number ends on that version's end date, and the original restarts the
        // next day. Example: version ending 2021-06-30 gives a copy ending 2021-06-30 and a row
        // starting 2021-07-01.
        if (orgTeamOp.isPresent()) {
            DynamicObject noParentDy = orgTeamOp.get();
            DynamicObject newDy = new DynamicObject(firstDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(firstDy, newDy);
            newDy.set("bsled", noParentDy.getDate("bsled"));
            newDy.set("structlongnumber", noParentDy.getString("structnumber"));
            newDy.set("parentorgteam", null);
            firstDy.set("bsed", HRDateTimeUtils.addDay(noParentDy.getDate("bsled"), 1));
            newStructList.add(newDy);
        }

        return newStructList;
    }

    /**
     * 增加第一天生效版本的组织关系
     **/
    private void addNoParentData(List<DynamicObject> structDyList, DynamicObject orgTeamDy) {
        // Without a first-effective date for the changed team there is nothing to fill in.
        Date esDate = getEsDate(orgTeamDy.getLong("boid"));
        if (esDate == null) {
            return;
        }
        // 变更上级的行政组织的组织关系数据
        List<DynamicObject> chgParentStructList = structDyList.stream()
                .filter(structDy -> orgTeamDy.getLong("boid") == structDy.getLong("orgteam.id"))
                .sorted(Comparator.comparing(o -> o.getDate("bsed")))
                .collect(Collectors.toList());
        // Rows are sorted by start date, so this is the earliest row of the changed team; at least
        // one such row must be in the list.
        DynamicObject firstDy = chgParentStructList.get(0);
        // 首次生效日期早于组织关系的开始日期时，补充无上级的版本
        if (firstDy.getDate("bsed").compareTo(esDate) > 0) {
            DynamicObject newDy = new DynamicObject(firstDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(firstDy, newDy);
            newDy.set("bsed", esDate);
            newDy.set("bsled", HRDateTimeUtils.addDay(firstDy.getDate("bsed"), -1));
            newDy.set("structlongnumber", orgTeamDy.getString("structnumber"));
            newDy.set("parentorgteam", null);
            structDyList.add(newDy);
        }

    }

    /**
     * Builds a stub object of the structure entity type carrying only the given id as both id and
     * boid, which is enough to set the reference.
     */
    private void setParent(DynamicObject newDy, Long boId) {
        DynamicObject parentAdminOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorgstructure"));
        parentAdminOrg.set("id", boId);
        parentAdminOrg.set("boid", boId);
        newDy.set("parentorgteam", parentAdminOrg);
    }


    /**
     * 获取修订后的组织关系数据
     **/
    private CascadeResult getCascadeResult() {
        // 获取级联对象集合
        List<OtCascadeBo> otCascadeBoList = getOtCascadeBoList();
        // 构造多生效树
        MultiVersionTree multiVersionTree = MultiVersionTree.create(otCascadeBoList);
        // traverse must run before getResult, which reads what the traversal computed.
        multiVersionTree.traverse();
        return multiVersionTree.getResult();
    }


    /**
     * 获取级联父子对象跟时间数据
     **/
    private List<OtCascadeBo> getOtCascadeBoList() {
        // Turns each queried row into a cascade node with a single structure part; the part
        // carries the row id, range and full long number, and comes back from the cascade result
        // as a PartBo that buildStructDyList casts to OtStructBo.
        List<DynamicObject> hisStructList = queryStructCol();
        return hisStructList.stream()
                .map(structDy -> {
                    String structLongNumber = structDy.getString("structlongnumber");
                    OtCascadeBo otCascadeBo = new OtCascadeBo();
                    otCascadeBo.setBo(structDy.getLong("orgteam.id"));
                    otCascadeBo.setParentBo(structDy.getLong("parentorgteam.id"));
                    otCascadeBo.setEffectRange(LocalDateRangeUtils.getEffectRange(structDy));
                    // 截取最后一个'!'后面的字符串
                    int i = structLongNumber.lastIndexOf("!");
                    // The node's own number is the last segment of the long number, e.g. "A!B!C"
                    // gives "C", and a number without '!' is used whole.
                    otCascadeBo.setStructNumber(i != -1 ? structLongNumber.substring(i + 1) : structLongNumber);
                    OtStructBo otStructBo = new OtStructBo();
                    otStructBo.setVid(structDy.getLong("id"));
                    otStructBo.setEffectRange(otCascadeBo.getEffectRange());
                    otStructBo.setSLN(structLongNumber);
                    List<OtStructBo> otStructBoList = new ArrayList<>();
                    otStructBoList.add(otStructBo);
                    otCascadeBo.setOtStructBoList(otStructBoList);
                    return otCascadeBo;
                })
                .collect(Collectors.toList());
    }

    private DynamicObjectCollection queryStructCol() {
        // Reads the first parent change; the query window starts at the first-effective date when
        // one exists, otherwise at the change's start, and ends at the change's end.
        DynamicObject dy = batchSynModel.getChgParentList().get(0);
        Long orgTeamId = dy.getLong("boid");
        Date esDate = getEsDate(orgTeamId);
        // 没有首次生效日期时，开始时间为变更行政组织的开始时间
        Date startDate = esDate == null ? dy.getDate("bsed") : esDate;
        Date endDate = dy.getDate("bsled");
        // 第一步查询变更的行政组织和父的组织
        DynamicObjectCollection col = OTStructRepository.getInstance().queryHisColByBoDate(Sets.newHashSet(orgTeamId, dy.getLong("parent.id")), startDate, endDate);
        // 将组织分为历史数据中“与行政组织相等的”和“与父级行政组织相等的”,然后保存到map中。方便后面进行查询
        Map<Boolean, Set<String>> booleanMap = col.stream()
                .collect(Collectors.groupingBy(struct -> dy.getLong("boid") == struct.getLong("orgteam.id"),
                        Collectors.mapping(struct -> struct.getString("structlongnumber"), Collectors.toSet())));

        // 获取起始时间和结束时间跟被调整的组织和父级组织有交叉的数据
        DynamicObjectCollection allStructCol = OTStructRepository.getInstance().queryHisColBySLN(booleanMap.get(Boolean.TRUE), booleanMap.get(Boolean.FALSE), startDate, endDate);
        // 获取组织关系的组织id等于调整的组织id的数据
        List<DynamicObject> chgParentStructList = allStructCol.stream()
                .filter(structDy -> dy.getLong("boid") == structDy.getLong("orgteam.id"))
                .collect(Collectors.toList());
        // 处理首次生效日期跟行政组织首次生效日期不一致的问题
        setStartDate(esDate, chgParentStructList);
        // 设置新的上级，并将日期限制在变更组织的生效范围内
        chgParentStructList.forEach(structDy -> {
            // The changed team's rows take the new parent, and the checks below clamp their dates
            // into the query window.
            structDy.set("parentorgteam.id", dy.getLong("parent.id"));
            // 防止结束时间大于变更组织的结束时间
            if (structDy.getDate("bsled").compareTo(endDate) > 0) {
                structDy.set("bsled", endDate);
            }
            // 防止开始时间小于变更组织的开始时间
            if (structDy.getDate("bsed").compareTo(startDate) < 0) {
                structDy.set("bsed", startDate);
            }
        });
        return allStructCol;
    }


    /**
     * 设置生效版本首次生效日期，
     *
     * @param esDate 生效版本首次生效日期
     * @param list   对象集合
     **/
    private void setStartDate(Date esDate, List<DynamicObject> list) {
        // Does nothing without a date or without rows.
        if (esDate == null || CollectionUtils.isEmpty(list)) {
            return;
        }
        // Sorts the given list in place by start date, so callers that take get(0) afterwards get
        // the earliest row.
        list.sort(Comparator.comparing(o -> o.getDate("bsed")));
        // 最早版本的开始日期设为首次生效日期
        list.get(0).set("bsed", esDate);
    }

    /**
     * 获取行政组织的首次生效日期
     *
     * @param boId 行政组织id
     **/
    private Date getEsDate(Long boId) {
        // Returns null when the map is empty or holds no date for the given team.
        return CollectionUtils.isEmpty(batchSynModel.getEsDateBoIdMap()) ? null : batchSynModel.getEsDateBoIdMap().get(boId);
    }

    /**
     * 批量保存多生效版本的数据
     *
     * @param hisBoList 多生效版本接口入参的数据
     **/
    private void batchHisVersionChange(List<HisVersionParamBo> hisBoList) {
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        // Turns off atomic handling for the batch and tags it with the model's event id.
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(batchSynModel.getEventId());
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * 设置默认值：创建日期和组织关系的层级
     *
     * @param structDyList 设置默认值的组织关系的数据
     **/
    private void setDefaultValue(List<DynamicObject> structDyList) {
        Date date = new Date();
        structDyList.forEach(structDy -> {
            structDy.set("createtime", date);
            // The level is the number of '!'-separated segments in the long number, e.g. "A!B!C"
            // gives 3 and a number without '!' gives 1.
            structDy.set("level", structDy.getString("structlongnumber").split("!").length);
        });
    }

}
