package kd.swc.hsas.opplugin.validator.personalbankcardeditbill;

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

/**
 * Personal bank card edit bills (PersonalBankCardEditBillOp): submit, workflow result and
 * discard each take bills in their own statuses.
 */
class PersonalBankCardEditBillValidatorTest {

    @Test
    void submitThenApprovalResultThenDiscard() {
        DynamicObject newCard = bill("BC01", "A", "0", true);
        DynamicObject noCard = bill("BC02", "A", "1", true);
        DynamicObject noEntry = bill("BC03", "A", "0", false);
        SaveServiceHelper.save(new DynamicObject[] {newCard, noCard, noEntry});

        OperationResult submit = run("submit", newCard, noCard, noEntry);
        assertEquals(Arrays.asList("单据BC02：请选择要变更的银行卡。", "单据BC03：请填写银行卡变更信息。"), messages(submit));
        assertEquals("D", EntityStore.find("hsas_perbceditbill", newCard.getPkValue()).getString("billstatus"));

        DynamicObject inApproval = load(newCard);
        assertEquals(Collections.singletonList("单据BC02：不是审批中的单据。"),
            messages(run("wfauditnotpass", noCard, inApproval)));
        assertEquals("E", inApproval.getString("billstatus"));

        DynamicObject approved = bill("BC04", "C", "0", true);
        SaveServiceHelper.save(new DynamicObject[] {approved});
        OperationResult discard = run("discard", approved, noCard);
        assertEquals(Collections.singletonList("单据BC04：已审批通过的单据不能废弃。"), messages(discard));
        assertEquals(Collections.singletonList(noCard.getPkValue()), discard.getSuccessPkIds());
    }

    private static OperationResult run(String operationKey, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operationKey, "hsas_perbceditbill", bills, OperateOption.create());
    }

    private static DynamicObject load(DynamicObject bill) {
        return EntityStore.copy(EntityStore.find("hsas_perbceditbill", bill.getPkValue()), true);
    }

    private static DynamicObject bill(String billNo, String billStatus, String editType, boolean withEntry) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_perbceditbill"));
        bill.set("billno", billNo);
        bill.set("billstatus", billStatus);
        bill.set("edittype", editType);
        if (withEntry) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("modifybankaccount", "6222000011112222");
        }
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
