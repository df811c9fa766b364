/*
 * Runs one-off data passes over three kinds of staffing detail history records: duty org, use org
 * and multi-dimension. upgradeEntryBoId copies each history row's bo from its linked detail.
 * upgradeEnableInDisableStaffData disables the details, and their history rows, of staff whose
 * enable is "0". upgradeRepeatData merges runs of history rows that repeat the same business
 * values. For each StaffHisUpgradeEnum constant it loads all rows, groups them by that constant's
 * key, splits each group into runs and hands each run to one of three executors. The executors
 * only queue rows in the instance lists saveDynList and deleteDynList, which are written and
 * emptied once per kind.
 */
package kd.hr.haos.business.domain.service.impl.staff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailHisRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailHisRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailHisRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 明细历史数据迭代跑数工具
 */
public class StaffHisDataUpgradeHelper {

    private static final Log logger = LogFactory.getLog(StaffHisDataUpgradeHelper.class);

    /**
     * 需要保存的数据集合
     */
    List<DynamicObject> saveDynList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 需要删除的数据集合
     */
    List<DynamicObject> deleteDynList = Lists.newArrayListWithExpectedSize(16);


    /**
     * For both use-org and multi-dimension history, reads every row with the 1=1 filter and copies
     * the linked detail's bo into the row's own bo when that value is neither null nor 0. It then
     * saves the whole array, and rows whose detail bo is empty are left as they were, with only
     * their detail ids logged.
     */
    public static void upgradeEntryBoId(){

        /**
         * 兼职为空集合
         */
        Set<Long> entryIdForBoIdNullSetForUseOrg = Sets.newHashSetWithExpectedSize(16);
        /**
         * 兼职
         */
        UseOrgDetailHisRepository useOrgDetailHisRepository = UseOrgDetailHisRepository.getInstance();
        DynamicObject[] useOrgDetailHisDynArr = useOrgDetailHisRepository.queryArray("useorgdetail.id, useorgdetail.bo, bo",
                new QFilter[]{QFilterHelper.create1Equals1Filter()});
        for (DynamicObject useOrgDetailHisDyn : useOrgDetailHisDynArr) {
            // longIsEmpty treats null and 0 alike, so a row whose detail bo is 0 keeps its current
            // bo rather than being set to 0.
            if(!longIsEmpty(useOrgDetailHisDyn.getLong("useorgdetail.bo"))){
                useOrgDetailHisDyn.set("bo",useOrgDetailHisDyn.getLong("useorgdetail.bo"));
            }else {
                /**
                 * 记录此字段为空的明细Id，便于排查问题
                 */
                entryIdForBoIdNullSetForUseOrg.add(useOrgDetailHisDyn.getLong("useorgdetail.id"));
            }
        }
        logger.info("StaffHisDataUpgradeHelper#upgradeEntryBoId.entryIdForBoIdNullSetForUseOrg={}", SerializationUtils.toJsonString(entryIdForBoIdNullSetForUseOrg));
        // The full array is saved, including the rows skipped above, so one save call covers every
        // row read.
        useOrgDetailHisRepository.save(useOrgDetailHisDynArr);

        /**
         * 人力组织
         */
        Set<Long> entryIdForBoIdNullSetForMulDim = Sets.newHashSetWithExpectedSize(16);
        MuldimDetailHisRepository muldimDetailHisRepository = MuldimDetailHisRepository.getInstance();
        // Same pass for multi-dimension history, reading through the muldimendetail reference
        // instead of useorgdetail.
        DynamicObject[] mulDimDetailHisDynArr = muldimDetailHisRepository.queryArray("muldimendetail.id, muldimendetail.bo, bo",
                new QFilter[]{QFilterHelper.create1Equals1Filter()});
        for (DynamicObject mulDimDetailHisDyn : mulDimDetailHisDynArr) {
            if(!longIsEmpty(mulDimDetailHisDyn.getLong("muldimendetail.bo"))){
                mulDimDetailHisDyn.set("bo",mulDimDetailHisDyn.getLong("muldimendetail.bo"));
            }else {
                /**
                 * 记录此字段为空的明细Id，便于排查问题
                 */
                entryIdForBoIdNullSetForMulDim.add(mulDimDetailHisDyn.getLong("muldimendetail.id"));
            }
        }
        logger.info("StaffHisDataUpgradeHelper#upgradeEntryBoId.entryIdForBoIdNullSetForMulDim={}", SerializationUtils.toJsonString(entryIdForBoIdNullSetForMulDim));
        muldimDetailHisRepository.save(mulDimDetailHisDynArr);
    }

