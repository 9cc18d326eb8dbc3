package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.junit.jupiter.api.Test;

class WorkCalendarLoadServiceTest {

    /** 2024-03-01 is a Friday; the weekend 2, 3 and the holiday Monday 4 are rest days. */
    private static List<Map<String, String>> calendar() {
        List<Map<String, String>> calendar = new ArrayList<>();
        String[][] days = {{"2024-03-01", "1"}, {"2024-03-02", "2"}, {"2024-03-03", "2"}, {"2024-03-04", "3"},
            {"2024-03-05", "1"}};
        for (String[] day : days) {
            Map<String, String> map = new HashMap<>();
            map.put("workDate", day[0]);
            map.put("dateType", day[1]);
            calendar.add(map);
        }
        return calendar;
    }

    @Test
    void workDaysAreCountedOverRestDaysAndHolidays() throws ParseException {
        List<Map<String, String>> calendar = calendar();
        // The start counts as the first work day only with includeSelf and only if it is one.
        assertEquals(date("2024-03-01"), WorkCalendarLoadService.getWorkDate(date("2024-03-01"), true, 1, calendar, true));
        assertEquals(date("2024-03-05"), WorkCalendarLoadService.getWorkDate(date("2024-03-01"), true, 1, calendar, false));
        assertEquals(date("2024-03-05"), WorkCalendarLoadService.getWorkDate(date("2024-03-02"), true, 1, calendar, true));
        assertEquals(date("2024-03-01"), WorkCalendarLoadService.getWorkDate(date("2024-03-04"), false, 1, calendar, true));
        // Days the calendar does not list are work days: 6 and 7 March follow the 5th.
        assertEquals(date("2024-03-07"), WorkCalendarLoadService.getWorkDate(date("2024-03-01"), true, 3, calendar, false));
        assertEquals(date("2024-03-02"), WorkCalendarLoadService.getWorkDate(date("2024-03-02"), true, 0, calendar, false));
    }

    @Test
    void theCalendarOfThreeYearsAroundTheDateIsLoaded() throws ParseException {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(WorkCalendarLoadService.WORK_CALENDAR_ENTITY);
        String[] dates = {"2022-12-31", "2023-01-01", "2024-06-01", "2025-12-31", "2026-01-01"};
        for (String day : dates) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("workplan", 8801L);
            row.set("workdate", date(day));
            row.set("datetype", "2");
            helper.saveOne(row);
        }

        List<Map<String, String>> calendar = WorkCalendarLoadService.loadThreeYearWorkCalendar(date("2024-06-15"), 8801L);

        assertEquals(3, calendar.size());
        assertEquals("2023-01-01", calendar.get(0).get("workDate"));
        assertEquals("2025-12-31", calendar.get(2).get("workDate"));
        assertEquals("2", calendar.get(1).get("dateType"));
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
