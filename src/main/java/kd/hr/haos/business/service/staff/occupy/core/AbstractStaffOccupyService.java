/*
 * Implements a chain of staffing occupancy checks: invokeStaffOccupyCalc runs a subclass's
 * occupyCalc and passes the same input and output objects to the next service only while each step
 * returns true. Subclasses supply the occupancy key, dimension group key, display name and reason
 * text, and usually delegate to commonStaffNumValid. That method takes the period allowance,
 * subtracts the records in effect at the effective date, adds back the records in effect before
 * it, and compares the result with the number of pending requests in the same dimension group. The
 * setters must be called before invoking, because they supply the group maps, the per-org
 * parameters and the staff case list that the checks read. Date-filtered lists are cached per
 * instance under an effective-date and occupancy-key pair.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public abstract class AbstractStaffOccupyService implements OrgStaffConstants {

    protected final static Log logger = LogFactory.getLog(AbstractStaffOccupyService.class);

    /**
     * Key 0 reads the yearly allowance and keys 1 to 12 read the allowance for that month;
     * commonStaffNumValid picks the key.
     */
    protected static Map<Integer, Function<StaffDetailBO, Integer>> staffCycleFunctionMap = Maps.newHashMapWithExpectedSize(16);

    static {
        staffCycleFunctionMap.put(0, StaffDetailBO::getYearStaff);
        staffCycleFunctionMap.put(1, StaffDetailBO::getMonth1);
        staffCycleFunctionMap.put(2, StaffDetailBO::getMonth2);
        staffCycleFunctionMap.put(3, StaffDetailBO::getMonth3);
        staffCycleFunctionMap.put(4, StaffDetailBO::getMonth4);
        staffCycleFunctionMap.put(5, StaffDetailBO::getMonth5);
        staffCycleFunctionMap.put(6, StaffDetailBO::getMonth6);
        staffCycleFunctionMap.put(7, StaffDetailBO::getMonth7);
        staffCycleFunctionMap.put(8, StaffDetailBO::getMonth8);
        staffCycleFunctionMap.put(9, StaffDetailBO::getMonth9);
        staffCycleFunctionMap.put(10, StaffDetailBO::getMonth10);
        staffCycleFunctionMap.put(11, StaffDetailBO::getMonth11);
        staffCycleFunctionMap.put(12, StaffDetailBO::getMonth12);
    }

    /**
     * The next check in the chain; null ends the chain after this one.
     */
    protected AbstractStaffOccupyService nextOccupyService;

    protected IStaffOccupyService staffOccupyService;
    protected Map<String, List<StaffQueryInParam>> queryParamGroupMap = Maps.newHashMapWithExpectedSize(16);
    protected Map<String, List<DynamicObject>> beforeDynGroupMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Cache keyed by effective date plus occupancy key, filled on the first computeIfAbsent; a
     * later call with the same key returns the cached list even if it passes a different source
     * list.
     */
    protected Map<String, List<DynamicObject>> beforeDynDateGroupMap = Maps.newHashMapWithExpectedSize(16);
    protected Map<String, List<DynamicObject>> effDynDateGroupMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Occupancy entries per occupancy key; occupyCalc looks requests up here.
     */
    protected Map<String, StaffDetailBO> staffOccupyResultMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Parameters per org id string; only "elasticcountgroup" is read here.
     */
    protected Map<String, Map<String, Object>> systemParam = Maps.newHashMapWithExpectedSize(16);
    protected Map<Long, String> useOrgBoIdOrDutyOrgIdVsBoNameMap = Maps.newHashMapWithExpectedSize(16);
    protected List<DynamicObject> allStaffCaseDynList = Lists.newArrayListWithExpectedSize(16);

    public AbstractStaffOccupyService(List<StaffQueryInParam> staffQueryInParams){
        staffOccupyService = new StaffOccupyServiceImpl(staffQueryInParams);
    }

    public void setBeforeDynGroupMap(Map<String, List<DynamicObject>> beforeDynGroupMap) {
        this.beforeDynGroupMap = beforeDynGroupMap;
    }

    public void setQueryParamGroupMap(Map<String, List<StaffQueryInParam>> queryParamGroupMap) {
        this.queryParamGroupMap = queryParamGroupMap;
    }

    public void setNextOccupyService(AbstractStaffOccupyService occupyService) {
        this.nextOccupyService = occupyService;
    }

    public void setSystemParam(Map<String, Map<String, Object>> systemParam) {
        this.systemParam = systemParam;
    }

    public void setAllStaffCaseDynList(List<DynamicObject> allStaffCaseDynList) {
        this.allStaffCaseDynList = allStaffCaseDynList;
    }

    /**
     * 调用查编制调度
     * @param staffQueryInParam
     * @param staffQueryOutParam
     */
    public void invokeStaffOccupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {

        // The output object is shared along the chain, so flags and reasons from every executed
        // step accumulate in it; a false result skips all later services.
        boolean isContinue = occupyCalc(staffQueryInParam, staffQueryOutParam);
        if (nextOccupyService != null && isContinue) {
            nextOccupyService.invokeStaffOccupyCalc(staffQueryInParam, staffQueryOutParam);
        }

    }

    /**
     * 查编制实际计算核心方法
     * @param staffQueryInParam
     * @param staffQueryOutParam
     */
    protected abstract boolean occupyCalc(StaffQueryInParam staffQueryInParam,StaffQueryOutParam staffQueryOutParam);

    protected abstract String getOccupyKey(StaffQueryInParam staffQueryInParam);

    protected abstract String getDimensionCombKey(StaffQueryInParam staffQueryInParam);

    protected abstract String getKeyFieldName(StaffDetailBO staffDetailBO);

    protected abstract String buildReasonMessage(int remainStaffNum, String name);


    /**
     * Empty hook that subclasses may override to reshape staffOccupyResultMap.
     */
    protected void rebuildOccupyResultMap(){

    }

    protected Set<Long> getOrgIds(){
        return staffOccupyResultMap.values().stream().map(StaffDetailBO::getOrgId).collect(Collectors.toSet());
    }

    protected List<DynamicObject> buildBeforeUseStaffByEffDate(Date effDate, String occupyKey, List<DynamicObject> useStaffList) {
        if(effDate == null || CollectionUtils.isEmpty(useStaffList)){
            return null;
        }

        // The cache key joins the Date's string form and occupancy key with "-".
        String groupKey = effDate + "-" + occupyKey;

        return beforeDynDateGroupMap.computeIfAbsent(groupKey, function->{
            return useStaffList.stream().filter(dyn -> {
                // Both bounds are inclusive: a record counts when effdt is on or before effDate
                // and leffdt is on or after it.
                return !dyn.getDate("effdt").after(effDate) && !dyn.getDate("leffdt").before(effDate);
            }).collect(Collectors.toList());
        });
    }

    protected List<DynamicObject> buildUseStaffByEffDate(Date effDate, String occupyKey, List<DynamicObject> useStaffList) {
        if(effDate == null || CollectionUtils.isEmpty(useStaffList)){
            return null;
        }

        // People whose staff case covers effDate; their records are left out of the in-effect
        // count below. This set is rebuilt on every call, even when the cache already holds the
        // list.
        Set<Long> personIdSet = allStaffCaseDynList.stream()
                .filter(dyn -> containsDateRange(dyn, effDate))
                .map(dyn -> dyn.getLong("person.id"))
                .collect(Collectors.toSet());
        logger.info("AbstractStaffOccupyService.buildUseStaffByEffDate.personIdSet:{}", personIdSet);
        String groupKey = effDate + "-" + occupyKey;

        return effDynDateGroupMap.computeIfAbsent(groupKey, function->{
            return useStaffList.stream().filter(dyn -> {
                long personIdFromDB = dyn.getLong("personstaffinfo.person.id");
                return !dyn.getDate("effdt").after(effDate) && !dyn.getDate("leffdt").before(effDate) && !personIdSet.contains(personIdFromDB);
            }).collect(Collectors.toList());
        });
    }

    private boolean containsDateRange(DynamicObject staffCaseDyn, Date effDate){
        Date bsed = HRDateTimeUtils.truncateDate(staffCaseDyn.getDate("bsed"));
        Date bsled = staffCaseDyn.getDate("bsled");
        // A missing end date is treated as open-ended by using the 2999 date from
        // HisEffDateCommonService.
        bsled = bsled == null? HisEffDateCommonService.getInstance().getDate2999(null) : HRDateTimeUtils.truncateDate(bsled);
        if(!bsed.after(effDate) && !bsled.before(effDate)){
            return true;
        }
        return false;
    }

    /**
     * 通用查编制校验方法
     * @param staffQueryInParam
     * @param staffQueryOutParam
     * @param staffDetailBO
     * @return
     */
    protected boolean commonStaffNumValid(StaffQueryInParam staffQueryInParam,
                                       StaffQueryOutParam staffQueryOutParam,
                                       StaffDetailBO staffDetailBO ) {

        String occupyKey = getOccupyKey(staffQueryInParam);
        String dimensionCombKey = getDimensionCombKey(staffQueryInParam);
        Date effDate = staffQueryInParam.getEffDate();

        // 生效前数量
        List<DynamicObject> beforeUseStaffList = beforeDynGroupMap.get(dimensionCombKey);
        List<DynamicObject> beforeEffUseStaffList = buildBeforeUseStaffByEffDate(effDate, occupyKey, beforeUseStaffList);
        logger.info("AbstractStaffOccupyService.commonStaffNumValid.beforeUseStaffList:{},beforeEffUseStaffList.size:{}",
                CollectionUtils.isEmpty(beforeUseStaffList)? 0:beforeUseStaffList.size(),
                CollectionUtils.isEmpty(beforeEffUseStaffList)? 0:beforeEffUseStaffList.size());
        // 生效后数量
        List<DynamicObject> useStaffList = staffDetailBO.getUseStaffList();
        List<DynamicObject> effUseStaffList = buildUseStaffByEffDate(effDate, occupyKey, useStaffList);
        logger.info("AbstractStaffOccupyService.commonStaffNumValid.useStaffList.size:{},effUseStaffList.size:{}",
                CollectionUtils.isEmpty(useStaffList)? 0:useStaffList.size(),
                CollectionUtils.isEmpty(effUseStaffList)? 0:effUseStaffList.size());


        int month = HRDateTimeUtils.getMonth(effDate);
        // A monthly staffing cycle selects the getter for the month of effDate; any other cycle
        // uses the yearly allowance.
        Integer cycleKey = STAFF_CYCLE_MONTH.longValue() == staffDetailBO.getStaffCycleId() ? month : 0;
        Integer staffNum = staffCycleFunctionMap.get(cycleKey).apply(staffDetailBO);
        // No allowance for the chosen period means the request is not controlled, so control stays
        // unset and the check passes.
        if(staffNum == null) {
            return true;
        }
        staffQueryOutParam.setControl(true);

        // The round type comes from the org's parameters and defaults to "1" when the org or the
        // key is absent.
        String roundType = (String) systemParam.getOrDefault(String.valueOf(staffDetailBO.getOrgId()), new HashMap<String,Object>())
                .getOrDefault("elasticcountgroup", "1");
        // The allowance goes through the elastic strategy, and the adjusted limit is read back
        // with getStaffNum.
        staffDetailBO.buildStrategySpringValue(staffNum, roundType);
        int remainStaffNum = staffDetailBO.getStaffNum();

        logger.info("AbstractStaffOccupyService.commonStaffNumValid.staffQueryInParam:{},remainStaffNum.size:{},beforeEffUseStaffList.size:{},effUseStaffList.size:{}",
                JSONObject.toJSONString(staffQueryInParam),remainStaffNum,
                CollectionUtils.isEmpty(beforeUseStaffList)? 0:beforeUseStaffList.size(),
                CollectionUtils.isEmpty(effUseStaffList)? 0:effUseStaffList.size());

        // Example: a limit of 10 with 8 records in effect and 3 before-effect records gives 10 - 8
        // + 3 = 5 slots left.
        if(!CollectionUtils.isEmpty(effUseStaffList)){
            remainStaffNum -= effUseStaffList.size();
        }


        if(!CollectionUtils.isEmpty(beforeEffUseStaffList)){
            remainStaffNum += beforeEffUseStaffList.size();
        }

        List<StaffQueryInParam> paramGroups = queryParamGroupMap.get(dimensionCombKey);

        // Requests whose person already has a staff case covering that request's own effective
        // date need no new slot, so they are dropped from the demand.
        paramGroups = paramGroups.stream().filter(paramGroup->{
            return !isMatch(paramGroup.getPersonId(), paramGroup.getEffDate());
        }).collect(Collectors.toList());

        // Continuing the example, 5 slots with 6 remaining requests is over; with 5 or fewer
        // requests, the request passes.
        if (CollectionUtils.isEmpty(paramGroups) || remainStaffNum >= paramGroups.size()) {
            return true;
        }

        // Overstaffing is always flagged; only a control strategy other than "1" also denies the
        // request and adds a reason with the remaining count.
        staffQueryOutParam.setOverStaffing(true);
        if (!"1".equals(staffDetailBO.getControlStrategy())) {
            staffQueryOutParam.setAllow(false);
            String name = getKeyFieldName(staffDetailBO);
            staffQueryOutParam.getReasonList().add(buildReasonMessage(remainStaffNum, name));
        }

        // Every path returns true, so this validation never stops the chain.
        return true;
    }

    private boolean isMatch(Long personId, Date effDate){
        // Scans the full case list on each call, so the cost grows with both the list size and the
        // number of grouped requests.
        Set<Long> personIdSet = allStaffCaseDynList.stream()
                .filter(dyn -> containsDateRange(dyn, effDate))
                .map(dyn -> dyn.getLong("person.id"))
                .collect(Collectors.toSet());
        return personIdSet.contains(personId);
    }
}
