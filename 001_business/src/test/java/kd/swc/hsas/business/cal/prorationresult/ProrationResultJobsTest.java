/*
 * Saves one person's calculation table, a proration record with a change reason, and a version
 * with its formula, then checks the rows ProrationResultService.getProrationResult returns. The
 * table holds three salary rows for one item (proration indexes 2, 0, 1) and one business row. The
 * proration record covers the salary item's second half-month segment and carries the change
 * reason. The version's rule id and number match the arguments passed to getProrationResult. Its
 * formula ties the salary item to the business item through that item's unique code.
 */
package kd.swc.hsas.business.cal.prorationresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Segment results of cal persons: only prorated rows, salary items before business items, each
 * sorted by number and index, with the change reason of the salary item's segment passed on to the
 * business items its formula depends on.
 */
class ProrationResultJobsTest {

    private static final long BASE = 713_000L;

    @Test
    void segmentsCarryTheirChangeReasons() {
        long personId = BASE + 1;
        DynamicObject salaryItem = item(BASE + 10, "SL01", 1020L);
        // Rounding 1030 replaces the item's own rounding; 100.001 comes out as "100.01".
        salaryItem.set("dataround", obj("hsbs_dataround", 1030L));
        DynamicObject bizItem = item(BASE + 11, "BS01", 1010L);

        DynamicObject table = obj("hsas_caltable", BASE + 2);
        table.set("calpersonid", personId);
        slRow(table.getDynamicObjectCollection("hsas_caltableentry").addNew(), salaryItem, 2, "2024-01-16",
            "2024-01-31", "200.001");
        // The index-0 row covers the whole month and is not prorated, so it is absent from the
        // three rows expected.
        slRow(table.getDynamicObjectCollection("hsas_caltableentry").addNew(), salaryItem, 0, "2024-01-01",
            "2024-01-31", "300");
        slRow(table.getDynamicObjectCollection("hsas_caltableentry").addNew(), salaryItem, 1, "2024-01-01",
            "2024-01-15", "100.001");
        DynamicObject bs = table.getDynamicObjectCollection("hsas_calbsentry").addNew();
        bs.set("bizitem", bizItem);
        bs.set("bsprorationindex", 1);
        bs.set("bsstartdate", date("2024-01-16"));
        bs.set("bsenddate", date("2024-01-31"));
        bs.set("bsnumvalue", new BigDecimal("8.5"));
        EntityStore.save(table);

        DynamicObject record = obj("hsas_slprorationrecord", BASE + 3);
        record.set("calpersonid", personId);
        record.set("salaryitem", salaryItem);
        // The dates match the index-2 salary segment, January 16 to 31, so only that segment gets
        // the reason.
        record.set("startdate", date("2024-01-16"));
        record.set("enddate", date("2024-01-31"));
        DynamicObject reason = obj("hsas_changereason", BASE + 4);
        reason.set("name", "调薪");
        DynamicObject event = obj("hsas_prorationevent", BASE + 5);
        event.set("changereason", reason);
        // The reason is reached through the event entry's fbasedataid, then the event's
        // changereason, then its name.
        record.getDynamicObjectCollection("prorationevent").addNew().set("fbasedataid", event);
        EntityStore.save(record);

        DynamicObject version = obj("hsas_calversion", BASE + 6);
        // The rule id BASE + 7 and number "V1" are the arguments given to getProrationResult
        // below.
        version.set("calrulev", obj("hsas_calrule", BASE + 7));
        version.set("calversionno", "V1");
        version.set("datatype", "1");
        version.set("formulav", obj("hsas_formula", BASE + 8));
        EntityStore.save(version);
        DynamicObject formula = obj("hsas_formula", BASE + 8);
        formula.set("salaryitem", salaryItem);
        // Equals the business item's uniquecode from the item helper. Through this dependency, the
        // business row (also January 16 to 31) gets the salary segment's reason.
        formula.set("dependonbsitem", "uc" + (BASE + 11));
        EntityStore.save(formula);

        // Arguments are person ids, table ids, rule id, version number and the trailing 2.
        Map<Long, List<Map<String, Object>>> result = new ProrationResultService().getProrationResult(
            Collections.singletonList(personId), Collections.singletonList(BASE + 2), BASE + 7, "V1", 2);

        List<Map<String, Object>> rows = result.get(personId);
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("1", "2", "1"), Arrays.asList(rows.get(0).get("prorationindex"),
            rows.get(1).get("prorationindex"), rows.get(2).get("prorationindex")));
        // Rounding 1030 rounds up.
        assertEquals("100.01", rows.get(0).get("resultvalue"));
        // The id string joins the person id, item id, and segment start and end dates in
        // yyyy-MM-dd form with "#".
        assertEquals(personId + "#" + (BASE + 10) + "#2024-01-01#2024-01-15", rows.get(0).get("idstr"));
        // A segment without a proration record has no reason.
        assertNull(rows.get(0).get("changereason"));
        assertEquals("调薪", rows.get(1).get("changereason"));
        assertEquals("业务项目", rows.get(2).get("itemtype"));
        // The business value is passed on without rounding.
        assertEquals("8.5", rows.get(2).get("resultvalue"));
        assertEquals("调薪", rows.get(2).get("changereason"));
    }

    private static void slRow(DynamicObject row, DynamicObject item, int index, String start, String end,
        String amount) {
        row.set("salaryitem", item);
        row.set("slprorationindex", index);
        row.set("slstartdate", date(start));
        row.set("slenddate", date(end));
        row.set("calamountvalue", new BigDecimal(amount));
    }

    private static DynamicObject item(long id, String number, long dataTypeId) {
        DynamicObject item = obj("hsbs_salaryitem", id);
        item.set("number", number);
        item.set("name", number);
        // Read by the formula's dependonbsitem to link the two items.
        item.set("uniquecode", "uc" + id);
        item.set("datatype", obj("hsbs_datatype", dataTypeId));
        return item;
    }

    /**
     * Turns the checked ParseException into an unchecked one so date can be called inside
     * expressions.
     */
    private static Date date(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
