/*
 * Rewrites the Date values of a record map as yyyy-MM-dd text, in place.
 */
package kd.hr.haos.business.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 负责人信息处理
 */
public class HisMainPeopleHelper {

    private HisMainPeopleHelper() {
    }

    /**
     * 把记录中的日期字段重置为日期文本（yyyy-MM-dd）
     */
    public static void resetDateField(Map<String, Object> map) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Formatting uses the JVM default time zone; values that are not Date, including null, are
        // kept as they are.
        map.replaceAll((key, value) -> value instanceof Date ? format.format((Date) value) : value);
    }
}
