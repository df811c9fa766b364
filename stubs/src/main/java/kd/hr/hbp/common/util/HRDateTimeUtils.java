// Stand-in of the HR base platform's date helpers: formatting and parsing with the given patterns, day truncation, day arithmetic and day comparison (default calendar).
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String DAY_PATTERN = "yyyy-MM-dd";
    private static final String[] DEFAULT_PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** Formats as yyyy-MM-dd; null gives null. */
    public static String format(Date date) {
        return format(date, DAY_PATTERN);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null or blank gives null. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        ParseException last = null;
        for (String pattern : DEFAULT_PARSE_PATTERNS) {
            try {
                return strict(pattern).parse(t);
            } catch (ParseException e) {
                last = e;
            }
        }
        throw last;
    }

    /** Parses with the pattern; null or blank gives null. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return strict(pattern).parse(text.trim());
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }

    /** The date at 00:00:00.000 of its day; null gives null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date moved by whole days (time of day kept); null gives null. */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    /** True when a's day is after b's day. */
    public static boolean dayAfter(Date a, Date b) {
        return compareDay(a, b) > 0;
    }

    /** True when a's day is before b's day. */
    public static boolean dayBefore(Date a, Date b) {
        return compareDay(a, b) < 0;
    }

    /** True when both dates fall on the same day. */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compareDay(a, b) == 0;
    }

    private static int compareDay(Date a, Date b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        return truncateDate(a).compareTo(truncateDate(b));
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }

    /** The current date and time. */
    public static Date getNowDate() {
        return new Date();
    }
}
