// Replacement of the shared payroll base library's proration helper.
package kd.swc.hsbp.business.proration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 分段计算用到的日期处理。
 */
public class HandleProrationHelper {

    private HandleProrationHelper() {
    }

    /**
     * 把日期的时刻换成给定的 "HH:mm:ss"（毫秒为 0），如 2024-03-05 14:30 与 "23:59:59" 得
     * 2024-03-05 23:59:59。日期为 null 时为 null。
     */
    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        calendar.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期段的键 "yyyy-MM-dd~yyyy-MM-dd"，只看日期不看时刻；空的一端写为空串。
     */
    public static String getDataRange(Date startDate, Date endDate) {
        return format(startDate) + '~' + format(endDate);
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
