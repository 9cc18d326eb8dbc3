// Replacement of the shared payroll base library's date and time utilities.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：格式化、解析、按日加减与比较。按日的比较只看年月日，不看时分秒。
 */
public final class SWCDateTimeUtils {

    /**
     * {@link #format(Date)} 的格式。
     */
    private static final String DEFAULT_FORMAT = "yyyy/MM/dd";

    /**
     * {@link #formatDate(Date)} 与 {@link #validDateEffecitive(String)} 的格式。
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * {@link #parseDate(String)} 依次尝试的格式；须整串匹配。最后一个是 {@link Date#toString()} 的形式。
     */
    private static final String[] PARSE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.S",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd",
        "EEE MMM dd HH:mm:ss zzz yyyy"};

    private SWCDateTimeUtils() {
    }

    /**
     * 按 yyyy/MM/dd 格式化；null 给 null。
     */
    public static String format(Date date) {
        return format(date, DEFAULT_FORMAT);
    }

    /**
     * 按给定格式格式化；null 给 null。
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按 yyyy-MM-dd 格式化；null 给 null。
     */
    public static String formatDate(Date date) {
        return format(date, DATE_FORMAT);
    }

    /**
     * 按格式格式化后再解析回日期，即截去格式不含的部分（如 yyyy-MM-dd 截去时分秒）。
     */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

    /**
     * 按给定格式严格解析（不接受 2023-02-30 这类日期）；空串给 null。
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /**
     * 按常见格式解析：yyyy-MM-dd、yyyy-MM-dd HH:mm:ss（可带毫秒）、yyyy/MM/dd、yyyyMMdd 以及
     * {@link Date#toString()} 的形式；空串给 null，都不匹配时抛出 ParseException。
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /**
     * 文本是否为 yyyy-MM-dd 格式的有效日期，如 2022-12-31；2022-2-3、2022-02-30 与 null 均不是。
     */
    public static boolean validDateEffecitive(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        try {
            parseDate(text, DATE_FORMAT);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 加减天数，时分秒不变；days 为负时向前。
     */
    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, Math.toIntExact(days));
        return calendar.getTime();
    }

    /**
     * 两个时刻相差的毫秒数（end - start）。
     */
    public static long dateDiff(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    /**
     * 日期 date 所在的日是否严格早于 other 所在的日；同一天为 false。
     */
    public static boolean dayBefore(Date date, Date other) {
        return getDayDate(date).before(getDayDate(other));
    }

    /**
     * 两个日期是否是同一天。
     */
    public static boolean dayEquals(Date date, Date other) {
        return getDayDate(date).equals(getDayDate(other));
    }

    /**
     * 当天零点；null 给 null。
     */
    public static Date getDayDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 去掉毫秒，保留到秒（如 23:59:59.999 变为 23:59:59.000）。
     */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime() - Math.floorMod(date.getTime(), 1000L));
    }

    /**
     * 所在月最后一天的零点。
     */
    public static Date lastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDayDate(date));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    /**
     * 月份，1 到 12。
     */
    public static int getMonth(Date date) {
        return get(date, Calendar.MONTH) + 1;
    }

    /**
     * 月中的日，1 到 31。
     */
    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
