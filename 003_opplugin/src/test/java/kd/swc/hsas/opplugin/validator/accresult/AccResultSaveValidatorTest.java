/*
 * Runs the real save operation of hsas_accresult on two in-memory results in one batch. Only the
 * one with a currency passes, and the test checks the refusal message, which entity was saved, and
 * how its value was rounded.
 */
package kd.swc.hsas.opplugin.validator.accresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The save of hsas_accresult (AccResultSaveOp): a monetary accumulator's value needs a currency,
 * whose precision the save rounds to.
 */
class AccResultSaveValidatorTest {

    @Test
    void monetaryValueNeedsCurrency() {
        // Both results share the same accumulator, employee and value and differ only in currency;
        // the currency of the second has amount precision 2.
        DynamicObject withoutCurrency = accResult(null);
        DynamicObject withCurrency = accResult(ref("bd_currency", 7L, "amtprecision", 2));

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_accresult",
            new DynamicObject[] {withoutCurrency, withCurrency}, OperateOption.create());

        // One refused entity is enough to make the batch not succeed, while the other entity is
        // still saved.
        assertFalse(result.isSuccess());
        assertEquals("货币型累加器的累加值请填写币别。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Only the result with a currency appears among the saved ids.
        assertEquals(Collections.singletonList(withCurrency.getPkValue()), result.getSuccessPkIds());
        // Worked number: 12.345 rounded to the currency precision 2 is 12.35, written back into
        // the same in-memory entity.
        assertEquals(new BigDecimal("12.35"), withCurrency.getBigDecimal("resultvalue"));
    }

    private static DynamicObject accResult(DynamicObject currency) {
        // The accumulator's data type reference, named money, is what gives the test its monetary
        // accumulator.
        DynamicObject acc = ref("hsas_accumulator", 11L, "datatype", ref("hsbs_datatype", 1020L, "name", "money"));
        DynamicObject employee = ref("hsas_personhr", 21L, "person", ref("hrpi_person", 31L, "personindexid", 41L));
        DynamicObject accResult = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_accresult"));
        accResult.set("acc", acc);
        accResult.set("employee", employee);
        accResult.set("currency", currency);
        accResult.set("resultvalue", new BigDecimal("12.345"));
        accResult.set("personindexid", 41L);
        return accResult;
    }

    /**
     * Builds an unsaved entity of the given type holding only an id and one field, enough to act
     * as a reference.
     */
    private static DynamicObject ref(String entity, long id, String field, Object value) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        ref.set(field, value);
        return ref;
    }
}
