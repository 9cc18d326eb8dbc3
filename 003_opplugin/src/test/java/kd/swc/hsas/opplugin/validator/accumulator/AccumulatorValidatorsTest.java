/*
 * Drives the real save, submit, audit and delete operations of hsas_accumulator and asserts the
 * messages and outcomes. Data the validators look up in the store is saved first with
 * SaveServiceHelper, which skips the operations; the entities under test are then passed to the
 * operation through the run helper. Messages are compared in the order the result lists them.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Save, submit, audit and delete of hsas_accumulator through their operations.
 */
class AccumulatorValidatorsTest {

    @Test
    void saveRefusesAUniqueCodeOfAnotherAccumulator() {
        // This stored accumulator is saved directly with its unique code already set, so the clash
        // exists before the operation runs.
        DynamicObject stored = accumulator("ACV01", "A");
        stored.set("uniquecode", "AC_ACV01");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        // A new entity with the same number as the stored one; its derived code would equal the
        // stored code.
        DynamicObject clash = accumulator("ACV01", "A");
        DynamicObject fresh = accumulator("ACV02", "A");

        OperationResult result = run("save", clash, fresh);

        assertEquals(Collections.singletonList("编码“ACV01”已被其他累加器使用，请修改编码。"), messages(result));
        assertEquals(Collections.singletonList(fresh.getPkValue()), result.getSuccessPkIds());
        // Worked number: the save derives the unique code as "AC_" plus the number, so ACV02
        // becomes AC_ACV02.
        assertEquals("AC_ACV02", fresh.getString("uniquecode"));
    }

    @Test
    void submitChecksMembersAndAuditNeedsSubmitted() {
        DynamicObject overlapping = accumulator("ACV11", "A");
        // January 1 to June 30 and June 1 with no end overlap in June, so row 2 is reported.
        member(overlapping, "M1", "2024-01-01", "2024-06-30");
        member(overlapping, "M1", "2024-06-01", null);
        DynamicObject valid = accumulator("ACV12", "A");
        // Ending May 31 and starting June 1 leaves no overlap, so this accumulator is submitted.
        member(valid, "M1", "2024-01-01", "2024-05-31");
        member(valid, "M1", "2024-06-01", null);

        OperationResult submit = run("submit", overlapping, valid);
        assertEquals(Collections.singletonList("累加器成员第2行与同一成员的其他行生效期间重叠。"), messages(submit));
        // A successful submit moves the status from A to B on the passed entity.
        assertEquals("B", valid.getString("status"));

        DynamicObject draft = accumulator("ACV13", "A");
        member(draft, "M1", "2024-01-01", null);
        // A draft (status A) is refused by audit, which needs a submitted accumulator.
        OperationResult audit = run("audit", draft);
        assertEquals(Collections.singletonList("累加器ACV13：只有已提交的数据才允许审核。"), messages(audit));
    }

    @Test
    void deleteRefusesEnabledOrUsedAccumulators() {
        // An audited accumulator that is enabled, refused on delete by the enable rule.
        DynamicObject enabled = accumulator("ACV21", "C");
        enabled.set("enable", "1");
        DynamicObject used = accumulator("ACV22", "A");
        DynamicObject unused = accumulator("ACV23", "A");
        // The three are stored so delete finds them, and the result saved next makes ACV22 used.
        SaveServiceHelper.save(new DynamicObject[] {enabled, used, unused});
        DynamicObject accResult = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_accresult"));
        accResult.set("acc", used);
        SaveServiceHelper.save(new DynamicObject[] {accResult});

        OperationResult result = run("delete", enabled, used, unused);

        // One message per refused accumulator, in the order they were passed.
        assertEquals(Arrays.asList("累加器ACV21已启用，不能删除。", "累加器ACV22已有累加结果，不能删除。"), messages(result));
        // Only the unused one is actually deleted, so looking it up returns null.
        assertNull(EntityStore.find("hsas_accumulator", unused.getPkValue()));
    }

    private static OperationResult run(String operationKey, DynamicObject... accumulators) {
        return OperationServiceHelper.executeOperate(operationKey, "hsas_accumulator", accumulators, OperateOption.create());
    }

    /**
     * Builds an unsaved accumulator whose name equals its number, so the messages show the number.
     */
    private static DynamicObject accumulator(String number, String status) {
        DynamicObject accumulator = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_accumulator"));
        accumulator.set("number", number);
        accumulator.set("name", number);
        accumulator.set("status", status);
        return accumulator;
    }

    private static void member(DynamicObject accumulator, String uniqueCode, String startDate, String endDate) {
        DynamicObject salaryItem = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_salaryitem"));
        // Every member refers to the same salary item id 101; only the unique code and dates tell
        // the rows apart.
        salaryItem.set("id", 101L);
        DynamicObject member = accumulator.getDynamicObjectCollection("accmemberentry").addNew();
        member.set("salaryitem", salaryItem);
        member.set("memuniquecode", uniqueCode);
        member.set("accmemstartdate", date(startDate));
        member.set("accmemenddate", date(endDate));
    }

    private static Date date(String text) {
        try {
            // A null text gives a null date, used for a member with no end date.
            return text == null ? null : SWCDateTimeUtils.parseDate(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            // The checked parse exception is wrapped so the helpers can be called without a throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Collects the messages in the order the result lists them, so the assertions can compare
     * whole lists.
     */
    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
