/*
 * Holds a fixed open-ended expiry date and computes month-end dates; both are built with the
 * default-zone Calendar, so the instants they give depend on the JVM time zone.
 */
package kd.hr.haos.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Org date helpers: the open end date of versions and month bounds.
 */
public class OrgDateTimeUtil {

    /**
     * 失效日期最大值 2999-12-31
     */
    public static final Date BSLED;

    static {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including the time of day and milliseconds that getInstance
        // filled in from the current moment, so BSLED is exactly midnight at the start of that
        // day.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        BSLED = calendar.getTime();
    }

    private OrgDateTimeUtil() {
    }

    /**
     * 日期所在月份的最后一天 00:00:00
     */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum follows the month and year taken from date: 2024-02-10 gives day 29 and
        // 2023-02-10 gives 28, after which the time fields are zeroed.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
