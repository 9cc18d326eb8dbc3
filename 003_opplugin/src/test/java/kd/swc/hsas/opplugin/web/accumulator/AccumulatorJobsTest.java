/*
 * Runs save, submit and audit of hsas_accumulator and the save of hsas_accresult, then reads the
 * results back from EntityStore. The accumulator save renames a stored accumulator, gives a new
 * one a unique code built from its number, and rewrites the stored formula's references. Submit
 * and audit receive only a pk, so they act on the stored row. The result save rounds the value and
 * its adjustment rows by the accumulator's precision and rounding, and fills a missing person
 * index from the employee's person.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The accumulator operations (hsas_accumulator) and the save of accumulation results
 * (hsas_accresult) as operations.txt registers them, run through the operation pipeline.
 */
class AccumulatorJobsTest {

    private static final long BASE = 7_820_000L;

    private static final String ACC = "hsas_accumulator";

    @Test
    void saveSetsTheUniqueCodeAndRenamesTheAccumulatorInFormulas() {
        // stored is saved first, so the save below hits an existing row with the same id and
        // number under a new name.
        DynamicObject stored = accumulator(BASE + 1, "ACJ01", "累计应发");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        DynamicObject formula = obj("hsas_formula", BASE + 2, "originalexp",
            "AC[累计应发]+ac【累计应发】+AC[累计扣款]+SL[累计应发]+BAC[累计应发]");
        SaveServiceHelper.save(new DynamicObject[] {formula});
        DynamicObject renamed = accumulator(BASE + 1, "ACJ01", "累计实发");
        // Id 0 leaves the id unset, so fresh is saved as a new row.
        DynamicObject fresh = accumulator(0L, "ACJ02", "累计奖金");

        OperationResult result = run("save", renamed, fresh);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("累计实发", EntityStore.find(ACC, BASE + 1).getString("name"));
        // The unique code is "AC_" plus the number, so ACJ02 gives AC_ACJ02. In the formula check
        // that follows, AC[ and ac【 are both renamed, so case and bracket style do not matter,
        // while AC[累计扣款] keeps its text because it names another accumulator.
        assertEquals("AC_ACJ02", EntityStore.find(ACC, fresh.getPkValue()).getString("uniquecode"));
        // Only accumulator references are renamed, not another element type or a longer prefix.
        assertEquals("AC[累计实发]+ac【累计实发】+AC[累计扣款]+SL[累计应发]+BAC[累计应发]",
            EntityStore.find("hsas_formula", BASE + 2).getString("originalexp"));
    }

    @Test
    void submitRebuildsTheUniqueCodeFromTheNumber() {
        DynamicObject draft = accumulator(BASE + 11, "ACJ11", "累计补贴");
        // The stale code AC_OLD is saved with status A; submit, given only the pk, replaces it
        // with AC_ACJ11.
        draft.set("uniquecode", "AC_OLD");
        draft.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {draft});

        OperationResult result = OperationServiceHelper.executeOperate("submit", ACC, new Object[] {BASE + 11},
            OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject submitted = EntityStore.find(ACC, BASE + 11);
        assertEquals("B", submitted.getString("status"));
        assertEquals("AC_ACJ11", submitted.getString("uniquecode"));
    }

    @Test
    void auditEnablesTheStoredAccumulator() {
        DynamicObject submitted = accumulator(BASE + 21, "ACJ21", "累计津贴");
        submitted.set("status", "B");
        // The stored status B and enable "0" are what audit turns into C and "1".
        submitted.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {submitted});

        OperationResult result = OperationServiceHelper.executeOperate("audit", ACC, new Object[] {BASE + 21},
            OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("C", EntityStore.find(ACC, BASE + 21).getString("status"));
        assertEquals("1", EntityStore.find(ACC, BASE + 21).getString("enable"));
    }

