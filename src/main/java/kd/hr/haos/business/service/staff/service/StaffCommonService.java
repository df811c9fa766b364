/*
 * Shared helpers for the staffing module. They build prefixed field names, apply elastic
 * percentages to staff counts, and read and write the "homs" app parameters per org. They also
 * build the user's org-permission filter and compare or copy page entry rows against detail rows.
 * Every member is static and no state is kept between calls. Page entry fields carry a
 * one-character prefix that removePrefix and compareDynamicObject strip, so both expect rows built
 * from the same prefixed layout.
 */
package kd.hr.haos.business.service.staff.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人力编制公共服务：字段前后缀、弹性编制计算、系统参数、组织权限、数据比较与复制
 */
public class StaffCommonService {

    /**
     * 编制系统参数所属应用
     */
    private static final String PARAM_APP_ID = "homs";

    /**
     * 导入数据列标识后缀
     */
    private static final String IMPORT_POSTFIX = "_import";

    /**
     * 弹性方式：向上弹性
     */
    private static final String ELASTIC_UP = "1";

    /**
     * 弹性方式：向下弹性
     */
    private static final String ELASTIC_DOWN = "2";

    /**
     * Holds only static helpers, so no instances are created.
     */
    private StaffCommonService() {
    }

    /**
     * 分录字段加前缀，如 "c" + "dutyworkrole"
     */
    public static String addPrefix(String prefix, String field) {
        return prefix + field;
    }

    /**
     * 导入数据列标识：前缀 + 字段 + "_import"
     */
    public static String addPrefixAndPostfix(String prefix, String field) {
        return prefix + field + IMPORT_POSTFIX;
    }

    /**
     * 12个月度编制字段，如 bmonthstaff1 .. bmonthstaff12，后缀为空时不拼接
     */
    public static List<String> getMonthStaff(String prefix, String postfix) {
        // Passing a null postfix picks the no-postfix branch. Any non-null postfix, even an empty
        // one, takes the appending branch.
        return getMonthStaff(prefix, postfix, postfix != null);
    }

