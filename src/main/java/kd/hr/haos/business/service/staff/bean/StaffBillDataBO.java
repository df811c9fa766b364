/*
 * Collects the headcount data for a set of business bills and works out how the records that
 * already occupy headcount must change. The constructor loads the person change events of each
 * bill and splits their org-use-staff details by status into effective ("1") and scheduled ("0")
 * lists. It then loads the multi-dimension records of both groups and, when asked, each depEmpId's
 * occupying detail and releasing events. getNeedUpdateOldData then gives each occupying detail a
 * new end date (leffdt) and a status, and copies both onto its multi-dimension and person records.
 * Offer data is loaded on its own through getOfferDataByStaffPersonId.
 */
package kd.hr.haos.business.service.staff.bean;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.MuldimUseStaffRepository;
import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.service.impl.staff.PersonChangeEventServiceImpl;
import kd.hr.haos.business.domain.service.staff.IPersonChangeEventService;
import kd.hr.haos.business.util.StaffActivityHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务单据操作编制数量计算使用
 */
public class StaffBillDataBO {

    /**
     * 业务单据中人员信息id
     */
    private List<Long> personStaffIdList;

    /**
     * 已生效单据中组织任职信息
     */
    private List<DynamicObject> effectOrgUseStaffDetailList;

    /**
     * 已生效单据中多维编制率信息
     */
    private List<DynamicObject> effectMuldimUseStaffList;

    /**
     * 已生效单据中的人员变动事件id
     */
    private List<Long> effectChangeEventIdList;

    /**
     * 保存未生效单据中组织任职信息
     */
    private List<DynamicObject> schedulEffectOrgUseStaffDetailList;

    /**
     * 未生效单据中多维编制率信息
     */
    private List<DynamicObject> schedulEffectMuldimUseStaffList;

    /**
     * 未生效单据中的人员变动事件id
     */
    private List<Long> schedulEffectChangeEventIdList;

    /**
     * 未生效的业务单据中<人员主数据>
     */
    private List<DynamicObject> schedulEffectPersonStaffList;

    /**
     * 已生效的单据需要更新的组织任职信息
     */
    private List<DynamicObject> hisOrgUseStaffDetailList;

    /**
     * 已生效的单据需要更新的多维编制率信息
     */
    private List<DynamicObject> hisMuldimUseStaffList;

    /**
     * 已生效的单据需要更新的人员主数据
     */
    private List<DynamicObject> hisPersonDimList;

    /**
     * <业务单据事件Id,业务单据事件数据(包含组织任职信息)>
     */
    private Map<Long, DynamicObject> eventIdToEventMap;

    /**
     * <人事id,<事由编号,业务单据事件数据>>
     */
    private Map<Long, Map<String, DynamicObject>> depEmpIdToReleasingDataMap;

    /**
     * 单据中存在的Offer编制率信息
     */
    private List<DynamicObject> offerOrgUseStaffList;

    /**
     * 多维编制率记录
     */
    private List<DynamicObject> offerMuldimUseStaffList;

    /**
     * 业务单据对应业务单据事件id
     */
    private List<Long> offerEventIdList;

    /**
     * 业务操作后数据
     */
    private List<DynamicObject> newOrgUseStaffDetailList;

    /**
     * <组织任职信息id,事由编号>
     */
    private Map<Long, String> orgUseStaffDetailIdToEventActNumberMap;
    /**
     * true时使用未生效单据数据，否则使用已生效单据数据
     */
    private boolean isTcc;

    /**
     * 是否为取消
     */
    private boolean isAbort;

    /**
     * 已占用的原组织任职信息
     */
    private List<DynamicObject> oldOrgUseStaffDetailList;

    /**
     * Shared by the constructor, getExistData and getOfferDataByStaffPersonId for every
     * change-event query.
     */
    private IPersonChangeEventService personChangeEventService = new PersonChangeEventServiceImpl();