    @Test
    void accResultSaveRoundsByTheAccumulatorAndFillsTheMissingPersonIndex() {
        // A precision row with scale 1 and a person with person index 7820033 are stored first;
        // the result whose index is 0 ends with 7820033, since its employee's person has the same
        // id 7820032.
        SaveServiceHelper.save(new DynamicObject[] {obj("hsbs_dataprecision", BASE + 31, "scale", 1)});
        SaveServiceHelper.save(new DynamicObject[] {obj("hsas_personhr", BASE + 32, "personindexid", BASE + 33)});
        DynamicObject acc = obj(ACC, BASE + 34, "datatype", obj("hsbs_datatype", 1010L, "name", "数值"));
        acc.set("dataprecision", obj("hsbs_dataprecision", BASE + 31, "scale", 1));
        // 1020: round down
        acc.set("dataround", obj("hsbs_dataround", 1020L, "name", "舍去"));
        // With scale 1 and rounding 1020, 12.39 becomes 12.3, 7.39 becomes 7.3 and 3.05 becomes
        // 3.0, where half-up would give 12.4, 7.4 and 3.1. The adjustment 5 is expected as 5.0
        // because BigDecimal.equals compares scale, so that check also shows the scale is set.
        DynamicObject withoutIndex = accResult(acc, new BigDecimal("12.39"), 0L);
        DynamicObjectCollection adjustRows = withoutIndex.getDynamicObjectCollection("adjustentry");
        adjustRows.addNew().set("adjustamount", new BigDecimal("5"));
        adjustRows.addNew().set("adjustamount", new BigDecimal("7.39"));
        DynamicObject withIndex = accResult(acc, new BigDecimal("3.05"), BASE + 35);

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_accresult",
            new DynamicObject[] {withoutIndex, withIndex}, OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject saved = EntityStore.find("hsas_accresult", withoutIndex.getPkValue());
        assertEquals(new BigDecimal("12.3"), saved.getBigDecimal("resultvalue"));
        DynamicObjectCollection savedRows = saved.getDynamicObjectCollection("adjustentry");
        assertEquals(new BigDecimal("5.0"), savedRows.get(0).getBigDecimal("adjustamount"));
        assertEquals(new BigDecimal("7.3"), savedRows.get(1).getBigDecimal("adjustamount"));
        // The result that came in with index 0 now has the stored person's index, while the one
        // below keeps its own 7820035.
        assertEquals(BASE + 33, saved.getLong("personindexid"));
        DynamicObject kept = EntityStore.find("hsas_accresult", withIndex.getPkValue());
        assertEquals(new BigDecimal("3.0"), kept.getBigDecimal("resultvalue"));
        assertEquals(BASE + 35, kept.getLong("personindexid"));
    }

    private static OperationResult run(String operationKey, DynamicObject... accumulators) {
        return OperationServiceHelper.executeOperate(operationKey, ACC, accumulators, OperateOption.create());
    }

    /**
     * Every accumulator built here gets one member row for the same salary item id, with a start
     * date.
     */
    private static DynamicObject accumulator(long id, String number, String name) {
        DynamicObject accumulator = obj(ACC, id, "number", number);
        accumulator.set("name", name);
        DynamicObject member = accumulator.getDynamicObjectCollection("accmemberentry").addNew();
        member.set("salaryitem", obj("hsbs_salaryitem", BASE + 99, "name", "基本工资"));
        member.set("accmemstartdate", date(2024, 1, 1));
        return accumulator;
    }

    /**
     * Builds an unsaved result with no id; its employee 7820036 refers to person 7820032, and a
     * personIndexId of 0 is set as given, to be filled by the save.
     */
    private static DynamicObject accResult(DynamicObject acc, BigDecimal value, long personIndexId) {
        DynamicObject employee = obj("hsas_employee", BASE + 36, "person", obj("hsas_personhr", BASE + 32, "name", "张三"));
        DynamicObject accResult = obj("hsas_accresult", 0L, "acc", acc);
        accResult.set("employee", employee);
        accResult.set("resultvalue", value);
        accResult.set("personindexid", personIndexId);
        return accResult;
    }

    /**
     * When id is 0 no id is set, so the save assigns one; exactly one further field is set.
     */
    private static DynamicObject obj(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        if (id != 0L) {
            obj.set("id", id);
        }
        obj.set(field, value);
        return obj;
    }

    /**
     * Calendar months start at 0, so month - 1 turns month 1 into January.
     */
    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
