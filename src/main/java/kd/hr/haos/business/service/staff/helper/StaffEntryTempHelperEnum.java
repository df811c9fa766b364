/*
 * Lists the staffing-plan entry kinds, each with a one-letter prefix and key field: a through e
 * are fixed, and f through j are extension slots. The static list methods pass the constants
 * through filter, which always keeps fixed entries and keeps extension entries only when their key
 * field is in getFilter's set. That set is computed once from the configured staff dimensions and
 * the properties of haos_muldimendetail, then cached in needAppendInSqlSet. The lookups by prefix
 * or field key search all constants without that filter.
 */
package kd.hr.haos.business.service.staff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制方案底稿辅助类
 */
public enum  StaffEntryTempHelperEnum {

    //分录a
    dutyOrgEntry("a","dutyorg", false),
    //分录b
    useOrgEntry("b","useorg", false),
    //分录c
    positionEntry("c","dutyworkrole", false),
    //分录d
    jobEntry("d","job", false),
    //分录e
    laborRelTypeEntry("e","laborreltype", false),
    //多值基础资料f
    basicdata1("f","basicdata1", true),
    //多值基础资料g
    basicdata2("g","basicdata2", true),
    //多值基础资料h
    basicdata3("h","basicdata3", true),
    //多值基础资料i
    basicdata4("i","basicdata4", true),
    //多值基础资料j
    basicdata5("j","basicdata5", true);

    /**
     * 前缀名,注：前缀不考虑国际化。用于组装表体列标识
     */
    private String prefix;

    /**
     * 关键字段名，不考虑国际化
     */
    private String keyField;

    /**
     * 是否为扩展维度，扩展维度需在编制维度中存在才生效
     */
    private boolean isDynamic;

    /**
     * 数据来源实体
     */
    private String keyFieldEntityName;

    /**
     * Cache for getFilter; it is null until the first call and then kept for the life of the
     * class, with no refresh.
     */
    private static Set<String> needAppendInSqlSet;

    public String getPrefix() {
        return prefix;
    }

    /**
     * Enum constants are single shared instances, so these setters change the value for every user
     * of the constant.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getKeyField() {
        return keyField;
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    public String getKeyFieldEntityName() {
        return keyFieldEntityName;
    }

    /**
     * keyFieldEntityName is not set by the constructor and stays null until this setter is called.
     */
    public void setKeyFieldEntityName(String keyFieldEntityName) {
        this.keyFieldEntityName = keyFieldEntityName;
    }

    StaffEntryTempHelperEnum(String prefix, String keyField, boolean isDynamic) {
        this.prefix = prefix;
        this.keyField = keyField;
        this.isDynamic = isDynamic;
    }

    public static List<String> getAllPrefix(){
        StaffEntryTempHelperEnum[] entryEnums =  StaffEntryTempHelperEnum.values();
        // Example: if getFilter returns {basicdata1}, the result is [a, b, c, d, e, f].
        return Arrays.stream(entryEnums).filter(temp -> filter.test(temp)).map(StaffEntryTempHelperEnum::getPrefix).collect(Collectors.toList());
    }
    /**
     * Fixed entries always pass; an extension entry passes only if its key field, such as
     * basicdata2, is in getFilter, which runs the cached query on first use.
     */
    public static Predicate<StaffEntryTempHelperEnum> filter = temp -> !temp.isDynamic || getFilter().contains(temp.getKeyField());

    /**
     * Drops the org entries a and b; with the same example set the result is [c, d, e, f].
     */
    public static List<String> getMultiPrefixList(){
        return Arrays.stream(StaffEntryTempHelperEnum.values()).filter(enums -> !(HRStringUtils.equals(enums.getPrefix(), "a")
                || HRStringUtils.equals(enums.getPrefix(), "b")) && filter.test(enums)).map(StaffEntryTempHelperEnum::getPrefix).collect(Collectors.toList());
    }

    /**
     * Same selection as getMultiPrefixList but returns key fields, for example [dutyworkrole, job,
     * laborreltype, basicdata1].
     */
    public static List<String> getMultiKeyFieldList(){
        List<String> multiKeyFieldList = Lists.newArrayListWithExpectedSize(16);
        StaffEntryTempHelperEnum[] entryEnums =  StaffEntryTempHelperEnum.values();
        for (StaffEntryTempHelperEnum entryEnum : entryEnums) {
            if (!entryEnum.getPrefix().equals("a") && !entryEnum.getPrefix().equals("b") && filter.test(entryEnum)) {
                multiKeyFieldList.add(entryEnum.getKeyField());
            }
        }
        return multiKeyFieldList;
    }

