/*
 * Validates every organization entry row of a staff arrangement and gathers every problem into one
 * CalibratorBean list rather than stopping at the first. For each row, validateUseOrg runs first
 * and, on any failure, the row's other checks are skipped. A passing row then goes through the
 * with-subordinates total check, the row's own elastic-field check, the
 * dimension-versus-organization count comparison and the per-dimension elastic-field check.
 * Dimension data is found by prefix p: a collection p+"entryentity" with fields such as
 * p+"yearstaff".
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人力编排弹性编制校验器
 */
public class StaffElasticCountValidator implements OrgStaffValidService, OrgStaffConstants {

    
    /**
     * 年度编制
     */
    private static final String BYEARSTAFF = "byearstaff";
    
    /**
     * 月度编制
     */
    private static final String BMONTHSTAFF = "bmonthstaff";
    
    /**
     * 人力编排扩展分录帮助类
     */
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();

    @Override
    public List<CalibratorBean> valid(OrgStaffValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        // The cycle id is read once and passed to validateStaffNumWithSub, which compares it with
        // STAFF_CYCLE_MONTH; validateCount instead reads the cycle's number.
        long staffCycleId = targetObject.getLong("staffcycle.id");
        List<CalibratorBean> result = new ArrayList<>();
        DynamicObjectCollection orgDetailCollection =
                targetObject.getDynamicObjectCollection("bentryentity");
        // Shared by all rows: validateUseOrg records each accepted id here, so the first row with
        // an organization passes and later rows with it are reported as duplicates.
        Set<Long> useOrgIds = new HashSet<>(orgDetailCollection.size());
        // 查询使用组织权限范围
        AuthorizedOrgResult permResult = StaffCommonService.getOrgAuth();
        // 组织扩展维度前缀
        List<String> prefixList = new ArrayList<>(Arrays.asList("c", "d", "e"));
        // The fixed prefixes c, d and e come first, with extension-dimension prefixes appended.
        // validateCount and validateControlStrategySpring both walk this same list.
        prefixList.addAll(staffExtEntryHelper.getExtDimPrefix());
        // 循环组织分录数据
        for (DynamicObject orgDetail : orgDetailCollection) {
            DynamicObject useOrg = orgDetail.getDynamicObject("buseorg");
            // 校验部门是否为空，部门是否在用户权限范围内，分录部门是否重复，部门是否有效
            if (validateUseOrg(result, useOrgIds, permResult, useOrg)) {
                // A true return means a message was already added. Skipping the rest matters
                // because the later checks read the organization's name.
                continue;
            }

            // 组织的下级编制总人数（编制数）,是否小于等于组织编制数，不是报错
            validateStaffNumWithSub(result, orgDetail, staffCycleId);

            // 存在人力项目时，控编方式为弹性控编，弹性方式、弹性额度为必填
            DynamicObject staffProject = targetObject.getDynamicObject("staffproject");
            if (staffProject != null) {
                if ("3".equals(orgDetail.getString("bcontrolstrategy"))) {
                    // A belasticcontrol of 0 counts as unset, like a null belasticcount; either
                    // one produces the message.
                    if (orgDetail.getInt("belasticcontrol") == 0
                            || orgDetail.get("belasticcount") == null) {
                        String message = ResManager.loadKDString(
                                "“%s”的控编方式为“弹性控编”时，弹性方式、弹性额度不能为空。",
                                "StaffElasticCountValidator_1", "hrmp-haos-business",
                                new Object[] {useOrg.getString("name")});
                        result.add(new CalibratorBean(message, Boolean.FALSE));
                    }
                }
            }

            // 维度编制数和组织编制数的关系，维度下年度编制或者月度编制和部门年度编制或者月度编制的对比，弹性编制数不比较
            validateCount(targetObject, result, orgDetail, prefixList);

            // 维度分录控编方式为弹性控编时，弹性方式、弹性额度不能为空
            validateControlStrategySpring(orgDetail, useOrg, result, prefixList);
        }
        return result;
    }