    /**
     * Creates every collection empty, sized for the expected bill count. getExistData and
     * getNeedUpdateOldData later replace some of them with new lists instead of filling them.
     */
    private void init(int size, boolean tcc, boolean isAbort) {
        // 初始化
        personStaffIdList = Lists.newArrayListWithExpectedSize(size);
        // 已生效的单据
        effectOrgUseStaffDetailList = Lists.newArrayListWithExpectedSize(size);
        // 已生效的多维编制率信息
        effectMuldimUseStaffList = Lists.newArrayListWithExpectedSize(size);

        effectChangeEventIdList = Lists.newArrayListWithExpectedSize(size);

        // 未生效的单据
        schedulEffectOrgUseStaffDetailList = Lists.newArrayListWithExpectedSize(size);

        // 未生效多维编制率信息
        schedulEffectMuldimUseStaffList = Lists.newArrayListWithExpectedSize(size);

        schedulEffectChangeEventIdList = Lists.newArrayListWithExpectedSize(size);

        schedulEffectPersonStaffList = Lists.newArrayListWithExpectedSize(size);

        // 已生效的单据需要更新的组织任职信息
        hisOrgUseStaffDetailList = Lists.newArrayListWithExpectedSize(size);

        // 已生效的单据需要更新的多维编制率信息
        hisMuldimUseStaffList = Lists.newArrayListWithExpectedSize(size);

        // 已生效的单据需要更新的人员主数据
        hisPersonDimList = Lists.newArrayListWithExpectedSize(size);

        // <orgUseStaffDetailId,事由编号>
        orgUseStaffDetailIdToEventActNumberMap = Maps.newHashMapWithExpectedSize(size);

        // 已占用的原组织任职信息
        oldOrgUseStaffDetailList = Lists.newArrayListWithExpectedSize(size);

        // <人事id，<事由编号，业务单据事件>>
        depEmpIdToReleasingDataMap = Maps.newHashMapWithExpectedSize(size);

        // 业务操作后数据
        newOrgUseStaffDetailList = Lists.newArrayListWithExpectedSize(size);

        // <业务单据事件id，业务单据事件>
        eventIdToEventMap = Maps.newHashMapWithExpectedSize(size);

        offerOrgUseStaffList = Lists.newArrayListWithExpectedSize(size);
        offerMuldimUseStaffList = Lists.newArrayListWithExpectedSize(size);
        offerEventIdList = Lists.newArrayListWithExpectedSize(size);

        this.isTcc = tcc;
        this.isAbort = isAbort;
    }

    /**
     * Nothing is loaded here, so getNeedUpdateOldData returns at once because
     * oldOrgUseStaffDetailList stays empty; only the offer loader adds data.
     */
    public StaffBillDataBO() {
        init(0, false, false);
    }

    /**
     * depEmpIdList is both input and output: depEmpIds from the bills are appended to the caller's
     * list, so it must be mutable. A list from Arrays.asList would throw
     * UnsupportedOperationException on add. Ids the caller already put in are also used by
     * getExistData.
     */
    public StaffBillDataBO(List<Long> billIdList, List<Long> depEmpIdList, boolean queryOld, boolean tcc, boolean isAbort) {
        init(billIdList.size(), tcc, isAbort);

        // 查找出需要的单据信息
        Map<Long, List<DynamicObject>> billToEventMap = getBillToEventMap(billIdList);

        // 单据id去重
        Set<Long> distinctBillIdSet = new HashSet<>(billIdList);

        // 遍历每个业务单据事件
        for (Long bizBillId : distinctBillIdSet) {
            // Iterating the de-duplicated ids keeps a bill listed twice from adding its events
            // twice; bills with no events are skipped.
            List<DynamicObject> eventList = billToEventMap.get(bizBillId);
            if (CollectionUtils.isEmpty(eventList)) {
                continue;
            }
            for (DynamicObject event : eventList) {
                // 缓存一份业务单据事件，方便后续直接获取
                eventIdToEventMap.put(event.getLong("id"), event);
                // 获取人员的信息
                DynamicObject staffPerson = event.getDynamicObject("staffperson");
                // Recorded for every event, including those skipped below for lacking a detail, so
                // the list can hold repeats when several events share a person.
                personStaffIdList.add(staffPerson.getLong("id"));
                // 保存计划生效的人员信息
                if (HRStringUtils.equals(staffPerson.getString("status"), "0")) {
                    schedulEffectPersonStaffList.add(staffPerson);
                }
                // 获取事件事由
                String changeEventNumber = event.getDynamicObject("changeevent").getString("number");

                // 获取组织任职信息
                DynamicObject orgUseStaffDetail = event.getDynamicObject("orgusestaffdetail");
                // An event without a detail still adds its person id but is not grouped, mapped or
                // counted for depEmpIds.
                if (orgUseStaffDetail == null) {
                    // 没有查找到对应的业务操作信息，跳过本次循环
                    continue;
                }
                // 保存组织任职信息id与事由的map，便于后续处理时使用
                orgUseStaffDetailIdToEventActNumberMap.put(orgUseStaffDetail.getLong("id"), changeEventNumber);

                // 按照业务操作状态做分组逻辑
                groupingOrgUseStaffDetail(orgUseStaffDetail, event);
                // 获取depEmpIds
                Long depEmpId = orgUseStaffDetail.getLong("orgperson_id");
                // A null or zero depEmpId is not passed on, so it never reaches getOccupyData.
                if (!isEmptyOfLong(depEmpId)) {
                    depEmpIdList.add(depEmpId);
                }
            }
        }
        // 分组已经生效/计划生效的多维编制率信息
        groupingMuldimUseStaff();

        // 提取业务单据之前的数据
        if (queryOld) {
            // Runs after the loop so that the depEmpIds just appended are included.
            getExistData(depEmpIdList);
        }
    }

