/*
 * Feeds calculation-table rows and a calculation rule, built as in-memory DynamicObjects, to five
 * result factories, and checks the DTO lists they return for the data-type map.
 * SlItemResultFactory takes the rule and entries directly. The support, business and fetch
 * factories get only the table id, so the table must be saved with EntityStore.save before they
 * run. AccDataResultFactory finds a saved accumulator detail by the person id it is given. All
 * objects come from obj, and every item shares the data precision with id 7.
 */
package kd.swc.hsas.business.cal.itemresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * Item-result DTOs of a cal table: salary items (rule order, prorated children, data source),
 * table entries of support, business and fetch items, and accumulators.
 */
class ItemResultJobsTest {

    /**
     * Offsets every id in this class; the other test classes here use 713_000 and 722_000.
     */
    private static final long BASE = 712_000L;

    @Test
    void salaryItemsFollowTheRuleWithProratedRowsAsChildren() {
        DynamicObject rule = obj("hsas_calrule", BASE + 1);
        DynamicObjectCollection ruleItems = rule.getDynamicObjectCollection("calruleitementry");
        // The rule lists BASE + 20 (amount, rounding 0, source "1") before BASE + 10 (number,
        // rounding 1020, source "2"). The results follow this order, not the order of the entries.
        ruleItems.addNew().set("salaryitem", item(BASE + 20, 1020L, 0L));
        ruleItems.get(0).set("datasource", "1");
        ruleItems.addNew().set("salaryitem", item(BASE + 10, 1010L, 1020L));
        ruleItems.get(1).set("datasource", "2");

        DynamicObjectCollection entries = new DynamicObjectCollection();
        // Entries come out of index order. The BASE + 20 rows are index 2 (covered, 4.005) and
        // index 1 (not covered, 6.005). The expected parent is the index-1 row, with the covered
        // row as its child.
        entries.add(slRow(BASE + 31, item(BASE + 10, 1010L, 1020L), 0, false, "numvalue", "2.349"));
        entries.add(slRow(BASE + 33, item(BASE + 20, 1020L, 0L), 2, true, "calamountvalue", "4.005"));
        entries.add(slRow(BASE + 32, item(BASE + 20, 1020L, 0L), 1, false, "calamountvalue", "6.005"));
        Map<Long, Integer> precision = new HashMap<>();
        // Keyed by the data precision id 7 that every item helper sets, so each item gets 2
        // digits. For example, 2.349 with rounding 1020 gives 2.34.
        precision.put(7L, 2);

        SlItemResultFactory factory = new SlItemResultFactory(BASE, false, currency(2), entries, rule, precision,
            null, null, new HashMap<>());
        List<BaseItemResultDTO> results = factory.createItemResultDTOList(dataTypes());

        // One result per rule item; the second amount row is nested as a child, not returned at
        // the top level.
        assertEquals(2, results.size());
        StItemResultDTO amount = (StItemResultDTO) results.get(0);
        assertEquals(BASE + 20, amount.getItemId().longValue());
        // 6.005 with rounding 0 at precision 2 gives 6.01; the child's 4.005 gives 4.01 the same
        // way.
        assertEquals("6.01", amount.getItemResult());
        assertEquals(BASE + 32, amount.getEntryId());
        // Every child row covered by hand: the parent shows the manual source.
        assertEquals("4", amount.getDataSource());
        assertEquals(1, amount.getChildItemResults().size());
        assertEquals("4.01", amount.getChildItemResults().get(0).getItemResult());
        StItemResultDTO number = (StItemResultDTO) results.get(1);
        // Rounding 1020 cuts the digits off.
        assertEquals("2.34", number.getItemResult());
        // Taken from the rule entry's datasource of item BASE + 10, since its one row is not
        // covered.
        assertEquals("2", number.getDataSource());

        // The same factory, switched, returns one more top-level result than before, and that
        // third one carries data source "7".
        factory.setIsCalResult("false");
        List<BaseItemResultDTO> notCalculated = factory.createItemResultDTOList(dataTypes());
        assertEquals(3, notCalculated.size());
        assertEquals("7", ((StItemResultDTO) notCalculated.get(2)).getDataSource());
    }

