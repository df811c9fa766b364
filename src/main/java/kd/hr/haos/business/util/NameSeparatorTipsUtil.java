/*
 * Supplies the four separator characters !, _, / and \ as one string for hint text.
 */
package kd.hr.haos.business.util;

/**
 * 名称分隔符提示：组织长名称使用的分隔符
 */
public class NameSeparatorTipsUtil {

    private static final String ALL_SEPARATOR = "!_/\\";

    /**
     * @return 全部分隔符，用于提示
     */
    public String getAllSeparator() {
        return ALL_SEPARATOR;
    }
}