    /**
     * 按照状态分已生效/未生效来区分
     *
     * @param orgUseStaffDetail
     * @param event
     */
    private void groupingOrgUseStaffDetail(DynamicObject orgUseStaffDetail, DynamicObject event) {
        // Statuses other than "1" and "0" fall into neither list, although their id-to-cause entry
        // was already stored.
        String status = orgUseStaffDetail.getString("status");
        if (HRStringUtils.equals(status, "1")) {
            // 已生效单据相关信息
            effectOrgUseStaffDetailList.add(orgUseStaffDetail);
            // 已生效的事件id信息
            effectChangeEventIdList.add(event.getLong("id"));
        } else if (HRStringUtils.equals(status, "0")) {
            // 未生效单据相关信息
            schedulEffectOrgUseStaffDetailList.add(orgUseStaffDetail);
            // 未生效事件Id信息
            schedulEffectChangeEventIdList.add(event.getLong("id"));
        }
    }

    /**
     * 分类已经生效/计划生效的多维编制率信息
     */
    private void groupingMuldimUseStaff() {
        // 已生效多维编制率信息
        effectMuldimUseStaffList.addAll(getMuldimUseStaff(effectOrgUseStaffDetailList));
        // 计划生效多维编制率信息
        schedulEffectMuldimUseStaffList.addAll(getMuldimUseStaff(schedulEffectOrgUseStaffDetailList));
    }

    /**
     * 数据准备
     */
    private void getExistData(List<Long> depEmpIdList) {
        // With no depEmpIds the occupying list stays empty, which makes getNeedUpdateOldData a
        // no-op.
        if (CollectionUtils.isEmpty(depEmpIdList)) {
            return;
        }
        // At most one occupying detail per depEmpId; see getOccupyData.
        oldOrgUseStaffDetailList = getOccupyData(depEmpIdList);
        // 获取人员的释放类事由单据(含生效日期和事由)
        depEmpIdToReleasingDataMap = personChangeEventService.getDepEmpIdToReleasingDataMap(depEmpIdList);
    }

