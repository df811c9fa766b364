/*
 * Converts between the inclusive bsed and bsled dates stored on data objects and LocalDateRange
 * values whose end is one day after the last day. Each Date conversion uses the system default
 * time zone.
 */
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.util.LocalDateRange;

/**
 * 历史版本生效区间（bsed ~ bsled，均包含）与日期区间的转换
 */
public class LocalDateRangeUtils {

    private LocalDateRangeUtils() {
    }

    public static LocalDateRange getEffectRange(DynamicObject dy) {
        // Example: bsed of 1 March and bsled of 31 March give a range from 1 March to 1 April;
        // setEffectRange reverses this by taking one day off the end.
        return LocalDateRange.of(toLocalDate(dy.getDate("bsed")), toLocalDate(dy.getDate("bsled")).plusDays(1));
    }

    public static void setEffectRange(DynamicObject dy, LocalDateRange range) {
        dy.set("bsed", toDate(range.getStart()));
        dy.set("bsled", toDate(range.getEnd().minusDays(1)));
    }

    /** 把生效区间从 from 同步到 to */
    public static void synEffectRange(DynamicObject from, DynamicObject to) {
        to.set("bsed", from.getDate("bsed"));
        to.set("bsled", from.getDate("bsled"));
    }

    public static Date getMinDate(List<Date> dateList) {
        // Null dates are skipped; an empty or all-null list gives null.
        return dateList.stream().filter(Objects::nonNull).min(Date::compareTo).orElse(null);
    }

    private static LocalDate toLocalDate(Date date) {
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        // The result is midnight at the start of that day in the default zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
