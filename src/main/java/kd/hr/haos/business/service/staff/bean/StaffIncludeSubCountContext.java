/*
 * Builds, in its constructor, a snapshot of staffing counts as of a query date for a set of admin
 * orgs and the orgs linked to them through structure numbers; callers then read the results
 * through the getters. The constructor first loads the given orgs and the structure rows matching
 * their structure numbers. It then loads use-org staff rows for every org found and computes each
 * row's monthly or yearly count. It also loads include-sub counts for the duty orgs those rows
 * reference. When a row's control strategy is "3", the count is adjusted elastically using a
 * rounding type taken from system parameters keyed by staff.org. Because of that, systemParamMap
 * and month must be filled before any count is computed.
 */
package kd.hr.haos.business.service.staff.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class StaffIncludeSubCountContext implements OrgStaffConstants {
    private static final Log LOG = LogFactory.getLog(StaffIncludeSubCountContext.class);

    /**
     * These repository singletons are fetched once when the class loads and are shared by every
     * instance.
     */
    private static AdOrgRepository adminOrgRepository = AdOrgRepository.getInstance();

    private static AdminOrgStructRepository adminOrgStructRepository = AdminOrgStructRepository.getInstance();

    private static UseOrgDetailRepository useOrgDetailRepository = UseOrgDetailRepository.getInstance();

    private static DutyOrgDetailRepository dutyOrgDetailRepository = DutyOrgDetailRepository.getInstance();

    /**
     * 使用组织ID和父组织ID的映射  key: 使用组织ID  value: 父组织ID
     */
    private Map<Long, Long> useOrgBoIdVsParentOrgIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 行政组织BoId和长编码的映射  key: 行政组织BoId  value: 长编码
     */
    private Map<Long, String> adminOrgBoIdVsLongStructNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 当前和下级行政组织的BoId
     */
    private List<Long> curAndSubAdminOrgBoIdList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 使用组织 在制定周期上的人力编制数量  key: 使用组织 value: 人力编制数量
     */
    private Map<Long, Integer> useOrgBoIdVsStaffCountMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 使用组织 key: 使用组织ID value: 使用组织
     */
    private Map<Long, Long> useOrgBoIdVsUseOrgMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 使用组织 key:使用组织ID value: 责任组织
     */
    private Map<Long, Long> useOrgBoIdVsDutyOrgMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 责任组织ID和包含下级人力编制数的映射  key: 责任组织ID  value: 包含下级人力编制数
     */
    private Map<Long, Integer> dutyOrgIdVsIncludeSubCountMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * 人力编制参数 key: 业务单元ID  value: Map<String,Object>{人力编制参数key,人力编制参数value}
     */
    private Map<String, Map<String, Object>> systemParamMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 指定周期
     */
    private Integer month;

    /**
     * Dispatch table from a staff-cycle value to the method that reads that row's count. If a
     * cycle has no entry here, get returns null and the later apply call throws
     * NullPointerException.
     */
    Map<Long, Function<DynamicObject, Integer>> commonFunctionMap = Maps.newHashMapWithExpectedSize(16);

    public StaffIncludeSubCountContext(Date queryDate, List<Long> adminOrgIds) {
        commonFunctionMap.put(STAFF_CYCLE_MONTH, this::getMonthStaffCount);
        commonFunctionMap.put(STAFF_CYCLE_YEAR, this::getYearStaffCount);

        // getMonthStaffCount reads this value, so it must be set before the count loop. For
        // example, if getMonth returns 3, the count is read from the property monthstaff3.
        month = HRDateTimeUtils.getMonth(queryDate);

        // 1、根据行政组织id查询structnumber和行政组织boid
        QFilter idFilter = new QFilter("id", "in", adminOrgIds);
        // The structure, parent-org and duty-org maps below are built with Collectors.toMap. It
        // throws IllegalStateException when two rows share a key, so each adminorg, useorgbo and
        // dutyorg must appear only once in its result set.
        DynamicObject[] adminOrgDynArr = adminOrgRepository.queryOriginalArray("id, boid, structnumber", new QFilter[]{idFilter});
        // The set removes repeated structure numbers before the structure query.
        Set<String> structNumberSet = Arrays.stream(adminOrgDynArr).map(dyn -> dyn.getString("structnumber")).collect(Collectors.toSet());

        // 2、根据structnumber查询结构表数据
        DynamicObject[] adminOrgStructDynArr = adminOrgStructRepository.queryOriginStructInfoLikeStructNum("id, adminorg, structlongnumber, parentorg",
                new ArrayList<>(structNumberSet));

        // 3、组装行政组织BoId和长编码的映射 key: 行政组织BoId  value: 长编码
        adminOrgBoIdVsLongStructNumberMap = Arrays.stream(adminOrgStructDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg"), dyn -> dyn.getString("structlongnumber")));

        // 4、组装使用组织ID和父组织ID的映射 key: 使用组织ID  value: 父组织ID
        useOrgBoIdVsParentOrgIdMap = Arrays.stream(adminOrgStructDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg"), dyn -> dyn.getLong("parentorg")));

        // 5、组装当前和下级行政组织的BoId
        curAndSubAdminOrgBoIdList = Arrays.stream(adminOrgStructDynArr).map(dyn -> dyn.getLong("adminorg")).collect(Collectors.toList());

        // 6、根据当前和下级行政组织的BoId查询使用组织数据和人员数据
        DynamicObject[] useOrgDynArr = useOrgDetailRepository.queryOriginalUseOrgStaff(curAndSubAdminOrgBoIdList, queryDate);

        // Rows whose staff.org is null or 0 are skipped. Repeated org ids are kept, because this
        // is a list rather than a set.
        List<Long> orgIdList = Arrays.stream(useOrgDynArr).filter(dyn -> !longIsNullOrZero(dyn.getLong("staff.org"))).map(dyn -> dyn.getLong("staff.org")).collect(Collectors.toList());
        Map<String, Map<String, Object>> systemParamAll = StaffCommonService.batchLoadSystemParam(orgIdList);
        LOG.info("StaffIncludeSubCountContext.systemParamAll:{}", JSON.toJSONString(systemParamAll, SerializerFeature.IgnoreNonFieldGetter));
        // Replaces the field with a map sized to the loaded parameters. This map must be filled
        // before the count loop, because getAfterSpringResult reads it.
        systemParamMap = Maps.newHashMapWithExpectedSize(systemParamAll.size());

        // Entries whose parameter map is null are removed, so the nested forEach below never calls
        // forEach on null.
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = systemParamAll.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == null) {
                iterator.remove();
            }
        }
        // Only the elasticcountgroup parameter is kept, under the org's String key. An org without
        // that parameter gets no entry, and getAfterSpringResult then falls back to "1".
        systemParamAll.forEach((orgId, paramKeyAndValueAll) -> paramKeyAndValueAll.forEach((paramKey, paramValue) -> {
            if (paramKey.equals("elasticcountgroup")) {
                // The inner map is created the first time an org needs one and is reused after
                // that.
                Map<String, Object> paramKeyAndValue = systemParamMap.getOrDefault(orgId, new HashMap<>());
                paramKeyAndValue.put(paramKey, paramValue);
                systemParamMap.put(orgId, paramKeyAndValue);
            }
        }));
        LOG.info("StaffIncludeSubCountContext.systemParamMap:{}", JSON.toJSONString(systemParamMap));

        // 7、组装使用组织 key: 使用组织ID value: 人力编制数量
        for (DynamicObject useOrgDyn : useOrgDynArr) {
            long staffCycle = useOrgDyn.getLong("staff.staffcycle");
            // put overwrites, so a repeated useorgbo keeps the count from its last row. The value
            // may be null when the stored count is null.
            useOrgBoIdVsStaffCountMap.put(useOrgDyn.getLong("useorgbo"), commonFunctionMap.get(staffCycle).apply(useOrgDyn));
        }

        // 8、组装使用组织 key: 使用组织ID value: 责任组织
        useOrgBoIdVsDutyOrgMap = Arrays.stream(useOrgDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo"), dyn -> dyn.getLong("dutyorg")));

        // 9、组装使用组织 key: 使用组织ID value: 使用组织
        useOrgBoIdVsUseOrgMap = Arrays.stream(useOrgDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo"), dyn -> dyn.getLong("useorg")));

        // 10、查询包含下级人力编制数
        List<Long> dutyOrgIdList = Arrays.stream(useOrgDynArr).filter(dyn -> !longIsNullOrZero(dyn.getLong("dutyorg"))).map(dyn -> dyn.getLong("dutyorg")).collect(Collectors.toList());
        // Only non-null, non-zero duty org ids are queried. Repeats are not removed here.
        DynamicObject[] dutyDynArr = dutyOrgDetailRepository.queryIncludeSubStaffByOrgId(dutyOrgIdList, queryDate);
        // 11、组装dutyOrgIdVsIncludeSubCountMap数据
        dutyOrgIdVsIncludeSubCountMap = Arrays.stream(dutyDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("dutyorg"), dyn -> {
            // The elastic fields (controlstrategy, staff.org, elasticcontrol, elasticcount) are
            // read from this duty row itself, not from the use-org row.
            Integer includeCount = dyn.getInt("staffcount");
            return getAfterSpringResult(dyn, includeCount);
        }));

    }

    private boolean longIsNullOrZero(Long aLong) {
        return aLong == null || aLong == 0;
    }

    /**
     * 月度编制 返回月度人力编制数
     *
     * @param useOrgDyn
     * @return
     */
    private Integer getMonthStaffCount(DynamicObject useOrgDyn) {
        // The property name comes from the month, so with month 11 this reads monthstaff11. A null
        // stored value becomes a null count.
        DynamicProperty monthStaffProp = useOrgDyn.getDynamicObjectType().getProperty("monthstaff" + month);
        Object monthStaffValue = useOrgDyn.getDataStorage().getLocalValue(monthStaffProp);
        return getAfterSpringResult(useOrgDyn, monthStaffValue);
    }

    /**
     * 年度编制 返回年度人力编制数
     *
     * @param useOrgDyn
     * @return
     */
    private Integer getYearStaffCount(DynamicObject useOrgDyn) {
        // Reads the single yearstaff property whatever the month is.
        DynamicProperty yearStaffProp = useOrgDyn.getDynamicObjectType().getProperty("yearstaff");
        Object yearStaffValue = useOrgDyn.getDataStorage().getLocalValue(yearStaffProp);
        return getAfterSpringResult(useOrgDyn, yearStaffValue);
    }

    /**
     * 编制弹性处理
     *
     * @param useOrgDyn 使用组织数据
     * @param result    弹性之前的编制数量
     * @return 返回编制数量
     */
    private Integer getAfterSpringResult(DynamicObject useOrgDyn, Object result) {
        // A null count passes through as null, so the count maps can hold null values.
        if (Objects.isNull(result)) {
            return null;
        }
        String controlStrategy = useOrgDyn.getString("controlstrategy");
        // Only strategy "3" applies the elastic calculation. Any other strategy returns the raw
        // value cast to Integer, and that cast throws ClassCastException if the stored value is
        // not an Integer.
        if (HRStringUtils.equals(controlStrategy, "3")) {
            long orgId = useOrgDyn.getLong("staff.org");
            String elasticControl = useOrgDyn.getString("elasticcontrol");
            Integer elasticCount = useOrgDyn.getInt("elasticcount");
            // The lookup uses String.valueOf(orgId) because systemParamMap keys are Strings. When
            // either the org or the parameter is missing, the rounding type defaults to "1".
            String roundType = (String) systemParamMap.getOrDefault(String.valueOf(orgId), new HashMap<>()).getOrDefault("elasticcountgroup", "1");
            return StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, (Integer) result);
        }
        return (Integer) result;
    }

    /**
     * Each getter returns the live field rather than a copy, so changes a caller makes are seen by
     * every other reader of this context.
     */
    public Map<Long, Long> getUseOrgBoIdVsParentOrgIdMap() {
        return useOrgBoIdVsParentOrgIdMap;
    }

    public Map<Long, String> getAdminOrgBoIdVsLongStructNumberMap() {
        return adminOrgBoIdVsLongStructNumberMap;
    }

    public List<Long> getCurAndSubAdminOrgBoIdList() {
        return curAndSubAdminOrgBoIdList;
    }

    public Map<Long, Integer> getUseOrgBoIdVsStaffCountMap() {
        return useOrgBoIdVsStaffCountMap;
    }

    public Map<Long, Long> getUseOrgBoIdVsUseOrgMap() {
        return useOrgBoIdVsUseOrgMap;
    }


    public Map<Long, Long> getUseOrgBoIdVsDutyOrgMap() {
        return useOrgBoIdVsDutyOrgMap;
    }

    public Map<Long, Integer> getDutyOrgIdVsIncludeSubCountMap() {
        return dutyOrgIdVsIncludeSubCountMap;
    }

    public Integer getMonth() {
        return month;
    }
}
