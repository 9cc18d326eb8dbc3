package kd.swc.hsas.opplugin.validator.cal.task;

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
 * Enabling new-style payroll task templates (CalTaskNewTemplateEnableOp): a task name part is
 * required, and a payroll group and scene take one enabled template only.
 */
class CalTaskNewTplOpValidatorTest {

    @Test
    void enableNeedsANameAndAFreePayrollGroupAndScene() {
        DynamicObject enabled = template("CT01", "Pay", 301L, 401L);
        enabled.set("status", "C");
        enabled.set("enable", "1");
        DynamicObject sameScene = template("CT02", "Pay", 301L, 401L);
        DynamicObject noName = template("CT03", null, 301L, 402L);
        DynamicObject otherScene = template("CT04", "Pay", 301L, 402L);
        SaveServiceHelper.save(new DynamicObject[] {enabled, sameScene, noName, otherScene});

        OperationResult result = OperationServiceHelper.executeOperate("enable", "hsas_caltasknewtpl",
            new DynamicObject[] {sameScene, noName, otherScene}, OperateOption.create());

        assertEquals(Arrays.asList("编码为CT02的核算任务模板：该薪资核算组和算薪场景已有启用的核算任务模板CT01。",
            "编码为CT03的核算任务模板：请设置核算任务名称的前缀、主体或后缀。"), messages(result));
        assertEquals(Collections.singletonList(otherScene.getPkValue()), result.getSuccessPkIds());
        assertEquals("1", otherScene.getString("enable"));
    }

    private static DynamicObject template(String number, String nameBody, long payrollGrpId, long payrollSceneId) {
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_caltasknewtpl"));
        template.set("number", number);
        template.set("namebody", nameBody);
        template.set("payrollgrp", ref("hsas_payrollgrp", payrollGrpId));
        template.set("payrollscene", ref("hsas_payrollscene", payrollSceneId));
        return template;
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