    /**
     * 升级停用状态人员明细数据
     */
    public static void upgradeEnableInDisableStaffData(){
        /**
         * 查询所有停用状态的人员
         */
        DynamicObject[] disableStaffDyn = StaffRepository.getInstance().loadDynamicObject(new QFilter("enable", "in", "0"));
        // The ids of the disabled staff form the filter for both detail kinds below; the same
        // staffIdFilter is reused for the multi-dimension query.
        List<Long> staffIdList = Arrays.stream(disableStaffDyn).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        /**
         * 查询兼职数据
         */
        QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
        DynamicObject[] enableUseOrgDyn = UseOrgDetailRepository.getInstance().loadUseOrgDetailByFilter(staffIdFilter);

        /**
         * 设置明细数据停用
         */
        Arrays.stream(enableUseOrgDyn).forEach(dyn -> dyn.set("enable", "0"));
        // Details are saved before their history rows are loaded, and each history row is found
        // through the detail's vid id rather than by staff.
        UseOrgDetailRepository.getInstance().save(enableUseOrgDyn);

        // Only the history rows named by these vid ids are set to "0"; other history rows of the
        // same staff keep their enable value.
        List<Long> vIdListForUseOrg = Arrays.stream(enableUseOrgDyn).map(dyn -> dyn.getLong("vid.id")).collect(Collectors.toList());
        /**
         * 明细历史数据设置停用
         */
        DynamicObject[] useOrgHisDynArr = UseOrgDetailHisRepository.getInstance().loadById(vIdListForUseOrg);
        Arrays.stream(useOrgHisDynArr).forEach(dyn -> dyn.set("enable", "0"));
        UseOrgDetailHisRepository.getInstance().save(useOrgHisDynArr);


        /**
         * 查询人力组织
         */
        DynamicObject[] enableMulDimDyn = MuldimDetailRepository.getInstance().loadDimensionDetailByFilter(staffIdFilter);
        /**
         * 设置明细数据停用
         */
        Arrays.stream(enableMulDimDyn).forEach(dyn -> dyn.set("enable", "0"));
        MuldimDetailRepository.getInstance().save(enableMulDimDyn);

        // Same chain for multi-dimension details: disable them, save them, then disable the
        // history rows named by each detail's vid.
        List<Long> vIdListForMulDim = Arrays.stream(enableMulDimDyn).map(dyn -> dyn.getLong("vid.id")).collect(Collectors.toList());
        /**
         * 明细历史数据设置停用
         */
        DynamicObject[] mulDimHisDynArr = MuldimDetailHisRepository.getInstance().loadById(vIdListForMulDim);
        Arrays.stream(mulDimHisDynArr).forEach(dyn -> dyn.set("enable", "0"));
        MuldimDetailHisRepository.getInstance().save(mulDimHisDynArr);
    }


    /**
     * 升级历史明细中相同数据
     */
    public static void upgradeRepeatData(){
        // One instance serves all three passes, and its lists are emptied at the end of each pass,
        // so the kinds are processed and written one after another: duty org, use org, then
        // multi-dimension.
        StaffHisDataUpgradeHelper staffHisDataUpgradeHelper = new StaffHisDataUpgradeHelper();

        staffHisDataUpgradeHelper.upgradeRepeatData(StaffHisUpgradeEnum.DUTY_ORG);
        staffHisDataUpgradeHelper.upgradeRepeatData(StaffHisUpgradeEnum.USE_ORG);
        staffHisDataUpgradeHelper.upgradeRepeatData(StaffHisUpgradeEnum.MUL_DIM);
    }

