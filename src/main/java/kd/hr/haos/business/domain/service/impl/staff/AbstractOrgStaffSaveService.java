/*
 * Runs one link of a save chain for a staff detail entity by matching the entry rows sent from the
 * page against rows already stored for the same staff, then building the objects to save. The
 * constructor collects the staff ids and every use-organisation boId from the page objects.
 * invokeStaffSave runs the before hook, then either the temp save or saveStaffInfo, then the after
 * hook, and finally hands the same arguments to the next link. A subclass must fill
 * staffIdVsEntryDataFromDBMap, normally through getStaffInfoByStaffIdList, before
 * updateEntryEntityValue runs. The unchanged and organisation-version-only id lists belong to the
 * instance and collect ids across every staff it processes.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Each link keeps both neighbours, but invokeStaffSave only follows nextStaffSaveService.
 */
public abstract class AbstractOrgStaffSaveService implements OrgStaffConstants {
    protected static final Log logger = LogFactory.getLog(AbstractOrgStaffSaveService.class);

    /**
     * 前一个 保存任务链
     */
    protected AbstractOrgStaffSaveService preStaffSaveService;

    /**
     * 下一个 保存任务链
     */
    protected AbstractOrgStaffSaveService nextStaffSaveService;

    /**
     * 保存的实体名称
     */
    protected String entityName;

    /**
     * 分录实体
     */
    protected String entryName;

    /**
     * 需要保存的 staffEntity 数组
     */
    protected DynamicObject[] staffDynArr;

    /**
     * 需要保存的 staffId 数组
     */
    protected List<Long> staffIdList;

    /**
     * 需要保存的 useOrg 的boId 数组
     */
    protected List<Long> useOrgBoIdList;

    /**
     * 没有更新内容的分录id
     */
    protected List<Long> noChangeIdList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 只有组织版本发生变化的列表
     */
    protected List<Long> onlyOrgVersionChangeList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 更新的分录排除字段
     */
    protected static List<String> ignoreFieldList = Lists.newArrayListWithExpectedSize(100);

    /**
     * 从数据库中获取的分录信息, 以人员Id分组
     */
    protected Map<Long, List<DynamicObject>> staffIdVsEntryDataFromDBMap;

    /**
     * 页面无效数据
     */
    protected List<String> invalidIdList = Lists.newArrayListWithExpectedSize(16);

    /**
     * 字段是否相同比较和更新对象忽略的多个字段
     * haos_useorgdetail 用组织对象  + '[useorg]' 是表体字段
     */
    private static final List<String> diffIgnoreFieldList = Arrays.asList("id", "seq", "bparentlongname", "multilanguagetext", "isGroupNode",
        "brealnumwithsub", "blevel", "bstaffnumwithsub", "bstaffnumwithsubnum", "byearstaffnumwithsubnum", "byearstaffnumwithsub", "bstaffnumwithsubnum", "astructlongnumber" , "bstructlongnumber", "buseorgboid", "buseorgboid_id",
        "bhavesubentry", "buseorg", "buseorg_id");

    /**
     * 各前缀下都需要忽略的公共字段
     */
    private static final List<String> commonIgnoreFieldList = Arrays.asList("entryentity", "directnum", "yearstaffnum", "halfyearstaff1num", "halfyearstaff2num",
        "quarterstaff1num", "quarterstaff2num", "quarterstaff3num", "quarterstaff4num", "monthstaff1num", "monthstaff2num", "monthstaff3num",
        "monthstaff4num", "monthstaff5num", "monthstaff6num", "monthstaff7num", "monthstaff8num", "monthstaff9num", "monthstaff10num",
        "monthstaff11num", "monthstaff12num", "useorg", "useorg_id", "dutyorg", "dutyorg_id", "orgteam", "orgteam_id");

    /**
     * 按各分录前缀拼接公共忽略字段
     */
    static {
        // Runs once when the class loads, so every instance and subclass reads the same list, both
        // in compareDynamicObject and when fields are copied onto stored rows.
        ignoreFieldList.addAll(diffIgnoreFieldList);
        List<String> prefixListExcludeDutyOrg = StaffEntryTempHelperEnum.getAllPrefix();
        // For a prefix p, names such as p + "directnum" and p + "useorg_id" are added, so a
        // property named that way on a page row is neither compared nor copied.
        for (String prefix: prefixListExcludeDutyOrg) {
            for (String commonIgnoreField: commonIgnoreFieldList) {
                ignoreFieldList.add(prefix + commonIgnoreField);
            }
        }
    }

