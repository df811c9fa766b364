/*
 * Defines the five staffing subtable kinds. Each kind ties a one-letter prefix to a key field, the
 * entity that key field refers to, and a supplier of the field's localized label. Static methods
 * look these up by prefix and list prefixes or key fields, leaving out "a" or both "a" and "b".
 * The per-prefix lists name the non-key fields imported for subtables "b" to "e".
 */
package kd.hr.haos.business.service.staff.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多子表枚举
 */
public enum StaffEntryHelperEnum {
    /**
     * 多子表前缀 - 责任组织前缀
     */
    dutyOrgEntry("a", "dutyorg", "haos_adminorgdetail", StaffEntryHelperEnum::getDutyOrgLocaleName),
    /**
     * 多子表前缀 - 使用组织前缀
     */
    useOrgEntry("b", "useorg", "haos_adminorgdetail", StaffEntryHelperEnum::getUseOrgLocaleName),
    /**
     * 多子表前缀 - 岗位前缀
     */
    positionEntry("c", "dutyworkrole", "hbpm_positionhr", StaffEntryHelperEnum::getPositionLocaleName),
    /**
     * 多子表前缀 - 职位前缀
     */
    jobEntry("d", "job", "hbjm_jobhr", StaffEntryHelperEnum::getJobLocaleName),
    /**
     * 多子表前缀 - 用工关系类型前缀
     */
    laborRelTypeEntry("e", "laborreltype", "hbss_laborreltype", StaffEntryHelperEnum::getLaborRelTypeLocaleName);
    /**
     * 前缀
     */
    private String prefix;
    /**
     * 关键字段
     */
    private String keyField;
    /**
     * 字段本地化名称
     */
    private final Supplier<String> keyFieldLocaleSupplier;
    /**
     * 关键字段表名称
     */
    private String keyFieldEntityName;
    /**
     * B类型多子表导入字段 -- 多子表的非关键字段、非责任组织
     */
    private static List<String> bEntryImportFields = Arrays.asList("staffdimension","controlstrategy", "elasticcontrol", "elasticcount",
            "yearstaffnumwithsub", "yearstaff", "monthstaff1", "monthstaff2", "monthstaff3",
            "monthstaff4", "monthstaff5","monthstaff6", "monthstaff7", "monthstaff8", "monthstaff9", "monthstaff10",
            "monthstaff11", "monthstaff12");
    /**
     * C类型多子表导入字段 -- 多子表的非关键字段
     */
    private static List<String> cEntryImportFields = Arrays.asList("controlstrategy", "elasticcontrol", "elasticcount",
            "yearstaff", "monthstaff1", "monthstaff2", "monthstaff3", "monthstaff4",
            "monthstaff5", "monthstaff6", "monthstaff7", "monthstaff8", "monthstaff9",
            "monthstaff10", "monthstaff11", "monthstaff12");
    /**
     * D类型多子表导入字段 -- 多子表的非关键字段
     */
    private static List<String> dEntryImportFields = Arrays.asList("controlstrategy", "elasticcontrol",
            "elasticcount", "yearstaff", "monthstaff1", "monthstaff2", "monthstaff3", "monthstaff4",
            "monthstaff5", "monthstaff6", "monthstaff7", "monthstaff8", "monthstaff9",
            "monthstaff10", "monthstaff11", "monthstaff12");
    /**
     * E类型多子表导入字段 -- 多子表的非关键字段
     */
    private static List<String> eEntryImportFields = Arrays.asList("controlstrategy", "elasticcontrol",
            "elasticcount", "yearstaff", "monthstaff1", "monthstaff2", "monthstaff3",
            "monthstaff4", "monthstaff5", "monthstaff6", "monthstaff7", "monthstaff8",
            "monthstaff9", "monthstaff10", "monthstaff11", "monthstaff12");

    public String getPrefix() {
        return prefix;
    }

    /**
     * Setters change the single shared enum constant, so a new value is seen by every caller of
     * that constant.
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

    public void setKeyFieldEntityName(String keyFieldEntityName) {
        this.keyFieldEntityName = keyFieldEntityName;
    }

    /**
     * The label is kept as a supplier rather than a string, so it is loaded through ResManager
     * each time it is asked for.
     */
    StaffEntryHelperEnum(String prefix, String keyField, String keyFieldEntityName, Supplier<String> keyFieldLocaleSupplier) {
        this.prefix = prefix;
        this.keyField = keyField;
        this.keyFieldEntityName = keyFieldEntityName;
        this.keyFieldLocaleSupplier = keyFieldLocaleSupplier;
    }

    public String getkeyFieldLocale() {
        return this.keyFieldLocaleSupplier.get();
    }

