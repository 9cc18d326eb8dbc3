/*
 * Runs each hsas_onholdbill operation over bills first saved through SaveServiceHelper. For each
 * case it checks that a bill in an allowed status passes, while one in a refused status gets a
 * message naming the person and the employee number. assertStatusRule covers one allowed and one
 * refused status per operation key. The second test covers the start-date check of submit and the
 * message-status check of resend. Every bill comes from bill with the same person, employee and
 * salary file ids, and run sends the batch with a fixed pageId in the option.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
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
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * The on-hold bill operations check the stored on-hold status (and message status for resend).
 */
class OnHoldBillValidatorsTest {

    @Test
    void eachOperationTakesBillsInItsStatusesOnly() {
        // Each call pairs an operation with one status it takes and one it refuses; for example
        // donothing_stoppay takes STATUS_TOPAY and refuses STATUS_STOPPAY. Statuses not listed for
        // a key are not checked here.
        assertStatusRule("submit", OnHoldStatusEnum.STATUS_SAVE, OnHoldStatusEnum.STATUS_ONHOLD,
            "张三(E01)：停缓发状态为缓发，无法提交。");
        assertStatusRule("donothing_release", OnHoldStatusEnum.STATUS_ONHOLD, OnHoldStatusEnum.STATUS_SAVE,
            "张三(E01)：停缓发状态为暂存，不能解薪。");
        assertStatusRule("donothing_stoppay", OnHoldStatusEnum.STATUS_TOPAY, OnHoldStatusEnum.STATUS_STOPPAY,
            "张三(E01)：停缓发状态为停发，不能终止发放。");
        assertStatusRule("donothing_undo", OnHoldStatusEnum.STATUS_STOPPAY, OnHoldStatusEnum.STATUS_ONHOLD,
            "张三(E01)：停缓发状态为缓发，不能撤销。");
        assertStatusRule("delete", OnHoldStatusEnum.STATUS_SAVE, OnHoldStatusEnum.STATUS_RELEASE,
            "张三(E01)：停缓发状态为解薪，只能删除暂存的数据。");
    }

    @Test
    void submitNeedsAStartDateAndResendAFailedMessage() {
        // Start date is cleared after bill sets it, so only the start-date rule can refuse this
        // draft; sent is on hold with msgstatus "1", which resend refuses, while the other tests
        // use "0".
        DynamicObject noStartDate = bill(OnHoldStatusEnum.STATUS_SAVE, "0");
        noStartDate.set("startdate", null);
        DynamicObject sent = bill(OnHoldStatusEnum.STATUS_ONHOLD, "1");
        SaveServiceHelper.save(new DynamicObject[] {noStartDate, sent});

        assertEquals(Collections.singletonList("张三(E01)：请填写停缓发开始日期。"), messages(run("submit", noStartDate)));
        assertEquals(Collections.singletonList("张三(E01)：只能重发发送失败的消息。"),
            messages(run("donothing_resendmsg", sent)));
    }

    private static void assertStatusRule(String operationKey, OnHoldStatusEnum allowed, OnHoldStatusEnum refused,
            String message) {
        // Both bills are saved before the run so the stored rows carry the statuses; failing goes
        // first in the batch, so the single message and the single success pk also show that its
        // refusal does not stop the passing bill.
        DynamicObject passing = bill(allowed, "0");
        DynamicObject failing = bill(refused, "0");
        SaveServiceHelper.save(new DynamicObject[] {passing, failing});

        OperationResult result = run(operationKey, failing, passing);

        assertEquals(Collections.singletonList(message), messages(result), operationKey);
        assertEquals(Collections.singletonList(passing.getPkValue()), result.getSuccessPkIds(), operationKey);
        // For delete, the passing bill must also be gone from the store, not only listed as a
        // success.
        if ("delete".equals(operationKey)) {
            assertNull(EntityStore.find("hsas_onholdbill", passing.getPkValue()));
        }
    }

    private static OperationResult run(String operationKey, DynamicObject... bills) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", "OnHoldBillValidatorsTest");
        return OperationServiceHelper.executeOperate(operationKey, "hsas_onholdbill", bills, option);
    }

    /**
     * Builds an unsaved bill with a start date of now, for person 501 reached through employee 502
     * (number E01) and salary file 503; every bill shares these, so each message starts with the
     * person name followed by (E01).
     */
    private static DynamicObject bill(OnHoldStatusEnum status, String msgStatus) {
        DynamicObject person = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_person"));
        person.set("id", 501L);
        person.set("name", "张三");
        DynamicObject employee = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_personhr"));
        employee.set("id", 502L);
        employee.set("empnumber", "E01");
        employee.set("person", person);
        DynamicObject salaryFile = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        salaryFile.set("id", 503L);
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_onholdbill"));
        bill.set("status", status.getCode());
        bill.set("msgstatus", msgStatus);
        bill.set("person", employee);
        bill.set("salaryfile", salaryFile);
        bill.set("startdate", new Date());
        return bill;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
