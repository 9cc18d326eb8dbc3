/*
 * Saves three recurring business data rows with different usage counts and ranges. It then runs
 * the filters built by BizDataHelper through a query limited to those ids. The usage options
 * select rows by count, and month option "0" selects rows whose range overlaps the current month.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The list filters of business data: usage-count options and "in this month" for recurring data.
 */
class BizDataHelperTest {

    private static final long BASE = 7_350_000L;

    @Test
    void listFiltersSelectByUsageOptionsAndByOverlapWithTheMonth() {
        Calendar firstOfMonth = Calendar.getInstance();
        // Moved to day 1 of the current month; the time of day stays as it was.
        firstOfMonth.set(Calendar.DATE, 1);
        Calendar lastMonthEnd = (Calendar) firstOfMonth.clone();
        // The day before, which is the last day of the previous month.
        lastMonthEnd.add(Calendar.DATE, -1);
        // BASE+1 is used 0 times and BASE+2 once, both with no end. BASE+3 is used twice, starting
        // on the first but ending the day before.
        save(row(BASE + 1, 0, firstOfMonth.getTime(), null), row(BASE + 2, 1, firstOfMonth.getTime(), null),
            row(BASE + 3, 2, firstOfMonth.getTime(), lastMonthEnd.getTime()));
        BizDataHelper helper = new BizDataHelper();
        QFilter mine = new QFilter("id", "in", Arrays.asList(BASE + 1, BASE + 2, BASE + 3));

        // "0": used 0 times, "3": used more than once.
        List<Long> byUsage = ids(helper.buildUsageCountOptionFilter(Arrays.asList("0", "3")), mine);
        // "0": this month; a recurring row must start before its end and end after its start.
        List<Long> thisMonth = ids(helper.buildMonthAndYearsFilter("0", true), mine);

        // BASE+2 is excluded because a count of 1 matches neither option.
        assertEquals(Arrays.asList(BASE + 1, BASE + 3), byUsage);
        // BASE+3 is excluded because its end lies before its start, so it cannot overlap the
        // month.
        assertEquals(Arrays.asList(BASE + 1, BASE + 2), thisMonth);
    }

    /**
     * Returns the ids of rows matching both filters, sorted by id.
     */
    private static List<Long> ids(QFilter filter, QFilter mine) {
        return QueryServiceHelper.query("hsas_recurbizdata", "id", new QFilter[] {filter, mine}, "id").stream()
            .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    private static DynamicObject row(long id, int usageCount, Date bsed, Date bsled) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsas_recurbizdata");
        row.set("id", id);
        row.set("usagecount", usageCount);
        row.set("bsed", bsed);
        row.set("bsled", bsled);
        return row;
    }

    private static void save(DynamicObject... rows) {
        // Saves all rows in a single call.
        SaveServiceHelper.save(rows);
    }
}
