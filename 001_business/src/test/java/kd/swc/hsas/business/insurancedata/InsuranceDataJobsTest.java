/*
 * Tests that `InsuranceDataServiceHelper.dealInsuranceMsg` copies social-insurance results into
 * insurance data and removes them again. Two `hcsi_calperson` results with two item entries each
 * are stored, plus a primary, current `depemp` for the first result's employee only. A type "1"
 * message with both ids should create `hsas_insurancedata` records under the same ids, unused and
 * with the items. A type "2" message should then delete the unused record and keep the one marked
 * used.
 */
package kd.swc.hsas.business.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Receiving and rolling back social-insurance results (InsuranceDataServiceHelper.dealInsuranceMsg),
 * as the insurance message consumer calls it.
 */
class InsuranceDataJobsTest {

    /**
     * All ids here are offsets from this base: 1 to 3 for the people, 9 for the batch, 11 to 12
     * for the results, 21 to 22 for the items and 99 for the log.
     */
    private static final long BASE = 7_960_000L;

    private static final String DATA = "hsas_insurancedata";

    @Test
    void resultsAreSavedWithTheirItemsAndRolledBackUnlessAlreadyUsed() {
        // Only employee `BASE + 1` gets a `depemp`, so only the first result can link to `BASE +
        // 3`.
        DynamicObject depemp = obj("hsas_depemp", BASE + 3, "employee", obj("hsas_employee", BASE + 1),
            "isprimary", Boolean.TRUE, "datastatus", "1", "iscurrentversion", Boolean.TRUE,
            "startdate", date(2024, 1, 1));
        SaveServiceHelper.save(new DynamicObject[] {depemp, result(BASE + 11, BASE + 1), result(BASE + 12, BASE + 2)});

        new InsuranceDataServiceHelper().dealInsuranceMsg(message("1", BASE + 11, BASE + 12));
        DynamicObject saved = load(BASE + 11);
        DynamicObjectCollection items = saved.getDynamicObjectCollection("entryentity");
        assertEquals(BASE + 3, saved.getLong("depemp.id"));
        // The source period date is 10 May, but the saved record is expected to hold 31 May, the
        // month end.
        assertEquals(date(2024, 5, 31), saved.getDate("perioddate"));
        assertEquals("0", saved.getString("usestatus"));
        assertEquals(2, items.size());
        // `compareTo` ignores scale. Index 1 is the entry with seq 2, whose amount is 320.50.
        assertEquals(0, new BigDecimal("320.50").compareTo(items.get(1).getBigDecimal("amountvalue")));

        DynamicObject used = load(BASE + 12);
        // Marking this record used ("1") is what keeps it through the rollback below.
        used.set("usestatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {used});
        new InsuranceDataServiceHelper().dealInsuranceMsg(message("2", BASE + 11, BASE + 12));
        // The unused record is deleted, so `loadSingle` returns null for it.
        assertNull(load(BASE + 11));
        assertEquals(BASE + 12, load(BASE + 12).getLong("id"));
    }

    private static DynamicObject result(long id, long employee) {
        // The employee is set as a bare id. Each result gets a file number of "SI" plus its id,
        // the same period and the same batch.
        DynamicObject result = obj("hcsi_calperson", id, "filenumber", "SI" + id, "employee", employee,
            "sinsurperiodnumber", "2024-05", "perioddate", date(2024, 5, 10), "batchid", BASE + 9);
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (int i = 1; i <= 2; i++) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", i);
            entry.set("insuranceitem", BASE + 20 + i);
            // Entry 1 is 800 and entry 2 is 320.50, each tied to item `BASE + 20 + i`.
            entry.set("amountvalue", new BigDecimal(i == 1 ? "800" : "320.50"));
            entry.set("isnull", Boolean.FALSE);
        }
        return result;
    }

    /**
     * `type` chooses the action, "1" to save and "2" to roll back. `ids` lists the results and
     * `logId` is fixed.
     */
    private static Map<String, Object> message(String type, Long... ids) {
        Map<String, Object> message = new HashMap<>(4);
        message.put("type", type);
        message.put("ids", Arrays.asList(ids));
        message.put("logId", BASE + 99);
        return message;
    }

    private static DynamicObject obj(String entity, long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, DATA);
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
