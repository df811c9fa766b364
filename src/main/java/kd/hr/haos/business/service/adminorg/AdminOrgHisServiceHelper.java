/*
 * Queries admin org history data by date and builds new version objects for orgs and their group,
 * company, department, structure and team-relation records. Reads filter either on current-version
 * rows (iscurrentversion 1) or on historical rows valid at a date or range (iscurrentversion 0,
 * datastatus 1 or 2). Builders copy values from an org into new version objects, and the param
 * methods hand them to AdminOrgHisDynamicUtils, which also consumes any first version ids placed
 * on the current thread. All methods are static and keep no state.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织历史版本查询与版本数据构造
 */
public class AdminOrgHisServiceHelper {

    /**
     * Fields returned for each historical org version by batchGetOrgHisInfo.
     */
    private static final String ORG_HIS_INFO_FIELDS = "boid,id,number,name,adminorgtype.id,adminorgtype.name,"
            + "belongcompany.boid,establishmentdate,parentorg.id,corporateorg.id,companyarea.id,city.id,enable,"
            + "bsed,bsled,datastatus,isvirtualorg";

    private AdminOrgHisServiceHelper() {
    }

    /**
     * Both overloads delegate, so calling either clears the thread's pending first version ids.
     */
    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean isAtomicTrans) {
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(hisDyns, entityNumber, isAtomicTrans);
    }

    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean isAtomicTrans,
                                                       List<Map<String, Object>> customizedFieldValues) {
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(hisDyns, entityNumber, isAtomicTrans,
                customizedFieldValues);
    }

    /**
     * 日期所在的有效历史版本：bsed <= date <= bsled，非当前版本，生效中或已失效
     */
    public static QFilter hisDateQueryFilter(Date date) {
        // Truncating to the day keeps a version that ends on that day: with bsled at midnight and
        // a date at 10:30, comparing the raw time would drop it.
        Date day = HRDateTimeUtils.truncateDate(date);
        QFilter filter = new QFilter("bsed", "<=", day);
        filter.and(new QFilter("bsled", ">=", day));
        // Only non-current rows with data status 1 or 2 match, so the current version row never
        // passes this filter.
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        return filter;
    }

    /**
     * 与日期区间重叠的行政组织历史版本
     */
    public static DynamicObject[] batchGetOrgHisInfo(Date startDate, Date endDate, List<Long> boIdList) {
        // Overlap test: a version from day 1 to day 90 matches a range from day 80 to day 100,
        // because 1 <= 100 and 90 >= 80.
        QFilter filter = new QFilter("boid", "in", boIdList);
        filter.and(new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(endDate)));
        filter.and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(startDate)));
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        // Unlike hisDateQueryFilter, this also requires initstatus 2.
        filter.and(new QFilter("initstatus", "=", "2"));
        // Sorted by boid then bsed, so each org's versions come grouped and in start order.
        return new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .query(ORG_HIS_INFO_FIELDS, new QFilter[]{filter}, "boid,bsed");
    }

    /**
     * 去掉被其他长编码（作为前缀）覆盖的结构长编码，结果不为空（输入不为空时）
     */
    public static List<String> filterUnNecessaryStructLongNumber(List<String> structLongNumberList) {
        // Sorting puts every prefix before its extensions, and distinct drops repeats; for a, a!b,
        // a!b!c and ab the result is a and ab, since ab does not start with a!. Null input throws;
        // empty input gives an empty list.
        List<String> sorted = structLongNumberList.stream().distinct().sorted().collect(Collectors.toList());
        List<String> result = new ArrayList<>(sorted.size());
        for (String structLongNumber : sorted) {
            // Checks only kept codes; a code covered by a dropped code is also covered by that
            // code's kept ancestor.
            boolean covered = result.stream().anyMatch(prefix -> structLongNumber.startsWith(prefix + "!"));
            if (!covered) {
                result.add(structLongNumber);
            }
        }
        return result;
    }

    /**
     * 日期所在版本的结构长编码
     *
     * @param entityNumber 结构实体
     * @param orgField     结构中的组织字段
     */
    public static DynamicObject[] batchGetStructLongNumber(List<Long> orgIdList, Date date, String entityNumber,
                                                           String orgField) {
        // A null date means the current moment.
        QFilter dateFilter = hisDateQueryFilter(date == null ? new Date() : date);
        dateFilter.and(new QFilter("initstatus", "=", "2"));
        // The admin struct entity takes the org struct filter; any other entity gets the org
        // structure filter.
        QFilter structFilter = AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey().equals(entityNumber)
                ? StructProjectConstants.ORG_STRUCT_FILTER.get() : StructProjectConstants.ORG_STRUCTURE_FILTER.get();
        // Returns raw rows holding only the org id and its structure long number.
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray(orgField + ".id," + "structlongnumber",
                new QFilter[]{new QFilter(orgField, "in", orgIdList), dateFilter, structFilter});
    }

    /**
     * 各上级组织下一个可用的排序号（当前版本下级的最大排序号 + 1）
     */
    public static Map<Long, Integer> batchGetMaxIndexUnderOrg(Set<Long> parentOrgIds) {
        // Reads only current-version children of the given parents.
        DynamicObject[] children = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())
                .queryOriginalArray("parentorg.id,index", new QFilter[]{new QFilter("parentorg", "in", parentOrgIds),
                        new QFilter("iscurrentversion", "=", "1")});
        Map<Long, Integer> result = new HashMap<>(parentOrgIds.size());
        for (DynamicObject child : children) {
            // Keeps the largest index plus one per parent, so children indexed 3 and 5 give 6;
            // parents with no child are absent from the map.
            result.merge(child.getLong("parentorg.id"), child.getInt("index") + 1, Math::max);
        }
        return result;
    }

    /**
     * 组织在上级下的排序号：同一上级下当前版本的最大排序号 + 1
     */
    public static String getCurOrgIndex(DynamicObject org) {
        long parentId = org.getLong("parentorg.id");
        // A parent with no current children gives "1"; each call runs its own query, so loops over
        // many orgs should use batchGetMaxIndexUnderOrg.
        Integer index = batchGetMaxIndexUnderOrg(java.util.Collections.singleton(parentId)).get(parentId);
        return String.valueOf(index == null ? 1 : index);
    }

    /**
     * 按组织构造集团、公司或部门信息的新版本
     */
    public static DynamicObject buildNewHisDynamicObject(DynamicObject org, String entityKey) {
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityKey));
        dynamicObject.set("adminorg", org.getLong("id"));
        // Version dates, the enable flag and the init fields are copied from the org unchanged.
        for (String field : Arrays.asList("bsed", "bsled", "firstbsed", "enable", "status", "initstatus", "initbatch",
                "initdatasource")) {
            dynamicObject.set(field, org.get(field));
        }
        List<String> props;
        // Group and company keys take their own fields, and company also copies the org name; any
        // other key is treated as a department.
        if (AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey().equals(entityKey)) {
            props = Arrays.asList("groupvision", "groupmission");
        } else if (AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey().equals(entityKey)) {
            dynamicObject.set("companyname", org.get("name"));
            props = Arrays.asList("companytype", "industrytype");
        } else {
            props = java.util.Collections.singletonList("departmenttype");
        }
        props.forEach(prop -> dynamicObject.set(prop, org.get(prop)));
        return dynamicObject;
    }

    /**
     * 组织对应的当前版本数据
     *
     * @param orgField 数据中的组织字段（"id" 为数据本身）
     */
    public static Map<Long, DynamicObject> getEntityInfoByOrgId(List<Long> orgIdList, String entityNumber, String orgField) {
        // With "id" the records match on their own id; otherwise on the referenced org's id, for
        // example parentorg.id.
        return getStructDynMap(entityNumber, "id".equals(orgField) ? "id" : orgField + ".id", orgIdList);
    }

    /**
     * 当前版本数据，按字段值（组织id）对应
     */
    public static Map<Long, DynamicObject> getStructDynMap(String entityNumber, String orgIdField, Collection<Long> orgIds) {
        DynamicObject[] dys = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(
                new QFilter(orgIdField, "in", orgIds), new QFilter("iscurrentversion", "=", "1"));
        Map<Long, DynamicObject> result = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            // If two current rows share an org id, the later one replaces the earlier.
            result.put(dy.getLong(orgIdField), dy);
        }
        return result;
    }

    /**
     * 启用或停用数据的新版本，自 effectDate 起生效
     */
    public static DynamicObject enableOrDisableEntity(DynamicObject dy, String entityNumber, String enable, Date effectDate) {
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
        // Copies the old data first, so the new version differs only in enable and bsed.
        kd.hr.hbp.common.util.HRDynamicObjectUtils.copy(dy, dynamicObject);
        dynamicObject.set("enable", enable);
        dynamicObject.set("bsed", effectDate);
        return dynamicObject;
    }

    /**
     * 停用组织对应数据的版本入参，停用日期为组织版本的生效日期
     */
    public static HisVersionParamBo buildDisableHisVersionParam(DynamicObject[] orgDys, Long eventId, String entityNumber,
                                                                String orgField) {
        // Duplicate org ids keep the first object.
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (a, b) -> a));
        Map<Long, DynamicObject> oldMap = getEntityInfoByOrgId(new ArrayList<>(orgMap.keySet()), entityNumber, orgField);
        // Only orgs that already have current data in the entity get a disable version, with
        // enable 0 from the org version's bsed.
        DynamicObject[] disableDys = oldMap.entrySet().stream()
                .map(entry -> enableOrDisableEntity(entry.getValue(), entityNumber, "0", orgMap.get(entry.getKey()).getDate("bsed")))
                .toArray(DynamicObject[]::new);
        // Built with atomic transaction off; the event id is attached afterwards.
        HisVersionParamBo paramBo = getHisVersionParam(disableDys, entityNumber, false);
        paramBo.setEventId(eventId);
        return paramBo;
    }

    /**
     * 组织团队已生效的协作关系
     */
    public static Map<Long, List<TeamCoopRelBO>> batchGetOldOrgCoopRelMap(Set<Long> orgTeamIds) {
        return batchGetOldOrgCoopRelMap(orgTeamIds, true);
    }

    /**
     * 组织团队的协作关系（不区分是否生效）
     */
    public static Map<Long, List<TeamCoopRelBO>> batchGetOldOrgCoopRelMapIgnoreEnable(Set<Long> orgTeamIds) {
        return batchGetOldOrgCoopRelMap(orgTeamIds, false);
    }

    /**
     * Current-version relations of the given teams grouped by team id, only enabled ones when
     * onlyEnable is true; teams without relations are absent from the map.
     */
    private static Map<Long, List<TeamCoopRelBO>> batchGetOldOrgCoopRelMap(Set<Long> orgTeamIds, boolean onlyEnable) {
        QFilter filter = new QFilter("org", "in", orgTeamIds);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        DynamicObject[] dys = new HRBaseServiceHelper("haos_orgteamcooprel").loadDynamicObjectArray(filter);
        Map<Long, List<TeamCoopRelBO>> result = new HashMap<>(orgTeamIds.size());
        for (DynamicObject dy : dys) {
            TeamCoopRelBO bo = new TeamCoopRelBO(dy.getLong("org.id"), dy.getLong("coopreltype.id"),
                    dy.getLong("cooporgteam.id"), dy.getInt("index"));
            bo.setBoId(dy.getLong("boid"));
            bo.setEnable(dy.getString("enable"));
            bo.setEffDate(dy.getDate("bsed"));
            // The loaded row stays on the bo next to the values copied from it.
            bo.setOldTeamCoopRelDyn(dy);
            result.computeIfAbsent(bo.getOrgTeamId(), key -> new ArrayList<>()).add(bo);
        }
        return result;
    }
}
