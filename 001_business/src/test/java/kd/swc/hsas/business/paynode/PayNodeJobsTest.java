/*
 * Exercises PayNodeHelper against saved records: looking up a pay node's start and end time for an
 * item group and period number, computing a node time from a period-anchored rule counted in
 * natural or work days, describing that rule as text, and listing the periods of a scheme form and
 * caching them on the page. Each test builds and saves its own records with ids offset from BASE,
 * calls one helper and asserts the outcome. GregorianCalendar months are zero-based throughout, so
 * date(2024, 2, 20) is 20 March 2024.
 */
package kd.swc.hsas.business.paynode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * The pay-node time API and the helpers of the pay-node forms.
 */
class PayNodeJobsTest {

    /**
     * Ids of the records saved here are BASE plus a small offset, so the tests in this class use
     * separate rows.
     */
    private static final long BASE = 7_500_000L;

    @Test
    void payNodeTimeComesFromTheCurrentSchemeOfTheNodeListingTheItemGroup() {
        // The item group is listed in the node's entry, and the scheme's result row points at the
        // node through nodeEntry; the lookup has to follow both links to reach the times.
        long itemGroup = BASE + 1;
        long nodeEntry = BASE + 2;
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("hsas_paynodegrp");
        group.set("id", BASE + 3);
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("hsas_paynode");
        node.set("id", BASE + 4);
        // The node and the scheme get the same status and enable values, and the scheme is also
        // flagged as the current version.
        node.set("status", "C");
        node.set("enable", "1");
        node.set("paynodegrp", group);
        node.set("paynodegrpent", nodeEntry);
        node.getDynamicObjectCollection("entryentity").addNew().set("bizitem", itemGroup);
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiod");
        period.set("id", BASE + 5);
        period.set("number", "2024-03");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("hsas_paynodescm");
        scheme.set("id", BASE + 6);
        scheme.set("status", "C");
        scheme.set("enable", "1");
        scheme.set("iscurrentversion", Boolean.TRUE);
        scheme.set("paynodegrp", group);
        DynamicObject schemeEntry = scheme.getDynamicObjectCollection("entryentity").addNew();
        schemeEntry.set("calperiod", period);
        DynamicObject result = schemeEntry.getDynamicObjectCollection("subentryentity").addNew();
        result.set("paynode", nodeEntry);
        result.set("starttime", date(2024, 2, 20));
        result.set("endtime", date(2024, 2, 25));
        // Each object goes through its own save call, in this order.
        save(group, node, period, scheme);

        // The first query uses the stored period number; the second uses one with no stored
        // period, so no scheme entry matches.
        Map<String, Object> found = PayNodeHelper.queryPayNodeTime(params("q1", itemGroup, "2024-03"));
        Map<String, Object> otherPeriod = PayNodeHelper.queryPayNodeTime(params("q2", itemGroup, "2024-04"));

        assertEquals(date(2024, 2, 20), found.get("starttime"));
        assertEquals(date(2024, 2, 25), found.get("endtime"));
        // When nothing matches, the result map holds only the id passed in, here "q2", with no
        // time keys.
        assertEquals(Collections.singletonMap("id", "q2"), otherPeriod);
    }

    @Test
    void nodeTimeByPeriodRuleOffsetsTheAnchorAndTakesTheSetTimeOfDay() {
        PayNodeTimeConfig config = new PayNodeTimeConfig();
        config.setAutoCreateEnable(Boolean.TRUE);
        config.setPayNodeRule("period");
        config.setCalPeriodField("endDate");
        config.setCalPeriodWay("before");
        config.setCalPeriodDays(new BigDecimal(3));
        config.setDateType("natural");
        config.setHolidayEnable(Boolean.FALSE);
        // The time of day is given in seconds: 30645 = 8 × 3600 + 30 × 60 + 45, which is 08:30:45
        // in the expected result.
        config.setSpecificTime(30645);
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiod");
        // The anchor is 31 March 2024. Going back 3 natural days gives 28 March, and the set time
        // of day then gives 2024-03-28 08:30:45.
        period.set("enddate", date(2024, 2, 31));

        Date time = PayNodeHelper.buildTimeByTimeRule(BASE, config, Collections.singletonList(period), 0);

        assertEquals("2024-03-28 08:30:45", SWCDateTimeUtils.format(time, "yyyy-MM-dd HH:mm:ss"));
        // The description names the end date as the anchor, the direction of the offset, and the
        // count of 3 natural days.
        assertEquals("以核算周期结束日期为时间锚点，向前偏移3个自然日", PayNodeHelper.buildRuleDesc(config));
    }

