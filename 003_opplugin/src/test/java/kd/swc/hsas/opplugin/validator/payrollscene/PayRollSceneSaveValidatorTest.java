package kd.swc.hsas.opplugin.validator.payrollscene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The save of payroll scenes (PayRollSceneSaveOp): a border row whose attach condition is
 * required must list business items.
 */
class PayRollSceneSaveValidatorTest {

    @Test
    void requiredAttachConditionNeedsBusinessItems() {
        DynamicObject style = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salarycalcstyle"));
        style.set("name", "monthly");
        style.set("status", "C");
        style.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {style});

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_payrollscene",
            new DynamicObject[] {scene(style, "1"), scene(style, "0")}, OperateOption.create());

        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("薪酬核算边界第1行的附加条件为必填，请选择业务项目。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    private static DynamicObject scene(DynamicObject style, String attachCondition) {
        DynamicObject scene = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payrollscene"));
        DynamicObject border = scene.getDynamicObjectCollection("entryentity").addNew();
        border.set("seq", 1);
        border.set("attachcondition", attachCondition);
        border.set("salarycalcstyle", style);
        return scene;
    }
}
