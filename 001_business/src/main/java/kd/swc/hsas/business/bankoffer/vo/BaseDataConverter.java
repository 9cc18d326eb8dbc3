package kd.swc.hsas.business.bankoffer.vo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接口返回值的类型转换
 * <p>
 * Converts loosely typed values, as remote services return them in maps, to Boolean, Long,
 * Integer, String or Date. A value already of the target type is returned as it is; null, an
 * empty text and a value that cannot be converted give the default. Rules: numbers are read from
 * any Number or numeric text ("12", "12.0"); a Boolean is true for true, "true" or "1" and any
 * non-zero number, false for false, "false" or "0"; a Date comes from a Date, a number of
 * milliseconds or a text "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss"; a String of a Date is "yyyy-MM-dd".
 */
public class BaseDataConverter {

    private BaseDataConverter() {
    }

    /**
     * 转换为指定类型，无法转换时为 null
     */
    public static <T> T convert(Object value, Class<T> type) {
        return convert(value, type, null);
    }

    /**
     * 转换为指定类型，无法转换时为默认值
     */
    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        Object result;
        if (type == String.class) {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe.
            // The time of day is dropped.
            result = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value)
                : value.toString();
        } else if (type == Boolean.class) {
            result = toBoolean(value);
        } else if (type == Long.class) {
            BigDecimal number = toNumber(value);
            // Fractions are cut toward zero, so "12.7" gives 12. An out-of-range value is not
            // rejected; only its low-order bits are kept.
            result = number == null ? null : Long.valueOf(number.longValue());
        } else if (type == Integer.class) {
            BigDecimal number = toNumber(value);
            result = number == null ? null : Integer.valueOf(number.intValue());
        } else if (type == Date.class) {
            result = toDate(value);
        } else {
            result = null;
        }
        return result == null ? defaultValue : type.cast(result);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
            // Any non-zero number is true, so 0.5 gives true.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // Text is matched ignoring case. Other text, such as "yes", gives the default.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal toNumber(Object value) {
        String text = value.toString().trim();
        try {
            // Going through text lets BigDecimal read Double output such as "1.0E3". Text with
            // grouping commas gives the default.
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Number) {
            // Numbers are read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Length alone picks the pattern. A text with hours and minutes but no seconds takes the
        // longer pattern and fails.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        // Text is parsed in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing turns a 30th of February into the default instead of rolling it into
        // March.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