    public AbstractOrgStaffSaveService(DynamicObject[] staffDynArr, String entityName, String entryName) {
        this.staffDynArr = staffDynArr;
        // Keeps the order of the page array and feeds the "in" filter of
        // getStaffInfoByStaffIdList; an empty array gives an empty list.
        staffIdList = Arrays.stream(staffDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        // 获取本次保存所有的用组织的boId
        useOrgBoIdList = Lists.newArrayListWithExpectedSize(staffDynArr.length);
        for (DynamicObject staffDyn: staffDynArr) {
            // A staff with a null or empty bentryentity adds nothing; a boId that appears on
            // several rows or staff is added once for each row.
            DynamicObjectCollection useOrgEntryCol = staffDyn.getDynamicObjectCollection("bentryentity");
            if (!CollectionUtils.isEmpty(useOrgEntryCol)) {
                useOrgEntryCol.stream().forEach(entry -> useOrgBoIdList.add(entry.getLong("buseorg.boid")));
            }
        }

        this.entityName = entityName;
        this.entryName = entryName;

    }

    public void setNextStaffSaveService(AbstractOrgStaffSaveService nextStaffSaveService) {
        this.nextStaffSaveService = nextStaffSaveService;
    }

    public void setPreStaffSaveService(AbstractOrgStaffSaveService preStaffSaveService) {
        this.preStaffSaveService = preStaffSaveService;
    }

    public AbstractOrgStaffSaveService getNextStaffSaveService() {
        return nextStaffSaveService;
    }

    public List<String> getInvalidIdList() {
        return invalidIdList;
    }

    public List<Long> getNoChangeIdList() {
        return noChangeIdList;
    }

    public List<Long> getOnlyOrgVersionChangeList() {
        return onlyOrgVersionChangeList;
    }

    public void invokeStaffSave(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        logger.info("invokeStaffSave.begin!staffHisParamBOs.size:{}", staffHisParamBOs.size());

        beforeInvokeStaff(staffDynArr);

        // Only the first staff decides the path, so every staff in the call is saved the same way
        // as element 0, and an empty array throws here.
        String enable = staffDynArr[0].getString("enable");
        if ("10".equals(enable)) {
            // An enable value of "10" sends the whole batch to the subclass's temp save; any other
            // value, including null, uses saveStaffInfo.
            saveTempStaffInfo(staffDynArr, staffHisParamBOs);
        } else {
            saveStaffInfo(staffDynArr, staffHisParamBOs);
        }
        // The after hook sees every parameter object added so far, and the next link gets the same
        // list to append to, so it ends up holding the entries of all links in order.
        afterInvokeStaff(staffHisParamBOs);
        if (nextStaffSaveService != null) {
            nextStaffSaveService.invokeStaffSave(staffDynArr, staffHisParamBOs);
        }
    }

    /**
     * 保存前的处理动作
     *
     * @param  staffDynArr
     */
    protected abstract void beforeInvokeStaff(DynamicObject[] staffDynArr) ;

    /**
     * 保存后的更新动作
     */
    protected abstract void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs);


