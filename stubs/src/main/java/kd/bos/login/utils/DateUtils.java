// Stand-in for the host platform login module's date utility.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 按格式输出日期；日期为 null 时为 null。
     */
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
