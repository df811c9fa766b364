/*
 * Lists five staffing extension dimensions, each tying a dimension field name to its entry in the
 * staffing scheme and to the id path of that entry's base data field; match looks a constant up by
 * field name.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制扩展维度：维度标识、方案分录及分录基础资料字段
 */
public enum DynamicDimensionEnum {

    /**
     * Entries run from fentryentity to jentryentity, one per dimension.
     */
    basicData1("basicdata1", "fentryentity", "fbasicdata1.id"),
    basicData2("basicdata2", "gentryentity", "gbasicdata2.id"),
    basicData3("basicdata3", "hentryentity", "hbasicdata3.id"),
    basicData4("basicdata4", "ientryentity", "ibasicdata4.id"),
    basicData5("basicdata5", "jentryentity", "jbasicdata5.id");

    /**
     * 维度标识，即维度明细上的字段名
     */
    private final String dimenSionIdentity;

    /**
     * 编制方案使用组织下的维度分录
     */
    private final String entryentityName;

    /**
     * 维度分录上基础资料的id属性
     */
    private final String entryBaseDataIdentity;

    DynamicDimensionEnum(String dimenSionIdentity, String entryentityName, String entryBaseDataIdentity) {
        this.dimenSionIdentity = dimenSionIdentity;
        this.entryentityName = entryentityName;
        this.entryBaseDataIdentity = entryBaseDataIdentity;
    }

    public String getDimenSionIdentity() {
        return dimenSionIdentity;
    }

    public String getEntryentityName() {
        return entryentityName;
    }

    public String getEntryBaseDataIdentity() {
        return entryBaseDataIdentity;
    }

    /**
     * 按维度标识匹配，无匹配时返回null
     */
    public static DynamicDimensionEnum match(String dimenSionIdentity) {
        // Exact, case-sensitive comparison in declaration order; a null argument matches nothing,
        // since equals on a non-null string with null is false.
        for (DynamicDimensionEnum value : values()) {
            if (value.dimenSionIdentity.equals(dimenSionIdentity)) {
                return value;
            }
        }
        return null;
    }
}