    /**
     * 按照各自维度分组升级历史明细中相同数据
     * @param staffHisUpgradeEnum
     */
    private void upgradeRepeatData(StaffHisUpgradeEnum staffHisUpgradeEnum){

        // getAllHisData yields an empty array for an unrecognised repository type; in that case
        // nothing is grouped, and the save and delete calls receive empty arrays.
        DynamicObject[] useOrgDetailHisDynArr = getAllHisData(staffHisUpgradeEnum);

        /**
         * 按照所传入的StaffHisUpgradeEnum的分组规则分组
         */
        Map<String, List<DynamicObject>> groupIdVsDynListMap = Arrays.stream(useOrgDetailHisDynArr)
                .collect(Collectors.groupingBy(dyn -> staffHisUpgradeEnum.getGroupIdFunction().apply(dyn)));
        List<List<DynamicObject>> allList = Lists.newArrayListWithExpectedSize(16);
        Set<Map.Entry<String, List<DynamicObject>>> groupIdVsDynListMapEntries = groupIdVsDynListMap.entrySet();
        for(Map.Entry<String, List<DynamicObject>> groupIdVsDynListMapEntry : groupIdVsDynListMapEntries){

            List<DynamicObject> sameStaffIdUseOrgBoIdDynList = groupIdVsDynListMapEntry.getValue();
            // Each group is put in modifytime order so that neighbouring rows are successive
            // versions, because the walk below compares only neighbours.
            sameStaffIdUseOrgBoIdDynList = sameStaffIdUseOrgBoIdDynList.stream().sorted(Comparator.comparing(dyn -> dyn.getDate("modifytime"))).collect(Collectors.toList());
            // preDyn starts at the first row, so a group of one row never enters the loop and is
            // never added to allList.
            DynamicObject preDyn = sameStaffIdUseOrgBoIdDynList.get(0);
            /**
             * 存放本次属性相同的数据
             */
            List<DynamicObject> list = Lists.newArrayListWithExpectedSize(16);
            // Builds runs of neighbours whose compare properties are equal. For A, B, C all equal
            // and none a cut point: i=1 gives list [A]; i=2 adds B, sees the last index and adds
            // C, giving [A,B,C]. If C differed instead, i=2 finds the list non-empty, adds B and
            // closes [A,B].
            for(int i = 1; i < sameStaffIdUseOrgBoIdDynList.size(); i++){
                DynamicObject sameStaffIdUseOrgBoIdDyn = sameStaffIdUseOrgBoIdDynList.get(i);
                /**
                 * 比较前后两条数据业务字段是否发生变更
                 */
                boolean isNoChange = StaffCommonService.compareDynamicObjectByContainsProp(preDyn, sameStaffIdUseOrgBoIdDyn,
                        staffHisUpgradeEnum.getComparePropList());
                if(isNoChange){
                    list.add(preDyn);
                    /**
                     * 遇到无效的切割数据时切割，将本分组归入大集合并新建集合
                     */
                    if(isInvalidData(preDyn)){
                        allList.add(list);
                        list = Lists.newArrayListWithExpectedSize(16);
                    /**
                     * 未出现切割点且为最后一行数据时，将本分组归入大集合
                     */
                    }else if((i == sameStaffIdUseOrgBoIdDynList.size() - 1)){
                        list.add(sameStaffIdUseOrgBoIdDyn);
                        allList.add(list);
                    }
                }else{
                    /**
                     * 长度不为0表示本分组已经开辟空间，保存结束分组，出现数据不相同
                     */
                    if(!CollectionUtils.isEmpty(list)){
                        // preDyn is the last row of the unchanged run, so it closes the run; a
                        // changed pair met with an empty list starts nothing.
                        list.add(preDyn);
                        allList.add(list);
                        list = newList();
                    }
                }
                // preDyn advances after both branches, so each comparison is always between
                // adjacent rows.
                preDyn = sameStaffIdUseOrgBoIdDyn;
            }
        }

        // Each run is logged with its ids and statuses, then resolved; resolving only fills
        // saveDynList and deleteDynList.
        for(List<DynamicObject> list : allList){
            List<Long> idList = list.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            List<String> dataStatusList = list.stream().map(dyn -> dyn.getString("datastatus")).collect(Collectors.toList());
            logger.info("StaffHisDataUpgradeHelper#upgradeRepeatData.idList={},dataStatusList={}", idList, dataStatusList);
            treatSameDyn(list);
        }

        /**
         * 保存数据
         */
        HRBaseServiceHelper helper = staffHisUpgradeEnum.getHelper();
        // The queued rows are written through the kind's HRBaseServiceHelper, while the delete
        // below passes only ids.
        helper.save(saveDynList.toArray(new DynamicObject[0]));

        /**
         * 删除数据
         */
        List<Long> toBeDeleteIdList = deleteDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        helper.delete(toBeDeleteIdList.toArray());

        // Clearing here lets the next kind start with empty lists on the same instance.
        saveDynList.clear();
        deleteDynList.clear();
    }