    /**
     * 维度分录控编方式为弹性控编时，弹性方式、弹性额度不能为空
     */
    private void validateControlStrategySpring(DynamicObject orgDetail, DynamicObject useOrgDyn,
            List<CalibratorBean> result, List<String> prefixList) {
        // 逐个校验各维度分录
        for (String prefix : prefixList) {
            String dimensionName =
                    staffExtEntryHelper.getKeyFieldLocaleByPrefix(prefix);
            DynamicObjectCollection collection =
                    orgDetail.getDynamicObjectCollection(prefix + "entryentity");
            if (CollectionUtils.isEmpty(collection)) {
                continue;
            }
            validateEntryControlStrategy(useOrgDyn, result, prefix, collection, dimensionName);
        }
    }

    /**
     * Reports each dimension row whose strategy is "3" but whose elasticcontrol is 0 or
     * elasticcount is null. The message names the organization, the dimension label and the name
     * of the row's key reference, found at prefix plus the key field that StaffEntryTempHelperEnum
     * gives for that prefix.
     */
    private void validateEntryControlStrategy(DynamicObject useOrgDyn,
            List<CalibratorBean> result, String prefix, DynamicObjectCollection dimCollection,
            String dimensionName) {
        for (DynamicObject dimDyn : dimCollection) {
            if ("3".equals(dimDyn.getString(prefix + "controlstrategy"))) {
                if (dimDyn.getInt(prefix + "elasticcontrol") == 0
                        || dimDyn.get(prefix + "elasticcount") == null) {
                    String keyField = StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix);
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString(
                                    "“%1$s”下的“%2$s（%3$s）”的控编方式为“弹性控编”时，“弹性方式”“弹性额度”不能为空。",
                                    "StaffElasticCountValidator_16", "hrmp-haos-business",
                                    new Object[0]),
                            useOrgDyn.getString("name"), dimensionName,
                            dimDyn.getDynamicObject(prefix + keyField).getString("name"));
                    result.add(new CalibratorBean(message, Boolean.FALSE));
                }
            }
        }
    }

    /**
     * 组织含下级编制数应大于或等于下级组织编制数之和
     */
    private void validateStaffNumWithSub(List<CalibratorBean> result, DynamicObject orgDetail,
            Long staffCycleId) {
        
        // 判断此组织的含下级编制数是否录入过数据，没有录入过就不进行校验
        DynamicProperty yearStaffNumProp =
                orgDetail.getDynamicObjectType().getProperty("byearstaffnumwithsub");
        // The raw local value is read instead of getInt, so an entry never filled in (null) is
        // told apart from an explicit 0; only unfilled entries skip the check.
        Object yearStaffNumValue = orgDetail.getDataStorage().getLocalValue(yearStaffNumProp);
        if (Objects.isNull(yearStaffNumValue)) {
            return;
        }
        
        // 组织年度含下级编制数
        int yearStaffNumWithSub = orgDetail.getInt("byearstaffnumwithsub");
        
        // 组织年度下级编制数之和（编制数）
        Integer staffNumWithSub = 0;
        Object staffNumWithSubObject = orgDetail.get("bstaffnumwithsub");
        if (Objects.nonNull(staffNumWithSubObject)) {
            // A null subordinate sum is treated as 0.
            staffNumWithSub = (Integer)staffNumWithSubObject;
        }
        
        // 用来接收组织年度或者12个月的最大值
        int curStaff = 0;
        // 人力编排周期为月度时取12个月中的最大值，否则取年度编制数
        if (STAFF_CYCLE_MONTH.equals(staffCycleId)) {
            // Example: months holding 40, except month 6 at 45, give curStaff 45. An empty month
            // contributes what StaffEntryHelper.getDimMaxValue returns for that month's dimension
            // field. Because curStaff starts at 0, it never drops below 0.
            for (int i = 1; i <= 12; i++) {
                int monthStaff;
                Object monthStaffObject = orgDetail.get(BMONTHSTAFF + i);
                // 编制数为空，取维度最大值
                if (Objects.isNull(monthStaffObject)) {
                    monthStaff = StaffEntryHelper.getDimMaxValue(orgDetail, staffCycleId,
                        "monthstaff" + i);
                } else {
                    // 编制数不为空，取编制数
                    monthStaff = (Integer)monthStaffObject;
                }
                // 取最大值
                if (monthStaff > curStaff) {
                    curStaff = monthStaff;
                }
            }
        } else {
            // 如果年度不为空
            Object yearStaffObject = orgDetail.get(BYEARSTAFF);
            if (Objects.nonNull(yearStaffObject)) {
                curStaff = orgDetail.getInt(BYEARSTAFF);
            } else {
                // With no annual count, the fallback is getDimMaxValue with an empty field suffix.
                curStaff = StaffEntryHelper.getDimMaxValue(orgDetail, staffCycleId, "");
            }
        }

        // 组织年度含下级编制数>=组织年度下级编制数之和   
        if (staffNumWithSub + curStaff > yearStaffNumWithSub) {
            String useOrgName = orgDetail.getString("buseorg.name");
            String message = ResManager.loadKDString(
                "{0}含下级编制（编制数：{1}）应大于或等于下级组织编制数之和（编制数：{2}）。",
                "StaffElasticCountValidator_2", "hrmp-haos-business",
                new Object[] {useOrgName, yearStaffNumWithSub, staffNumWithSub + curStaff});
            result.add(new CalibratorBean(message, Boolean.FALSE));
        }
    }

    /**
     * 分录行中部门是否为空、无权限、重复、停用
     */
    private boolean validateUseOrg(List<CalibratorBean> result, Set<Long> useOrgIds,
            AuthorizedOrgResult permResult, DynamicObject useOrg) {
        // The checks stop at the first failure, so each row gets at most one message from this
        // method.
        if (useOrg == null) {
            // 使用组织为空
            String message = ResManager.loadKDString("“使用组织”不能为空。",
                    "StaffElasticCountValidator_3", "hrmp-haos-business",
                    new Object[0]);
            result.add(new CalibratorBean(message, Boolean.FALSE));
            return true;
        }
        // A null permission result or all-organization permission skips this check. A rejected
        // organization returns before its id is recorded, so a later row with the same
        // organization is not reported as a duplicate of it.
        if ((permResult != null) && (!permResult.isHasAllOrgPerm()
                && !permResult.getHasPermOrgs().contains(useOrg.getLong("id")))) {
            // 使用组织不在用户权限范围内
            String message = ResManager.loadKDString("使用组织“%s”不在用户权限范围内，请修改。",
                    "StaffElasticCountValidator_4", "hrmp-haos-business",
                    new Object[] {useOrg.getString("name")});
            result.add(new CalibratorBean(message, Boolean.FALSE));
            return true;
        }
        // Set.add returns false for an id already seen, which is how duplicates are found. The id
        // is recorded before the enabled check, so a second row repeating a disabled organization
        // is reported as a duplicate, not as disabled.
        if (!useOrgIds.add(useOrg.getLong("id"))) {
            // 分录组织重复
            String message = ResManager.loadKDString("“%s”的组织在分录中已存在，请修改。",
                    "StaffElasticCountValidator_5", "hrmp-haos-business",
                    new Object[] {useOrg.getString("name")});
            result.add(new CalibratorBean(message, Boolean.FALSE));
            return true;
        }
        if (!"1".equals(useOrg.getString("enable"))) {
            // 使用组织已停用
            String message = ResManager.loadKDString("“%s”的组织已停用，请修改。",
                    "StaffElasticCountValidator_6", "hrmp-haos-business",
                    new Object[] {useOrg.getString("name")});
            result.add(new CalibratorBean(message, Boolean.FALSE));
            return true;
        }
        return false;
    }

    /**
     * 编制数与组织编制数关系校验
     * （1）人力编排的周期为年度，则判断组织年度编制数与维度年度编制数；
     * （2）人力编排的周期为月度，则判断组织月度编制数与维度月度编制数。
     */
    private void validateCount(DynamicObject targetObject, List<CalibratorBean> result,
            DynamicObject orgDetail, List<String> prefixList) {
        // Only cycles numbered "1020_S" (annual) or "1010_S" (monthly) are compared; a null cycle
        // or any other number adds nothing.
        DynamicObject staffCycle = targetObject.getDynamicObject("staffcycle");
        // When the organization's annual count is null, no annual comparison can fail.
        Object yearStaffObject = orgDetail.get(BYEARSTAFF);
        for (String prefix : prefixList) {
            DynamicObjectCollection collection =
                    orgDetail.getDynamicObjectCollection(prefix + "entryentity");
            if (CollectionUtils.isEmpty(collection)) {
                continue;
            }
            String dimensionName = staffExtEntryHelper.getKeyFieldLocaleByPrefix(prefix);
            // 人力编排周期是年度，校验年度
            if (Objects.nonNull(staffCycle) && "1020_S".equals(staffCycle.get("number"))) {
                // The message is prepared for every non-empty dimension but added only when the
                // comparison fails.
                String message =
                        ResManager.loadKDString(
                                "“{0}”在该年份（年份：{1}），{2}多维细分编制数应小于或等于组织编制数，请修改。",
                                "StaffElasticCountValidator_10", "hrmp-haos-business",
                                new Object[] {
                                        orgDetail.getDynamicObject("buseorg").getString("name"),
                                        String.valueOf(
                                                HRDateTimeUtils.getYear(
                                                        targetObject.getDate("year"))),
                                        dimensionName});
                // 获取维度的年度编制数总数
                int count = collection.stream()
                        .filter(dim -> Objects.nonNull(dim.get(prefix + "yearstaff")))
                        .mapToInt(dim -> dim.getInt(prefix + "yearstaff")).sum();
                // 组织年度编制数不为空，且小于维度年度编制数之和
                boolean useOrgStaffNumNotNullFlag =
                        Objects.nonNull(yearStaffObject) && (orgDetail.getInt(BYEARSTAFF) < count);
                if (useOrgStaffNumNotNullFlag) {
                    result.add(new CalibratorBean(message, Boolean.FALSE));
                }
            } else if (Objects.nonNull(staffCycle) && "1010_S".equals(staffCycle.get("number"))) {
                // 人力编排周期是月度，校验月度
                // 获每个月份的维度编制数总和
                Map<String, Integer> monthCountMap = new HashMap<>(16);
                String monthStaffKey = prefix + "monthstaff";
                for (int i = 1; i <= 12; i++) {
                    monthCountMap.put(monthStaffKey + i, 0);
                }
                for (DynamicObject dim : collection) {
                    for (int i = 1; i <= 12; i++) {
                        String iStr = String.valueOf(i);
                        Object monthStaffObject = dim.get(monthStaffKey + iStr);
                        if (Objects.nonNull(monthStaffObject)) {
                            monthCountMap.put(monthStaffKey + iStr, monthCountMap.get(monthStaffKey + iStr) + dim.getInt(monthStaffKey + iStr));
                        } else {
                            // 编制数为空，保持原值
                            monthCountMap.put(monthStaffKey + iStr, monthCountMap.get(monthStaffKey + iStr));
                        }
                    }
                }
                // 循环12个月，比较月度
                for (int i = 1; i <= 12; i++) {
                    String iStr = String.valueOf(i);
                    Object bMonthStaffObject = orgDetail.get(BMONTHSTAFF + iStr);
                    boolean useOrgMonthStaffNotNullFlag =
                            Objects.nonNull(bMonthStaffObject) && (orgDetail.getInt(BMONTHSTAFF + iStr) < monthCountMap.get(monthStaffKey + iStr));
                    if (useOrgMonthStaffNotNullFlag) {
                        String message = ResManager.loadKDString(
                                "“{0}”在该月份（月份：{1}），{2}多维细分编制数应小于或等于组织编制数，请修改。",
                                "StaffElasticCountValidator_13", "hrmp-haos-business",
                                new Object[] {
                                        orgDetail.getDynamicObject("buseorg").getString("name"),
                                        iStr, dimensionName});
                        result.add(new CalibratorBean(message, Boolean.FALSE));
                    }
                }
            }
        }
    }
}
