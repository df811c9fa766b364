/*
 * Detects whether a name contains any of the separator characters !, _, / or \.
 */
package kd.hr.haos.business.util;

import java.util.regex.Pattern;

/**
 * 名称分隔符校验：名称中不允许出现组织长名称使用的分隔符（!_/\）
 */
public class PatternUtil {

    /**
     * The Java literal becomes the regex [!_/\\], whose last item matches a single backslash.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[!_/\\\\]");

    /**
     * @return 名称包含分隔符时返回true
     */
    public static boolean valideName(String name) {
        // null gives false; true means the name contains a separator.
        return name != null && SEPARATOR_PATTERN.matcher(name).find();
    }

    /**
     * 按分隔符配置校验名称，包含分隔符时返回true
     */
    public boolean validName4Config(String name) {
        return valideName(name);
    }
}
