package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The approval-settings form helpers.
 */
class ApproveSettingJobsTest {

    private static final long BASE = 7_510_000L;

    @Test
    void fieldChoicesAreTheOrgsUsableSalaryItemsTypedByStorageAndTheFixedPersonFields() {
        long org = BASE + 1;
        save(item(BASE + 2, "基本工资", "amount", org, "C", "1"), item(BASE + 3, "备注项", null, org, "C", "1"),
            item(BASE + 4, "停用项", "amount", org, "C", "0"), item(BASE + 5, "他组织项", "amount", BASE + 9, "C", "1"),
            item(BASE + 6, "暂存项", "amount", org, "A", "1"));

        Map<String, String> fields = ApproveSettingHelper.setFieldMap(org);

        assertEquals("amount-item_" + (BASE + 2), fields.get("基本工资"));
        assertEquals("text-item_" + (BASE + 3), fields.get("备注项"));
        assertFalse(fields.containsKey("停用项"));
        assertFalse(fields.containsKey("他组织项"));
        assertFalse(fields.containsKey("暂存项"));
        assertEquals("text-other_salaryfilev.number", fields.get("档案编号"));
    }

    private static DynamicObject item(long id, String name, String storageType, long org, String status, String enable) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryitem");
        item.set("id", id);
        item.set("number", "SI" + id);
        item.set("name", name);
        item.set("status", status);
        item.set("enable", enable);
        item.set("createorg", org);
        item.set("useorg", org);
        if (storageType != null) {
            DynamicObject dataType = BusinessDataServiceHelper.newDynamicObject("hsbs_datatype");
            dataType.set("id", id + 100);
            dataType.set("storagetype", storageType);
            item.set("datatype", dataType);
        }
        return item;
    }

    private static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }
}