    /**
     * 12个月度编制字段，appendPostfix 为 true 时在月份后拼接后缀，如 bmonthstaff1num
     */
    public static List<String> getMonthStaff(String prefix, String postfix, boolean appendPostfix) {
        List<String> fields = new ArrayList<>(12);
        // Fields are numbered from 1 to 12, one per month. With prefix "b" and postfix "num", the
        // list runs "bmonthstaff1num" to "bmonthstaff12num".
        for (int i = 1; i <= 12; i++) {
            String field = prefix + "monthstaff" + i;
            if (appendPostfix && postfix != null) {
                field = field + postfix;
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * 控编方式字段：控编方式、弹性方式、弹性额度
     */
    public static List<String> getStaffProjectField(String prefix) {
        List<String> fields = new ArrayList<>(3);
        fields.add(prefix + "controlstrategy");
        fields.add(prefix + "elasticcontrol");
        fields.add(prefix + "elasticcount");
        return fields;
    }

    /**
     * 弹性编制数：编制数按弹性额度（百分比）向上或向下弹性，弹性部分按取整方式取整
     *
     * @param roundType 取整方式（系统参数 elasticcountgroup）：1 四舍五入，2 向上取整，3 向下取整
     * @param elasticControl 弹性方式：1 向上弹性，2 向下弹性
     * @param elasticCount 弹性额度（百分比）
     * @param staffNum 编制数
     * @return 弹性后的编制数，编制数为空时为空
     */
    public static Integer elasticValueCalc(String roundType, String elasticControl, Integer elasticCount, Integer staffNum) {
        // A null count or a null percentage returns staffNum unchanged, so a null count stays
        // null.
        if (staffNum == null || elasticCount == null) {
            return staffNum;
        }
        // The product is taken in long so a large count times a percentage cannot overflow int.
        // Dividing an integer by 100 always gives an exact decimal, so divide without a scale
        // cannot throw. Example: 15 × 10 = 150, and 150 / 100 = 1.5.
        BigDecimal elasticPart = BigDecimal.valueOf(staffNum.longValue() * elasticCount.longValue())
                .divide(BigDecimal.valueOf(100));
        // The fractional part is rounded to a whole number. Continuing the example, 1.5 becomes 2
        // under HALF_UP or CEILING and 1 under FLOOR.
        int elasticValue = elasticPart.setScale(0, getRoundingMode(roundType)).intValue();
        if (ELASTIC_UP.equals(elasticControl)) {
            // Upward elastic adds the rounded part: 15 + 2 = 17.
            return staffNum + elasticValue;
        }
        if (ELASTIC_DOWN.equals(elasticControl)) {
            // Downward elastic subtracts and clamps at zero. Count 3 with 200% gives 3 − 6, which
            // returns 0, not −3.
            return Math.max(staffNum - elasticValue, 0);
        }
        // Any other elastic mode, including null, leaves the count unchanged.
        return staffNum;
    }

    /**
     * Only "2" and "3" are recognised. Null or any other value falls back to HALF_UP.
     */
    private static RoundingMode getRoundingMode(String roundType) {
        if ("2".equals(roundType)) {
            return RoundingMode.CEILING;
        }
        if ("3".equals(roundType)) {
            return RoundingMode.FLOOR;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 按组织取编制系统参数
     */
    public static Object getSystemParam(Long orgId, String key) {
        // Returns null when the org's parameter map has no such key.
        return SystemParamServiceHelper.loadAppParameterFromCache(PARAM_APP_ID, orgId).get(key);
    }

    /**
     * 保存组织的编制系统参数
     */
    public static void saveSystemParam(Long orgId, String key, Object value) {
        Map<String, Object> params = new HashMap<>(1);
        params.put(key, value);
        SystemParamServiceHelper.saveAppParameter(PARAM_APP_ID, orgId, params);
    }

    /**
     * 按组织取布尔型编制系统参数，未设置时取默认值
     */
    public static Object getSystemParamBooleanValue(long orgId, String key, Boolean defaultValue) {
        // A missing parameter returns defaultValue, which may itself be null. Every other path
        // returns a Boolean.
        Object value = getSystemParam(orgId, key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return value;
        }
        // Non-Boolean values are read as text. "true" in any case and "1" give true, and anything
        // else, such as "0" or "yes", gives false.
        String text = String.valueOf(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 批量取组织的编制系统参数，key 为组织id字符串
     */
    public static Map<String, Map<String, Object>> batchLoadSystemParam(List<Long> orgIds) {
        // Duplicate org ids are removed before the batch load, so each org is loaded once.
        List<Long> distinctOrgIds = orgIds.stream().distinct().collect(Collectors.toList());
        return SystemParamServiceHelper.batchLoadAppParameterFromCache(PARAM_APP_ID, distinctOrgIds);
    }

    /**
     * 当前用户人力编制的组织权限
     */
    public static AuthorizedOrgResult getOrgAuth() {
        // The permission is looked up for the current request user, app "homs" and entity
        // "haos_staff".
        return HRPermissionServiceHelper.getUserAuthorizedOrgs(RequestContext.get().getCurrUserId(), PARAM_APP_ID, "haos_staff");
    }

    /**
     * 多维度分录的组织权限过滤：有全部组织权限时不限制，否则限定使用组织
     */
    public static QFilter getOrgPermQFilterForMultiEntry() {
        AuthorizedOrgResult orgAuth = getOrgAuth();
        // A missing permission result is treated like full permission. The "1" = 1 filter always
        // matches, so no rows are restricted.
        if (orgAuth == null || orgAuth.isHasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("useorg", "in", orgAuth.getHasPermOrgs());
    }

    /**
     * 按字段复制
     */
    public static void fieldCopy(DynamicObject source, DynamicObject target, String[] keys) {
        // Copies the same key from source to target. Every key must exist on both entity types.
        for (String key : keys) {
            target.set(key, source.get(key));
        }
    }

    /**
     * 页面分录行去掉一位前缀，转为明细实体的数据；id、pid 无前缀，原样复制
     */
    public static DynamicObjectCollection removePrefix(DynamicObjectCollection entryRows, String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(entityName), null);
        // Null input returns an empty collection of the target type, never null.
        if (entryRows == null) {
            return result;
        }
        for (DynamicObject entryRow : entryRows) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            // Property names of the target are collected so that page fields with no matching
            // detail field are skipped instead of failing on set.
            Set<String> targetNames = row.getDynamicObjectType().getProperties().stream()
                    .map(IDataEntityProperty::getName).collect(Collectors.toSet());
            for (IDataEntityProperty prop : entryRow.getDynamicObjectType().getProperties()) {
                String name = prop.getName();
                if ("seq".equals(name)) {
                    continue;
                }
                // Every other page field loses its first character, so "cdutyworkrole" maps to
                // "dutyworkrole". The seq field is skipped, and id and pid keep their names.
                String fieldName = "id".equals(name) || "pid".equals(name) ? name : name.substring(1);
                if (targetNames.contains(fieldName)) {
                    row.set(fieldName, entryRow.get(name));
                }
            }
            result.add(row);
        }
        return result;
    }

    /**
     * 复制多选基础资料，去掉原行的主键，只保留基础资料
     */
    public static DynamicObjectCollection removeMultiDataId(DynamicObjectCollection multiData) {
        // Null input gives null, unlike removePrefix, which returns an empty collection.
        if (multiData == null) {
            return null;
        }
        DynamicObjectCollection result = new DynamicObjectCollection(multiData.getDynamicObjectType(), null);
        for (DynamicObject row : multiData) {
            DynamicObject newRow = new DynamicObject(multiData.getDynamicObjectType());
            // Only the referenced base data is carried over. The new rows have no key of their
            // own, so saving them creates new rows instead of reusing the old ones.
            newRow.set("fbasedataid", row.get("fbasedataid"));
            result.add(newRow);
        }
        return result;
    }

    /**
     * 比较页面分录行与明细数据，页面字段去掉一位前缀（pid 除外）后对比
     *
     * @return true 为没有变化
     */
    public static boolean compareDynamicObject(DynamicObject pageDyn, DynamicObject dbDyn, List<String> ignoreFieldList) {
        for (IDataEntityProperty prop : pageDyn.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            // Ignored names are matched against the prefixed page property names, not the detail
            // names.
            if (ignoreFieldList.contains(name)) {
                continue;
            }
            Object pageValue = pageDyn.get(name);
            // Nested collections other than multi-select base data, such as sub-entries, are not
            // compared.
            if (pageValue instanceof DynamicObjectCollection && !isMultiBaseData((DynamicObjectCollection) pageValue)) {
                continue;
            }
            // Only pid keeps its name. Every other page field, including id, is looked up on the
            // detail row without its first character. The loop stops at the first difference.
            String dbName = "pid".equals(name) ? name : name.substring(1);
            if (!isSameValue(pageValue, dbDyn.get(dbName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按给定字段比较两条数据
     *
     * @return true 为没有变化
     */
    public static boolean compareDynamicObjectByContainsProp(DynamicObject dyn1, DynamicObject dyn2, List<String> propList) {
        // The same property name is read on both objects, with no prefix handling.
        for (String prop : propList) {
            if (!isSameValue(dyn1.get(prop), dyn2.get(prop))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A collection counts as multi-select base data when its row type has an fbasedataid property.
     */
    private static boolean isMultiBaseData(DynamicObjectCollection rows) {
        return rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("fbasedataid") != null;
    }

    private static boolean isSameValue(Object value1, Object value2) {
        // If either side is an object, both sides are compared by id. An object with id 100 equals
        // a plain Long 100, and null counts as id 0.
        if (value1 instanceof DynamicObject || value2 instanceof DynamicObject) {
            return idOf(value1) == idOf(value2);
        }
        if (value1 instanceof DynamicObjectCollection || value2 instanceof DynamicObjectCollection) {
            // Collections are compared as sets of base data ids, so order and duplicates do not
            // matter. A null value equals an empty collection.
            return baseDataIds(value1).equals(baseDataIds(value2));
        }
        if (value1 instanceof Number && value2 instanceof Number) {
            // Numbers are compared by numeric value, so Integer 1, Long 1 and BigDecimal 1.00 are
            // all equal.
            return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString())) == 0;
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).getTime() == ((Date) value2).getTime();
        }
        // Any other pair is compared as text, with null read as the empty string. So null equals
        // "", and 5 equals "5".
        String text1 = value1 == null ? "" : String.valueOf(value1);
        String text2 = value2 == null ? "" : String.valueOf(value2);
        return text1.equals(text2);
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Anything that is neither an object nor a number, null included, yields 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static Set<Long> baseDataIds(Object value) {
        Set<Long> ids = new HashSet<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Reads the referenced base data id of each multi-select row.
                ids.add(row.getLong("fbasedataid.id"));
            }
        }
        return ids;
    }

    /**
     * 组织直属在岗人数：日期当天生效、在编（类型1）的使用组织人员，按人员去重计数
     *
     * @param orgIds 行政组织boid
     * @param date 日期
     * @return 组织boid -> 直属人数，无人员的组织为0
     */
    public static Map<Long, Integer> getOrgDirectPersonCount(List<Long> orgIds, Date date) {
        // Every requested org starts at 0, so orgs with no matching rows still appear in the
        // result.
        Map<Long, Integer> result = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> result.put(orgId, 0));
        // An empty id list returns at once, without running a query with an empty "in" list.
        if (orgIds.isEmpty()) {
            return result;
        }
        // The date is cut to the day, and a row counts when effdt ≤ day ≤ leffdt, with status "1"
        // and staff type "1".
        Date day = HRDateTimeUtils.truncateDate(date);
        QFilter filter = new QFilter("useorg", "in", orgIds);
        filter.and("status", "=", "1");
        filter.and("stafftype", "=", "1");
        filter.and("effdt", "<=", day);
        filter.and("leffdt", ">=", day);
        DynamicObject[] useStaffArr = new HRBaseServiceHelper("haos_orgusestaffdetail")
                .queryOriginalArray("useorg, personstaffinfo", new QFilter[]{filter});
        // A set per org means a person with several matching rows in one org is counted once.
        Map<Long, Set<Long>> orgPersonMap = new HashMap<>(orgIds.size());
        for (DynamicObject useStaff : useStaffArr) {
            orgPersonMap.computeIfAbsent(useStaff.getLong("useorg"), key -> new HashSet<>())
                    .add(useStaff.getLong("personstaffinfo"));
        }
        orgPersonMap.forEach((orgId, persons) -> result.put(orgId, persons.size()));
        return result;
    }

    /**
     * 行政组织长名称：自顶级上级到本组织的名称，以组织长名称分隔符连接
     *
     * @param adminOrgIds 行政组织id
     * @param date 查询日期（组织按id取版本，日期不再限定）
     */
    public static Map<Long, String> getOrgNameMap(Collection<Long> adminOrgIds, Date date) {
        // Ancestors are loaded level by level, one query per level, until no unloaded parent
        // remains.
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, DynamicObject> orgMap = new HashMap<>(16);
        Set<Long> toLoad = new HashSet<>(adminOrgIds);
        while (!toLoad.isEmpty()) {
            DynamicObject[] orgs = orgHelper.queryOriginalArray("id, name, parentorg",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(toLoad))});
            toLoad.clear();
            for (DynamicObject org : orgs) {
                orgMap.put(org.getLong("id"), org);
                long parentId = org.getLong("parentorg");
                // A parent id of 0 marks a top org. Parents already loaded are not queued again,
                // so each org is queried at most once.
                if (parentId != 0L && !orgMap.containsKey(parentId)) {
                    toLoad.add(parentId);
                }
            }
        }
        Map<Long, String> result = new HashMap<>(adminOrgIds.size());
        for (Long adminOrgId : adminOrgIds) {
            List<String> names = new ArrayList<>();
            Set<Long> visited = new HashSet<>();
            DynamicObject org = orgMap.get(adminOrgId);
            // The visited set stops the walk if the parent chain loops back on itself.
            while (org != null && visited.add(org.getLong("id"))) {
                // Each name is prepended, so the top org comes first. For C under B under A, the
                // result is "A", separator, "B", separator, "C".
                names.add(0, org.getString("name"));
                org = orgMap.get(org.getLong("parentorg"));
            }
            // Ids not found in the org entity get no entry in the result.
            if (!names.isEmpty()) {
                result.put(adminOrgId, String.join(HaosOrgUnitServiceHelper.getFullNameSep(), names));
            }
        }
        return result;
    }

    /**
     * 行政组织在日期当天的结构信息（层级、结构长编码）
     *
     * @param adminOrgBoIds 行政组织boid
     * @return 行政组织boid -> 结构信息
     */
    public static Map<Long, DynamicObject> getStructInfoByOrgId(Collection<Long> adminOrgBoIds, Date date) {
        QFilter filter = new QFilter("adminorg", "in", new ArrayList<>(adminOrgBoIds));
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // A null date means the struct version valid now is used.
        DynamicObject[] structArr = new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalArray(
                "id, adminorg, structlongnumber, level", new QFilter[]{filter,
                        QFilterHelper.createValidHisVersionFilterByOnePoint(date == null ? new Date() : date)});
        Map<Long, DynamicObject> result = new HashMap<>(structArr.length);
        for (DynamicObject struct : structArr) {
            // If one org matches several struct rows, the first row returned is kept.
            result.putIfAbsent(struct.getLong("adminorg"), struct);
        }
        return result;
    }
}
