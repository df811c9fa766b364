/*
 * Validates rows of an administrative-organization import and collects localized error texts for
 * each row in a shared result map. Each row is a DynamicObject stored under a Long row key. Each
 * public validate method reads the same initParams map and runs batch queries against stored
 * organizations, org-structure views and base-data entities. It then appends messages to the list
 * already held for that key and writes the list back only when it is non-empty.
 * validateParentOrgInfo only propagates errors already recorded in the map when it runs, passing
 * them from ancestors to descendants in the same batch.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * All methods are static; the class holds no mutable fields of its own, only the constants below
 * and the HELPER.
 */
public class AdminOrgInitValidateServiceHelper {
    /**
     * Resource project key passed to every ResManager.loadKDString call, so each message resolves
     * from this module's bundle.
     */
    public static final String HRMP_HAOS_BUSINESS = "hrmp-haos-business";
    private static final Log LOG = LogFactory.getLog(AdminOrgInitValidateServiceHelper.class);
    /**
     * Shared query helper over haos_adminorgdetail, used for the duplicate-number, duplicate-name
     * and existing-id lookups.
     */
    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("haos_adminorgdetail");
    /**
     * The four type constants are compared with the adminorgtypestd.id of a row's type, or of its
     * parent's type, in validateLevel4Model and validateAdminorgType.
     */
    private static final Long NUMBER_ORGTYPE_GROUP = 1010L;
    private static final Long NUMBER_ORGTYPE_COMPANY = 1020L;
    private static final Long NUMBER_ORGTYPE_AREA = 1030L;
    private static final Long NUMBER_ORGTYPE_DEPARTMENT = 1040L;