    /**
     * 初始化List并设置容量
     */
    private List<DynamicObject> newList(){
        return  Lists.newArrayListWithExpectedSize(16);
    }

    /**
     * 按存储库类型查询所有历史数据
     * @param staffHisUpgradeEnum
     * @return 所有历史数据
     */
    private DynamicObject[] getAllHisData(StaffHisUpgradeEnum staffHisUpgradeEnum){

        /**
         * 所有历史数据
         */
        DynamicObject[] useOrgDetailHisDynArr = new DynamicObject[0];
        // Only the three history repository types are recognised, each cast to call its own
        // loadAllDyn; any other type leaves the empty array.
        HAOSBaseRepository repository = staffHisUpgradeEnum.getRepository();
        if(repository instanceof DutyOrgDetailHisRepository){
            useOrgDetailHisDynArr = ((DutyOrgDetailHisRepository)repository).loadAllDyn();
        }else if(repository instanceof UseOrgDetailHisRepository){
            useOrgDetailHisDynArr = ((UseOrgDetailHisRepository)repository).loadAllDyn();
        }else if(repository instanceof MuldimDetailHisRepository){
            useOrgDetailHisDynArr = ((MuldimDetailHisRepository)repository).loadAllDyn();
        }
        return useOrgDetailHisDynArr;
    }


    /**
     * 处理相同数据
     * @param dynList dyn list that have the same group id
     */
    private void treatSameDyn(List<DynamicObject> dynList){

        // A run of one row is always kept, because every executor leaves a lone row out of
        // deleteDynList.
        if(CollectionUtils.isEmpty(dynList)){
            return;
        }
        // Sorting again by modifytime fixes which row counts as first and which as last in the
        // executors.
        List<DynamicObject> sortedDynList = dynList.stream()
                .sorted(Comparator.comparing(dyn -> dyn.getDate("modifytime")))
                .collect(Collectors.toList());
        Set<String> dataStatusSet = sortedDynList.stream()
                .map(dyn -> dyn.getString("datastatus"))
                .collect(Collectors.toSet());

        // Status precedence: any "1" in the run wins, then any "2"; a run holding neither has all
        // but its newest row deleted.
        if(dataStatusSet.contains("1")){
            existEffectExecutor(sortedDynList);
        }else if(dataStatusSet.contains("2")){
            existInvalidExecutor(sortedDynList);
        }else{
            allDeletedExecutor(sortedDynList);
        }
    }

    /**
     * 除最后一条外全部删除
     * @param dynList dyn list that contains neither 1 nor 2
     * sorted by modifytime
     */
    private void allDeletedExecutor(List<DynamicObject> dynList){

        // Keeps only the newest row by modifytime; for a run of one row the loop deletes nothing.
        for(int i = 0; i < dynList.size() - 1; i++){
            deleteDynList.add(dynList.get(i));
        }
    }