    @Test
    void proportionIsRoundedToTheItemsProportionScale() {
        DynamicObject rule = obj("hsas_calrule", BASE + 40);
        rule.getDynamicObjectCollection("calruleitementry").addNew().set("salaryitem", item(BASE + 41, 1010L, 0L));
        rule.getDynamicObjectCollection("calruleitementry").get(0).set("datasource", "1");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(slRow(BASE + 42, item(BASE + 41, 1010L, 0L), 0, false, "numvalue", "1"));
        // 0.125 at the proportion scale 2, taken from the last constructor map (item BASE + 41 to
        // 2), gives 0.13, so a half rounds up.
        entries.get(0).set("proportion", new BigDecimal("0.125"));

        SlItemResultFactory factory = new SlItemResultFactory(BASE, true, currency(2), entries, rule,
            Collections.singletonMap(7L, 2), null, null, Collections.singletonMap(BASE + 41, 2));

        assertEquals("0.13", ((StItemResultDTO) factory.createItemResultDTOList(dataTypes()).get(0)).getProportion());
    }

    @Test
    void tableEntriesGiveSupportBusinessAndFetchItems() {
        DynamicObject table = obj("hsas_caltable", BASE + 100);
        DynamicObject sp = table.getDynamicObjectCollection("hsas_calspentry").addNew();
        DynamicObject supportItem = item(BASE + 101, 1020L, 0L);
        // The support item also carries its data type under the key dataType, copied from
        // datatype.
        supportItem.set("dataType", supportItem.get("datatype"));
        sp.set("supportitem", supportItem);
        // 12.345 as an amount at currency precision 2 gives "12.35".
        sp.set("spcalamountvalue", new BigDecimal("12.345"));
        sp.set("spcalblock", "B1");

        DynamicObjectCollection bs = table.getDynamicObjectCollection("hsas_calbsentry");
        DynamicObject bizItem = item(BASE + 102, 1010L, 0L);
        // Scale limit 2 gives 3.789 to 3.78 and 1.111 to 1.11.
        bizItem.set("scalelimit", "2");
        // Index 2 is added before index 1; the business results come back ordered by proration
        // index.
        bsRow(bs.addNew(), bizItem, 2, "3.789");
        bsRow(bs.addNew(), bizItem, 1, "1.111");

        DynamicObjectCollection bc = table.getDynamicObjectCollection("hsas_calbcentry");
        // This row has no fetch item; it still yields a DTO, flagged as an error, so the list
        // keeps both rows.
        bc.addNew().set("bctextvalue", "lost");
        DynamicObject fetch = bc.addNew();
        fetch.set("fetchitem", item(BASE + 103, 1030L, 0L));
        fetch.set("bctextvalue", "ok");
        // The support, business and fetch factories below only get the table id, so this save must
        // come first.
        EntityStore.save(table);

        List<BaseItemResultDTO> support = new SpItemResultFactory(BASE + 100, false, new HashMap<>(), currency(2),
            null, null).createItemResultDTOList(dataTypes());
        assertEquals("12.35", support.get(0).getItemResult());
        assertEquals("B1", support.get(0).getCalBlock());

        List<BaseItemResultDTO> business = new BsItemResultFactory(BASE + 100, true, currency(2))
            .createItemResultDTOList(dataTypes());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(business.get(0).getProrationIndex(),
            business.get(1).getProrationIndex()));
        // Numbers are truncated to the item's scale limit.
        assertEquals(Arrays.asList("1.11", "3.78"), Arrays.asList(business.get(0).getItemResult(),
            business.get(1).getItemResult()));