    /**
     * 根据前缀获取对应的多子表导入分录字段（BCDE类型从表字段）
     */
    public static List<String> getEntryFieldsByPrefix(String prefix) {
        if(prefix.equals("b")) {
            return bEntryImportFields;
        } else if(prefix.equals("c")) {
            return cEntryImportFields;
        } else if(prefix.equals("d")) {
            return dEntryImportFields;
        } else if(prefix.equals("e")) {
            return eEntryImportFields;
        }
        return new ArrayList<>();
    }

    /**
     * Matches on prefix and returns the label; an unknown prefix gives "".
     */
    public static String getKeyFieldLocaleByPrefix(String prefix) {
        StaffEntryHelperEnum[] entryEnums = StaffEntryHelperEnum.values();
        for(StaffEntryHelperEnum entryEnum : entryEnums) {
            if(HRStringUtils.equals(entryEnum.getPrefix(), prefix)) {
                return entryEnum.getkeyFieldLocale();
            }
        }
        return "";
    }

    private static String getDutyOrgLocaleName() {
        return ResManager.loadKDString("责任组织", "StaffEntryHelperEnum_00", "hrmp-haos-business", new Object[0]);
    }

    private static String getUseOrgLocaleName() {
        return ResManager.loadKDString("使用组织", "StaffEntryHelperEnum_01", "hrmp-haos-business", new Object[0]);
    }

    private static String getPositionLocaleName() {
        return ResManager.loadKDString("岗位", "StaffEntryHelperEnum_02", "hrmp-haos-business", new Object[0]);
    }

    private static String getJobLocaleName() {
        return ResManager.loadKDString("职位", "StaffEntryHelperEnum_03", "hrmp-haos-business", new Object[0]);
    }

    private static String getLaborRelTypeLocaleName() {
        return ResManager.loadKDString("用工关系类型", "StaffEntryHelperEnum_04", "hrmp-haos-business", new Object[0]);
    }

    /**
     * Searches the values of StaffEntryTempHelperEnum, not this enum, and returns "" when no
     * prefix matches.
     */
    public static String getKeyFieldByPrefix(String prefix) {
        StaffEntryTempHelperEnum[] entryEnums = StaffEntryTempHelperEnum.values();
        for(StaffEntryTempHelperEnum entryEnum : entryEnums) {
            if(entryEnum.getPrefix().equals(prefix)) {
                return entryEnum.getKeyField();
            }
        }
        return "";
    }

    /**
     * Returns the entity that the key field refers to, e.g. "c" gives "hbpm_positionhr"; an
     * unknown prefix gives "".
     */
    public static String getKeyFieldEntityNameByPrefix(String prefix) {
        StaffEntryHelperEnum[] entryEnums = StaffEntryHelperEnum.values();
        for(StaffEntryHelperEnum entryEnum : entryEnums) {
            if(entryEnum.getPrefix().equals(prefix)) {
                return entryEnum.keyFieldEntityName;
            }
        }
        return "";
    }

    /**
     * Returns ["a","b","c","d","e"] in declaration order.
     */
    public static List<String> getAllPrefix() {
        StaffEntryHelperEnum[] entryEnums = StaffEntryHelperEnum.values();
        return Arrays.stream(entryEnums).map(StaffEntryHelperEnum::getPrefix).collect(Collectors.toList());
    }

    /**
     * Returns ["b","c","d","e"].
     */
    public static List<String> getPrefixListExcludeDutyOrg() {
        StaffEntryHelperEnum[] entryEnums = StaffEntryHelperEnum.values();
        return Arrays.stream(entryEnums).filter(enums -> !HRStringUtils.equals(enums.getPrefix(),"a"))
                .map(StaffEntryHelperEnum::getPrefix).collect(Collectors.toList());
    }

    /**
     * Returns ["c","d","e"], the kinds whose rows carry their own key field under a use org.
     */
    public static List<String> getMultiPrefixList() {
        return Arrays.stream(StaffEntryHelperEnum.values()).filter(enums -> !HRStringUtils.equals(enums.getPrefix(),"a") &&
                        !HRStringUtils.equals(enums.getPrefix(), "b"))
                .map(StaffEntryHelperEnum::getPrefix).collect(Collectors.toList());
    }

    /**
     * Returns the key fields of "c", "d" and "e": ["dutyworkrole","job","laborreltype"].
     */
    public static List<String> getMultiKeyFieldList() {
        List<String> multiKeyFieldList = Lists.newArrayListWithExpectedSize(16);
        StaffEntryHelperEnum[] entryEnums = StaffEntryHelperEnum.values();
        for(StaffEntryHelperEnum entryEnum : entryEnums) {
            if(!entryEnum.getPrefix().equals("a") && !entryEnum.getPrefix().equals("b")) {
                multiKeyFieldList.add(entryEnum.getKeyField());
            }
        }
        return multiKeyFieldList;
    }
}
