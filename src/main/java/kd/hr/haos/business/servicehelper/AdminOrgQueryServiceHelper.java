/*
 * Reads administrative-organization history records as of one date or a date range and turns each
 * version row into a plain map with fixed string keys, for callers outside this module. Most
 * public entry points first check the input list's size (2000, or 5000 for the number-list
 * lookup), then build a QFilter array that joins a business-object condition (boid, number or
 * adminorg) with shared version conditions: datastatus 1 or 2, bsed on or before the date, bsled
 * on or after it, iscurrentversion "0" and usually initstatus "2". Queries run through
 * HRBaseServiceHelper instances. Detail rows are then joined in memory with company, department,
 * group or struct rows keyed by org id. Sub-organization lookups go through struct long numbers,
 * whose "!"-separated segments give an org's path, using prefix matching in the database and, for
 * depth limits, a PatriciaTrie in memory. Failures are reported in different ways per method: an
 * "error" entry in the result map, an empty map or list, or null.
 */
package kd.hr.haos.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.util.HisMainPeopleHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class AdminOrgQueryServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgQueryServiceHelper.class);

    /**
     * Static helpers bound to fixed entity numbers and shared by every call; the class keeps no
     * other shared state.
     */
    private static final HRBaseServiceHelper ADMINORGHELPER = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final HRBaseServiceHelper COMPANYHELPER = new HRBaseServiceHelper("haos_adminorgcompany");
    private static final HRBaseServiceHelper DEPARTMENTHELPER = new HRBaseServiceHelper("haos_adminorgdepartment");
    private static final HRBaseServiceHelper GROUPHELPER = new HRBaseServiceHelper("haos_adminorggroup");
    /**
     * Used only by queryAdminOrgHisStruct; the sub-org methods build their own helper from
     * AdminOrgHisDynKey.ADMIN_STRUCT_KEY.
     */
    private static final HRBaseServiceHelper STRUCTHELPER = new HRBaseServiceHelper("haos_adminorgstruct");

    /**
     * Returns a map keyed by each org's boid as text. An empty list or more than 2000 ids yields a
     * map whose only key is "error". queryAdminOrgInfo catches its own failures, so this method
     * returns null only when something outside that call throws.
     */
    public static Map<String, Map<String, Object>> batchQueryAdminOrgInfo(List<Long> orgIdList, Date date) {
        try {
            LOGGER.info(String.format(Locale.ROOT,"batchQueryAdminOrgInfo start : orgIdList %s, date : %s", orgIdList, date));

            Map<String, Map<String, Object>> adminOrgInfoMaps = new HashMap<>();

            if (CollectionUtils.isEmpty(orgIdList)) {
                bulidErrorMsg(adminOrgInfoMaps,"Input parameter number is null");
                return adminOrgInfoMaps;
            }
            // The limit is strict, so exactly 2000 ids are still accepted.
            if (orgIdList.size() > 2000) {
                bulidErrorMsg(adminOrgInfoMaps,"Input parameter number more than 2000");
                return adminOrgInfoMaps;
            }

            // Fills adminOrgInfoMaps in place rather than returning a new map.
            queryAdminOrgInfo(orgIdList, date, adminOrgInfoMaps);
            LOGGER.info("batchQueryAdminOrgInfo end");
            return adminOrgInfoMaps;
        } catch (Exception exception) {
            LOGGER.error("batchQueryAdminOrgInfo error", exception);
            return null;
        }
    }

    /**
     * 查询审核通过的行政组织历史表数据
     */
    public static DynamicObject[] batchQueryAdminOrgHis(List<Long> orgIdList) {
        // No date condition is applied, so every approved version of each boid that passes the
        // status filters comes back, and one boid can appear in several rows. Unlike the other
        // entry points, this one checks neither null, emptiness nor list size.
        QFilter boidFilter = new QFilter("boid", "in", orgIdList);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter qFilter = boidFilter.and(datastatusFilter).and(iscurrentversionFilter).and(initStatusFilter);

        String field = "id, boid, name, number, bsed, bsled, isvirtualorg";
        return ADMINORGHELPER.queryOriginalArray(field, new QFilter[]{qFilter});
    }

    /**
     * True if any argument is null. A primitive boolean passed here is boxed first, so it never
     * counts as null.
     */
    private static boolean emptyCheck(Object... obj) {
        return Arrays.stream(obj).anyMatch(Objects::isNull);
    }

    /**
     * Generic message map that batchQueryAdminOrgStruct stores under the "error" key when a
     * required argument is null.
     */
    private static Map<String, Object> getEmptyErrorMessage() {
        Map<String, Object> map = new HashMap<>();
        map.put("msg", "must input error");
        return map;
    }

    /**
     * Strictly greater than, so a list of exactly max elements passes. The list itself must not be
     * null, because size() is called on it.
     */
    private static <T> boolean maximumCheck(List<T> params, long max) {
        return params.size() > max;
    }

    /**
     * For example, max 2000 gives the message "exceed 2000 error".
     */
    private static Map<String, Object> getMaxErrorMessage(int max) {
        Map<String, Object> map = new HashMap<>();
        map.put("msg", String.format("exceed %s error", max));
        return map;
    }

    /**
     * Builds a one-entry map under the key "error" whose value is itself a map from "error" to the
     * message. A second call on the same map replaces the earlier entry.
     */
    private static void bulidErrorMsg(Map<String, Map<String, Object>> adminOrgInfoMaps,String errorMsg) {
        String errorCode = "error";
        Map<String, Object> infoMaps = new HashMap<>();
        infoMaps.put(errorCode, errorMsg);
        adminOrgInfoMaps.put(errorCode,infoMaps);
    }


    /**
     * Runs one detail query and three extension queries (company, department, group) for the same
     * ids and date, then merges them per org through getOtherInfo. On any exception the caller's
     * map is cleared and holds only a "system error" entry, so a half-filled result is never
     * returned.
     */
    private static void queryAdminOrgInfo(List<Long> idList, Date date, Map<String, Map<String, Object>> adminOrgInfoMaps) {
        try {
            String selectFiled = "id,boid,number,name,adminorgtype,belongcompany,belongdept,establishmentdate,"
                            + "parentorg,corporateorg,companyarea,city,workplace,enable,adminorglayer,adminorgfunction,"
                            + "positioning,mainduty,safelevel,safetype,"
                            + "iscurrentversion,org.id, isvirtualorg";
            // Detail versions valid on the date, filtered through hisCommonQuery by boid.
            DynamicObject[] dynamicObjects = getDynamicObjectList(idList, date, selectFiled);

            // Each side map is keyed by adminorg id. An org with no matching extension row gets
            // null from get, and getOtherInfo then skips that group of keys.
            Map<Long, DynamicObject> companyMap = getBasicDataInfo(COMPANYHELPER, idList, date, "adminorg.id,companytype,industrytype,iscurrentversion");
            Map<Long, DynamicObject> depMap = getBasicDataInfo(DEPARTMENTHELPER, idList, date, "adminorg.id,departmenttype");
            Map<Long, DynamicObject> groupMap = getBasicDataInfo(GROUPHELPER, idList, date, "adminorg.id,groupvision,groupmission");

            Long id = null;
            // dynamicObject转MAP
            for(DynamicObject dynamicObject : dynamicObjects) {
                Map<String, Object> infoMap = new HashMap<>(64);
                // The result key and "id" use boid, while "vid" holds the version row's primary
                // key. If two versions of one boid both match the date, the later row overwrites
                // the earlier one in adminOrgInfoMaps.
                id = dynamicObject.getLong("boid");
                infoMap.put("id", id);
                infoMap.put("vid", dynamicObject.getPkValue());
                infoMap.put("number", dynamicObject.getString("number"));
                infoMap.put("org", dynamicObject.getLong("org.id"));
                // Name is a localized field; getLocaleValue gives the value for the current
                // language.
                infoMap.put("name", dynamicObject.getLocaleString("name").getLocaleValue());
                infoMap.put("adminorgtype", dynamicObject.getString("adminorgtype.id"));
                infoMap.put("adminorgtypename", dynamicObject.getString("adminorgtype.name"));
                infoMap.put("belongcompany", dynamicObject.getLong("belongcompany.id"));
                infoMap.put("companyname", dynamicObject.get("belongcompany.name"));
                infoMap.put("belongdept", dynamicObject.getLong("belongdept.id"));
                infoMap.put("establishmentdate", dynamicObject.getDate("establishmentdate"));
                infoMap.put("parentorg", dynamicObject.getLong("parentorg.id"));
                infoMap.put("corporateorg", dynamicObject.getLong("corporateorg.id"));
                infoMap.put("companyarea", dynamicObject.getLong("companyarea.id"));
                infoMap.put("city", dynamicObject.getLong("city.id"));
                infoMap.put("workplace", dynamicObject.getLong("workplace.id"));
                infoMap.put("enable", dynamicObject.getString("enable"));
                // Classification is not read from the record; every entry carries 0 and an empty
                // name.
                infoMap.put("adminorgclassify", 0);
                infoMap.put("adminorgclassifyname", "");
                infoMap.put("adminorglayer", dynamicObject.getLong("adminorglayer.id"));
                infoMap.put("adminorglayername", dynamicObject.getString("adminorglayer.name"));
                infoMap.put("adminorgfunction", dynamicObject.getLong("adminorgfunction.id"));
                infoMap.put("adminorgfunctionname", dynamicObject.getString("adminorgfunction.name"));
                infoMap.put("positioning", dynamicObject.getString("positioning"));
                infoMap.put("mainduty", dynamicObject.getString("mainduty"));
                infoMap.put("safelevel", dynamicObject.getLong("safelevel.id"));
                infoMap.put("safelevelname", dynamicObject.getString("safelevel.name"));
                infoMap.put("safetype", dynamicObject.getLong("safetype.id"));
                infoMap.put("safetypename", dynamicObject.getString("safetype.name"));
                infoMap.put("isvirtualorg", dynamicObject.getString("isvirtualorg"));
                getOtherInfo(infoMap,companyMap.get(id),depMap.get(id),groupMap.get(id));
                adminOrgInfoMaps.put(String.valueOf(id), infoMap);
            }
            LOGGER.info("queryAdminOrgInfo,size--" + dynamicObjects.length);
        } catch (Exception exception) {
            LOGGER.error("queryAdminOrgInfo error", exception);
            adminOrgInfoMaps.clear();
            bulidErrorMsg(adminOrgInfoMaps,"system error");
        }
    }

    /**
     * Restricts the shared history query to the given business-object ids.
     */
    private static DynamicObject[] getDynamicObjectList(List<Long> idList, Date date, String selectFiled) {
        QFilter idFilter = new QFilter("boid", "in", idList);
        return hisCommonQuery(date, selectFiled, idFilter);
    }

    /**
     * Both date bounds are inclusive, so a version whose bsed or bsled equals the date is still
     * selected. The caller supplies the business-object condition; the other five conditions are
     * fixed.
     */
    private static DynamicObject[] hisCommonQuery(Date date, String selectFiled, QFilter filter) {
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter effectDateFilter = new QFilter("bsed", "<=", date);
        QFilter loseEffectDateFilter = new QFilter("bsled", ">=", date);
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        DynamicObject[] dynamicObjects = ADMINORGHELPER.query(
            selectFiled,
            new QFilter[] {
                filter,
                dataStatusFilter,
                effectDateFilter,
                loseEffectDateFilter,
                currentVersionFilter,
                initStatusFilter});
        return dynamicObjects;
    }

    /**
     * Same date and status window as hisCommonQuery, but without the initstatus condition. Rows
     * are matched through their adminorg reference and keyed by adminorg.id.
     */
    private static Map<Long, DynamicObject> getBasicDataInfo(HRBaseServiceHelper helper,List<Long> idList, Date date, String selectFiled) {
        QFilter idFilter = new QFilter("adminorg", "in", idList);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter effectDateFilter = new QFilter("bsed", "<=", date);
        QFilter loseEffectDateFilter = new QFilter("bsled", ">=", date);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        DynamicObject[] dys = helper.query(
            selectFiled,
            new QFilter[] {
                idFilter,
                dataStatusFilter,
                effectDateFilter,
                loseEffectDateFilter,
                currentVersionFilter});
        // When two rows share an adminorg id, the merge function keeps the one that comes later in
        // the query result instead of throwing.
        return Arrays.stream(dys).collect(
            Collectors.toMap(
                dy -> dy.getLong("adminorg.id"),
                dy -> dy,
                (key1,key2) -> key2));
    }

    /**
     * Company and department keys are added only when the matching row exists, so callers must
     * allow for them to be absent. The group keys are always present.
     */
    private static void getOtherInfo(Map<String, Object> infoMap,DynamicObject companyDy, DynamicObject depDy, DynamicObject groupDy) {
        if (!HRObjectUtils.isEmpty(companyDy)) {
            infoMap.put("companytype", companyDy.getLong("companytype.id"));
            infoMap.put("companytypename", companyDy.getString("companytype.name"));
            infoMap.put("industrytype", companyDy.getLong("industrytype.id"));
            infoMap.put("industrytypename", companyDy.getString("industrytype.name"));
        }
        if (!HRObjectUtils.isEmpty(depDy)) {
            infoMap.put("departmenttype", depDy.getLong("departmenttype.id"));
            infoMap.put("departmenttypename", depDy.getString("departmenttype.name"));
        }
        // Defaults are set before the check, so groupvision and groupmission exist with an empty
        // string when the org has no group row.
        infoMap.put("groupvision", "");
        infoMap.put("groupmission", "");
        // 集团愿景与集团使命
        if (!HRObjectUtils.isEmpty(groupDy)) {
            infoMap.put("groupvision", groupDy.getLocaleString("groupvision").getLocaleValue());
            infoMap.put("groupmission", groupDy.getLocaleString("groupmission").getLocaleValue());
        }
    }

    /**
     * 批量查询行政组织结构-长编码
     */
    public static Map<String, Map<String, Object>> batchQueryAdminOrgStruct(List<Long> idList, Date date, boolean needLongInfo) {
        LOGGER.info(String.format(Locale.ROOT,
            "batchQueryAdminOrgStruct start : idList: %s, date: %s, needLongInfo: %s", idList, date, needLongInfo));

        try {
            Map<String, Map<String, Object>> adminOrgStructMaps = new HashMap<>();
            // A null idList or null date produces the "error" entry. needLongInfo is boxed and
            // never null here.
            if (emptyCheck(idList, date, needLongInfo)) {
                adminOrgStructMaps.put("error", getEmptyErrorMessage());
                return adminOrgStructMaps;
            }

            // More than 2000 ids yields an "error" entry holding "exceed 2000 error".
            if (maximumCheck(idList, 2000)) {
                adminOrgStructMaps.put("error", getMaxErrorMessage(2000));
                return adminOrgStructMaps;
            }
            LOGGER.info(String.format(Locale.ROOT, "batchQueryAdminOrgStruct end : %s", adminOrgStructMaps));
            // Exceptions from the query fall into the catch below, which returns
            // Collections.emptyMap(); that map is immutable, so callers cannot add to it.
            return queryAdminOrgStruct(idList, date, needLongInfo);
        } catch (Exception ex) {
            LOGGER.error("getCompanyAndDepartmentInfo error", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * 查询行政组织结构
     */
    public static Map<String, Map<String, Object>> queryAdminOrgStruct(List<Long> idList, Date date, boolean needLongInfoFlag) {
        // Public as well and without a size check. Duplicate ids are removed first. The result is
        // keyed by boid as text. With needLongInfoFlag each entry also carries longnumber,
        // longname and adminorgstructvid; without it only detail fields are returned.
        Map<String, Map<String, Object>> result = new HashMap<>();
        List<Long> distinctIdList = idList.stream()
            .distinct()
            .collect(Collectors.toList());
        // After distinct, the list is empty only when the input was empty, which returns an empty
        // map without querying.
        if (distinctIdList.size() == 0) {
            return result;
        }
        String infoSelectField = "id,boid,number,name,parentorg.id,structnumber";
        String structSelectField = "id,adminorg.id,structlongnumber";
        if (needLongInfoFlag) {
            // Struct rows come first to get each org's long number. Then every detail row whose
            // structnumber equals any segment of those long numbers is loaded, which gives the
            // names needed to spell out each path.
            DynamicObject[] adminOrgStructs = queryAdminOrgHisStruct(structSelectField, distinctIdList, date);
            DynamicObject[] adminOrgInfos = queryAdminHisInfo(infoSelectField, getStructNumberQFilter(adminOrgStructs), date);
            // Collectors.toMap has no merge function here, so two detail rows with the same
            // structnumber make it throw IllegalStateException, as do two rows with the same boid
            // in the next map.
            Map<String, String> structNumberVsName = Arrays.stream(adminOrgInfos)
                .collect(Collectors.toMap(
                    dy -> dy.getString("structnumber"),
                    dy -> dy.getString("name")
                ));
            Map<Long, DynamicObject> orgIdVsInfoDy = Arrays.stream(adminOrgInfos)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
            for (DynamicObject adminOrgStruct : adminOrgStructs) {
                HashMap<String, Object> infoMap = new HashMap<>();
                // Only struct rows whose org also appears among the loaded detail rows produce an
                // entry; the rest are silently left out.
                DynamicObject adminOrgInfo = orgIdVsInfoDy.get(adminOrgStruct.getLong("adminorg.id"));
                if (adminOrgInfo != null) {
                    infoMap.put("id", adminOrgInfo.getLong("id"));
                    infoMap.put("boid", adminOrgInfo.getLong("boid"));
                    infoMap.put("number", adminOrgInfo.getString("number"));
                    infoMap.put("name", adminOrgInfo.getString("name"));
                    infoMap.put("parentorg", adminOrgInfo.getLong("parentorg.id"));
                    infoMap.put("structnumber", adminOrgInfo.getString("structnumber"));
                    infoMap.put("longnumber", adminOrgStruct.getString("structlongnumber"));
                    // For example, long number "A!B!C" with names A→Group, B→Sales, C→East gives
                    // "Group", "Sales" and "East" joined by the configured full-name separator.
                    infoMap.put("longname", convertLongName(adminOrgStruct.getString("structlongnumber"), structNumberVsName));
                    infoMap.put("adminorgstructvid", adminOrgStruct.getLong("id"));
                    result.put(adminOrgInfo.getString("boid"), infoMap);
                }
            }
        } else {
            // Without long info, only the detail rows of the requested boids are loaded; no struct
            // query runs.
            QFilter boIdFilter = new QFilter("boid", "in", distinctIdList);
            DynamicObject[] adminOrgInfos = queryAdminHisInfo(infoSelectField, boIdFilter, date);
            for (DynamicObject dynamicObject : adminOrgInfos){
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("id", dynamicObject.getLong("id"));
                infoMap.put("boid", dynamicObject.getLong("boid"));
                infoMap.put("number", dynamicObject.getString("number"));
                infoMap.put("name", dynamicObject.getString("name"));
                infoMap.put("parentorg", dynamicObject.getLong("parentorg.id"));
                infoMap.put("structnumber", dynamicObject.getString("structnumber"));
                result.put(String.valueOf(dynamicObject.getLong("boid")), infoMap);
            }
        }
        return result;
    }

    /**
     * The fallback condition "1" != 1 matches nothing, so when no struct rows were found the
     * detail query returns no rows instead of every org valid on the date.
     */
    private static QFilter getStructNumberQFilter(DynamicObject[] adminOrgStructs) {
        QFilter structNumberFilter = new QFilter("1", "!=", 1);
        // Every long number is split on "!" and the segments are pooled and de-duplicated. For
        // example, "10!1001" and "10!1002" give 10, 1001 and 1002.
        List<String> structNumberList = Arrays.stream(adminOrgStructs)
            .map(adminOrgStruct -> adminOrgStruct.getString("structlongnumber").split("!"))
            .flatMap(Arrays::stream)
            .distinct()
            .collect(Collectors.toList());
        if (structNumberList.size() != 0) {
            structNumberFilter = new QFilter("structnumber", "in", structNumberList);
        }
        return structNumberFilter;
    }

    private static String convertLongName(String structLongNumber, Map<String, String> structNumberVsName) {
        // A segment with no name in the map yields null, and it is dropped by the isNotEmpty
        // filter together with empty names, so the joined name has no gaps or doubled separators.
        String fullNameSep = HaosOrgUnitServiceHelper.getFullNameSep();
        return Arrays.stream(structLongNumber.split("!"))
            .map(structNumberVsName::get)
            .filter(HRStringUtils::isNotEmpty)
            .collect(Collectors.joining(fullNameSep));
    }

    /**
     * Struct versions valid on the date for the given orgs, using the EFFECTING and INVALIDED
     * status enum values, and limited by the shared StructProjectConstants.ORG_STRUCT_FILTER
     * condition.
     */
    private static DynamicObject[] queryAdminOrgHisStruct(String selectField, List<Long> idList, Date date) {
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),EnumHisDataVersionStatus.INVALIDED.getStatus()));
        QFilter effectDateFilter = new QFilter("bsed", "<=", date);
        QFilter loseEffectDateFilter = new QFilter("bsled", ">=", date);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter idFilter = new QFilter("adminorg", "in", idList);
        QFilter initStatusFilter = new QFilter("initstatus", "=","2");
        return STRUCTHELPER.queryOriginalArray(
            selectField,
            new QFilter[] {
                idFilter,
                dataStatusFilter,
                effectDateFilter,
                loseEffectDateFilter,
                currentVersionFilter,
                initStatusFilter,
                StructProjectConstants.ORG_STRUCT_FILTER.get()});
    }

    /**
     * Adds the fixed version and date conditions to a caller-supplied filter, either a boid list
     * or a structnumber list.
     */
    private static DynamicObject[] queryAdminHisInfo(String selectFiled, QFilter dataFilter, Date date) {
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),EnumHisDataVersionStatus.INVALIDED.getStatus()));
        QFilter effectDateFilter = new QFilter("bsed", "<=", date);
        QFilter loseEffectDateFilter = new QFilter("bsled", ">=", date);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter initStatusFilter = new QFilter("initstatus", "=","2");
        return ADMINORGHELPER.queryOriginalArray(
            selectFiled,
            new QFilter[]{
                dataFilter,
                dataStatusFilter,
                effectDateFilter,
                loseEffectDateFilter,
                currentVersionFilter,
                initStatusFilter});
    }

    /**
     * 通过生效日期区间批量获取行政组织
     */
    public static Map<Long, List<Map<String, Object>>>  batchQueryOrgInfo(Date startDate,
                                                          Date endDate, List<Long> boIdList) {
        // Any invalid argument, a start date after the end date, or more than 2000 ids returns an
        // empty mutable map instead of an error entry. Equal start and end dates are allowed.
        if (CollectionUtils.isEmpty(boIdList) || Objects.isNull(startDate) || Objects.isNull(endDate)) {
            LOGGER.info(String.format(Locale.ROOT,"batchQueryOrgInfo() params are not valid, startDate: %s, endDate: %s, boIdList: %s, ", startDate, endDate,
                boIdList));
            return Maps.newHashMapWithExpectedSize(0);
        }

        // 起始日期不能大于结束日期
        if (startDate.compareTo(endDate) > 0) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 限制批量传入的boId数量
        if (boIdList.size() > 2000) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        long startTime = System.currentTimeMillis();
        LOGGER.info(String.format(Locale.ROOT,"batchQueryOrgInfo() params startDate: %s, endDate: %s, boIdList: %s, ", startDate, endDate,
            boIdList));
        // All versions overlapping the range come back, so one boid can have several rows; the
        // grouping below collects them per org.
        DynamicObject[] adminOrgDyns = AdminOrgHisServiceHelper.batchGetOrgHisInfo(startDate, endDate, boIdList);

        // No versions in range also returns an empty map.
        if (ObjectUtils.isEmpty(adminOrgDyns)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(adminOrgDyns.length);
        for (DynamicObject dy : adminOrgDyns) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("boid", dy.getLong("boid"));
            map.put("id", dy.getLong("id"));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("adminorgtype", dy.getLong("adminorgtype.id"));
            map.put("adminorgtypename", dy.getString("adminorgtype.name"));
            // Company is read by its boid here, whereas the other methods read belongcompany.id.
            map.put("belongcompany", dy.getLong("belongcompany.boid"));
            map.put("establishmentdate", dy.getDate("establishmentdate"));
            map.put("parentorg", dy.getLong("parentorg.id"));
            map.put("corporateorg", dy.getLong("corporateorg.id"));
            map.put("companyarea", dy.getLong("companyarea.id"));
            map.put("city", dy.getLong("city.id"));
            map.put("enable", dy.getString("enable"));
            map.put("bsed", dy.getDate("bsed"));
            map.put("bsled", dy.getDate("bsled"));
            map.put("datastatus", dy.getString("datastatus"));
            map.put("isvirtualorg", dy.getString("isvirtualorg"));
            list.add(map);
        }
        // Groups the maps by boid; the cast is needed because map values are typed as Object. Each
        // list keeps the order in which batchGetOrgHisInfo returned the rows.
        Map<Long, List<Map<String, Object>>> result = list.stream()
                .collect(Collectors.groupingBy(map-> (Long) map.get("boid")));
        LOGGER.info(String.format(Locale.ROOT,"batchQueryOrgInfo() cost: %s milliseconds", System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * 通过boIdList查询对应的下级组织信息
     * @param level 嵌套层级，0：仅自身，不传：所有下级
     * @return 下级行政组织信息列表【结构树上的组织信息】
     */
    public static List<Map<String, Object>> batchQuerySubOrg(List<Long> orgIdList, Date date, Integer level) {
        // A null date falls back to the current time. A null level returns every descendant, 0
        // returns only the given orgs, and a positive n returns descendants at most n levels below
        // each given org. Results come from queryOrg and use its camel-case keys.
        LOGGER.info(String.format(Locale.ROOT,"batchQuerySubOrg() params orgIdList: %s, Date: %s", orgIdList, date));
        if (CollectionUtils.isEmpty(orgIdList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        if (orgIdList.size() > 2000) {
            LOGGER.info("orgIdList more than 2000");
            return Lists.newArrayListWithExpectedSize(0);
        }

        // 1.构造过滤条件：组织boid
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Struct rows of the requested orgs give their long numbers and tree levels.
        QFilter orgQFilter = new QFilter("adminorg", "in", orgIdList);
        // 按日期过滤历史版本，且initstatus=2
        QFilter dateFilter = AdminOrgHisServiceHelper.hisDateQueryFilter(date == null ? new Date(): date);
        dateFilter.and(new QFilter("initstatus", "=","2"));
        DynamicObjectCollection structCol = serviceHelper.queryOriginalCollection(
            "adminorg.id,level,structlongnumber", new QFilter[]{orgQFilter, dateFilter, StructProjectConstants.ORG_STRUCT_FILTER.get()});
        // If none of the given orgs has a struct row on the date, the result is empty.
        if (ObjectUtils.isEmpty(structCol)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // level==0 只返回传入的组织自身
        if (level != null && level == 0) {
            // toMap has no merge function, so two struct rows for one org make it throw
            // IllegalStateException.
            return queryOrg(structCol.stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy.getString("structlongnumber"))),
                    dateFilter);
        }

        // 2.查询前缀匹配的行政组织长编码列表
        List<String> structLongNumberList = structCol.stream().map(dy -> dy.getString("structlongnumber"))
                .collect(Collectors.toList());
        LOGGER.info(String.format(Locale.ROOT,"Before filter structlongnumbers are: %s", structLongNumberList));
        // The list must still contain at least one element after this call, because get(0) is read
        // next.
        structLongNumberList = AdminOrgHisServiceHelper.filterUnNecessaryStructLongNumber(structLongNumberList);
        LOGGER.info(String.format(Locale.ROOT,"After filter structlongnumbers are: %s", structLongNumberList));
        // 2.1 结构树前缀匹配
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", structLongNumberList.get(0) + "%");
        for (int i = 1; i < structLongNumberList.size(); i++) {
            structLongNumberFilter.or("structlongnumber", "like", structLongNumberList.get(i) + "%");
        }
        // 2.2 结构列表查询【组织树上的所有子节点】
        DynamicObjectCollection subCol = serviceHelper.queryOriginalCollection("adminorg.id,level,structlongnumber",
                new QFilter[]{structLongNumberFilter, dateFilter, StructProjectConstants.ORG_STRUCT_FILTER.get()});

        // level == null 表示查所有下级
        if (level == null) {
            // Every row found by the prefix query is returned without any depth limit.
            return queryOrg(subCol.stream()
                            .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy.getString("structlongnumber"))),
                    dateFilter);
        }

        // 3.PatriciaTrie树：前缀匹配查询
        PatriciaTrie<DynamicObject> patriciaTrie = new PatriciaTrie<>();
        // 将subCol数据存入树中
        for (DynamicObject subStructDy : subCol) {
            // Keyed by long number, so prefixMap can later find all descendants of a path in
            // memory. A repeated long number keeps only the last row.
            patriciaTrie.put(subStructDy.getString("structlongnumber"), subStructDy);
        }
        Map<Long, String> structMap = new HashMap<>(subCol.size());
        for (DynamicObject structDy : structCol) {
            // Keeps rows at most level steps below the parent. For example, a parent at level 3
            // with level 2 keeps matches at levels 3, 4 and 5, including the parent itself.
            // structMap is keyed by org id, so an org reached from two parents is stored once.
            patriciaTrie.prefixMap(structDy.getString("structlongnumber")).values().stream()
                    .filter(dy -> structDy.getInt("level") + level >= dy.getInt("level"))
                    .forEach(subDy -> structMap.put(subDy.getLong("adminorg.id"), subDy.getString("structlongnumber")));
        }
        return queryOrg(structMap, dateFilter);
    }

    // 按boid一次性查询组织信息
    private static List<Map<String, Object>> queryOrg(Map<Long, String> structMap, QFilter dateFilter) {
        // Loads detail versions for every org id in structMap under the same date filter and
        // builds one map per row. An org present in structMap without a matching detail row does
        // not appear in the result.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObjectCollection col = serviceHelper.queryOriginalCollection(
                "name, number,boid, parentorg.id, enable,id,corporateorg.id,belongcompany.id, isvirtualorg",
                new QFilter[]{new QFilter("boid", "in", structMap.keySet()), dateFilter});
        List<Map<String, Object>> result = new ArrayList<>(col.size());
        for (DynamicObject dy : col) {
            result.add(getSubResultMap(dy, structMap));
        }
        return result;
    }

    /**
     * Uses camel-case keys, unlike the detail methods. structLongNumber is looked up by boid in
     * structMap.
     */
    private static Map<String, Object> getSubResultMap(DynamicObject dy, Map<Long, String> structMap) {
        Map<String, Object> map = new HashMap<>(16);
        Long orgId = dy.getLong("boid");
        map.put("orgId", orgId);
        map.put("orgNumber", dy.getString("number"));
        map.put("orgName", dy.getString("name"));
        map.put("parentOrgId", dy.getLong("parentorg.id"));
        map.put("businessStatus", dy.getString("enable"));
        map.put("id", dy.getLong("id"));
        map.put("corporateOrgId", dy.getLong("corporateorg.id"));
        map.put("belongCompanyId", dy.getLong("belongcompany.id"));
        map.put("structLongNumber", structMap.get(orgId));
        map.put("isvirtualorg", dy.getString("isvirtualorg"));
        return map;
    }

    /**
     * 通过行政组织boid列表查询所有子节点组织，包括自己
     * @return List<Map<String, Object>> 所有子节点组织信息列表
     */
    public static List<Map<String, Object>> batchQueryAllSubOrg(List<Long> orgIdList, Date date) {
        // Unlike batchQuerySubOrg, a null date is rejected rather than defaulted, there is no
        // 2000-id limit, and every descendant is returned with no level option. The result
        // includes the given orgs themselves.
        if (CollectionUtils.isEmpty(orgIdList) || Objects.isNull(date)) {
            LOGGER.error(String.format(Locale.ROOT,"batchQueryAllSubOrg() params are not valid, orgIdList: %s, Date: %s", orgIdList,
                date));
            return Lists.newArrayListWithExpectedSize(0);
        }

        long startTime = System.currentTimeMillis();
        LOGGER.info(String.format(Locale.ROOT,"batchQueryAllSubOrg() params orgIdList: %s, Date: %s", orgIdList, date));
        // The starting long numbers come from AdminOrgHisServiceHelper; an empty answer returns an
        // empty list before any prefix filter is built.
        DynamicObject[] dynamicObjects = AdminOrgHisServiceHelper.batchGetStructLongNumber(orgIdList, date,
            AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), "adminorg");
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<String> structLongNumberList = Stream.of(dynamicObjects)
            .map(dy -> dy.getString("structlongnumber"))
            .collect(Collectors.toList());
        LOGGER.info(String.format(Locale.ROOT,"Before filter structlongnumbers are: %s", structLongNumberList));
        structLongNumberList = AdminOrgHisServiceHelper.filterUnNecessaryStructLongNumber(structLongNumberList);
        LOGGER.info(String.format(Locale.ROOT,"After filter structlongnumbers are: %s", structLongNumberList));
        // Same prefix matching as batchQuerySubOrg: ORed LIKE conditions, one per remaining long
        // number, which needs at least one entry after filtering.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", structLongNumberList.get(0) + "%");
        for (int i = 1; i < structLongNumberList.size(); i++) {
            structLongNumberFilter.or("structlongnumber", "like", structLongNumberList.get(i) + "%");
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());

        // 按日期过滤历史版本，且initstatus=2
        QFilter dateFilter = AdminOrgHisServiceHelper.hisDateQueryFilter(date);
        dateFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObject[] dynamicObjectArray = serviceHelper.queryOriginalArray("adminorg.id,structlongnumber",
            new QFilter[] {structLongNumberFilter, dateFilter, StructProjectConstants.ORG_STRUCT_FILTER.get()});
        // toMap has no merge function, so two struct rows for one adminorg id make it throw
        // IllegalStateException.
        Map<Long, String> orgIdStructLongNumberMap =
                Stream.of(dynamicObjectArray).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"),
            dy -> dy.getString("structlongnumber")));

        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject[] objects = serviceHelper.queryOriginalArray(
            "name, number,boid, parentorg.id, enable,id,corporateorg.id,belongcompany.id, isvirtualorg",
            new QFilter[] {new QFilter("boid", "in", orgIdStructLongNumberMap.keySet()), dateFilter});
        // Capacity is sized from the struct rows; the list holds one entry per detail row found,
        // which can be fewer.
        List<Map<String, Object>> result = new ArrayList<>(dynamicObjectArray.length);
        for (DynamicObject dynamicObject : objects) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("orgId", dynamicObject.getLong("boid"));
            map.put("orgNumber", dynamicObject.getString("number"));
            map.put("orgName", dynamicObject.getString("name"));
            map.put("parentOrgId", dynamicObject.getLong("parentorg.id"));
            map.put("businessStatus", dynamicObject.getString("enable"));
            map.put("structLongNumber", orgIdStructLongNumberMap.get(dynamicObject.getLong("boid")));
            map.put("id", dynamicObject.getLong("id"));
            map.put("corporateOrgId", dynamicObject.getLong("corporateorg.id"));
            map.put("belongCompanyId", dynamicObject.getLong("belongcompany.id"));
            map.put("isvirtualorg", dynamicObject.getString("isvirtualorg"));
            result.add(map);
        }
        LOGGER.info(String.format(Locale.ROOT,"batchQueryAllSubOrg() cost: %s milliseconds", System.currentTimeMillis() - startTime));
        return result;
    }


    /**
     * Keyed by org number. Empty input returns an empty map with no error entry, more than 2000
     * numbers return an "error" entry, and any exception returns an empty map.
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumberList, Date date) {
        try {
            LOGGER.info(String.format(Locale.ROOT,"getAdminOrgInfoByNumber start : orgIdList %s, date : %s", orgNumberList, date));

            if (CollectionUtils.isEmpty(orgNumberList)) {
                return new HashMap<>();
            }
            if (orgNumberList.size() > 2000) {
                Map<String, Map<String, Object>> adminOrgInfoMaps = new HashMap<>();
                bulidErrorMsg(adminOrgInfoMaps,"Input parameter number more than 2000");
                return adminOrgInfoMaps;
            }
            return getAdminOrgInfo(orgNumberList, date);
        } catch (Exception exception) {
            LOGGER.error("getAdminOrgInfoByNumber error", exception);
            return new HashMap<>();
        }
    }

    /**
     * Uses hisCommonQuery with a number condition. If two matching versions share a number, the
     * later one overwrites the earlier entry.
     */
    private static Map<String, Map<String, Object>> getAdminOrgInfo(List<String> orgNumberList, Date date) {
        Map<String, Map<String, Object>> adminOrgInfoMaps = new HashMap<>(orgNumberList.size());
        String selectFiled = "id,boid,number,name,adminorgtype,belongcompany,parentorg,corporateorg,companyarea,city,workplace,"
                        + "adminorglayer,adminorgfunction,safelevel,safetype, isvirtualorg";
        QFilter numberFilter = new QFilter("number", "in", orgNumberList);
        DynamicObject[] dynamicObjects = hisCommonQuery(date, selectFiled, numberFilter);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> infoMap = new HashMap<>(64);
            String number = dynamicObject.getString("number");

            infoMap.put("id", dynamicObject.getLong("id"));
            infoMap.put("boid", dynamicObject.getLong("boid"));
            infoMap.put("number", number);
            infoMap.put("adminorgtype", dynamicObject.getString("adminorgtype.id"));
            infoMap.put("belongcompany", dynamicObject.getLong("belongcompany.id"));
            infoMap.put("corporateorg", dynamicObject.getLong("corporateorg.id"));
            infoMap.put("parentorg", dynamicObject.getLong("parentorg.id"));
            infoMap.put("companyarea", dynamicObject.getLong("companyarea.id"));
            infoMap.put("city", dynamicObject.getLong("city.id"));
            infoMap.put("workplace", dynamicObject.getLong("workplace.id"));
            infoMap.put("adminorglayer", dynamicObject.getLong("adminorglayer.id"));
            infoMap.put("adminorgfunction", dynamicObject.getLong("adminorgfunction.id"));
            infoMap.put("safelevel", dynamicObject.getLong("safelevel.id"));
            infoMap.put("safetype", dynamicObject.getLong("safetype.id"));
            infoMap.put("isvirtualorg",dynamicObject.getString("isvirtualorg"));
            adminOrgInfoMaps.put(number, infoMap);
        }
        return adminOrgInfoMaps;
    }


    /**
     * Allows up to 5000 numbers, more than the 2000 of the id-based methods. Empty input and
     * oversize input give an "error" entry; an exception outside queryAdminOrgInfoByNumList
     * returns null.
     */
    public static Map<String, Map<String, Object>> batchQueryOrgInfoByOrgNumberList(List<String> orgNumberList, Date date) {
        try {
            LOGGER.info(String.format(Locale.ROOT,"batchQueryOrgInfoByOrgNumberList start : orgNumberList %s, date : %s",
                orgNumberList,
                date));

            Map<String, Map<String, Object>> adminOrgInfoMap = new HashMap<>();

            if (CollectionUtils.isEmpty(orgNumberList)) {
                bulidErrorMsg(adminOrgInfoMap,"Input parameter number is null");
                return adminOrgInfoMap;
            }
            if (orgNumberList.size() > 5000) {
                bulidErrorMsg(adminOrgInfoMap,"Input parameter number more than 5000");
                return adminOrgInfoMap;
            }
            queryAdminOrgInfoByNumList(orgNumberList, date, adminOrgInfoMap);
            LOGGER.info("batchQueryAdminOrgInfo end");
            return adminOrgInfoMap;
        } catch (Exception exception) {
            LOGGER.error("batchQueryAdminOrgInfo error", exception);
            return null;
        }
    }

    /**
     * Keyed by number. "id" holds the boid and "vid" the version's primary key. On failure the
     * caller's map is cleared and holds only a "system error" entry.
     */
    private static void queryAdminOrgInfoByNumList(List<String> numberList, Date date, Map<String, Map<String, Object>> adminOrgInfoMaps) {
        try {
            String selectFiled = "id, boid, number, enable, name, parentorg, belongcompany, establishmentdate, corporateorg, workplace,isvirtualorg";
            DynamicObject[] adminOrgInfoArr = getOrgInfoArrByNumList(numberList, date, selectFiled);
            for (DynamicObject adminOrgInfo : adminOrgInfoArr) {
                Map<String, Object> infoMap = new HashMap<>(50);
                infoMap.put("id", adminOrgInfo.getLong("boid"));
                infoMap.put("vid", adminOrgInfo.getPkValue());
                infoMap.put("number", adminOrgInfo.getString("number"));
                infoMap.put("enable", adminOrgInfo.getString("enable"));
                infoMap.put("name", adminOrgInfo.getLocaleString("name").getLocaleValue());
                infoMap.put("parentorg", adminOrgInfo.getLong("parentorg.id"));
                infoMap.put("belongcompany", adminOrgInfo.getLong("belongcompany.id"));
                infoMap.put("corporateorg", adminOrgInfo.getLong("corporateorg.id"));
                infoMap.put("workplace", adminOrgInfo.getLong("workplace.id"));
                infoMap.put("isvirtualorg", adminOrgInfo.getString("isvirtualorg"));
                adminOrgInfoMaps.put(adminOrgInfo.getString("number"), infoMap);
            }
            LOGGER.info("queryAdminOrgInfoByNumList,size--" + adminOrgInfoArr.length);
        } catch (Exception exception) {
            LOGGER.error("queryAdminOrgInfoByNumList error", exception);
            adminOrgInfoMaps.clear();
            bulidErrorMsg(adminOrgInfoMaps,"system error");
        }
    }

    /**
     * Same six conditions as hisCommonQuery, with number in place of boid as the business-object
     * condition.
     */
    private static DynamicObject[] getOrgInfoArrByNumList(List<String> numberList, Date date, String selectFiled) {
        QFilter idFilter = new QFilter("number", "in", numberList);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter effectDateFilter = new QFilter("bsed", "<=", date);
        QFilter loseEffectDateFilter = new QFilter("bsled", ">=", date);
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        DynamicObject[] dynamicObjects = ADMINORGHELPER.query(
            selectFiled,
            new QFilter[] {
                idFilter,
                dataStatusFilter,
                effectDateFilter,
                loseEffectDateFilter,
                currentVersionFilter,
                initStatusFilter
            });
        return dynamicObjects;
    }

    /**
     * Asks the privacy center which desensitize strategy applies to the given field in the "LIST"
     * context. An empty DynamicObject of the entity type is passed as the row. The method returns
     * true only when the strategy equals "CLICKVIEW".
     */
    public static boolean checkClickView(String entityNumber, String fieldName) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        FilterField filterField = FilterField.create(entityType, fieldName);
        String strategy = PrivacyCenterUtils.getDesensitizeStrategy(filterField.getFieldProp(), "LIST", dynamicObject);
        if ("CLICKVIEW".equals(strategy)) {
            return true;
        }
        return false;
    }

    /**
     * Calls the hrpi remote service for the org's past charge records as of now, then resets the
     * date fields of each returned entry. Any exception, such as a non-numeric orgId or a failed
     * remote call, is logged and null is returned; null is also returned when the service has no
     * entry for this id.
     */
    public static List<Map<String, Object>> getPersonInfo(String orgId) {
        List<Map<String, Object>> result = null;
        try {
            Map<Long, List<Map<String, Object>>> serviceResult =
                    (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                            "IHRPIChargeService", "queryPastChargeByOrgId",
                            new Object[] {Collections.singletonList(Long.parseLong(orgId)), new Date()});
            // The service answers with a map keyed by org id, so the parsed id is used again to
            // take this org's list out of it.
            result = serviceResult.get(Long.parseLong(orgId));
            if (result != null) {
                result.forEach(HisMainPeopleHelper::resetDateField);
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
        return result;
    }

}
