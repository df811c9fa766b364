/*
 * Computes the calendar year of a date and the first and last moments of that year with a
 * default-zone Calendar.
 */
package kd.hr.haos.business.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 编制年度时间换算
 */
public class TimeConvertUtil {

    private TimeConvertUtil() {
    }

    /**
     * 日期所在年份
     */
    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 日期所在年度的第一天 00:00:00
     */
    public static Date getMinDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, before the date is set, so the result
        // is exactly midnight on 1 January.
        calendar.clear();
        calendar.set(getYear(date), Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 日期所在年度的最后一天 23:59:59
     */
    public static Date getMaxDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Milliseconds stay 0 after clear(), so the result is 23:59:59.000 and a time later in
        // that same second falls after it.
        calendar.set(getYear(date), Calendar.DECEMBER, 31, 23, 59, 59);
        return calendar.getTime();
    }
}
