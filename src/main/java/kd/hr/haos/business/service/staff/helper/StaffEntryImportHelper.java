/*
 * Builds lookup tables that turn imported position (prefix c), job (d), labor relation type (e)
 * and extension-dimension values into record ids, plus name and number lists for checking imported
 * cells. buildMultiVsPropValueMap reads the first letter of each source key and loads the matching
 * records. It passes each record through putPropValueMap into putMultiPropValueMap, which fills
 * resultMap[0] by number and resultMap[1] by name. numberSet and nameSet last as long as the
 * helper, so duplicate detection covers every record that instance loads. The other public methods
 * run their own queries and touch no fields.
 */
package kd.hr.haos.business.service.staff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.other.LaborRelTypeRepository;
import kd.hr.haos.business.service.ext.StaffExtDimFilterExtend;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 编制导入c(岗位)、d(职务)、e(用工关系类型)及扩展维度分录数据时，需要用到的缓存转换map
 */
public class StaffEntryImportHelper implements OrgStaffConstants {

    /**
     * Import rows grouped by key; only the first character of each key is read, to choose which
     * kind of record to load.
     */
    private Map<String, List<ImportEntryData>> source;
    private IDataModel dataModel;
    public StaffEntryImportHelper(Map<String, List<ImportEntryData>> source, IDataModel dataModel) {
        // resultMap is declared below the constructor, but Java runs field initializers before the
        // constructor body, so the two-slot array already exists here; slot 0 indexes by number,
        // slot 1 by name.
        resultMap[0] = Maps.newHashMapWithExpectedSize(16);
        resultMap[1] = Maps.newHashMapWithExpectedSize(16);
        this.source = source;
        this.dataModel = dataModel;
    }

    /**
     * Every number key seen so far, kept across calls; a key that arrives again counts as
     * ambiguous and is removed from resultMap[0].
     */
    private Set<String> numberSet = new HashSet<>();

    /**
     * Plays the same role as numberSet, for name keys and resultMap[1].
     */
    private Set<String> nameSet = new HashSet<>();
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();

    // 返回两个map
    Map<String, Map<String, Object>>[] resultMap = new HashMap[2];

