/*
 * Date helpers that convert java.util.Date into LocalDate in the system time zone, so differences
 * and comparisons ignore the time of day. A fresh formatter is made for each call.
 */
package kd.pccs.placs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具，均按本地时区的自然日计算.
 */
public class DateUtil {

    private static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /**
     * 按天比较两个日期：前者早于后者返回 -1，同一天返回 0，晚于返回 1.
     */
    public static int compareByDay(Date date1, Date date2) {
        // signum reduces LocalDate's comparison result, which can be any int, to -1, 0 or 1.
        return Integer.signum(toLocalDate(date1).compareTo(toLocalDate(date2)));
    }

    /**
     * 返回日期所在周的周日（一周从周日开始），时间为 0 点.
     */
    public static Date getThisWeekSunDay(Date date) {
        LocalDate day = toLocalDate(date);
        // DayOfWeek: 周一为 1，周日为 7
        int daysAfterSunday = day.getDayOfWeek().getValue() % DayOfWeek.SUNDAY.getValue();
        return toDate(day.minusDays(daysAfterSunday));
    }

    /**
     * 格式化为 yyyy-MM-dd.
     */
    public static String formatShortDate(Date date) {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call instead of
        // sharing one.
        return new SimpleDateFormat(SHORT_DATE_PATTERN).format(date);
    }

    /**
     * 按 yyyy-MM-dd 解析.
     */
    public static Date parseShortDate(String text) {
        try {
            return new SimpleDateFormat(SHORT_DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            // The checked exception is turned into an unchecked one, so callers need no try block.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 当前时间.
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 结束日期减开始日期的天数（按自然日，结束早于开始时为负数）.
     */
    public static long getDaysBetweenTwoDate(Date start, Date end) {
        // For example, from 10 March 23:00 to 11 March 01:00 gives 1, and swapping the dates gives
        // -1.
        return ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