    /**
     * 以人员视角保存
     *
     *
     * @param staffDynArr
     * @param staffHisParamBOs
     */
    protected void saveStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        // Adds one parameter object per staff, even when nothing is saved, and passes the
        // instance's two id lists as the same list objects to each one.
        for (DynamicObject staffDyn: staffDynArr) {
            long staffId = staffDyn.getLong("id");
            // Calls the overload with index -1, so the entry rows are read from the staff object
            // itself and not from a use-organisation row.
            List<DynamicObject> useOrgHisInfoList = updateEntryEntityValue(staffDyn);

            if (CollectionUtils.isEmpty(useOrgHisInfoList)) {
                staffHisParamBOs.add(new StaffHisParamBO(entityName, Lists.newArrayListWithExpectedSize(1), noChangeIdList, onlyOrgVersionChangeList, staffId));
            } else {
                staffHisParamBOs.add(new StaffHisParamBO(entityName, useOrgHisInfoList, noChangeIdList, onlyOrgVersionChangeList, staffId));
            }
        }

    }

    protected abstract void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs);

    /**
     * 子类，特殊字段赋值
     *
     * @param param
     */
    protected void setSpecialField(Map<String, Object> param) {
        // Reads the keys that updateEntryEntityValue puts into the map; "useOrgInfo" is also put
        // there but is not read here.
        DynamicObject newDyn = (DynamicObject)param.get("newDyn");
        DynamicObject entry = (DynamicObject)param.get("entry");
        DynamicObject dynamicObject = (DynamicObject)param.get("dynamicObject");
        newDyn.set("staff", dynamicObject);
        newDyn.set("enable",dynamicObject.getString("enable"));
         //如果分录id未空,后续新增和修改都有判断。
        newDyn.set("id", entry.getLong("id"));
        newDyn.set("sequence",entry.getInt("seq"));

    }

    /**
     * 按本次保存的人员查询已保存的分录数据, 以人员Id分组
     *
     * @param otherFilter
     * @return
     */
    protected Map<Long, List<DynamicObject>> getStaffInfoByStaffIdList(QFilter otherFilter) {

        // Loads whole objects of entityName for all staff of this batch that also match
        // otherFilter.
        HRBaseServiceHelper useOrgHelper = new HRBaseServiceHelper(entityName);

        QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
        DynamicObject[] dynArr = useOrgHelper.loadDynamicObjectArray(new QFilter[]{staffIdFilter, otherFilter});

        // Groups by staff.id, so a staff with no stored rows has no key in the map.
        return Arrays.stream(dynArr).collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));
    }


    /**
     * 更新人员上全部分录的值
     * @param dynamicObject
     * @return
     */
    protected List<DynamicObject> updateEntryEntityValue(DynamicObject dynamicObject) {
        return updateEntryEntityValue(dynamicObject, -1);
    }

    /**
     * 更新对应分录 + staff 中属性
     *
     * @param staffDyn 前端传过来的Dyn
     * @param index 大于等于0时取对应用组织分录下的数据， 否则取人员上的分录
     */
    protected List<DynamicObject> updateEntryEntityValue(DynamicObject staffDyn, int index) {

        // With index >= 0 the rows come from the index-th bentryentity row and useOrgId is its
        // boId; otherwise useOrgId stays 0, so a haos_muldimendetail invalid key becomes
        // "0-<keyFieldId>".
        DynamicObject useOrgInfo = null;
        long useOrgId = 0L;
        DynamicObjectCollection entryCollFromPage;
        if (index >= 0) {
            useOrgInfo = staffDyn.getDynamicObjectCollection("bentryentity").get(index);

            useOrgId = useOrgInfo.getLong("buseorg.boid");
            entryCollFromPage = useOrgInfo.getDynamicObjectCollection(entryName);
        } else {

            entryCollFromPage = staffDyn.getDynamicObjectCollection(entryName);
        }

        long staffId = staffDyn.getLong("id");
        // Throws if staffIdVsEntryDataFromDBMap has not been filled yet; a staff with no stored
        // rows gets an empty map, so every page row goes down the new-row path.
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        Map<Long, DynamicObject> idVsDynFromDBMap = null;
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            idVsDynFromDBMap = Maps.newHashMapWithExpectedSize(0);
        } else {
            // Collectors.toMap throws IllegalStateException if two stored rows share an id.
            idVsDynFromDBMap = entryDataFromDBList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        }

        // 获取将要保存的entrylist 集合
        List<DynamicObject> toSaveList = Lists.newArrayListWithExpectedSize(entryCollFromPage.size());

        DynamicObject newUseOrgDyn;
        DynamicObject newDutyOrgDynForUseOrgEntry;
        for (DynamicObject entryFromPage: entryCollFromPage) {

            long entryIdFromPage = entryFromPage.getLong("id");
            // The prefix is the first character of entryName, and the key field is read as prefix
            // + key field + ".id"; the same value is worked out again for each row.
            String prefix = entryName.substring(0, 1);
            String keyFiledName = StaffEntryTempHelperEnum.getKeyFieldByPrefix(prefix);
            long keyFieldId = entryFromPage.getLong(prefix + keyFiledName + ".id");

            String invalidKey = this.getInvalidKey(useOrgId, keyFieldId);

            // 数据库中已存在的分录, 进行更新
            if (idVsDynFromDBMap.containsKey(entryIdFromPage)) {
                DynamicObject dynFromDB = idVsDynFromDBMap.get(entryIdFromPage);

                // A true result is treated as "no change" and skips the copy unless the
                // invalid-key or version checks below say otherwise.
                boolean isNoChange = StaffCommonService.compareDynamicObject(entryFromPage, dynFromDB, ignoreFieldList);
                boolean orgVersionChange = false;
                newUseOrgDyn = null;
                newDutyOrgDynForUseOrgEntry = null;

                // 取页面上与数据库分录对应的组织版本
                if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
                    // Matches by boId, so the page's org object may be a newer version with
                    // another id; if no page row has that boId, get() throws
                    // NoSuchElementException.
                    newUseOrgDyn = staffDyn.getDynamicObjectCollection("aentryentity").stream().filter(dyn -> dynFromDB.getLong("dutyorg.boid") == dyn.getLong("adutyorg.boid")).map(dyn -> dyn.getDynamicObject("adutyorg")).findFirst().get();
                } else {
                    //用组织实体放在页面上
                    newUseOrgDyn = staffDyn.getDynamicObjectCollection("bentryentity").stream().filter(dyn -> dynFromDB.getLong("useorg.boid") == dyn.getLong("buseorg.boid")).map(dyn -> dyn.getDynamicObject("buseorg")).findFirst().get();

                    // 用组织实体时, 职位组织需要单独获取
                    if (HRStringUtils.equals(entityName, "haos_useorgdetail")) {
                        // Reads the same bentryentity row as above, but takes its bdutyorg; only
                        // the first match is used, and it may be null.
                        List<DynamicObject> dutyOrgDynList = staffDyn.getDynamicObjectCollection("bentryentity").stream().filter(dyn -> dynFromDB.getLong("useorg.boid") == dyn.getLong("buseorg.boid")).map(dyn -> dyn.getDynamicObject("bdutyorg")).collect(Collectors.toList());
                        // 因为本身就是一对一
                        if (!CollectionUtils.isEmpty(dutyOrgDynList)) {
                            newDutyOrgDynForUseOrgEntry = dutyOrgDynList.get(0);
                        }
                    }
                }

                // 内容没有改变时, 记录并验证组织版本是否变化
                if (isNoChange) {

                    // 记录未更新的分录id
                    noChangeIdList.add(entryIdFromPage);

                    // 验证组织版本是否变化
                    orgVersionChange = checkOrgVersionChange(entryIdFromPage, dynFromDB, orgVersionChange, newUseOrgDyn,newDutyOrgDynForUseOrgEntry);
                }
                // 不是无效数据, 没有改变且组织版本没有发生变化, 则不做更新
                if (isNoChange && !getInvalidIdList().contains(invalidKey) && !orgVersionChange) {
                    continue;
                }

                DataEntityPropertyCollection properties = entryFromPage.getDynamicObjectType().getProperties();

                // The ignore check uses the prefixed page name; a page property such as "xname" is
                // written to "name" on the stored row, and only "pid" keeps its name.
                properties.stream().filter(prop -> !ignoreFieldList.contains(prop.getName())).forEach(prop -> {
                    //明细维度 pid 字段 没有前缀无需截取
                    if ("pid".equals(prop.getName())) {
                        dynFromDB.set(prop.getName(), entryFromPage.get(prop));
                    } else {
                        dynFromDB.set(prop.getName().substring(1),entryFromPage.get(prop));
                    }
                });
                // The org reference is replaced with the page's version, so a row saved only for a
                // version change still points at the new version.
                if(Objects.nonNull(newUseOrgDyn)){
                    // 重新赋值组织版本为页面最新的数据
                    if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
                        dynFromDB.set("dutyorg", newUseOrgDyn);
                    }else {
                        dynFromDB.set("useorg", newUseOrgDyn);
                        if(HRStringUtils.equals(entityName,"haos_muldimendetail")){
                            // 多维度设置横向组织
                            dynFromDB.set("orgteam", newUseOrgDyn);
                        }else if(HRStringUtils.equals(entityName, "haos_useorgdetail")){
                            dynFromDB.set("dutyorg", newDutyOrgDynForUseOrgEntry);
                        }
                    }
                }

                toSaveList.add(dynFromDB);
                continue;
            }

            // New-row path: every page property has its first character removed and is matched by
            // name against each property of an empty entityName object.
            DataEntityPropertyCollection sourceProperties = entryFromPage.getDynamicObjectType().getProperties();

            // 新分录, 去掉前缀后按字段名赋值
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
            DynamicObject newdyn = helper.generateEmptyDynamicObject();
            DataEntityPropertyCollection targetProperties = newdyn.getDynamicObjectType().getProperties();
            sourceProperties.forEach(sourceProp -> {
                String fieldName = sourceProp.getName().substring(1);
                Iterator<IDataEntityProperty> iterator = targetProperties.iterator();
                while (iterator.hasNext()) {
                    IDataEntityProperty targetProp = iterator.next();
                    //明细维度 pid 字段 没有前缀无需截取
                    if(targetProp.getName().equals("pid")){
                        newdyn.set("pid", entryFromPage.get("pid"));
                    }else if (fieldName.equals(targetProp.getName())) {
                        newdyn.set(targetProp.getName(), entryFromPage.get(sourceProp.getName()));
                    }
                }
            });
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
            param.put("newDyn", newdyn);
            param.put("entry", entryFromPage);
            param.put("dynamicObject", staffDyn);
            param.put("useOrgInfo", useOrgInfo);
            // Overrides can read all four map entries; the base version sets the staff, enable, id
            // and sequence.
            setSpecialField(param);

            toSaveList.add(newdyn);
        }
        return toSaveList;
    }



    /**
     * 验证组织版本是否变化
     * @param entryIdFromPage
     * @param dynFromDB
     * @param isSameUseOrg
     * @return
     */
    private boolean checkOrgVersionChange(long entryIdFromPage, DynamicObject dynFromDB, boolean isSameUseOrg,
                                          DynamicObject newUseOrgDyn, DynamicObject newDutyOrgDynForUseOrgEntry) {
        // Returns true and records the entry id when the page org's id differs from the stored org
        // id, even though both share a boId, or when the ids are equal but the stored datastatus
        // is the invalidated value.
        if (HRStringUtils.equals(entityName, "haos_dutyorgdetail")) {
            if(newUseOrgDyn.getLong("id") != dynFromDB.getLong("dutyorg.id")){
                isSameUseOrg = true;
                onlyOrgVersionChangeList.add(entryIdFromPage);
            }else {
                if (HRStringUtils.equals(dynFromDB.getString("datastatus"), EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())) {
                    isSameUseOrg = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }
        } else {
            if(newUseOrgDyn.getLong("id") != dynFromDB.getLong("useorg.id")){
                isSameUseOrg = true;
                onlyOrgVersionChangeList.add(entryIdFromPage);
            }else {
                if (HRStringUtils.equals(dynFromDB.getString("datastatus"), EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())) {
                    isSameUseOrg = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }

            // 验证职位组织是否发生变化
            if(HRStringUtils.equals(entityName, "haos_useorgdetail")){
                if (!isSameIdBetweenDyn(newDutyOrgDynForUseOrgEntry, dynFromDB.getDynamicObject("dutyorg"))) {
                    isSameUseOrg = true;
                    onlyOrgVersionChangeList.add(entryIdFromPage);
                }
            }
        }
        // The caller passes false, so the result is true only if one of the checks above matched.
        return isSameUseOrg;
    }

    private boolean isSameIdBetweenDyn(DynamicObject dyn1, DynamicObject dyn2 ){
        // Two nulls count as the same and a single null as different; otherwise only the ids are
        // compared.
        if(dyn1 == null && dyn2 == null){
            return true;
        }else if(dyn1 != null && dyn2 != null){
           if((dyn1.getLong("id") == dyn2.getLong("id"))){
               return true;
           }else {
               return false;
           }
        } else {
            return false;
        }
    }

    /**
     * 获取用组织Id和维度Id组成的key
     *
     * @param useOrgId
     * @param keyFieldId
     * @return
     */
    private String getInvalidKey(long useOrgId, long keyFieldId) {
        String invalidKey = String.valueOf(keyFieldId);
        // Example: useOrgId 100 and keyFieldId 7 give "100-7" for haos_muldimendetail and "7" for
        // every other entity, the same form the dimension chains use for invalidIdList.
        if ("haos_muldimendetail".equals(entityName)) {
            invalidKey = useOrgId + "-" + keyFieldId;
        }
        return invalidKey;
    }

    /**
     * 根据已保存的数据为页面分录设置id
     */
    protected void setEntryField( String keyFieldBoId, long useOrgBoId, DynamicObjectCollection entryData, Map<String, Long> boIdVsEntryIdMap) {

        // An empty or null map returns before any row is visited, so setDutyOrg is not called
        // either.
        if(CollectionUtils.isEmpty(boIdVsEntryIdMap)) {
            return;
        }
        for (DynamicObject entry : entryData) {
            String key = entry.getString(keyFieldBoId);

            // A use-org boId of 0 leaves the key without a prefix.
            if ("haos_muldimendetail".equals(entityName) && useOrgBoId != 0L) {
                key = useOrgBoId + "-" + key;
            }
            Long id = boIdVsEntryIdMap.get(key);
            if(id != null) {
                // Giving the page row its stored id lets updateEntryEntityValue find it in the
                // stored-row map and update that row instead of creating one; rows with no match
                // keep their id.
                entry.set("id", id);
            }

            setDutyOrg(entry);

        }
    }

    // 子类按需设置职位组织
    protected void setDutyOrg(DynamicObject entry) {

    }


}