    /**
     * 数据准备--根据候选人id获取offer事由的编制占用数据
     */
    public void getOfferDataByStaffPersonId(List<Long> candidateIdList) {
        // 根据候选人id查询人员信息
        DynamicObject[] staffPersons = PersonStaffInfoRepository.getInstance().queryBaseInfoByPersonIdsOrCandidateId(
                Lists.newArrayList(), candidateIdList);
        // Candidate ids resolve to staff-person ids, which are what the event query below needs.
        List<Long> offerStaffPersonId = Arrays.stream(staffPersons).map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList());
        // 获取offer事由
        DynamicObject offerAct = StaffActivityHelper.getStaffActivityMap().get("1090_S");
        // Stops when the activity keyed "1090_S" is not in the activity map or no staff person
        // matched the candidates.
        if (offerAct == null || CollectionUtils.isEmpty(offerStaffPersonId)) {
            return;
        }
        // 查询offer事由的人员变动事件
        DynamicObject[] offerBillEvent = personChangeEventService.queryByBizStaffPersonAndChangeEventId(offerStaffPersonId, offerAct.getLong("id"));
        // Every offer event id is kept, but only events that carry a detail feed the
        // multi-dimension query. Repeated calls append to the same lists.
        for (DynamicObject event : offerBillEvent) {
            offerEventIdList.add(event.getLong("id"));
            DynamicObject orgUseStaffDetail = event.getDynamicObject("orgusestaffdetail");
            if (orgUseStaffDetail != null) {
                offerOrgUseStaffList.add(orgUseStaffDetail);
            }
        }
        offerMuldimUseStaffList.addAll(getMuldimUseStaff(offerOrgUseStaffList));
    }

    /**
     * 需要更新的老数据，组织任职信息、多维编制率信息、人员信息
     */
    public void getNeedUpdateOldData() {
        // 没有已占用的原数据时无需处理
        if (CollectionUtils.isEmpty(oldOrgUseStaffDetailList)) {
            return;
        }

        // 处理信息
        hisOrgUseStaffDetailList = getNeedUpdateUseStaffDetailData();
        // 获取原始多维编制率信息
        hisMuldimUseStaffList = getMuldimUseStaff(hisOrgUseStaffDetailList);
        // 重新设置记录
        if (hisMuldimUseStaffList.size() > 0) {
            Map<Long, DynamicObject> orgUseStaffIdToDetailMap = hisOrgUseStaffDetailList.stream().collect(
                    Collectors.toMap(detail -> detail.getLong("id"), detail -> detail));
            updateMuldimUseStaffOldData(hisMuldimUseStaffList, orgUseStaffIdToDetailMap);
        }
        // Person records are looked up through the depEmpIds of the updated details, so only the
        // affected people are changed.
        hisPersonDimList = getPersonDim(hisOrgUseStaffDetailList);
        if (hisPersonDimList.size() > 0) {
            // If two details share a depEmpId, the merge keeps the later one.
            Map<Long, DynamicObject> depempIdToOrgUseStaffDetailMap = hisOrgUseStaffDetailList.stream().collect(
                    Collectors.toMap(detail -> detail.getLong("orgperson_id"), detail -> detail, (v1, v2) -> v2));
            updatePersonDimOldData(hisPersonDimList, depempIdToOrgUseStaffDetailMap);
        }
    }

    /**
     * 使用传入的业务操作后数据和事由编号计算需要更新的老数据
     */
    public void getNeedUpdateOldData(List<DynamicObject> newOrgUseStaffDetailList, Map<Long,
            String> orgUseStaffDetailIdToEventActNumberMap) {
        // A non-empty list here takes precedence over the bill lists in getData; the map replaces
        // the one the constructor built, so its keys must match the ids of these records.
        this.newOrgUseStaffDetailList = newOrgUseStaffDetailList;
        this.orgUseStaffDetailIdToEventActNumberMap = orgUseStaffDetailIdToEventActNumberMap;
        getNeedUpdateOldData();
    }

    /**
     * 根据depEmpId获取已生效的组织任职信息
     * 每个depEmpId只保留一条
     *
     * @param depEmpIdList
     * @return
     */
    public List<DynamicObject> getOccupyData(List<Long> depEmpIdList) {
        // Only status "1" (effective) details are queried.
        DynamicObject[] orgUseStaffDetails = OrgUseStaffDetailRepository.getInstance()
                .queryAllOrgUseStaffByPersonStaffInfoIds(depEmpIdList, new String[]{"1"});
        List<DynamicObject> orgUseStaffDetailList = Lists.newArrayListWithExpectedSize(orgUseStaffDetails.length);
        Set<Long> depEmpIdSet = Sets.newHashSetWithExpectedSize(orgUseStaffDetails.length);
        for (DynamicObject detail : orgUseStaffDetails) {
            Long depEmpId = detail.getLong("orgperson_id");
            // Set.add returns false for a depEmpId already seen, so the first detail the
            // repository returns wins and later ones are dropped.
            if (depEmpIdSet.add(depEmpId)) {
                // 每个depEmpId只保留第一条
                orgUseStaffDetailList.add(detail);
            }
        }
        return orgUseStaffDetailList;
    }

    /**
     * 根据orgUseStaffIds查询多维编制率信息
     *
     * @param orgUseStaffDetailList
     * @return
     */
    public List<DynamicObject> getMuldimUseStaff(List<DynamicObject> orgUseStaffDetailList) {
        // An empty input gives a new mutable list and makes no query.
        if (CollectionUtils.isEmpty(orgUseStaffDetailList)) {
            return new ArrayList<>();
        }
        List<Long> orgUseStaffDetailIdList = orgUseStaffDetailList.stream()
                .map(orgUseStaffDetail -> orgUseStaffDetail.getLong("id")).collect(Collectors.toList());
        DynamicObject[] muldimUseStaffs = MuldimUseStaffRepository.getInstance()
                .queryByOrgUseStaffDetailIds(orgUseStaffDetailIdList);
        // Arrays.asList gives a fixed-size list backed by the array, so callers may set elements
        // but not add or remove them.
        return Arrays.asList(muldimUseStaffs);
    }

    /**
     * 根据组织任职信息中的depEmpId查询人员信息
     *
     * @param orgUseStaffDetailList
     * @return
     */
    public List<DynamicObject> getPersonDim(List<DynamicObject> orgUseStaffDetailList) {
        if (CollectionUtils.isEmpty(orgUseStaffDetailList)) {
            return new ArrayList<>();
        }
        // Details with a zero depEmpId are left out of the query.
        List<Long> depEmpIdList = orgUseStaffDetailList.stream()
                .filter(orgUseStaffDetail -> orgUseStaffDetail.getLong("orgperson_id") != 0L)
                .map(orgUseStaffDetail -> orgUseStaffDetail.getLong("orgperson_id"))
                .collect(Collectors.toList());
        DynamicObject[] personDim = OrgPersonStaffInfoRepository.getInstance().queryPersonStaffInfoByDepEmpIds(depEmpIdList);
        return Arrays.asList(personDim);
    }

    /**
     * 根据业务操作后数据，计算每个depEmpId原组织任职信息新的结束日期，并提取需要更新的组织任职信息
     *
     * @return
     */
    private List<DynamicObject> getNeedUpdateUseStaffDetailData() {
        // <人事depEmpId,最新的leffdt>
        Map<Long, Date> keyFieldValueToNewLeffdtMap = Maps.newHashMapWithExpectedSize(oldOrgUseStaffDetailList.size());
        // 获取业务操作后数据
        List<DynamicObject> billData = getData();
        // 遍历业务单据数据，获取最新结束日期
        for (DynamicObject data : billData) {
            // 获取事由号
            String actNumber = orgUseStaffDetailIdToEventActNumberMap.get(data.getLong("id"));
            // The cause number is null when the record id was not stored in the map, in which case
            // neither cause-specific branch below matches.
            Long depEmpId = data.getLong("orgperson_id");

            // 离职类事由且存在1070_S事由单据时，不更新结束日期
            if (isQuitJobAndExistJobTransferBill(actNumber, depEmpId)) {
                // No date is put for this depEmpId, so its old detail is left unchanged unless
                // aborting, where it gets BSLED in resetOldDataEffdtAndStatus.
                continue;
            }
            // 取消1070_S事由时，若存在离职类单据，结束日期为其生效日期的前一天
            if (isJobTransferAbort(actNumber)) {
                // When the person has no releasing record, control falls to the abort branch
                // (isJobTransferAbort needs isAbort), which sets BSLED.
                DynamicObject quitData = getQuitJobReleasingData(depEmpId);
                if (quitData != null) {
                    Date effdt = quitData.getDate("effdt");
                    // The release's effdt is shifted back one day without truncation, unlike the
                    // path below.
                    Date leffdt = HRDateTimeUtils.addDay(effdt, (long) -1);
                    keyFieldValueToNewLeffdtMap.put(depEmpId, leffdt);
                    continue;
                }
            }
            // 取消时，结束日期重置为最大结束日期
            if (isAbort) {
                // An abort restores the open-ended maximum date, so the old record becomes
                // effective again.
                keyFieldValueToNewLeffdtMap.put(depEmpId, OrgDateTimeUtil.BSLED);
                continue;
            }

            // 结束日期为新数据生效日期的前一天
            Date effdt = HRDateTimeUtils.truncateDate(data.getDate("effdt"));
            // Truncating before the shift means a bill starting on day 1 of a month ends the old
            // record on the last day of the previous month. When several records share a depEmpId,
            // the last one processed wins.
            Date leffdt = HRDateTimeUtils.addDay(effdt, (long) -1);
            keyFieldValueToNewLeffdtMap.put(depEmpId, leffdt);
        }

        // 重置需要的数据
        return resetOldDataEffdtAndStatus(keyFieldValueToNewLeffdtMap);
    }

    /**
     * 查找离职类事由单据
     */
    private DynamicObject getQuitJobReleasingData(Long depEmpId) {
        // "1030_S" takes precedence; "1040_S" is read only when no "1030_S" record exists. A
        // depEmpId with no releasing map yields null.
        DynamicObject quitData = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1030_S");
        if (quitData == null) {
            quitData = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>()).get("1040_S");
        }
        return quitData;
    }

    /**
     * 取消且事由为1070_S
     */
    private boolean isJobTransferAbort(String actNumber) {
        // True only while aborting and only for cause "1070_S".
        return isAbort && HRStringUtils.equals("1070_S", actNumber);
    }

    /**
     * 离职类事由，且该人员存在1070_S事由单据
     */
    private boolean isQuitJobAndExistJobTransferBill(String actNumber, Long depEmpId) {
        // Both conditions must hold: the record's cause is "1030_S" or "1040_S", and the same
        // person has a "1070_S" releasing record.
        boolean isQuitJob = HRStringUtils.equals("1030_S", actNumber)
                || HRStringUtils.equals("1040_S", actNumber);
        boolean isExistJobTransferBill = depEmpIdToReleasingDataMap.getOrDefault(depEmpId, new HashMap<>())
                .get("1070_S") != null;
        return isQuitJob && isExistJobTransferBill;
    }

    /**
     * 设置结束日期，并根据结束日期重置对应的状态
     */
    private List<DynamicObject> resetOldDataEffdtAndStatus(Map<Long, Date> keyFieldValueToNewLeffdtMap) {
        // The old detail objects are changed in place, so oldOrgUseStaffDetailList and the
        // returned list share the same objects.
        List<DynamicObject> handledOldData = Lists.newArrayListWithExpectedSize(oldOrgUseStaffDetailList.size());
        for (DynamicObject oldData : oldOrgUseStaffDetailList) {
            Long depEmpId = oldData.getLong("orgperson_id");
            // 获取新的结束日期
            Date leffdt = keyFieldValueToNewLeffdtMap.get(depEmpId);
            // When aborting, every old detail is returned, with BSLED as its end date if none was
            // computed; otherwise details without a computed date are left out.
            if (isAbort && leffdt == null) {
                leffdt = OrgDateTimeUtil.BSLED;
            } else if (leffdt == null) {
                continue;
            }
            oldData.set("leffdt", leffdt);

            // An end date before the start date makes the record void ("-1"); BSLED means open
            // ("1"); any other date means ended ("2"). For example, a bill effective on the old
            // record's own start day gives leffdt one day earlier, so the status is "-1".
            if (HRDateTimeUtils.dayBefore(leffdt, oldData.getDate("effdt"))) {
                // 结束日期早于生效日期，数据不生效
                oldData.set("status", "-1");
            } else if (HRDateTimeUtils.dayEquals(leffdt, OrgDateTimeUtil.BSLED)) {
                oldData.set("status", "1");
            } else {
                oldData.set("status", "2");
            }
            handledOldData.add(oldData);
        }
        return handledOldData;
    }

    /**
     * 数据处理
     *
     * @return
     */
    private List<DynamicObject> getData() {
        // 根据当前的操作选择单据数据
        List<DynamicObject> billData = isTcc ? schedulEffectOrgUseStaffDetailList : effectOrgUseStaffDetailList;
        // 传入了业务操作后数据时优先使用
        billData = CollectionUtils.isEmpty(newOrgUseStaffDetailList) ? billData : newOrgUseStaffDetailList;
        // isTcc chooses scheduled over effective bill records.
        return billData;
    }

    /**
     * 重置正确的多维编制率数据
     *
     * @param orgUseStaffIdToDetailMap
     */
    private void updateMuldimUseStaffOldData(List<DynamicObject> muldimUseStaffList,
                                             Map<Long, DynamicObject> orgUseStaffIdToDetailMap) {
        // Each record's detail id is expected in the map, because getMuldimUseStaff fetched these
        // records by exactly those detail ids.
        for (DynamicObject muldimUseStaff : muldimUseStaffList) {
            Long orgUseStaffDetailId = muldimUseStaff.getLong("orgusestaffdetail.id");
            DynamicObject orgUseStaffDetail = orgUseStaffIdToDetailMap.get(orgUseStaffDetailId);
            muldimUseStaff.set("leffdt", orgUseStaffDetail.getDate("leffdt"));
            muldimUseStaff.set("status", orgUseStaffDetail.getString("status"));
        }
    }

    /**
     * 重置正确的人员信息
     *
     * @param personDimList
     * @param depempIdToOrgUseStaffDetailMap
     */
    private void updatePersonDimOldData(List<DynamicObject> personDimList,
                                        Map<Long, DynamicObject> depempIdToOrgUseStaffDetailMap) {
        // Each person's depEmpId is expected in the map, because getPersonDim queried by the
        // depEmpIds of the same details.
        for (DynamicObject personDim : personDimList) {
            long depempId = personDim.getLong("orgperson_id");
            DynamicObject orgUseStaffDetail = depempIdToOrgUseStaffDetailMap.get(depempId);
            personDim.set("leffdt", orgUseStaffDetail.getDate("leffdt"));
            personDim.set("status", orgUseStaffDetail.getString("status"));
        }
    }

    /**
     * 根据业务单据查询业务单据事件
     * <业务单据id，业务单据事件>
     */
    private Map<Long, List<DynamicObject>> getBillToEventMap(List<Long> billIdList) {
        // Groups the events by their perevent value (the bill id); the map has no entry for a bill
        // without events.
        DynamicObject[] events = personChangeEventService.queryByBizBillIds(billIdList);

        Map<Long, List<DynamicObject>> billToEventMap = Maps.newHashMapWithExpectedSize(billIdList.size());

        for (DynamicObject event : events) {
            long bizBillId = event.getLong("perevent");
            List<DynamicObject> eventList = billToEventMap.get(bizBillId);
            // A list is created the first time a bill is seen; putting it again on later events
            // replaces the entry with the same list.
            if (eventList == null) {
                eventList = Lists.newArrayListWithExpectedSize(8);
            }
            eventList.add(event);
            billToEventMap.put(bizBillId, eventList);
        }
        return billToEventMap;
    }

    /**
     * Zero is treated like null because an unset id field reads as zero.
     */
    private boolean isEmptyOfLong(Long value) {
        return value == null || value == 0L;
    }

    /**
     * This and the getters below return the live internal collections, so changes made through
     * them change this object's state.
     */
    public List<Long> getPersonStaffIdList() {
        return personStaffIdList;
    }

    public List<DynamicObject> getEffectOrgUseStaffDetailList() {
        return effectOrgUseStaffDetailList;
    }

    public List<DynamicObject> getEffectMuldimUseStaffList() {
        return effectMuldimUseStaffList;
    }

    public List<Long> getEffectChangeEventIdList() {
        return effectChangeEventIdList;
    }

    public List<DynamicObject> getSchedulEffectOrgUseStaffDetailList() {
        return schedulEffectOrgUseStaffDetailList;
    }

    public List<DynamicObject> getSchedulEffectMuldimUseStaffList() {
        return schedulEffectMuldimUseStaffList;
    }

    public List<Long> getSchedulEffectChangeEventIdList() {
        return schedulEffectChangeEventIdList;
    }

    public List<DynamicObject> getSchedulEffectPersonStaffList() {
        return schedulEffectPersonStaffList;
    }

    public List<DynamicObject> getHisOrgUseStaffDetailList() {
        return hisOrgUseStaffDetailList;
    }

    public List<DynamicObject> getHisMuldimUseStaffList() {
        return hisMuldimUseStaffList;
    }

    public List<DynamicObject> getHisPersonDimList() {
        return hisPersonDimList;
    }

    public Map<Long, DynamicObject> getEventIdToEventMap() {
        return eventIdToEventMap;
    }

    public Map<Long, Map<String, DynamicObject>> getDepEmpIdToReleasingDataMap() {
        return depEmpIdToReleasingDataMap;
    }

    public List<DynamicObject> getOfferOrgUseStaffList() {
        return offerOrgUseStaffList;
    }

    public List<DynamicObject> getOfferMuldimUseStaffList() {
        return offerMuldimUseStaffList;
    }

    public List<Long> getOfferEventIdList() {
        return offerEventIdList;
    }
}
