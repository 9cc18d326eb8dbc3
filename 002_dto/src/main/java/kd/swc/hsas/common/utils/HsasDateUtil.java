/*
 * Date helpers; here a single overlap test for two closed date ranges with open ends.
 */
package kd.swc.hsas.common.utils;

import java.util.Date;

/**
 * 日期工具。
 */
public final class HsasDateUtil {

    private HsasDateUtil() {
    }

    /**
     * 两个日期段是否有重叠的时刻。两端都含在段内，故首尾相接（同一天）也算重叠；开始为 null 表示不限开始，
     * 结束为 null 表示不限结束。
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        // Ranges overlap when each starts no later than the other ends; 1–10 and 10–20 overlap,
        // while 1–10 and 11–20 do not.
        boolean startsBeforeEnd2 = start1 == null || end2 == null || !start1.after(end2);
        boolean startsBeforeEnd1 = start2 == null || end1 == null || !start2.after(end1);
        return startsBeforeEnd2 && startsBeforeEnd1;
    }
}
