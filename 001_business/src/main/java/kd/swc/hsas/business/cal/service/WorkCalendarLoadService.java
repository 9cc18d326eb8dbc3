package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 工作日历的加载与工作日推算
 * <p>
 * A work calendar is a list of days, each a map with "workDate" ("yyyy-MM-dd") and "dateType"
 * ("1" is a work day, any other type a rest day or holiday). A day the calendar does not list
 * counts as a work day, so an empty calendar makes every day a work day. The days of a work
 * calendar scheme are the rows of the host's work calendar entity {@link #WORK_CALENDAR_ENTITY}
 * (workplan = scheme id, workdate, datetype).
 */
public class WorkCalendarLoadService {

    /**
     * 工作日历的日期数据实体
     */
    public static final String WORK_CALENDAR_ENTITY = "bd_workcalendar";

    /**
     * 日期类型：工作日
     */
    public static final String DATE_TYPE_WORK = "1";

    private WorkCalendarLoadService() {
    }

    /**
     * 加载工作日历方案在日期所在年及前后各一年（共三年）的日期
     *
     * @param date 日期
     * @param wpId 工作日历方案id
     * @return 按日期升序的日期数据
     */
    public static List<Map<String, String>> loadThreeYearWorkCalendar(Date date, Long wpId) {
        // Sized for three years of days: 365 × 3 + 1 = 1096 rows at most, with a leap year in the
        // range.
        List<Map<String, String>> workCalendar = new ArrayList<>(1100);
        // Without a date or scheme the list stays empty, and getWorkDate then treats every day as
        // a work day.
        if (date == null || wpId == null || wpId == 0L) {
            return workCalendar;
        }
        int year = SWCDateTimeUtils.getYear(date);
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so both bounds are midnight rather than the time
        // this runs.
        calendar.clear();
        calendar.set(year - 1, Calendar.JANUARY, 1);
        Date start = calendar.getTime();
        // The end bound is exclusive. For year Y the range is 1 January of Y-1 up to, but not
        // including, 1 January of Y+2, which is three whole years.
        calendar.set(year + 2, Calendar.JANUARY, 1);
        Date end = calendar.getTime();
        QFilter filter = new QFilter("workplan", "=", wpId);
        filter.and(new QFilter("workdate", ">=", start));
        filter.and(new QFilter("workdate", "<", end));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(WORK_CALENDAR_ENTITY);
        DynamicObject[] days = helper.query("workdate,datetype", new QFilter[] {filter}, "workdate asc");
        for (DynamicObject day : days) {
            Map<String, String> dayMap = new HashMap<>(2);
            dayMap.put("workDate", SWCDateTimeUtils.format(day.getDate("workdate"), "yyyy-MM-dd"));
            dayMap.put("dateType", day.getString("datetype"));
            workCalendar.add(dayMap);
        }
        return workCalendar;
    }

    /**
     * 按工作日推算日期
     * <p>
     * Moves from the date by the given number of work days, later when isBigger, else earlier.
     * With includeSelf the date itself counts as the first of them when it is a work day: one work
     * day from a Friday work day is that Friday, and from a Saturday rest day the next Monday.
     * Without it the count starts on the next day: one work day after a Friday is the Monday. A
     * count of 0 or less returns the date unchanged. The time of day is kept.
     *
     * @param date 起始日期
     * @param isBigger 是否向后推算
     * @param days 工作日数
     * @param workCalendar 工作日历
     * @param includeSelf 起始日期是否计入
     * @return 推算后的日期
     */
    public static Date getWorkDate(Date date, boolean isBigger, int days, List<Map<String, String>> workCalendar,
        boolean includeSelf) {
        if (date == null || days <= 0) {
            return date;
        }
        // If a date is listed twice, the later entry wins.
        Map<String, String> dateTypeMap = new HashMap<>(workCalendar.size());
        for (Map<String, String> day : workCalendar) {
            dateTypeMap.put(day.get("workDate"), day.get("dateType"));
        }
        int remaining = days;
        Date current = date;
        // A start date that is a rest day is not counted here. The loop below then moves on to the
        // first work day.
        if (includeSelf && isWorkDay(current, dateTypeMap)) {
            remaining--;
        }
        long step = isBigger ? 1L : -1L;
        // The loop always ends, because days missing from the calendar, including all days outside
        // the loaded three years, count as work days.
        while (remaining > 0) {
            current = SWCDateTimeUtils.addDay(current, step);
            if (isWorkDay(current, dateTypeMap)) {
                remaining--;
            }
        }
        return current;
    }

    /**
     * The key must use the same "yyyy-MM-dd" format the calendar was loaded with. The time of day
     * plays no part.
     */
    private static boolean isWorkDay(Date date, Map<String, String> dateTypeMap) {
        String dateType = dateTypeMap.get(SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
        return dateType == null || DATE_TYPE_WORK.equals(dateType);
    }
}
