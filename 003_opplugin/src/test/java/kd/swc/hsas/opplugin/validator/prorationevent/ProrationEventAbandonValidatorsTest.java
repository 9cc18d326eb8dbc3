package kd.swc.hsas.opplugin.validator.prorationevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Abandoning proration events (ProrationEventAbandonOp): abandoned or referenced events stay.
 */
class ProrationEventAbandonValidatorsTest {

    @Test
    void abandonedOrReferencedEventsAreRefused() {
        DynamicObject abandoned = event("2", "1");
        DynamicObject referenced = event("1", "2");
        DynamicObject free = event("1", "1");
        SaveServiceHelper.save(new DynamicObject[] {abandoned, referenced, free});

        OperationResult result = OperationServiceHelper.executeOperate("donothing_abandon", "hsas_prorationevent",
            new DynamicObject[] {abandoned, referenced, free}, OperateOption.create());

        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        assertEquals(Arrays.asList("数据已废弃，不能重复废弃。", "已引用的数据不允许废弃。"), messages);
        assertEquals("2", EntityStore.find("hsas_prorationevent", free.getPkValue()).getString("eventstatus"));
        assertEquals("1", EntityStore.find("hsas_prorationevent", referenced.getPkValue()).getString("eventstatus"));
    }

    private static DynamicObject event(String eventStatus, String referenceStatus) {
        DynamicObject event = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_prorationevent"));
        event.set("eventstatus", eventStatus);
        event.set("referencestatus", referenceStatus);
        return event;
    }
}