    /**
     * 存在无效数据执行
     * @param dynList dyn list that contains 2
     * sorted by modifytime
     */
    private void existInvalidExecutor(List<DynamicObject> dynList){

        int len = dynList.size();
        // latestDyn is taken before the "-2" rows are removed, so the org references and
        // modifytime copied below can come from a row that is itself deleted.
        DynamicObject latestDyn = dynList.get(len - 1);
        /**
         * 1、状态为-2的数据需要删除
         */
        Iterator<DynamicObject> iterator = dynList.iterator();
        while (iterator.hasNext()){
            DynamicObject dyn = iterator.next();
            String dataStatus = dyn.getString("datastatus");
            if(HRStringUtils.equals(dataStatus, "-2")){
                deleteDynList.add(dyn);
                // Removing through the iterator also drops the row from dynList, so the indexes
                // below count only non "-2" rows. At least one "2" row remains, so get(0) always
                // finds a row.
                iterator.remove();
            }
        }

        /**
         * 2.1、保留剩余数据中最后一条，将其开始日期设置为最初的数据开始日期
         */
        DynamicObject firstInvalidDyn = dynList.get(0);
        Date bsed = firstInvalidDyn.getDate("effdt");
        DynamicObject lastInvalidDyn = dynList.get(dynList.size() - 1);
        // Example: remaining rows R1 (effdt d1) and R2 (effdt d2), in modifytime order. R2 takes
        // effdt d1 and is saved, and R1 is deleted, so one row covers the span from the earliest
        // start.
        lastInvalidDyn.set("effdt", bsed);
        // The row's entity name decides which org references are copied; for names other than the
        // three listed, only modifytime is copied.
        String entityNumber = firstInvalidDyn.getDataEntityType().getName();

        /**
         * 修改所在组织/任职组织/兼职单位/人力组织
         * "haos_dutyorgdetailhis" = "任职组织"
         * "haos_useorgdetailhis" = "兼职"
         * "haos_muldimendetailhis" = "人力组织"
         */
        if(HRStringUtils.equals(entityNumber, "haos_dutyorgdetailhis")){
            lastInvalidDyn.set("dutyorg", latestDyn.getDynamicObject("dutyorg"));
        }else if(HRStringUtils.equals(entityNumber, "haos_useorgdetailhis")){
            lastInvalidDyn.set("useorg", latestDyn.getDynamicObject("useorg"));
            lastInvalidDyn.set("dutyorg", latestDyn.getDynamicObject("dutyorg"));
        }else if(HRStringUtils.equals(entityNumber, "haos_muldimendetailhis")){
            lastInvalidDyn.set("orgteam", latestDyn.getDynamicObject("orgteam"));
            lastInvalidDyn.set("useorg", latestDyn.getDynamicObject("useorg"));
        }
        // The kept row takes the newest modifytime of the whole run, including that of a removed
        // "-2" row.
        lastInvalidDyn.set("modifytime", latestDyn.getDate("modifytime"));
        saveDynList.add(lastInvalidDyn);

        /**
         * 2.2、剩余的数据全部删除
         */
        for(int i = 0; i < dynList.size() - 1; i++){
            deleteDynList.add(dynList.get(i));
        }
    }

    /**
     * 存在生效数据执行
     * @param dynList dyn list that contains 1
     */
    private void existEffectExecutor(List<DynamicObject> dynList){

        /**
         * 1、取无效数据中的effdt作为effectDyn的effdt
         */
        List<DynamicObject> invalidDynList = dynList.stream().filter(dyn -> {
            return HRStringUtils.equals(dyn.getString("datastatus"), "2");
        }).collect(Collectors.toList());

        if(!CollectionUtils.isEmpty(invalidDynList)){
            // The first "2" row in modifytime order supplies the start date; when the run has no
            // "2" rows, no effdt changes and nothing is saved.
            DynamicObject firstInvalidDyn = invalidDynList.get(0);
            Date bsed = firstInvalidDyn.getDate("effdt");

            // Only the first "1" row takes that date. findFirst finds a row here because
            // treatSameDyn calls this method only when a "1" row exists.
            DynamicObject effectDyn = dynList.stream().filter(dyn -> {
                return HRStringUtils.equals(dyn.getString("datastatus"), "1");
            }).findFirst().get();

            effectDyn.set("effdt", bsed);
            logger.info("StaffHisDataUpgradeHelper#existEffectExecutor.effectDynId={},effectDynBsed={}", effectDyn.getLong("id"), effectDyn.getDate("effdt"));
            saveDynList.add(effectDyn);
        }

        /**
         * 2、除生效数据以外全部删除
         */
        for(DynamicObject dyn : dynList){

            // Every row whose status is not "1" is deleted, both "2" and "-2"; every "1" row is
            // kept.
            if(!HRStringUtils.equals(dyn.getString("datastatus"), "1")){

                deleteDynList.add(dyn);
            }
        }
    }


    /**
     * 判断是否为无效的切割数据
     * @param dyn
     * @return
     */
    private boolean isInvalidData(DynamicObject dyn){
        // A cut point is a row with status "2" whose leffdt has no time-of-day part, that is,
        // leffdt equals its own truncated date.
        Date bsledForCur = dyn.getDate("leffdt");
        Date dateWithOutHMS = HRDateTimeUtils.truncateDate(bsledForCur);
        String dataStatus = dyn.getString("datastatus");
        if(HRStringUtils.equals(dataStatus, "2")
                && bsledForCur.getTime() == dateWithOutHMS.getTime()){
            return true;
        }
        return false;
    }

    /**
     * Treats both null and 0 as no id; the method is also reachable from subclasses and the
     * package.
     */
    protected static boolean longIsEmpty(Long naturalId) {
        return naturalId == null || 0L == naturalId;
    }
}