    @Test
    void workDayOffsetsSkipRestDaysAndHolidaysOfTheWorkCalendar() {
        // Id of the work plan that the calendar rows below belong to and that each rule
        // computation is given.
        long workPlan = BASE + 21;
        // 5 March is a work day, 6 and 7 rest days, 8 a holiday, 9 a work day, and the new year's eve and
        // day holidays; unlisted days are work days
        SWCDataServiceHelper calendar = new SWCDataServiceHelper("bd_workcalendar");
        // Month index 2 is March, 11 is December and 0 is January; each date pairs with the type
        // at the same index in types.
        Date[] days = {date(2037, 2, 5), date(2037, 2, 6), date(2037, 2, 7), date(2037, 2, 8), date(2037, 2, 9),
            date(2037, 11, 31), date(2038, 0, 1)};
        String[] types = {"1", "2", "2", "3", "1", "3", "3"};
        for (int i = 0; i < types.length; i++) {
            DynamicObject day = calendar.generateEmptyDynamicObject();
            day.set("workplan", workPlan);
            day.set("workdate", days[i]);
            day.set("datetype", types[i]);
            calendar.saveOne(day);
        }
        List<String> times = new ArrayList<>();
        // The four computations run inside the callback passed to this overload, and each result
        // is added to times in call order.
        PayNodeHelper.buildTimeByTimeRule(unused -> {
            // one work day after the 5th; three work days before the 9th
            times.add(workDayTime(workPlan, "work", "after", 1, date(2037, 2, 5)));
            times.add(workDayTime(workPlan, "work", "before", 3, date(2037, 2, 9)));
            // two natural days after the 3rd fall on a work day, which stays
            times.add(workDayTime(workPlan, "natural", "after", 2, date(2037, 2, 3)));
            // the calendar of the year after the anchor's is loaded too
            times.add(workDayTime(workPlan, "work", "after", 1, date(2037, 11, 30)));
        });

        // Traces: from 5 March, one work day passes rest days 6 and 7 and holiday 8 and lands on 9
        // March. Three work days back from the 9th skip 8, 7 and 6, then count 5, 4 and 3. Two
        // natural days after the 3rd is the 5th, a work day. From 30 December, holidays 31
        // December and 1 January are skipped, giving 2 January.
        assertEquals(Arrays.asList("2037-03-09", "2037-03-03", "2037-03-05", "2038-01-02"), times);
    }

    @Test
    void schemeFormPeriodsAreThoseWithinTheRangeAndCachedPerPage() {
        DynamicObject periodType = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiodtype");
        periodType.set("id", BASE + 11);
        DynamicObjectCollection periods = periodType.getDynamicObjectCollection("entryentity");
        // Four monthly periods are built, 2024-01 to 2024-04.
        for (int month = 0; month < 4; month++) {
            DynamicObject period = periods.addNew();
            period.set("number", "2024-0" + (month + 1));
            period.set("startdate", date(2024, month, 1));
            // Day 0 of the next month rolls back to the last day of this month, so each period
            // ends on its month's last day.
            period.set("enddate", date(2024, month + 1, 0));
        }
        save(periodType);
        DynamicObject groupHis = BusinessDataServiceHelper.newDynamicObject("hsas_paynodegrp");
        groupHis.set("calperiodtype", periodType);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("hsas_paynodescm");
        scheme.set("paynodegrphis", groupHis);
        // The scheme's range runs from the second period (2024-02) to the third (2024-03). The
        // group history links the scheme to the period type.
        scheme.set("startcalperiod", periods.get(1));
        scheme.set("endcalperiod", periods.get(2));
        FormView view = new FormView(new FormShowParameter(), new FormDataModel(scheme));

        // The first call reads the period type's entries and keeps the periods from the start
        // period to the end period.
        List<DynamicObject> first = PayNodeHelper.getPeriods(view, view.getModel(), false);
        // The period type is deleted before the second call, so the equal result below must come
        // from the page cache under "calperiods", not from the store.
        EntityStore.delete("hsbs_calperiodtype", BASE + 11);
        List<DynamicObject> cached = PayNodeHelper.getPeriods(view, view.getModel(), false);

        assertEquals(Arrays.asList("2024-02", "2024-03"), numbers(first));
        assertEquals(numbers(first), numbers(cached));
        assertFalse(view.getPageCache().get("calperiods").isEmpty());
    }

    /**
     * Builds the query map with the keys queryPayNodeTime reads: the request id, the item group id
     * and the period number.
     */
    private static Map<String, Object> params(String id, long itemGroup, String periodNumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("bizitemgroupid", itemGroup);
        params.put("periodnumber", periodNumber);
        return params;
    }

    private static List<String> numbers(List<DynamicObject> periods) {
        return periods.stream().map(period -> period.getString("number")).collect(Collectors.toList());
    }

    /**
     * Month is zero-based, as in GregorianCalendar, and the time is midnight in the default time
     * zone.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }

    /**
     * Each object is saved in its own call, in argument order.
     */
    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    /**
     * Builds a period rule anchored on the end date with the given direction, day count and date
     * type, sets time of day 0 so only the date matters, and returns the computed date as
     * yyyy-MM-dd. Holiday handling is switched on only for natural days, and the holiday way is
     * set to "after" in every case; with natural days an end date that is a work day, as in the
     * third case, stays where it is.
     */
    private static String workDayTime(long workPlan, String dateType, String way, int days, Date anchor) {
        PayNodeTimeConfig config = new PayNodeTimeConfig();
        config.setAutoCreateEnable(Boolean.TRUE);
        config.setPayNodeRule("period");
        config.setCalPeriodField("endDate");
        config.setCalPeriodWay(way);
        config.setCalPeriodDays(new BigDecimal(days));
        config.setDateType(dateType);
        config.setHolidayEnable("natural".equals(dateType));
        config.setHolidayWay("after");
        config.setSpecificTime(0);
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiod");
        period.set("enddate", anchor);
        return SWCDateTimeUtils.format(
            PayNodeHelper.buildTimeByTimeRule(workPlan, config, Collections.singletonList(period), 0), "yyyy-MM-dd");
    }
}
