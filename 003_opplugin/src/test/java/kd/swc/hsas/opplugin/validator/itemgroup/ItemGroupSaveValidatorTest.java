/*
 * Saves two item groups in one batch through the save operation and checks that only the group
 * with a row in slitemtypeentry passes. The empty group, with no item row and no item-type row,
 * produces the single error message. The other group's item-type row is left blank and still
 * passes, so the check counts rows, not their content.
 */
package kd.swc.hsas.opplugin.validator.itemgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The save of salary item groups (ItemGroupSaveOp) needs an item or an item type.
 */
class ItemGroupSaveValidatorTest {

    @Test
    void groupNeedsAnItemOrAnItemType() {
        DynamicObject empty = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_itemgroup"));
        DynamicObject withType = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_itemgroup"));
        withType.getDynamicObjectCollection("slitemtypeentry").addNew();

        OperationResult result = OperationServiceHelper.executeOperate("save", "hsas_itemgroup",
            new DynamicObject[] {empty, withType}, OperateOption.create());

        // The first info belongs to the empty group, and the size check below shows that withType
        // produces none.
        assertEquals("请添加薪酬项目或薪酬项目类型。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(Collections.singletonList(withType.getPkValue()), result.getSuccessPkIds());
    }
}