    /**
     * 缓存多值基础资料数据
     *
     * @return 按编码、按名称索引的导入属性值map，重复项已剔除
     */
    public Map<String, Map<String, Object>>[] buildMultiVsPropValueMap(List<Long> orgIdList,
        List<Long> adminOrgIds) {
        // With no admin orgs nothing is loaded and a zero-length array comes back instead of the
        // two maps, so callers that index [0] must check the length first.
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            return new HashMap[] {};
        }
        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        // Each key triggers its own load, so keys sharing a first letter load the same records
        // again, and those repeats land in the duplicate branch of putMultiPropValueMap.
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            // 按分录前缀加载对应的基础资料数据
            String prefix = entry.getKey().substring(0, 1);
            if (HRStringUtils.equals(prefix, "c")) {
                // Positions are fetched by admin org and keyed with the admin org id too, so the
                // same number can appear under different orgs without counting as a duplicate.
                Map<String, Object> positionMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                    "queryPositionByOrgIds", new Object[] {adminOrgIds});
                List<Map<String, Object>> positionDataList =
                    (List<Map<String, Object>>)positionMap.get("data");
                for (Map<String,Object> positionData : positionDataList) {
                    Long adminOrgBoId = (Long) positionData.get("adminorg");
                    long positionId = (Long) positionData.get("id");
                    // A row with id 0 is skipped before keying, so it neither adds an entry nor
                    // knocks out a position with the same number as a duplicate.
                    if (positionId == 0L) {
                        continue;
                    }
                    putPropValueMap(adminOrgBoId, positionData, positionId, "c");
                }
            } else if (HRStringUtils.equals(prefix, "d")) {
                // Jobs are loaded by orgIdList rather than adminOrgIds and keyed without an org
                // id, so a job number must be unique across the whole result to be kept.
                DynamicObject[] jobDyns =
                    (DynamicObject[])HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
                        "getJobInfoByOrgIds", new Object[] {orgIdList});
                for (DynamicObject jobDyn : jobDyns) {
                    long jobId = jobDyn.getLong("id");
                    putPropValueMap(jobDyn, jobId, "d");
                }
            } else if (HRStringUtils.equals(prefix, "e")) {
                // Only enabled labor relation types are indexed, and this query uses neither id
                // list.
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObject[] laborRelTypeDyns = LaborRelTypeRepository.getInstance()
                    .queryOriginalArray("id, name, number", new QFilter[] {enableFilter});
                for (DynamicObject laborRelTypeDyn : laborRelTypeDyns) {
                    long laborRelTypeId = laborRelTypeDyn.getLong("id");
                    putPropValueMap(laborRelTypeDyn, laborRelTypeId, "e");
                }
            } else {
                // Any other prefix is matched against each extension dimension's prefix; the
                // matching dimension's base-data entity number names the entity to query, and
                // getExtDimQfilter narrows its rows.
                for (DynamicObject extDim : staffExtEntryHelper.getExtDim()) {
                    String extPrefix = staffExtEntryHelper.getExtDimPrefix(extDim.getString("staffdimension"));
                    if (HRStringUtils.equals(prefix, extPrefix)) {
                        String entity = extDim.getDynamicObject("basedata").getString("number");
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entity);
                        DynamicObject[] extDyns = hrBaseServiceHelper.queryOriginalArray("id,name,number",
                                new QFilter[]{getExtDimQfilter(entity)});
                        for (DynamicObject extDyn : extDyns) {
                            long extDynId = extDyn.getLong("id");
                            putPropValueMap(extDyn, extDynId, extPrefix);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Chooses the row filter for an extension entity in order of precedence. The extension hook's
     * filter wins when it returns one. Next, the two job scale entities get a current-version
     * filter on their scale reference. Then any entity with an iscurrentversion field is limited
     * to the current version.
     */
    private QFilter getExtDimQfilter(String entity) {
        QFilter customExtDimQfilter = StaffExtDimFilterExtend.getInstance().
                getCustomExtDimQfilter(entity, dataModel);
        if (customExtDimQfilter != null) {
            return customExtDimQfilter;
        }
        if (HRStringUtils.equals("hbjm_joblevelhr", entity)) {
            return new QFilter("joblevelscm.iscurrentversion", "=", "1");
        }
        if (HRStringUtils.equals("hbjm_jobgradehr", entity)) {
            return new QFilter("jobgradescm.iscurrentversion", "=", "1");
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        if (entityType.getAllFields().containsKey("iscurrentversion")) {
            return new QFilter("iscurrentversion", "=", "1");
        }
        // 无版本字段时不做过滤
        return new QFilter("1", "=", 1);
    }

    /**
     * Org-scoped keys: for admin org 100, prefix c and number P01 the number key is "100cP01"; a
     * null org id becomes the text "null" inside the key.
     */
    private void putPropValueMap(Long adminOrgBoId, Object data, long keyFieldId, String prefix) {
        String number = getValueFromData(data, "number");
        String name = getValueFromData(data, "name");
        String numberKey = adminOrgBoId + prefix + number;
        String nameKey = adminOrgBoId + prefix + name;
        putMultiPropValueMap(keyFieldId, numberKey, nameKey);
    }

    /**
     * Keys without an org: prefix d with number J01 and name Clerk gives "dJ01" and "dClerk".
     */
    private void putPropValueMap(Object data, long keyFieldId, String prefix) {
        String number = getValueFromData(data, "number");
        String name = getValueFromData(data, "name");
        String numberKey = prefix + number;
        String nameKey = prefix + name;
        putMultiPropValueMap(keyFieldId, numberKey, nameKey);
    }

    /**
     * Reads a field from either a service-returned Map or a DynamicObject; a missing Map entry
     * gives null, and any other type gives an empty string, so the key is built from the prefix
     * alone.
     */
    private String getValueFromData(Object data, String fieldName) {
        if (data instanceof Map) {
            return (String) ((Map<?, ?>) data).get(fieldName);
        } else if (data instanceof DynamicObject) {
            return ((DynamicObject) data).getString(fieldName);
        }
        return "";
    }

    /**
     * Both maps share one value object holding importprop=id and the record id. Example: the first
     * record with key "cP01" is stored. A second with the same key finds it already in numberSet
     * and removes the entry. A third finds it still in the set and removes again, so an ambiguous
     * number never resolves. Names are tracked separately, so a record can stay reachable by
     * number after being dropped by name.
     */
    private void putMultiPropValueMap(long keyFieldId, String numberKey, String nameKey) {
        Map<String, Object> multiPropValueMap = Maps.newHashMapWithExpectedSize(2);
        multiPropValueMap.put("importprop", "id");
        multiPropValueMap.put("id", keyFieldId);
        if (numberSet.add(numberKey)) {
            this.resultMap[0].put(numberKey, multiPropValueMap);
        } else {// 剔除编码重复的数据
            this.resultMap[0].remove(numberKey);
        }
        if (nameSet.add(nameKey)) {
            this.resultMap[1].put(nameKey, multiPropValueMap);
        } else {// 剔除名称重复的数据
            this.resultMap[1].remove(nameKey);
        }
    }

    /**
     * 获取存在名称重复的岗位、职务、用工关系类型
     *
     * @param adminOrgIds 行政组织标识
     * @return 前缀 - 重复名称列表
     */
    public Map<String, List<String>> getMultiRepeatNameListMap(List<Long> adminOrgIds) {

        // An empty admin org list returns an empty map without calling any service.
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<String, List<String>> prefixVsRepeatNameListMap = Maps.newHashMapWithExpectedSize(16);

        Map<String, Object> positionMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
            "queryPositionByOrgIds", new Object[] {adminOrgIds});
        List<Map<String, Object>> positionDataList =
            (List<Map<String, Object>>)positionMap.get("data");
        List<String> repeatPosNameList = Lists.newArrayListWithExpectedSize(16);
        // 岗位名称查重
        Set<String> posNameSet = Sets.newHashSetWithExpectedSize(16);
        // Positions from all admin orgs are checked together, whatever their enable status; a name
        // occurring three times is added twice, once per extra occurrence.
        for (Map<String, Object> positionData : positionDataList) {
            String positionName = (String) positionData.get("name");
            if (!posNameSet.add(positionName)) {//重复数据
                repeatPosNameList.add(positionName);
            }
        }
        prefixVsRepeatNameListMap.put("c", repeatPosNameList);

        // 职务
        DynamicObject[] allJobDyns = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
            "getAllJobInfo", new Object[] {});
        // getAllJobInfo returns every job, so disabled ones are dropped here in memory before the
        // duplicate check, while labor relation types are filtered in their query.
        List<DynamicObject> jobDynList = Arrays.stream(allJobDyns).filter(
            dyn -> HRStringUtils.equals(dyn.getString("enable"), "1")).collect(Collectors.toList());
        putPreVsRepeatNameListMap(prefixVsRepeatNameListMap, jobDynList.toArray(new DynamicObject[0]), "d");

        // 用工关系类型
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] laborRelTypeDyns = LaborRelTypeRepository.getInstance()
            .queryOriginalArray("id, name, number", new QFilter[] {enableFilter});
        putPreVsRepeatNameListMap(prefixVsRepeatNameListMap, laborRelTypeDyns, "e");

        return prefixVsRepeatNameListMap;
    }

    /**
     * Same rule as the position check: the first occurrence of a name is recorded and each later
     * one is appended, so the list can hold a name more than once.
     */
    private void putPreVsRepeatNameListMap(Map<String, List<String>> prefixVsRepeatNameListMap, DynamicObject[] dyns, String prefix) {
        List<String> repeatNameList = Lists.newArrayListWithExpectedSize(16);
        Set<String> nameSet = Sets.newHashSetWithExpectedSize(16);

        for (DynamicObject jobDyn : dyns) {
            String jobName = jobDyn.getString("name");
            if (!nameSet.add(jobName)) {//重复数据
                repeatNameList.add(jobName);
            }
        }
        prefixVsRepeatNameListMap.put(prefix, repeatNameList);
    }

    /**
     *
     * @param orgIdList 组织标识
     * @return 有权限的职务编码和名称列表
     */
    public Map<String, List<String>> getHasPermJobInfo(List<Long> orgIdList) {

        // Jobs available to the given orgs; the number and name lists are filled in step, so index
        // i of each refers to the same job, and duplicates are kept.
        DynamicObject[] hasPermJobDyns = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
                "getJobInfoByOrgIds", new Object[] {orgIdList});

        Map<String, List<String>> importTypeVsValueListMap = Maps.newHashMapWithExpectedSize(16);
        List<String> nameList = Lists.newArrayListWithExpectedSize(16);
        List<String> numberList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject jobDyn : hasPermJobDyns) {
            String number = jobDyn.getString("number");
            numberList.add(number);
            String name = jobDyn.getString("name");
            nameList.add(name);
        }
        importTypeVsValueListMap.put("number", numberList);
        importTypeVsValueListMap.put("name", nameList);
        // 存储在name 和number
        return importTypeVsValueListMap;
    }

    /**
     * 获取岗位、职务、用工关系类型的编码和名称列表，用于校验导入数据
     * @return 前缀 - 导入类型(name/number) - 全部(allInfo)/已启用(enableInfo) - 值列表
     */
    public Map<String, Map<String, Map<String, List<String>>>> getMultiNumberAndNameList(List<Long> adminOrgIds) {

        // Unlike getMultiRepeatNameListMap, this method has no guard for an empty or null
        // adminOrgIds and runs the position query anyway.
        Map<String, Object> positionMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                "queryPositionByOrgIds", new Object[] {adminOrgIds});
        List<Map<String, Object>> positionDataList =
                (List<Map<String, Object>>)positionMap.get("data");

        Map<String, Map<String, Map<String, List<String>>>> prefixVsImportTypeVsValueList = Maps.newHashMapWithExpectedSize(16);
        Map<String,  Map<String, List<String>>> importTypeVsValueListMap = Maps.newHashMapWithExpectedSize(16);
        List<String> posNameList = Lists.newArrayListWithExpectedSize(16);
        List<String> posNumberList = Lists.newArrayListWithExpectedSize(16);

        for (Map<String, Object> positionData : positionDataList) {
            String name = (String) positionData.get("name");
            String number = (String) positionData.get("number");
            posNameList.add(name);
            posNumberList.add(number);
        }
        // Positions get only allInfo lists; no enableInfo key is added for prefix c, so looking it
        // up returns null.
        Map<String, List<String>> nameMap = Maps.newHashMapWithExpectedSize(2);
        nameMap.put("allInfo", posNameList);
        importTypeVsValueListMap.put("name", nameMap);
        Map<String, List<String>> numberMap = Maps.newHashMapWithExpectedSize(2);
        numberMap.put("allInfo", posNumberList);
        importTypeVsValueListMap.put("number", numberMap);

        prefixVsImportTypeVsValueList.put("c", importTypeVsValueListMap);

        // 职务
        DynamicObject[] jobDyns = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
                "getAllJobInfo", new Object[] {});
        putPrefixVsValueListMap(prefixVsImportTypeVsValueList, jobDyns, "d");

        // 用工关系类型
        QFilter enableFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        DynamicObject[] laborRelTypeDyns = LaborRelTypeRepository.getInstance()
                .queryOriginalArray("id, enable, name, number", new QFilter[] {enableFilter});
        putPrefixVsValueListMap(prefixVsImportTypeVsValueList, laborRelTypeDyns, "e");


        return prefixVsImportTypeVsValueList;
    }

    /**
     * Fills allInfo with every record's name and number and enableInfo with those whose enable
     * equals "1". Example: job J01 enabled and J02 disabled give number allInfo [J01, J02] and
     * enableInfo [J01].
     */
    private void putPrefixVsValueListMap(Map<String, Map<String, Map<String, List<String>>>> prefixVsImportTypeVsValueList, DynamicObject[] dyns, String prefix) {

        Map<String, Map<String, List<String>>> importTypeVsValueList = Maps.newHashMapWithExpectedSize(16);
        List<String> nameList = Lists.newArrayListWithExpectedSize(16);
        List<String> numberList = Lists.newArrayListWithExpectedSize(16);
        List<String> enableNameList = Lists.newArrayListWithExpectedSize(16);
        List<String> enableNumberList = Lists.newArrayListWithExpectedSize(16);

        for (DynamicObject dyn : dyns) {
            String name = dyn.getString("name");
            String number = dyn.getString("number");
            nameList.add(name);
            numberList.add(number);
            String enable = dyn.getString("enable");
            if (HRStringUtils.equals(enable, "1")) {
                enableNameList.add(name);
                enableNumberList.add(number);
            }
        }
        Map<String, List<String>> nameMap = putMap(nameList, enableNameList);
        importTypeVsValueList.put("name", nameMap);
        Map<String, List<String>> numberMap = putMap(numberList, enableNumberList);
        importTypeVsValueList.put("number", numberMap);

        prefixVsImportTypeVsValueList.put(prefix, importTypeVsValueList);
    }

    /**
     * The lists are stored as given, not copied, so later changes to them show through the
     * returned map.
     */
    private Map<String, List<String>> putMap(List<String> nameList, List<String> enableNameList) {
        Map<String, List<String>> nameMap = Maps.newHashMapWithExpectedSize(2);
        nameMap.put("allInfo", nameList);
        nameMap.put("enableInfo", enableNameList);
        return nameMap;
    }
}