    /**
     * Drops only a, so b stays: [b, c, d, e, f] in the example.
     */
    public static List<String> getPrefixListExcludeDutyOrg(){
        StaffEntryTempHelperEnum[] entryEnums =  StaffEntryTempHelperEnum.values();
        return Arrays.stream(entryEnums).filter(enums -> !HRStringUtils.equals(enums.getPrefix(), "a")
                && filter.test(enums)).map(StaffEntryTempHelperEnum::getPrefix).collect(Collectors.toList());
    }

    /**
     * Searches every constant without the dimension filter; a null fieldKey throws, and an unknown
     * one returns an empty string.
     */
    public static String getPrefixByFieldKey(String fieldKey){
        StaffEntryTempHelperEnum[] entryEnums =  StaffEntryTempHelperEnum.values();
        for (StaffEntryTempHelperEnum entryEnum : entryEnums) {
            if (fieldKey.equals(entryEnum.getKeyField())) {
                return entryEnum.getPrefix();
            }
        }
        return "";
    }

    /**
     * Also unfiltered; an unknown or null prefix returns an empty string.
     */
    public static String getKeyFieldByPrefix(String prefix){
        StaffEntryTempHelperEnum[] entryEnums =  StaffEntryTempHelperEnum.values();
        for (StaffEntryTempHelperEnum entryEnum : entryEnums) {
            if (entryEnum.getPrefix().equals(prefix)) {
                return entryEnum.getKeyField();
            }
        }
        return "";
    }

    /**
     * 各分录的导入字段
     */
    private static List<String> bEntryImportFields = Arrays.asList("staffdimension", "controlstrategy","elasticcontrol","elasticcount",
            "yearstaffnumwithsub", "yearstaff",
            "monthstaff1","monthstaff2","monthstaff3","monthstaff4","monthstaff5","monthstaff6",
            "monthstaff7","monthstaff8","monthstaff9","monthstaff10","monthstaff11","monthstaff12");
    private static List<String> entryImportFields = Arrays.asList("controlstrategy","elasticcontrol","elasticcount",
            "yearstaff",
            "monthstaff1","monthstaff2","monthstaff3","monthstaff4","monthstaff5","monthstaff6",
            "monthstaff7","monthstaff8","monthstaff9","monthstaff10","monthstaff11","monthstaff12");

    /**
     * Prefix b adds staffdimension and yearstaffnumwithsub to the common fields, and a null prefix
     * throws. The returned lists are shared fixed-size lists from Arrays.asList, so callers cannot
     * add or remove items.
     */
    public static List<String> getEntryFieldsByPrefix(String prefix) {
        if(prefix.equals("b")){
            return bEntryImportFields;
        }
        return entryImportFields;
    }

    public static Set<String> getFilter(){
        if (needAppendInSqlSet != null) {
            return needAppendInSqlSet;
        }
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        Set<String> staffimension = Arrays.stream(dynamicObjects).map(temp -> temp.getString("staffdimension")).collect(Collectors.toSet());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_muldimendetail");
        DynamicObject mulitStaffdimension = hrBaseServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = mulitStaffdimension.getDataEntityType().getProperties();
        Set<String> propertyName = properties.stream().map(temp -> temp.getName()).collect(Collectors.toSet());
        // Keeps only dimension codes that are also property names of haos_muldimendetail. For
        // example, codes {basicdata1, basicdata9} against properties that include only basicdata1
        // give {basicdata1}. copyInto detaches the result from Guava's live intersection view.
        HashSet<String> needAppendInSqlStrs = Sets.intersection(staffimension, propertyName).copyInto(new HashSet<>(16));
        needAppendInSqlSet = needAppendInSqlStrs;
        return needAppendInSqlStrs;
    }
    /**
     * Uses the same intersection but starts from listDimension instead of listAllDimension, and is
     * recomputed on every call rather than cached.
     */
    public static Set<String> getFilterContainsDefualtDimension(){
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listDimension();
        Set<String> staffimension = Arrays.stream(dynamicObjects).map(temp -> temp.getString("staffdimension")).collect(Collectors.toSet());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_muldimendetail");
        DynamicObject mulitStaffdimension = hrBaseServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = mulitStaffdimension.getDataEntityType().getProperties();
        Set<String> propertyName = properties.stream().map(temp -> temp.getName()).collect(Collectors.toSet());
        HashSet<String> needAppendInSqlStrs = Sets.intersection(staffimension, propertyName).copyInto(new HashSet<>(16));
        return needAppendInSqlStrs;
    }
}
