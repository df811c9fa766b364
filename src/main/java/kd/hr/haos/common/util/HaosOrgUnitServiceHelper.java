/*
 * Exposes the fixed underscore separator placed between level names of an org's full name.
 */
package kd.hr.haos.common.util;

/**
 * 组织长名称
 */
public class HaosOrgUnitServiceHelper {

    private static final String FULL_NAME_SEP = "_";

    private HaosOrgUnitServiceHelper() {
    }

    /**
     * @return 组织长名称各级名称之间的分隔符
     */
    public static String getFullNameSep() {
        return FULL_NAME_SEP;
    }
}
