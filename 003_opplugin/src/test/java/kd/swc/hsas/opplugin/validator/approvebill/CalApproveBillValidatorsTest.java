package kd.swc.hsas.opplugin.validator.approvebill;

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
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * The approve bill's status rules of abandon, delete and submit, and the cal person rules of
 * creating a bill, through their operations.
 */
class CalApproveBillValidatorsTest {

    @Test
    void billStatusDecidesAbandonDeleteAndSubmit() {
        DynamicObject draft = bill("AB01", "A");
        DynamicObject sentBack = bill("AB02", "G");
        DynamicObject approved = bill("AB03", "C");
        DynamicObject toSubmit = bill("AB04", "A");
        SaveServiceHelper.save(new DynamicObject[] {draft, sentBack, approved, toSubmit});

        assertEquals(Collections.singletonList("AB01：只可对审批状态为待重新提交的审批单操作废弃。"),
            messages(run("donothing_abandon", draft, sentBack)));
        assertEquals("F", EntityStore.find("hsas_approvebill", sentBack.getPkValue()).getString("billstatus"));

        assertEquals(Collections.singletonList("AB03：只可对审批状态为暂存或待重新提交的审批单操作提交。"),
            messages(run("submit", approved, toSubmit)));
        assertEquals("B", EntityStore.find("hsas_approvebill", toSubmit.getPkValue()).getString("billstatus"));
        assertEquals(Collections.singletonList("AB03：只能删除暂存的数据。"), messages(run("delete", approved)));

        OperationResult delete = run("delete", draft);
        assertEquals(Collections.emptyList(), messages(delete));
        assertEquals(Collections.singletonList(draft.getPkValue()), delete.getSuccessPkIds());
    }

    @Test
    void createTakesAuditedCalPersonsThatAreNotOnHold() {
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_approvebilltpl"));
        SaveServiceHelper.save(new DynamicObject[] {template});
        DynamicObject notAudited = calPerson("F01", CalStateEnum.ALL_CALED.getCode(), null);
        DynamicObject onHold = calPerson("F02", CalStateEnum.AUDIT.getCode(),
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
        DynamicObject audited = calPerson("F03", CalStateEnum.AUDIT.getCode(), null);
        SaveServiceHelper.save(new DynamicObject[] {notAudited, onHold, audited});

        OperateOption option = OperateOption.create();
        OperationResult noTemplate = OperationServiceHelper.executeOperate("donothing_createapprovebill", "hsas_calperson",
            new DynamicObject[] {audited}, option);
        assertEquals(Collections.singletonList("请选择审批单模板。"), messages(noTemplate));

        option.setVariableValue("approveBillTplId", String.valueOf(template.getPkValue()));
        option.setVariableValue("taskId", "9001");
        option.setVariableValue("orgId", "1");
        option.setVariableValue("pageid", "CalApproveBillValidatorsTest");
        OperationResult result = OperationServiceHelper.executeOperate("donothing_createapprovebill", "hsas_calperson",
            new DynamicObject[] {notAudited, onHold, audited}, option);

        assertEquals(Arrays.asList("编号为F01的档案：核算记录不是已审核或审批不通过状态，不能生成审批单。",
            "编号为F02的档案：核算记录的停缓发状态为停或止，不能生成审批单。"), messages(result));
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
    }

    private static OperationResult run(String operationKey, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operationKey, "hsas_approvebill", bills, OperateOption.create());
    }

    private static DynamicObject bill(String billNo, String billStatus) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_approvebill"));
        bill.set("billno", billNo);
        bill.set("billstatus", billStatus);
        return bill;
    }

    private static DynamicObject calPerson(String fileNumber, String calStatus, String onHoldStatus) {
        DynamicObject salaryFile = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        salaryFile.set("number", fileNumber);
        DynamicObject calPerson = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_calperson"));
        calPerson.set("salaryfile", salaryFile);
        calPerson.set("calstatus", calStatus);
        calPerson.set("onholdstatus", onHoldStatus);
        return calPerson;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