    /**
     * 行政组织为必填内容时判断是否为空
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result,
                                       List<Map<String, Object>> result2){
        // Resolves once, before the loop, which referenced management orgs are enabled in the
        // org-structure view, so the per-row check is a list lookup instead of a query per row.
        List<String> orgNumberList = getOrgNumber(initParams);
        // Indexes the raw import rows by their "id" value, and the first row wins on a duplicate
        // id. The raw values tell a blank cell apart from a cell whose text did not resolve to a
        // record. The DynamicObject field is empty in both cases, but the raw map still holds the
        // entered value in the second.
        Map<Long, Map<String, Object>> initParamsMap = result2.stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("id").toString()), map -> map, (key1,key2) -> key1));
        initParams.forEach((key, dy) -> {
            // Reuses the error list an earlier validator stored for this key so messages
            // accumulate; a fresh list is stored back at the end only if something was added.
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            if (HRObjectUtils.isEmpty(dy.get("name"))) {
                errors.add(ResManager.loadKDString("请按要求填写“行政组织名称”。",
                        "AdminOrgInitValidateServiceHelper_0", HRMP_HAOS_BUSINESS));
            }
            if (HRObjectUtils.isEmpty(dy.get("number"))) {
                errors.add(ResManager.loadKDString("请按要求填写“行政组织编码”。",
                        "AdminOrgInitValidateServiceHelper_1", HRMP_HAOS_BUSINESS));
            }
            // The type counts as missing only when both the resolved reference and the raw cell
            // are empty; a filled but unresolved value is reported by validateDatabaseEnable as a
            // non-existent value.
            if (HRObjectUtils.isEmpty(dy.get("adminorgtype")) && HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key,new HashMap<>()).get("adminorgtype"))) {
                errors.add(ResManager.loadKDString("请按要求填写“行政组织类型”。",
                        "AdminOrgInitValidateServiceHelper_2", HRMP_HAOS_BUSINESS));
            }
            // Parent handling has three outcomes: a blank cell gives the "please fill" message, a
            // filled cell that did not resolve gives "does not exist", and a resolved parent whose
            // datastatus is not "1" also gives "does not exist".
            if (HRObjectUtils.isEmpty(dy.get("parentorg"))) {
                if (HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key,new HashMap<>()).get("parentorg"))){
                    errors.add(ResManager.loadKDString("请按要求填写“上级行政组织编码”。",
                            "AdminOrgInitValidateServiceHelper_3", HRMP_HAOS_BUSINESS));
                }else{
                    errors.add(ResManager.loadKDString("上级行政组织的值不存在，请修改。",
                            "AdminOrgInitValidateServiceHelper_5", HRMP_HAOS_BUSINESS));
                }
            } else {
                // Safe to dereference here because the enclosing branch already established that
                // parentorg is filled.
                if (!HRStringUtils.equals("1",dy.getDynamicObject("parentorg").getString("datastatus"))) {
                    errors.add(ResManager.loadKDString("上级行政组织的值不存在，请修改。",
                            "AdminOrgInitValidateServiceHelper_5", HRMP_HAOS_BUSINESS));
                }
            }
            if (HRObjectUtils.isEmpty(dy.get("establishmentdate"))) {
                errors.add(ResManager.loadKDString("请按要求填写“成立日期”。",
                        "AdminOrgInitValidateServiceHelper_4", HRMP_HAOS_BUSINESS));
            }
            // Enable "0" requires a disable date, and any other value, blank included, forbids
            // one. For example, enable "1" with a disable date adds message _7.
            String enable = dy.getString("enable");
            if (HRStringUtils.isNotEmpty(enable) && HRStringUtils.equals("0", enable)) {
                if (HRObjectUtils.isEmpty(dy.get("disabledate"))) {
                    errors.add(ResManager.loadKDString("业务状态为“停用”时，“停用日期”必填。",
                            "AdminOrgInitValidateServiceHelper_6", HRMP_HAOS_BUSINESS));
                }
            } else {
                if (!HRObjectUtils.isEmpty(dy.get("disabledate"))) {
                    errors.add(ResManager.loadKDString("业务状态为“停用”时，“停用日期”才必填，请修改。",
                            "AdminOrgInitValidateServiceHelper_7", HRMP_HAOS_BUSINESS));
                }
            }
            // The to-be-disabled flag and its date must agree both ways: flag true without a date,
            // or flag false with a date, each add the same message _8.
            boolean tobedisableFlag = dy.getBoolean("tobedisableflag");
            if (tobedisableFlag) {
                if (HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("“是否待停用”为“是”，“待停用日期”必填，若为“否”则“待停用日期”为空，请修改。",
                            "AdminOrgInitValidateServiceHelper_8", HRMP_HAOS_BUSINESS));
                }
            } else {
                if (!HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("“是否待停用”为“是”，“待停用日期”必填，若为“否”则“待停用日期”为空，请修改。",
                            "AdminOrgInitValidateServiceHelper_8", HRMP_HAOS_BUSINESS));
                }
            }
            // A filled org must have its number in the list from getOrgNumber, so an empty list
            // rejects every row that names an org.
            if (HRObjectUtils.isEmpty(dy.get("org"))) {
                errors.add(ResManager.loadKDString("请按要求填写“组织体系管理组织编码”。",
                        "AdminOrgInitValidateServiceHelper_67", HRMP_HAOS_BUSINESS));
            }else{
                // The then-branch is empty: a found number adds nothing, and only the else branch
                // reports.
                if (!CollectionUtils.isEmpty(orgNumberList) && orgNumberList.contains(dy.getString("org.number"))) {
                } else {
                    errors.add(ResManager.loadKDString("组织体系管理组织编码在“HR基础服务云>HR基础服务>HR业务管理视图”中不存在，请检查。",
                            "AdminOrgInitValidateServiceHelper_68", HRMP_HAOS_BUSINESS));
                }
            }

            // Only non-empty lists are written back, so rows without errors never gain an entry in
            // result.
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 查询HR业务管理视图中已启用的组织编码
     */
    public static List<String> getOrgNumber(Map<Long, DynamicObject> initParams) {
        // A set, so many rows sharing one management org produce a single id in the query filter.
        Set<Long> orgIdList = new HashSet<>();
        initParams.values().forEach(dy -> {
            DynamicObject org = dy.getDynamicObject("org");
            if (!HRObjectUtils.isEmpty(org)) {
                orgIdList.add(org.getLong("id"));
            }
        });
        List<String> orgNumberList = new ArrayList<>();
        // Skips the query when no row names an org; the method then returns an empty list.
        if (!CollectionUtils.isEmpty(orgIdList)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            // Restricts to enabled org-structure rows of view number "21" for the referenced org
            // ids only. Selecting "org" lets org.number be read from each result for the
            // comparison with the row's org.number.
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "in", orgIdList);
            DynamicObject[] dys = helper.query("id,org", new QFilter[]{viewFilter, enableFilter, orgFilter});
            if (dys != null && dys.length > 0) {
                orgNumberList = Arrays.stream(dys).map(dy -> dy.getString("org.number")).collect(Collectors.toList());
            }
        }
        return orgNumberList;
    }

    /**
     * 行政组织编码是否在导入模板中唯一
     */
    public static void validateUniqueNumber(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, boolean isRoot) {
        // numberSizeMap counts how many rows use each number in this batch, and numberSet holds
        // the distinct numbers for the database filter.
        Map<String, Integer> numberSizeMap = new HashMap<>();
        Set<String> numberSet = new HashSet<>();
        getNumberCollect(initParams, numberSizeMap, numberSet);
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter statusFilter=new QFilter("status","=","A");
        QFilter statusNotAFilter=new QFilter("status","!=","A");
        // Two lookups by number split stored detail rows on status. Records whose status is not
        // "A" are reported as an existing number, and records with status "A" as a number held by
        // an in-transit document. A number found in both sets gets both messages.
        DynamicObject[] masterDy = HELPER.query("number", new QFilter[]{numberFilter,statusNotAFilter});
        DynamicObject[] saveDy=HELPER.query("number",new QFilter[]{statusFilter,numberFilter});
        List<String> saveCollect=new ArrayList<>();
        if (saveDy != null && saveDy.length > 0) {
            saveCollect = Arrays.stream(saveDy).map(dy -> dy.getString("number")).collect(Collectors.toList());
        }
        Set<String> nameSet=new HashSet<>();
        if (masterDy != null && masterDy.length > 0) {
            nameSet = Arrays.stream(masterDy).map(dy -> dy.getString("number")).collect(Collectors.toSet());
        }
        // Platform org info keyed by number; checkBaseNumber compares name and parent number
        // against it when the import is not for a root.
        Map<String, DynamicObject> baseOrgInfoMap = AdminOrgInitServiceHelper.getBaseOrgInfoMap(numberSet, true);
        // Effectively-final copies, so the lambda can read locals that were reassigned above.
        List<String> finalSaveCollect = saveCollect;
        Set<String> finalNameSet = nameSet;
        initParams.forEach((key, dy) -> {
            String number = dy.getString("number");
            // Rows with a blank number skip every check here; validateIsEmpty reports the blank
            // number.
            if (HRStringUtils.isNotEmpty(number)) {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                // A count above one flags every row sharing the number. For example, numbers "A",
                // "A" and "B" flag both "A" rows and not the "B" row.
                if (numberSizeMap.getOrDefault(number, 0) > 1) {
                    errors.add(ResManager.loadKDString("行政组织编码在导入模板中已存在，请修改。",
                            "AdminOrgInitValidateServiceHelper_9", HRMP_HAOS_BUSINESS));
                }
                if (finalNameSet.size() > 0 && finalNameSet.contains(number)) {
                    errors.add(ResManager.loadKDString("行政组织编码已存在，请修改。",
                            "AdminOrgInitValidateServiceHelper_10", HRMP_HAOS_BUSINESS));
                }
                if (finalSaveCollect.size()>0 && finalSaveCollect.contains(number)){
                    errors.add(ResManager.loadKDString("行政组织编码已存在在途单据中，请修改。",
                            "AdminOrgInitValidateServiceHelper_11", HRMP_HAOS_BUSINESS));
                }
                // 非根节点时，校验组织名称和上级行政组织编码是否与平台组织一致
                checkBaseNumber(isRoot, baseOrgInfoMap, dy, number, errors);
                // 校验行政组织编码不允许有特殊的分隔符!
                if (number.contains("!")
                        || number.contains("！")) {
                    // Both the ASCII and the full-width exclamation mark lead here.
                    errors.add(ResManager.loadKDString("行政组织编码不允许有特殊的分隔符（!），请修改。",
                            "AdminOrgInitValidateServiceHelper_71", HRMP_HAOS_BUSINESS));
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            }
        });
    }

    /**
     * Adds message _47 only when every precondition holds: the import is not a root, the platform
     * map is non-empty, the row has a name and a parent number, and a platform org with the same
     * number exists with both a name and a parent number. A mismatch in either value then fails.
     * For example, a row with name "Sales" and parent "P1" fails against a platform org with
     * "Sales" and "P2".
     */
    private static void checkBaseNumber(boolean isRoot, Map<String, DynamicObject> baseOrgInfoMap, DynamicObject dy, String number, List<String> errors) {
        if (!isRoot && baseOrgInfoMap.size() > 0) {
            String name = dy.getString("name");
            String parentOrgNumber = dy.getString("parentorg.number");
            DynamicObject baseOrgDy = baseOrgInfoMap.get(number);
            if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(parentOrgNumber) && baseOrgDy != null) {
                String baseName = baseOrgDy.getString("org.name");
                String baseParentOrgNumber = baseOrgDy.getString("parent.number");
                if (HRStringUtils.isNotEmpty(baseName) && HRStringUtils.isNotEmpty(baseParentOrgNumber)) {
                    if (!HRStringUtils.equals(name, baseName) || !HRStringUtils.equals(parentOrgNumber, baseParentOrgNumber)) {
                        errors.add(ResManager.loadKDString("组织名称和上级行政组织编码与平台组织不一致，请修改。",
                                "AdminOrgInitValidateServiceHelper_47", HRMP_HAOS_BUSINESS));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the platform org exists, both sides have a parent, and the platform's
     * non-empty parent number and name equal the row's. Any null or empty side gives false.
     */
    public static boolean checkNumber(DynamicObject dy, DynamicObject baseOrgDy) {
        if (baseOrgDy == null || dy.get("parentorg") == null || baseOrgDy.get("parent") == null) {
            return false;
        }
        //行政组织上级行政组织编码
        String parentOrgNumber = dy.getString("parentorg.number");
        //平台组织
        String baseParentOrgNumber = baseOrgDy.getString("parent.number");
        String baseName = baseOrgDy.getString("org.name");
        String name = dy.getString("name");
        return !StringUtils.isEmpty(baseParentOrgNumber) && !StringUtils.isEmpty(baseName) &&
                baseParentOrgNumber.equals(parentOrgNumber) && baseName.equals(name);
    }


    /**
     * Counts every non-blank number and adds it to the distinct set; both collections are filled
     * in place for the caller.
     */
    private static void getNumberCollect(Map<Long, DynamicObject> initParams, Map<String, Integer> numberSiseMap, Set<String> numberSet) {
        initParams.forEach((key, dy) -> {
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                numberSiseMap.put(number, numberSiseMap.getOrDefault(number, 0) + 1);
                numberSet.add(number);
            }
        });
    }

    /**
     * 行政组织名称唯一性校验
     */
    public static void validateName(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Maps a platform org id to the row key that matched it by name, parent number and view
        // number "01". checkBaseOrgId later reports rows whose matched id already exists as an
        // admin org. If two rows match one platform org, the later row overwrites the earlier.
        Map<Long, Long> initBaseOrgIdMap = new HashMap<>();
        // nameSizeMap counts name-plus-parent-number keys within the batch; nameSet holds the
        // distinct names used as the database filter.
        Map<String, Integer> nameSizeMap = new HashMap<>();
        Set<String> nameSet = new HashSet<>();
        getNameCollection(initParams, nameSizeMap, nameSet);
        QFilter nameFilter = new QFilter("name", "in", nameSet);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter notCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        // Enabled non-current versions with matching names, including their bsled date, feed the
        // date-aware check in checkHisName. Enabled current versions feed a plain
        // name-plus-parent-number set.
        DynamicObject[] dys = HELPER.query("name,number,parentorg,bsed,bsled", new QFilter[]{nameFilter, enableFilter, notCurrentVersionFilter});
        DynamicObject[] currentDys = HELPER.query("name,number,parentorg", new QFilter[]{nameFilter, enableFilter, currentVersionFilter});
        // The key is the name concatenated with the parent number, with no separator, in the same
        // form getNameCollection counts. For example, "Sales" and "P01" give "SalesP01".
        Set<String> currentNameSet = Arrays.stream(currentDys).map(dy1 -> dy1.getString("name") + dy1.getString("parentorg.number")).collect(Collectors.toSet());
        Map<String, List<DynamicObject>> baseOrgInfoMapByName = AdminOrgInitServiceHelper.getBaseOrgInfoMapByName(nameSet);
        // Groups non-current records by parent number so each row compares only against siblings
        // under its own parent; records without a parent number are dropped.
        Map<String, Set<DynamicObject>> parentOrgNumberAndChildOrgNamesMap = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String parentOrgNumber = dy.getString("parentorg.number");
            if (!StringUtils.isEmpty(parentOrgNumber)) {
                Set<DynamicObject> childOrg = parentOrgNumberAndChildOrgNamesMap.getOrDefault(parentOrgNumber, new HashSet<>());
                childOrg.add(dy);
                parentOrgNumberAndChildOrgNamesMap.put(parentOrgNumber, childOrg);
            }
        }
        // Created once per call and reused for every row.
        PatternUtil patternUtil = new PatternUtil();
        NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
        initParams.forEach((key, dy) -> {
            String name = dy.getString("name");
            String parentNumber = dy.getString("parentorg.number");
            if (HRStringUtils.isNotEmpty(name)) {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                // 组织名称是否有特殊的分隔符
                if (patternUtil.validName4Config(name)) {
                    errors.add(ResManager.loadKDString("行政组织名称不允许有特殊的分隔符（%s）,请修改。",
                            "AdminOrgInitValidateServiceHelper_12", HRMP_HAOS_BUSINESS, nameSeparatorTipsUtil.getAllSeparator()));
                }
                String enable = dy.getString("enable");
                // Duplicate-name checks run only for rows with a parent number whose enable is
                // blank or "1"; rows with enable "0" skip them.
                if (HRStringUtils.isNotEmpty(parentNumber) && (HRStringUtils.isEmpty(enable) || HRStringUtils.equals("1", enable))) {
                    // A count above one means another row in the batch has the same name under the
                    // same parent.
                    if (nameSizeMap.size() > 0 && nameSizeMap.getOrDefault(name + parentNumber, 0) > 1) {
                        errors.add(ResManager.loadKDString("在同一上级部门，行政组织名称，导入模板中已存在，请修改。",
                                "AdminOrgInitValidateServiceHelper_13", HRMP_HAOS_BUSINESS));
                    }
                    Set<DynamicObject> childOrg = parentOrgNumberAndChildOrgNamesMap.getOrDefault(parentNumber, new HashSet<>());
                    // When checkHisName returns true it has already added message _14, so the
                    // current-version check is skipped to avoid adding the same message twice.
                    boolean isExist = checkHisName(childOrg, dy, name, errors);
                    if (!isExist && currentNameSet.size() > 0 && currentNameSet.contains(name + parentNumber)) {
                        String parentName = dy.getString("parentorg.name");
                        String errorMessage = String.format(Locale.ROOT,
                                ResManager.loadKDString("“%1$s”下已存在行政组织“%2$s”，请修改。",
                                        "AdminOrgInitValidateServiceHelper_14",
                                        HRMP_HAOS_BUSINESS), parentName, name);
                        errors.add(errorMessage);
                    }
                }
                // Regardless of enable, a platform org with the same name, the same parent number
                // and view number "01" is recorded against this row's key.
                List<DynamicObject> baseOrgInfoList = baseOrgInfoMapByName.get(name);
                if (baseOrgInfoList != null && baseOrgInfoList.size() > 0) {
                    String parentOrgNumber1 = dy.getString("parentorg.number");
                    for (DynamicObject baseOrgInfo : baseOrgInfoList) {
                        String baseParentOrgNumber = baseOrgInfo.getString("parent.number");
                        if (HRStringUtils.equals(parentOrgNumber1, baseParentOrgNumber) && HRStringUtils.equals("01",
                                baseOrgInfo.getString("view.number"))) {
                            long baseOrgId = baseOrgInfo.getLong("org.id");
                            initBaseOrgIdMap.put(baseOrgId, key);
                        }
                    }
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            }
        });
        // Runs after the loop so all matched platform org ids go into a single query.
        checkBaseOrgId(initParams, result, initBaseOrgIdMap);
    }
    /**
     * Looks up haos_adminorgdetail records whose id equals a matched platform org id. For each
     * record found, it appends message _64 naming the row's name and the record's number and name.
     * Nothing happens when no row matched.
     */
    private static void checkBaseOrgId(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, Map<Long, Long> initBaseOrgIdMap) {
        if (initBaseOrgIdMap.size()>0) {
            Long[] baseOrgIds = (initBaseOrgIdMap.keySet()).toArray(new Long[]{});
            DynamicObject[] dynamicObjects = getAdminOrgIds(baseOrgIds);
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                Stream.of(dynamicObjects).forEach(dy -> {
                    long orgId = dy.getLong("id");
                    Long key = initBaseOrgIdMap.get(orgId);
                    // Written back unconditionally because a message is always added for this key.
                    List<String> errors = result.getOrDefault(key, new ArrayList<>());
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”与“%2$s%3$sID”重复，请修改组织编码和组织名称。",
                                    "AdminOrgInitValidateServiceHelper_64",
                                    HRMP_HAOS_BUSINESS), initParams.get(key).getString("name"),
                            dy.getString("number"), dy.getString("name"));
                    errors.add(errorMessage);
                    result.put(key, errors);
                });
            }
        }
    }

    /**
     * Returns true and adds message _14 on the first sibling record with the same name where
     * HRDateTimeUtils.dayAfter(establishment date, record bsled) is false. It returns false with
     * no message when the row has no establishment date or there are no siblings.
     */
    private static boolean checkHisName(Set<DynamicObject> dys, DynamicObject dy, String name, List<String> errors) {
        Date date = dy.getDate("establishmentdate");
        if (!(dys == null || dys.size() <= 0) && !HRObjectUtils.isEmpty(date)) {
            for (DynamicObject dynamicObject : dys) {
                String hisName = dynamicObject.getString("name");
                Date bsledDate = dynamicObject.getDate("bsled");
                if (HRStringUtils.equals(name, hisName) && !HRDateTimeUtils.dayAfter(date, bsledDate)) {
                    String parentName = dy.getString("parentorg.name");
                    String errorMessage = String.format(Locale.ROOT,
                            ResManager.loadKDString("“%1$s”下已存在行政组织“%2$s”，请修改。",
                                    "AdminOrgInitValidateServiceHelper_14",
                                    HRMP_HAOS_BUSINESS), parentName, name);
                    errors.add(errorMessage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only rows with both a name and a parent number are counted and contribute their name to the
     * filter.
     */
    private static void getNameCollection(Map<Long, DynamicObject> initParams, Map<String, Integer> nameSizeMap, Set<String> nameSet) {
        initParams.forEach((key, dy) -> {
            String name = dy.getString("name");
            String parentNumber = dy.getString("parentorg.number");
            if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(parentNumber)) {
                String nameAndNumber = name + parentNumber;
                nameSizeMap.put(nameAndNumber, nameSizeMap.getOrDefault(nameAndNumber, 0) + 1);
                nameSet.add(name);
            }
        });
    }

    /**
     * 字段是否超长校验
     */
    public static void validateLength(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result){
        // Limits are checked with String.length, which counts UTF-16 code units, so a character
        // outside the Basic Multilingual Plane counts as two. Each field is checked independently,
        // so one row can collect several messages.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            String simpleName = dy.getString("simplename");
            if (HRStringUtils.isNotEmpty(simpleName) && simpleName.length() > 100) {
                errors.add(ResManager.loadKDString("简称内容超长，只支持填写100个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_15", HRMP_HAOS_BUSINESS));
            }
            String detailAddress = dy.getString("detailaddress");
            if (HRStringUtils.isNotEmpty(detailAddress) && detailAddress.length() > 255) {
                errors.add(ResManager.loadKDString("详细地址内容超长，只支持填写255个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_16", HRMP_HAOS_BUSINESS));
            }
            String groupvision = dy.getString("groupvision");
            if (HRStringUtils.isNotEmpty(groupvision) && groupvision.length() > 255) {
                errors.add(ResManager.loadKDString("集团愿景内容超长，只支持填写255个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_17", HRMP_HAOS_BUSINESS));
            }
            String groupmission = dy.getString("groupmission");
            if (HRStringUtils.isNotEmpty(groupmission) && groupmission.length() > 100) {
                errors.add(ResManager.loadKDString("集团使命内容超长，只支持填写100个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_18", HRMP_HAOS_BUSINESS));
            }
            String positioning = dy.getString("positioning");
            if (HRStringUtils.isNotEmpty(positioning) && positioning.length() > 2000) {
                errors.add(ResManager.loadKDString("定位内容超长，只支持填写2000个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_19", HRMP_HAOS_BUSINESS));
            }
            String mainduty = dy.getString("mainduty");
            if (HRStringUtils.isNotEmpty(mainduty) && mainduty.length() > 2000) {
                errors.add(ResManager.loadKDString("主要职责内容超长，只支持填写2000个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_20", HRMP_HAOS_BUSINESS));
            }
            String safedescription = dy.getString("safedescription");
            if (HRStringUtils.isNotEmpty(safedescription) && safedescription.length() > 255) {
                errors.add(ResManager.loadKDString("保密描述内容超长，只支持填写255个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_21", HRMP_HAOS_BUSINESS));
            }
            String description = dy.getString("description");
            if (HRStringUtils.isNotEmpty(description) && description.length() > 255) {
                errors.add(ResManager.loadKDString("描述内容超长，只支持填写255个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_22", HRMP_HAOS_BUSINESS));
            }
            String name = dy.getString("name");
            if (HRStringUtils.isNotEmpty(name) && name.length() > 100) {
                errors.add(ResManager.loadKDString("行政组织名称超长，只支持填写100个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_43", HRMP_HAOS_BUSINESS));
            }
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number) && number.length() > 60) {
                errors.add(ResManager.loadKDString("行政组织编码超长，只支持填写60个字符，请修改。",
                        "AdminOrgInitValidateServiceHelper_44", HRMP_HAOS_BUSINESS));
            }

            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });

    }

    /**
     * 上级行政组织校验
     */
    public static void validateParentOrg(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Every check here needs a parent that resolved with datastatus "1". Rows whose parent is
        // missing or unresolved get nothing here, not even a write-back.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            DynamicObject parentOrg = dy.getDynamicObject("parentorg");
            if (!HRObjectUtils.isEmpty(parentOrg) && HRStringUtils.equals("1", dy.getDynamicObject("parentorg").getString("datastatus"))) {
                String parentNumber = parentOrg.getString("number");
                String parentEnable = parentOrg.getString("enable");
                // A parent with enable "0" forbids a child whose enable is blank or anything other
                // than "0"; a child with "0" under such a parent passes.
                if (HRStringUtils.isNotEmpty(parentEnable) && HRStringUtils.equals("0", parentEnable)) {
                    String enable = dy.getString("enable");
                    if (HRStringUtils.isEmpty(enable) || !HRStringUtils.equals("0", enable)) {
                        errors.add(ResManager.loadKDString("上级行政组织已停用，请修改。",
                                "AdminOrgInitValidateServiceHelper_24", HRMP_HAOS_BUSINESS));
                    }
                }
                String number = dy.getString("number");
                // Rejects a row that names itself as parent by number; the equality needs both
                // numbers to be non-blank.
                if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(parentNumber) && HRStringUtils.equals(number, parentNumber)) {
                    errors.add(ResManager.loadKDString("上级行政组织的编码不能与该行政组织的编码相同，请修改。",
                            "AdminOrgInitValidateServiceHelper_42", HRMP_HAOS_BUSINESS));
                }
                //上级行政组织不允许为虚拟组织
                if ("true".equals(parentOrg.getString("isvirtualorg"))) {
                    // isvirtualorg is compared as the string "true", so any other text, including
                    // an empty value, passes.
                    errors.add(ResManager.loadKDString("上级行政组织不允许为虚拟组织，请修改。",
                            "AdminOrgInitValidateServiceHelper_72", HRMP_HAOS_BUSINESS));
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            }
        });
    }

    /**
     * 字段时间校验
     */
    public static void validateDate(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            Date establishmentdate = dy.getDate("establishmentdate");
            if (!HRObjectUtils.isEmpty(establishmentdate)) {
                // Message _26 is added when HRDateTimeUtils.dayBefore(now, establishment date)
                // holds, which per its text is when the establishment date lies after the current
                // date.
                if (HRDateTimeUtils.dayBefore(new Date(), establishmentdate)) {
                    errors.add(ResManager.loadKDString("成立日期必须早于或等于当前日期，请修改。",
                            "AdminOrgInitValidateServiceHelper_26", HRMP_HAOS_BUSINESS));
                }
            }
            String enable = dy.getString("enable");
            Date disabledate = dy.getDate("disabledate");
            // Disable-date checks apply only to rows with enable "0"; validateIsEmpty handles a
            // disable date on other rows.
            if (HRStringUtils.isNotEmpty(enable) && HRStringUtils.equals("0", enable)) {
                if (!HRObjectUtils.isEmpty(disabledate) && HRDateTimeUtils.dayBefore(new Date(), disabledate)) {
                    errors.add(ResManager.loadKDString("停用日期必须早于等于当前日期，请修改。",
                            "AdminOrgInitValidateServiceHelper_45", HRMP_HAOS_BUSINESS));
                }
                // Message _46 needs both dates and fires when dayBefore(establishment, disable) is
                // false, so per its text a disable date not after the establishment date is
                // rejected.
                if (!HRObjectUtils.isEmpty(disabledate) && !HRObjectUtils.isEmpty(establishmentdate) && !HRDateTimeUtils.dayBefore(establishmentdate, disabledate)) {
                    errors.add(ResManager.loadKDString("停用日期必须晚于成立日期，请修改。",
                            "AdminOrgInitValidateServiceHelper_46", HRMP_HAOS_BUSINESS));
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }


    /**
     * 四层模型校验
     */
    public static void validateLevel4Model(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Maps each parent type id to its standard type id. The map is null when no row has a
        // parent or no parent type was loaded, and the whole check is then skipped.
        Map<Long, Long> parentOrgTypeMap = getParentOrgTypeMap(initParams);
        if (parentOrgTypeMap != null && parentOrgTypeMap.size() > 0) {
            initParams.forEach((key, dy) -> {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                DynamicObject adminorgtype = dy.getDynamicObject("adminorgtype");
                DynamicObject parentorg = dy.getDynamicObject("parentorg");
                // Only rows with a type and a resolved parent of datastatus "1" are checked. A
                // parent type missing from the map makes parentorgTypeNumber null, and the row
                // passes.
                if (!HRObjectUtils.isEmpty(adminorgtype) && !HRObjectUtils.isEmpty(parentorg) && HRStringUtils.equals("1", dy.getDynamicObject("parentorg").getString("datastatus"))) {
                    //当前组织类型
                    Long orgtypeStdNumber = adminorgtype.getLong("adminorgtypestd.id");
                    //上级行政组织类型
                    Long parentorgTypeNumber = parentOrgTypeMap.get(parentorg.getLong("adminorgtype.id"));
                    if (parentorgTypeNumber != null) {
                        // Only group and company rows are constrained: a group needs a group or
                        // area parent, and a company needs a group, company or area parent. For
                        // example, a company row under a department-type parent gets message _28.
                        // Area and department rows fall through with no message.
                        if (NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber)
                                && !Arrays.asList(NUMBER_ORGTYPE_GROUP,
                                        NUMBER_ORGTYPE_AREA).contains(parentorgTypeNumber)) {
                            //组织类型为“集团”时，上级行政组织类型可以为“集团/区域”
                            errors.add(ResManager.loadKDString("行政组织类型为“集团”的上级行政组织类型只能为“集团/区域”，" +
                                            " 请修改。",
                                    "AdminOrgInitValidateServiceHelper_27", HRMP_HAOS_BUSINESS));
                        } else if (NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber)
                                && !Arrays.asList(NUMBER_ORGTYPE_GROUP, NUMBER_ORGTYPE_COMPANY,
                                NUMBER_ORGTYPE_AREA).contains(parentorgTypeNumber)) {
                            //组织类型为“公司”时，上级行政组织类型可以为“集团/区域/公司”
                            errors.add(ResManager.loadKDString("行政组织类型为“公司”的上级行政组织类型只能为“集团/区域/公司”，" +
                                            " 请修改。",
                                    "AdminOrgInitValidateServiceHelper_28", HRMP_HAOS_BUSINESS));
                        }
                    }
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            });
        }
    }

    /**
     * 业务组织按行政组织类型校验
     */
    public static void validateAdminorgType(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result,
                                           boolean isRoot) {
        // Branch order matters. The area and department branches require !isRoot, so a root row of
        // either type falls past the group branch into the last branch and gets message _65.
        // Company rows are checked the same way whether root or not, and group rows only for
        // departmenttype.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            DynamicObject adminorgtype = dy.getDynamicObject("adminorgtype");
            if (!HRObjectUtils.isEmpty(adminorgtype)) {
                Long orgtypeStdNumber = adminorgtype.getLong("adminorgtypestd.id");
                if (NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber)) {
                    //组织类型为“公司”时，集团愿景/集团使命/部门类型，无需填写
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“公司”时，“集团愿景”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_29", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“公司”时，“集团使命”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_30", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“公司”时，“部门类型”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_61", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_AREA.equals(orgtypeStdNumber) && !isRoot) {
                    //组织类型为“区域”时，公司类型/行业类别/集团愿景/集团使命/部门类型，无需填写
                    if (!HRObjectUtils.isEmpty(dy.get("companytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“区域”时，“公司类型”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_31", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("industrytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“区域”时，“行业类别”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_32", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“区域”时，“集团愿景”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_33", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“区域”时，“集团使命”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_34", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“区域”时，“部门类型”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_62", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber) && !isRoot) {
                   //组织类型为“部门”时，公司类型/行业类型/集团愿景/集团使命，无需填写
                    if (!HRObjectUtils.isEmpty(dy.get("companytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“部门”时，“公司类型”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_35", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("industrytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“部门”时，“行业类别”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_36", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“部门”时，“集团愿景”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_37", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“部门”时，“集团使命”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_38", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber)) {
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型为“集团”，“部门类型”无需填写，请修改。",
                                "AdminOrgInitValidateServiceHelper_63", HRMP_HAOS_BUSINESS));
                    }
                }else if (isRoot && (NUMBER_ORGTYPE_AREA.equals(orgtypeStdNumber) || NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber))) {
                    errors.add(ResManager.loadKDString("行政组织根节点， 行政组织类型必须为“集团”或“公司”，请修改。",
                            "AdminOrgInitValidateServiceHelper_65", HRMP_HAOS_BUSINESS));
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 数据有效性校验
     */
    public static void validateDataEffective(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Maps each city number to its country number, queried once for all cities referenced in
        // the batch.
        Map<String, String> countryNumberMap = getCountryNumber(initParams);
        // Matches digits only. The empty string would also match, but a blank index never reaches
        // the matcher.
        Pattern pattern = Pattern.compile("[0-9]*");
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            String enable = dy.getString("enable");
            // A blank enable passes, and any value other than "0" or "1" fails.
            if (HRStringUtils.isNotEmpty(enable) && !Arrays.asList("0","1").contains(enable)) {
                errors.add(ResManager.loadKDString("业务状态只能填“已启用”或“已停用”。",
                        "AdminOrgInitValidateServiceHelper_39", HRMP_HAOS_BUSINESS));
            }
            String index = dy.getString("index");
            if (HRStringUtils.isNotEmpty(index)) {
                // Up to five characters may reach the digit check; longer input or any non-digit
                // fails with the same message _40. For example, "123456" and "12a" both fail and
                // "12345" passes.
                if (index.length() > 5) {
                    errors.add(ResManager.loadKDString("排序号只能填写1-99999之间的整数。",
                            "AdminOrgInitValidateServiceHelper_40", HRMP_HAOS_BUSINESS));
                } else {
                    if (!pattern.matcher(index).matches()){
                        errors.add(ResManager.loadKDString("排序号只能填写1-99999之间的整数。",
                                "AdminOrgInitValidateServiceHelper_40", HRMP_HAOS_BUSINESS));
                    }
                }
            }
            //国家地区和所在城市为上下级匹配关系
            if (countryNumberMap.size() > 0) {
                // Runs only when both country and city are filled: the city's country number from
                // countryNumberMap must equal the row's country number. A city absent from the map
                // yields null and so fails the equality.
                DynamicObject companyarea = dy.getDynamicObject("companyarea");
                DynamicObject city = dy.getDynamicObject("city");
                if (!HRObjectUtils.isEmpty(companyarea) && !HRObjectUtils.isEmpty(city)
                        && !HRStringUtils.equals(companyarea.getString("number"), countryNumberMap.get(city.getString("number")))) {
                    String errorMessage = String.format(Locale.ROOT,
                            ResManager.loadKDString("所在城市“%1$s”不属于国家/地区“%2$s”，请修改。",
                                    "AdminOrgInitValidateServiceHelper_41",
                                    HRMP_HAOS_BUSINESS), city.getString("name"), companyarea.getString("name"));
                    errors.add(errorMessage);
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 数据库所有和启用相关的字段进行校验
     */
    public static void validateDatabaseEnable(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result,
                                              List<Map<String, Object>> result2) {
        // Raw rows indexed by "id", with the first row kept on duplicates, used to spot a filled
        // value that did not resolve.
        Map<Long, Map<String, Object>> initParamsMap = result2.stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("id").toString()), map -> map, (key1,key2) -> key1));
        // Maps each field name to the set of referenced ids found disabled. It is filled by the
        // twelve getDatabaseEnable calls, each of which queries only when its field is referenced.
        Map<String, Set<Long>> nameToIdMap = new HashMap<>();
        getDatabaseEnable(initParams, "adminorgtype", new HRBaseServiceHelper("haos_adminorgtype"), nameToIdMap);
        getDatabaseEnable(initParams, "corporateorg", new HRBaseServiceHelper("hbss_lawentity"), nameToIdMap);
        getDatabaseEnable(initParams, "adminorglayer", new HRBaseServiceHelper("haos_adminorglayer"), nameToIdMap);
        getDatabaseEnable(initParams, "adminorgfunction", new HRBaseServiceHelper("haos_adminorgfunction"), nameToIdMap);
        getDatabaseEnable(initParams, "companyarea", new HRBaseServiceHelper("bd_country"), nameToIdMap);
        getDatabaseEnable(initParams, "city", new HRBaseServiceHelper("bd_admindivision"), nameToIdMap);
        getDatabaseEnable(initParams, "workplace", new HRBaseServiceHelper("hbss_workplace"), nameToIdMap);
        getDatabaseEnable(initParams, "companytype", new HRBaseServiceHelper("haos_companytype"), nameToIdMap);
        getDatabaseEnable(initParams, "industrytype", new HRBaseServiceHelper("hbss_industrytype"), nameToIdMap);
        getDatabaseEnable(initParams, "departmenttype", new HRBaseServiceHelper("haos_departmenttype"), nameToIdMap);
        getDatabaseEnable(initParams, "safelevel", new HRBaseServiceHelper("haos_safelevel"), nameToIdMap);
        getDatabaseEnable(initParams, "safetype", new HRBaseServiceHelper("haos_safetype"), nameToIdMap);
        // The "enable" labels cover all twelve fields queried above, so each of them is checked
        // below.
        Map<String, String> databaseName = getDatabaseName("enable");
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
                databaseName.forEach((key1, value) -> {
                    DynamicObject dynamicObject = dy.getDynamicObject(key1);
                    Set<Long> idSet = nameToIdMap.get(key1);
                    // Two failures share message _60. Either the reference resolved but its id is
                    // in the disabled set, or the reference is empty while the raw cell under the
                    // same field name is non-empty. For example, a city value that matched no
                    // division leaves dy's city empty with the raw city filled, so the city label
                    // is reported.
                    if (!HRObjectUtils.isEmpty(dynamicObject) && !HRObjectUtils.isEmpty(idSet) && idSet.contains(dynamicObject.getLong("id"))) {
                        String errorMessage = String.format(Locale.ROOT,
                                ResManager.loadKDString("“%s”的值不存在，请修改。",
                                        "AdminOrgInitValidateServiceHelper_60",
                                        HRMP_HAOS_BUSINESS), value);
                        errors.add(errorMessage);
                    }else if (HRObjectUtils.isEmpty(dynamicObject) && !HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key,new HashMap<>()).get(key1))){
                        String errorMessage = String.format(Locale.ROOT,
                                ResManager.loadKDString("“%s”的值不存在，请修改。",
                                        "AdminOrgInitValidateServiceHelper_60",
                                        HRMP_HAOS_BUSINESS), value);
                        errors.add(errorMessage);
                    }
                });
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 获取相应数据库字段
     */

    private static Map<String, String> getDatabaseName(String eventName) {
        // Nine fields are labelled for every event name, and "enable" adds country, city and
        // industry type for twelve. Any other name, such as "range", yields the nine, and each of
        // those needs an entity in helperMap in getDatabaseToOrg.
        Map<String, String> nameMap = new HashMap<>();
        nameMap.put("adminorgtype", ResManager.loadKDString("行政组织类型",
                "AdminOrgInitValidateServiceHelper_48", HRMP_HAOS_BUSINESS));
        nameMap.put("corporateorg", ResManager.loadKDString("法律实体",
                "AdminOrgInitValidateServiceHelper_49", HRMP_HAOS_BUSINESS));
        nameMap.put("adminorglayer", ResManager.loadKDString("行政组织层级",
                "AdminOrgInitValidateServiceHelper_50", HRMP_HAOS_BUSINESS));
        nameMap.put("adminorgfunction", ResManager.loadKDString("行政组织职能",
                "AdminOrgInitValidateServiceHelper_51", HRMP_HAOS_BUSINESS));
        nameMap.put("workplace", ResManager.loadKDString("工作地",
                "AdminOrgInitValidateServiceHelper_54", HRMP_HAOS_BUSINESS));
        nameMap.put("companytype", ResManager.loadKDString("公司类型",
                "AdminOrgInitValidateServiceHelper_55", HRMP_HAOS_BUSINESS));
        nameMap.put("departmenttype", ResManager.loadKDString("部门类型",
                "AdminOrgInitValidateServiceHelper_57", HRMP_HAOS_BUSINESS));
        nameMap.put("safelevel", ResManager.loadKDString("保密等级",
                "AdminOrgInitValidateServiceHelper_58", HRMP_HAOS_BUSINESS));
        nameMap.put("safetype", ResManager.loadKDString("保密类型",
                "AdminOrgInitValidateServiceHelper_59", HRMP_HAOS_BUSINESS));
        if (HRStringUtils.equals("enable", eventName)) {
            nameMap.put("companyarea", ResManager.loadKDString("国家地区",
                    "AdminOrgInitValidateServiceHelper_52", HRMP_HAOS_BUSINESS));
            nameMap.put("city", ResManager.loadKDString("所在城市",
                    "AdminOrgInitValidateServiceHelper_53", HRMP_HAOS_BUSINESS));
            nameMap.put("industrytype", ResManager.loadKDString("行业类别",
                    "AdminOrgInitValidateServiceHelper_56", HRMP_HAOS_BUSINESS));
        }
        return nameMap;
    }

    /**
     * Collects the ids referenced by any row in the field, then keeps those whose record has
     * enable "0". The field's entry is always stored, as an empty set when nothing is referenced
     * or nothing is disabled.
     */
    private static void getDatabaseEnable(Map<Long, DynamicObject> initParams, String field, HRBaseServiceHelper helper, Map<String, Set<Long>> nameToIdMap) {
        Set<Long> enableSet = new HashSet<>();
        Set<Long> collect = initParams.values().stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDynamicObject(field))).map(dy -> dy.getDynamicObject(field).getLong("id")).collect(Collectors.toSet());
        if (collect.size() > 0) {
            QFilter idFilter = new QFilter("id", "in", collect);
            QFilter enableFilter = new QFilter("enable", "=", "0");
            DynamicObject[] query = helper.query("id,number,enable", new QFilter[]{idFilter, enableFilter});
            for (DynamicObject object : query) {
                enableSet.add(object.getLong("id"));
            }
        }
        nameToIdMap.put(field, enableSet);
    }

    private static Map<String, String> getCountryNumber(Map<Long, DynamicObject> initParams) {
        Map<String, String> countryNumber = new HashMap<>();
        // Distinct city ids; rows without a city are skipped.
        Set<Long> cityIds = initParams.values().stream().filter(dy1 -> !HRObjectUtils.isEmpty(dy1.getDynamicObject("city"))).map(dy1 -> dy1.getLong("city.id")).collect(Collectors.toSet());
        if (cityIds.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_admindivision");
            QFilter idFilter = new QFilter("id", "in", cityIds);
            DynamicObject[] cityDy = helper.query("id,number,country", new QFilter[]{idFilter});
            for (DynamicObject dy : cityDy) {
                // Keyed by city number because validateDataEffective looks cities up by number.
                countryNumber.put(dy.getString("number"), dy.getString("country.number"));
            }
        }
        return countryNumber;
    }

    /**
     * 获取上级行政组织类型对应标准类型
     */
    private static Map<Long, Long> getParentOrgTypeMap(Map<Long, DynamicObject> initParams) {
        //上级行政组织类型
        Set<Long> parentOrgTypeIds = new HashSet<>(16);
        // Returns null rather than an empty map when nothing is found, so callers must null-check.
        Map<Long, Long> parentOrgTypeMap = new HashMap<>(16);
        initParams.forEach((key, dy) -> {
            DynamicObject parentorg = dy.getDynamicObject("parentorg");
            if (!HRObjectUtils.isEmpty(parentorg)) {
                parentOrgTypeIds.add(parentorg.getLong("adminorgtype.id"));
            }
        });
        if (parentOrgTypeIds.size() > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "in", parentOrgTypeIds);
            // Loads the full type objects so that adminorgtypestd.id can be read.
            DynamicObject[] parentOrgTypeDy = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (parentOrgTypeDy != null && parentOrgTypeDy.length > 0) {
                for (DynamicObject dynamicObject : parentOrgTypeDy) {
                    parentOrgTypeMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("adminorgtypestd.id"));
                }
                return parentOrgTypeMap;
            }
        }
        return null;
    }

    /**
     * Queries haos_adminorgdetail by id, returning id, name and number for the duplicate-id
     * message.
     */
    private static DynamicObject[] getAdminOrgIds(Long[] orgIds) {
        QFilter idFilter = new QFilter("id", "in", orgIds);
        return HELPER.query("id,name,number", new QFilter[]{idFilter});
    }

    /**
     * 上级行政组织存在错误信息时，为其下级行政组织追加提示
     */
    public static void validateParentOrgInfo(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult) {
        // Nothing to propagate when no row has errors.
        if (CollectionUtils.isEmpty(validateResult)) {
            return;
        }
        // Maps each record id to its row key, so a parent reference's id can be traced back to the
        // row importing that parent.
        Map<Long, Long> orgIdInitIdMap = new HashMap<>();
        initKeyAdminOrgMap.forEach((key,value) -> {
            Long l = orgIdInitIdMap.put(value.getLong("id"), key);
        });
        // Messages for rows that had no errors on entry collect here and are merged after the
        // loop. The containsKey checks below therefore see only errors present on entry, and the
        // outcome does not depend on iteration order.
        Map<Long, List<String>> newValidateResult = new HashMap<>();
        // Each row starts the walk with itself as both the current node and the row to annotate.
        initKeyAdminOrgMap.keySet().forEach(id -> {
            processParentOrg(initKeyAdminOrgMap,validateResult,newValidateResult,id,id,orgIdInitIdMap);
        });
        if (newValidateResult.size() > 0) {
            validateResult.putAll(newValidateResult);
        }
    }

    /**
     * Walks up the parentorg chain inside the batch, starting from parentId. The first ancestor
     * with errors adds message _66, naming that ancestor's number, to row id, and the walk stops.
     * A parent not in the batch maps to 0L and ends the walk. For example, with C under B under A
     * and only A in error: for C, B has no errors but is in the batch, so the walk recurses to B,
     * whose parent A has errors, and C gets A's number.
     */
    private static void processParentOrg(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult, Map<Long, List<String>> newValidateResult, Long parentId, Long id, Map<Long, Long> orgIdInitIdMap) {
        DynamicObject parentorg = initKeyAdminOrgMap.get(parentId).getDynamicObject("parentorg");
        if (!HRObjectUtils.isEmpty(parentorg)){
            Long parentorgId = orgIdInitIdMap.getOrDefault(parentorg.getLong("id"), 0L);
            if (validateResult.containsKey(parentorgId)){
                String number = initKeyAdminOrgMap.get(parentorgId).getString("number");
                String errorMessage = String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织“%s”有错误信息，请重新检查。",
                                "AdminOrgInitValidateServiceHelper_66", HRMP_HAOS_BUSINESS), number);
                // A row that already has errors gets the message appended in place; any other row
                // gets a new list in newValidateResult.
                if (validateResult.containsKey(id)){
                    List<String> list = validateResult.get(id);
                    list.add(errorMessage);
                }else{
                    List<String> errors = new ArrayList<>();
                    errors.add(errorMessage);
                    newValidateResult.put(id, errors);
                }
            }else if (initKeyAdminOrgMap.containsKey(parentorgId)){
                processParentOrg(initKeyAdminOrgMap, validateResult, newValidateResult, parentorgId, id, orgIdInitIdMap);
            }
        }
    }

    /**
     * 数据库所有字段的使用范围
     */
    public static void validateDatabaseUseRange(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {

        // "range" yields the nine fields without country, city and industry type.
        Map<String, String> databaseName = getDatabaseName("range");
        LOG.info("validateDatabaseUseRange databaseName data: " + databaseName.toString());
        // Maps each field to a map from management org id to the enabled record ids that org may
        // use.
        Map<String, Map<Long, List<Long>>> databaseToOrg = getDatabaseToOrg(initParams, databaseName);
        LOG.info("validateDatabaseUseRange databaseToCreateOrg data:" + databaseToOrg.toString());
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
                    databaseName.forEach((key1, value) -> {
                        DynamicObject dynamicObject = dy.getDynamicObject(key1);
                        DynamicObject org = dy.getDynamicObject("org");
                        // Checked only when both the field reference and the row's management org
                        // are filled.
                        if (!HRObjectUtils.isEmpty(dynamicObject) && !HRObjectUtils.isEmpty(org)) {
                            Map<Long, List<Long>> orgMap = databaseToOrg.get(key1);
                            // An empty map for the field means no org had any usable record, so
                            // every filled reference fails. Otherwise the reference must be among
                            // the ids usable by the row's org, and an org with no entry also
                            // fails.
                            if (!CollectionUtils.isEmpty(orgMap)) {
                                LOG.info("validateDatabaseUseRange orgMap data:" + orgMap.toString());
                                List<Long> databaseIds = orgMap.get(org.getLong("id"));
                                if (databaseIds == null || !databaseIds.contains(dynamicObject.getLong("id"))) {
                                    String errorMessage = String.format(Locale.ROOT,
                                            ResManager.loadKDString("%1$s：“%2$s”不在组织体系管理组织“%3$s”的使用范围内，请检查。",
                                                    "AdminOrgInitValidateServiceHelper_69",
                                                    HRMP_HAOS_BUSINESS), value, dynamicObject.getString("name"), org.getString("name"));
                                    errors.add(errorMessage);
                                }
                            } else {
                                String errorMessage = String.format(Locale.ROOT,
                                        ResManager.loadKDString("%1$s：“%2$s”不在组织体系管理组织“%3$s”的使用范围内，请检查。",
                                                "AdminOrgInitValidateServiceHelper_69",
                                                HRMP_HAOS_BUSINESS), value, dynamicObject.getString("name"), org.getString("name"));
                                errors.add(errorMessage);
                            }

                        }
                    });
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * For each field and each distinct management org, queries the enabled records that pass
     * BaseDataServiceHelper.getBaseDataFilter for that entity and org. That is one query per field
     * and org, so nine fields and three orgs make 27 queries. Only orgs with at least one record
     * get an entry.
     */
    private static Map<String, Map<Long, List<Long>>> getDatabaseToOrg(Map<Long, DynamicObject> initParams, Map<String, String> databaseName) {
        Map<String, Map<Long, List<Long>>> databaseToOrg = new HashMap<>();
        Map<String, String> helperMap = new HashMap<>();
        helperMap.put("adminorgtype", "haos_adminorgtype");
        helperMap.put("corporateorg", "hbss_lawentity");
        helperMap.put("adminorglayer", "haos_adminorglayer");
        helperMap.put("adminorgfunction", "haos_adminorgfunction");
        helperMap.put("workplace", "hbss_workplace");
        helperMap.put("companytype", "haos_companytype");
        helperMap.put("departmenttype", "haos_departmenttype");
        helperMap.put("safelevel", "haos_safelevel");
        helperMap.put("safetype", "haos_safetype");

        databaseName.keySet().forEach(key -> {
          // The org id set is the same for every field, although it is rebuilt on each pass of the
          // loop.
          Set<Long> collect = initParams.values().stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDynamicObject("org"))).map(dy -> dy.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            if (collect.size() > 0) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(helperMap.get(key));
                Map<Long, List<Long>> orgIdToDatabaseIds = new HashMap<>();
                collect.forEach(org -> {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(helperMap.get(key), org);
                    QFilter filter = new QFilter("enable", "=", "1");
                    DynamicObject[] query = helper.query("id", new QFilter[]{filter ,orgFilter});
                    if (query != null && query.length > 0) {
                        List<Long> databaseId = Arrays.stream(query).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                        orgIdToDatabaseIds.put(org, databaseId);
                    }
                });
                databaseToOrg.put(key, orgIdToDatabaseIds);
            }
        });
        return databaseToOrg;
    }

    /**
     * 校验组织体系管理组织是否为权限内的组织
     */
    public static void validateOrg(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Users who hold permission on all orgs skip the check entirely.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        if (!permOrg.hasAllOrgPerm()) {
            // Converts the permitted orgs to numbers, because rows are compared by org.number.
            List<String> orgNumberList = AdminOrgInitServiceHelper.getPermOrgNumber(permOrg.getHasPermOrgs());
            initParams.forEach((key, dy) -> {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                // Every row is tested against the permitted numbers, and a miss adds message _70.
                if (!orgNumberList.contains(dy.getString("org.number"))) {
                    errors.add(ResManager.loadKDString("组织体系管理组织不在权限范围内。",
                            "AdminOrgInitValidateServiceHelper_70", HRMP_HAOS_BUSINESS));
                }
                if (!CollectionUtils.isEmpty(errors)) {
                    result.put(key, errors);
                }
            });
        }
    }

}
