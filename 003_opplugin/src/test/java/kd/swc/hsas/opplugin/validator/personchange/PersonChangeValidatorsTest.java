package kd.swc.hsas.opplugin.validator.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Abandoning person changes, generating their proration events, and generating person changes
 * from failed change log rows.
 */
class PersonChangeValidatorsTest {

    @Test
    void abandonedOrGeneratedChangesAreRefused() {
        DynamicObject abandoned = change("PC01", "0", "0");
        DynamicObject generated = change("PC02", "1", "1");
        DynamicObject active = change("PC03", "1", "0");
        SaveServiceHelper.save(new DynamicObject[] {abandoned, generated, active});

        OperationResult generate = run("donothing_genproration", "hsas_personchange", abandoned, generated, active);
        assertEquals(Arrays.asList("PC01：该数据已废弃。", "PC02：已生成调薪事件，不能重复生成。"), messages(generate));
        assertEquals(Collections.singletonList(active.getPkValue()), generate.getSuccessPkIds());

        OperationResult abandon = run("donothing_abandon", "hsas_personchange", abandoned, active);
        assertEquals(Collections.singletonList("PC01：该数据已废弃。"), messages(abandon));
        assertEquals("0", active.getString("status"));
    }

    @Test
    void onlyFailedLogRowsAreGeneratedAgain() {
        DynamicObject generating = log("BDC01", "2");
        DynamicObject failed = log("BDC02", "0");
        SaveServiceHelper.save(new DynamicObject[] {generating, failed});

        OperationResult result = run("donothing_generate", "hsas_personchangelog", generating, failed);

        assertEquals(Collections.singletonList("BDC01：正在生成人员变动记录，请稍后再试。"), messages(result));
        assertEquals(Collections.singletonList(failed.getPkValue()), result.getSuccessPkIds());
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(operationKey, entity, data, OperateOption.create());
    }

    private static DynamicObject change(String number, String status, String generatedStatus) {
        DynamicObject change = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_personchange"));
        change.set("number", number);
        change.set("status", status);
        change.set("generatedstatus", generatedStatus);
        return change;
    }

    private static DynamicObject log(String bizDataCode, String status) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_personchangelog"));
        log.set("bizdatacode", bizDataCode);
        log.set("status", status);
        return log;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
