// Stand-in for the host platform's query filter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 过滤条件：属性路径、比较符、值，以及用 and/or 接上的其他条件（每个接上的条件自成一组括号，
 * and 先于 or）。比较符：=、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、in、not in、like、not like
 * （% 任意串、_ 单个字符，不分大小写）、is null、is not null。路径的取值见 {@link PathContext}：
 * 经过分录时任一行满足即满足。
 * <p>
 * 未写入的值按库中的缺省值比较：与数字比时为 0，与文本比时为空串，与布尔比时为假；文本比较忽略
 * 尾部空格；布尔与 "1"/"0"、数字与数字文本、日期与 "yyyy-MM-dd[ HH:mm:ss]" 文本可以互比。
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EMPTY = "empty or not exists";

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * 值为空（null、空白文本、0、空集合）或没有该属性。
     */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, EMPTY, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest(false, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest(true, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * 只含本条件的数组。
     */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /**
     * 条件对一个对象（及其绑定的分录行）是否成立。
     */
    public boolean test(PathContext context) {
        boolean any = false;
        boolean group = matches(context);
        for (Nest nest : nests) {
            if (nest.or) {
                any = any || group;
                group = nest.filter.test(context);
            } else {
                group = group && nest.filter.test(context);
            }
        }
        return any || group;
    }

    private boolean matches(PathContext context) {
        for (Object stored : context.values(property)) {
            if (matches(PathContext.plain(stored))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object stored) {
        switch (cp) {
            case "is null":
                return stored == null;
            case "is not null":
                return stored != null;
            case EMPTY:
                return stored == null || (stored instanceof BigDecimal && ((BigDecimal) stored).signum() == 0)
                    || stored.toString().trim().isEmpty();
            case "=":
                return equal(stored, value);
            case "!=":
            case "<>":
                Integer order = compare(stored, value);
                return order != null && order != 0;
            case ">":
            case ">=":
            case "<":
            case "<=":
                return ordered(compare(stored, value));
            case "in":
                return in(stored);
            case "not in":
                return !in(stored);
            case "like":
                return like(stored);
            case "not like":
                return !like(stored);
            default:
                throw new IllegalArgumentException("unsupported compare \"" + cp + "\" on " + property);
        }
    }

    private boolean in(Object stored) {
        for (Object item : items(value)) {
            if (equal(stored, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object stored) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        String text = stored == null ? "" : stored.toString();
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
            .matcher(text).matches();
    }

    private static boolean equal(Object stored, Object expected) {
        Integer order = compare(stored, expected);
        return order != null && order == 0;
    }

    /**
     * 大小比较；不可比（如 null 日期）时不成立。
     */
    private boolean ordered(Integer order) {
        if (order == null) {
            return false;
        }
        if (order == 0) {
            return cp.endsWith("=");
        }
        return cp.startsWith(">") == order > 0;
    }

    private static Integer compare(Object stored, Object expected) {
        Object s = PathContext.plain(stored);
        Object f = PathContext.plain(expected);
        if (s == null) {
            s = f instanceof BigDecimal ? BigDecimal.ZERO : f instanceof String ? "" : f instanceof Boolean ? Boolean.FALSE : null;
        }
        if (s == null || f == null) {
            return s == f ? Integer.valueOf(0) : null;
        }
        if (s instanceof Boolean || f instanceof Boolean) {
            return Boolean.compare(truth(s), truth(f));
        }
        if (s instanceof Date || f instanceof Date) {
            Date a = date(s);
            Date b = date(f);
            return a == null || b == null ? null : Integer.valueOf(a.compareTo(b));
        }
        if (s instanceof BigDecimal || f instanceof BigDecimal) {
            BigDecimal a = number(s);
            BigDecimal b = number(f);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        return rtrim(s.toString()).compareTo(rtrim(f.toString()));
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String rtrim(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value.getClass().isArray() ? items(value) : value);
        }
        for (Nest nest : nests) {
            text.append(nest.or ? " OR (" : " AND (").append(nest.filter).append(')');
        }
        return text.toString();
    }

    private static final class Nest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean or;

        private final QFilter filter;

        Nest(boolean or, QFilter filter) {
            this.or = or;
            this.filter = filter;
        }
    }
}