        List<BaseItemResultDTO> fetchItems = new BcDataResultFactory(BASE + 100, false, currency(2))
            .createItemResultDTOList(dataTypes());
        assertEquals(2, fetchItems.size());
        assertTrue(((OtherItemResultDTO) fetchItems.get(0)).getError());
        assertEquals("ok", fetchItems.get(1).getItemResult());
        // The number comes from the item helper, "item" + id.
        assertEquals("item" + (BASE + 103), ((OtherItemResultDTO) fetchItems.get(1)).getItemNumber());
    }

    @Test
    void accumulatorsKeepTheInitialValueOnceCalculatedUnderStrategyTwo() {
        // The accumulator uses its own precision object with scale 1 instead of the shared id 7.
        DynamicObject acc = item(BASE + 201, 1010L, 1010L);
        DynamicObject precision = obj("hsbs_dataprecision", BASE + 202);
        precision.set("scale", 1);
        acc.set("dataprecision", precision);
        acc.set("updatestrategy", "2");
        DynamicObject accResult = obj("hsas_accresult", BASE + 203);
        accResult.set("acc", acc);
        DynamicObject detail = obj("hsas_accdetails", BASE + 204);
        detail.set("accresult", accResult);
        detail.set("calpersonid", BASE + 205);
        detail.set("initvalue", new BigDecimal("100.04"));
        // ALL_CALED expects 100.04 + 30 = 130.04 at scale 1, shown as "130.0". PARTIAL_CALED
        // expects the initial value alone, 100.04, shown as "100.0".
        detail.set("currentvalue", new BigDecimal("30"));
        EntityStore.save(detail);

        DynamicObject person = obj("hsas_calperson", BASE + 205);
        person.set("calstatus", CalStateEnum.ALL_CALED.getCode());
        // The factory keeps the person object, and changing its calstatus changes the next call's
        // result, so the status is read on each call.
        AccDataResultFactory factory = new AccDataResultFactory(BASE, false, currency(2), BASE + 205, person);
        assertEquals("130.0", factory.createItemResultDTOList(dataTypes()).get(0).getItemResult());

        person.set("calstatus", CalStateEnum.PARTIAL_CALED.getCode());
        assertEquals("100.0", factory.createItemResultDTOList(dataTypes()).get(0).getItemResult());
    }

    /**
     * Maps data type ids to type names; each factory call receives it.
     */
    private static Map<Long, String> dataTypes() {
        Map<Long, String> types = new HashMap<>();
        types.put(1010L, "num");
        types.put(1020L, "amount");
        types.put(1030L, "text");
        return types;
    }

    private static DynamicObject slRow(long id, DynamicObject item, int index, boolean covered, String valueField,
        String value) {
        DynamicObject row = obj("hsas_caltableentry", id);
        row.set("salaryitem", item);
        row.set("slprorationindex", index);
        row.set("resultcover", covered);
        row.set(valueField, new BigDecimal(value));
        return row;
    }

    private static void bsRow(DynamicObject row, DynamicObject bizItem, int index, String value) {
        row.set("bizitem", bizItem);
        row.set("bsprorationindex", index);
        row.set("bsnumvalue", new BigDecimal(value));
    }

    /**
     * Every item shares data precision id 7 and takes its rounding from the given id; the number
     * is "item" + id.
     */
    private static DynamicObject item(long id, long dataTypeId, long roundId) {
        DynamicObject item = obj("hsbs_salaryitem", id);
        item.set("number", "item" + id);
        item.set("name", "Item " + id);
        item.set("datatype", obj("hsbs_datatype", dataTypeId));
        item.set("dataprecision", obj("hsbs_dataprecision", 7L));
        item.set("dataround", obj("hsbs_dataround", roundId));
        return item;
    }

    private static DynamicObject currency(int precision) {
        DynamicObject currency = obj("bd_currency", 1L);
        currency.set("amtprecision", precision);
        return currency;
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        return obj;
    }
}
