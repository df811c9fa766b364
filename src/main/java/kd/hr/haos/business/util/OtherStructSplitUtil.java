/*
 * Splits other-structure records so that each piece lies inside one version of its organization
 * team, and applies status changes to structures from an effective date. The split path groups
 * structures by team and handles each team version in turn. It narrows each overlapping structure
 * to the version's range, adds the parts outside as copies with new ids, and stamps the version id
 * on the kept part. It returns the changed structures plus the new pieces as a new list. The
 * status path sets enable on structures already in the list. When asked, it also loads, splits and
 * appends structures of the remaining organisations.
 */
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 其他结构：按团队版本切割结构并设置团队历史id
 */
public class OtherStructSplitUtil {

    private OtherStructSplitUtil() {
    }

    public static List<DynamicObject> splitStructAndSetHisId(List<DynamicObject> otList, List<DynamicObject> structList) {
        // Defaults to skipping teams that have no structures instead of failing.
        return splitStructAndSetHisId(otList, structList, false);
    }

    /**
     * 结构按团队各版本的区间切割，落在版本内的部分的 orgteamhisid 为该版本id；切出的部分为新数据(新id)
     *
     * @param checkStruct 团队没有结构时报错
     */
    public static List<DynamicObject> splitStructAndSetHisId(List<DynamicObject> otList, List<DynamicObject> structList,
        boolean checkStruct) {
        IdCreator idCreator = new IdCreator();
        // Groups by orgteam.id and looks up by the version's boid, so all versions of one team cut
        // the same list one after another.
        Map<Long, List<DynamicObject>> structMap = structList.stream()
            .collect(Collectors.groupingBy(struct -> struct.getLong("orgteam.id")));
        for (DynamicObject otDy : otList) {
            List<DynamicObject> list = structMap.get(otDy.getLong("boid"));
            if (CollectionUtils.isEmpty(list)) {
                if (checkStruct) {
                    // With checkStruct set, a version whose team has no structures aborts the
                    // whole call with a business exception; otherwise that version is skipped.
                    throw new KDBizException("no find struct data---orgTeamId=" + otDy.getLong("boid"));
                }
                continue;
            }
            split(otDy, list, idCreator);
        }
        // Output is taken from the grouped lists, so structures of teams with no version in otList
        // are returned unchanged, and the order follows the map rather than the input.
        return structMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    private static void split(DynamicObject otDy, List<DynamicObject> structDyList, IdCreator idCreator) {
        LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(otDy);
        // A ListIterator lets it.add insert cut-off pieces right after the current element while
        // iterating; this version's loop does not revisit them, but later versions of the team do.
        ListIterator<DynamicObject> it = structDyList.listIterator();
        while (it.hasNext()) {
            DynamicObject structDy = it.next();
            LocalDateRange structRange = LocalDateRangeUtils.getEffectRange(structDy);
            // A structure that does not overlap this version is left for another version.
            if (!structRange.overlaps(effectRange)) {
                continue;
            }
            // Example: the version covers March and the structure covers February to April; the
            // subtraction gives February and April, which become new records, and the original is
            // narrowed to March and gets this version's id.
            if (!effectRange.encloses(structRange)) {
                // 版本以外的部分切出为新数据，原数据收窄到版本内
                for (LocalDateRange outRange : structRange.subtract(Arrays.asList(effectRange))) {
                    DynamicObject newDy = new DynamicObject(structDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(structDy, newDy);
                    // The copy carries the original id, so each piece needs a fresh one to keep
                    // ids distinct.
                    newDy.set("id", idCreator.getId());
                    LocalDateRangeUtils.setEffectRange(newDy, outRange);
                    it.add(newDy);
                }
                LocalDateRangeUtils.setEffectRange(structDy, structRange.intersection(effectRange));
            }
            // A structure fully inside the version keeps its range and only gets the history id.
            structDy.set("orgteamhisid", otDy.getLong("id"));
        }
    }

    /**
     * 状态变更的组织：结构自生效日期起状态跟随变更。已在集合中的结构直接设置，
     * loadStruct 为 true 时集合中没有的组织从库中取其生效日期后的结构，在生效日期处切割后加入
     */
    public static void addStatusChangeList(OtherStructEntity otherStructEntity, List<DynamicObject> structList,
        boolean loadStruct) {
        // Only STATUS-type changes are handled; with none, the list is left untouched.
        List<OtherStructVO> statusList = otherStructEntity.getOtherStructByType(ChangeTransactionConstants.STATUS);
        if (CollectionUtils.isEmpty(statusList)) {
            return;
        }
        String enable = otherStructEntity.getEnable();
        Set<Long> orgSet = statusList.stream().map(OtherStructVO::getOrgId).collect(Collectors.toSet());
        // Each structure already in the list for a changed organisation takes the new enable value
        // over its whole range, with no cut at the effective date.
        structList.stream().filter(dy -> orgSet.contains(dy.getLong("orgteam.id"))).forEach(dy -> dy.set("enable", enable));
        if (!loadStruct) {
            return;
        }
        // Organisations already present in the list are removed from the set, so only the missing
        // ones are loaded.
        structList.forEach(dy -> orgSet.remove(dy.getLong("orgteam.id")));
        if (orgSet.isEmpty()) {
            return;
        }
        // The effective date is converted in the default zone so it can be compared with range
        // starts.
        LocalDate effectDate = otherStructEntity.getEffectDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        IdCreator idCreator = new IdCreator();
        DynamicObject[] hisStructs = OTStructRepository.getInstance()
            .loadHisByStructIdBoDate(orgSet, otherStructEntity.getEffectDate(), otherStructEntity.getStructProjectId());
        List<DynamicObject> statusStructList = new ArrayList<>(hisStructs.length);
        for (DynamicObject hisStruct : hisStructs) {
            // Each loaded structure is copied, so the loaded object itself is not modified.
            DynamicObject newDy = new DynamicObject(hisStruct.getDynamicObjectType());
            HRDynamicObjectUtils.copy(hisStruct, newDy);
            LocalDateRange range = LocalDateRangeUtils.getEffectRange(newDy);
            // Example: range starts 1 January and the effective date is 1 April; beforeDy keeps
            // the old id and old enable up to 31 March, and newDy gets a new id from 1 April with
            // the new enable. A range starting on or after the effective date is copied whole,
            // keeps its id and takes the new enable.
            if (range.getStart().isBefore(effectDate)) {
                // 生效日期之前的部分保持原状态
                DynamicObject beforeDy = new DynamicObject(hisStruct.getDynamicObjectType());
                HRDynamicObjectUtils.copy(hisStruct, beforeDy);
                LocalDateRangeUtils.setEffectRange(beforeDy, LocalDateRange.of(range.getStart(), effectDate));
                statusStructList.add(beforeDy);
                newDy.set("id", idCreator.getId());
                LocalDateRangeUtils.setEffectRange(newDy, LocalDateRange.of(effectDate, range.getEnd()));
            }
            newDy.set("enable", enable);
            statusStructList.add(newDy);
        }
        // New records are appended at the end of the caller's structList.
        structList.addAll(statusStructList);
    }
}
