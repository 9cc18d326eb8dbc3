/*
 * Runs submit, wfauditnotpass, discard and wfauditpass on hsas_perbceditbill bills saved first
 * through SaveServiceHelper. The first test submits bills, rejects the submitted one after
 * reloading it from the store, and discards against an approved bill. The second stores a pay
 * account rule and two salary files, approves card bills with swc.perbankcard.updatesetting set,
 * and then reads back the cards in hrpi_perbankcard and the hsas_paysetting rows of each file.
 */
package kd.swc.hsas.opplugin.validator.personalbankcardeditbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Personal bank card edit bills (PersonalBankCardEditBillOp): submit, workflow result and
 * discard each take bills in their own statuses.
 */
class PersonalBankCardEditBillValidatorTest {

    @Test
    void submitThenApprovalResultThenDiscard() {
        // newCard is a status-A edit of type "0" with an entry; noCard is type "1" with an entry
        // but no perbankcard, and noEntry has no entry row, so each submit rule is hit once.
        DynamicObject newCard = bill("BC01", "A", "0", true);
        DynamicObject noCard = bill("BC02", "A", "1", true);
        DynamicObject noEntry = bill("BC03", "A", "0", false);
        SaveServiceHelper.save(new DynamicObject[] {newCard, noCard, noEntry});

        OperationResult submit = run("submit", newCard, noCard, noEntry);
        assertEquals(Arrays.asList("单据BC02：请选择要变更的银行卡。", "单据BC03：请填写银行卡变更信息。"), messages(submit));
        assertEquals("D", EntityStore.find("hsas_perbceditbill", newCard.getPkValue()).getString("billstatus"));

        // load takes the stored row, which submit left in D, rather than the object built here;
        // the rejection then sets E on that same object, and the check below reads it from there.
        DynamicObject inApproval = load(newCard);
        assertEquals(Collections.singletonList("单据BC02：不是审批中的单据。"),
            messages(run("wfauditnotpass", noCard, inApproval)));
        assertEquals("E", inApproval.getString("billstatus"));

        DynamicObject approved = bill("BC04", "C", "0", true);
        SaveServiceHelper.save(new DynamicObject[] {approved});
        // approved has status C and is refused; noCard is still in A after its failed submit and
        // rejection, and it is discarded.
        OperationResult discard = run("discard", approved, noCard);
        assertEquals(Collections.singletonList("单据BC04：已审批通过的单据不能废弃。"), messages(discard));
        assertEquals(Collections.singletonList(noCard.getPkValue()), discard.getSuccessPkIds());
    }

    /**
     * 开启同步后，审批通过的单据写入银行卡，并按发放账户配置重建其人员的发放设置：新卡与改后的卡
     * 都按用途匹配规则；用途不符的卡不写发放设置，卡号为空的单据只记信息。
     */
    @Test
    void approvalWithSettingUpdateWritesPaySettingsWithTheNewAndTheChangedCard() {
        // The rule is audited, enabled and current, for org 81 and country 86, with one entry
        // whose bank purpose is id 7; the salary files below use the same org 81 and payroll
        // region 86.
        DynamicObject payType = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_paytype"));
        payType.set("paycategory", 1010L);
        DynamicObject payRule = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payaccountcfg"));
        setAll(payRule, "status", "C", "enable", "1", "iscurrentversion", "1", "useorg", 81L, "country", 86L);
        setAll(payRule.getDynamicObjectCollection("opentryentity").addNew(), "opsalaryitem", "0", "oppaycurrency", "0",
            "oppaytype", payType, "opbankpurpose", "1", "opbankpurposedata", 7L, "oppayrollacrelation", "0");
        DynamicObject fileA = salaryFile(811L);
        DynamicObject fileB = salaryFile(812L);
        SaveServiceHelper.save(new DynamicObject[] {payRule, fileA, fileB});
        DynamicObject newCardA = cardBill(811L, "0", 7L, null);
        DynamicObject newCardB = cardBill(812L, "0", 8L, null);
        // noNumber gets an empty account number, so its card is not written; the test reads the
        // reason from the stored bill's failmsg.
        DynamicObject noNumber = cardBill(813L, "0", 7L, null);
        noNumber.getDynamicObjectCollection("entryentity").get(0).set("modifybankaccount", "");
        SaveServiceHelper.save(new DynamicObject[] {newCardA, newCardB, noNumber});

        // The switch is a system property; finally clears it so other tests run without it.
        System.setProperty("swc.perbankcard.updatesetting", "true");
        try {
            run("wfauditpass", newCardA, newCardB, noNumber);
            DynamicObject cardA = card(811L);
            // File A's single pay-setting entry holds the new card of person 811, whose purpose 7
            // matches the rule.
            assertEquals(Collections.singletonList(cardA.getLong("id")), paySettingCards(fileA));
            // 用途 8 不符合规则的用途 7：没有可用的卡，不写发放设置
            assertEquals(Collections.emptyList(), paySettingCards(fileB));
            assertEquals("更新银行卡失败: 银行卡号、账户名称、开户银行和人员不能为空。",
                EntityStore.find("hsas_perbceditbill", noNumber.getPkValue()).getString("failmsg"));

            // The change bill has type "1" and points at the card already written for person 812,
            // now with purpose 7; after approval its failmsg stays null and file B's pay setting
            // lists that card's id.
            DynamicObject changeCardB = cardBill(812L, "1", 7L, card(812L));
            SaveServiceHelper.save(new DynamicObject[] {changeCardB});
            run("wfauditpass", changeCardB);
            assertNull(EntityStore.find("hsas_perbceditbill", changeCardB.getPkValue()).getString("failmsg"));
            assertEquals(Collections.singletonList(card(812L).getLong("id")), paySettingCards(fileB));
        } finally {
            System.clearProperty("swc.perbankcard.updatesetting");
        }
    }

    private static DynamicObject salaryFile(long personId) {
        DynamicObject salaryFile = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        setAll(salaryFile, "number", "SF" + personId, "status", "C", "iscurrentversion", "1", "person", personId,
            "org", 81L, "payrollregion", 86L);
        return salaryFile;
    }

    /**
     * Builds an in-approval (status D) bill numbered "BC" + person + edit type, e.g. BC8110 for
     * person 811 and type "0". It has employee person+100, bank 3, receiver "P" + person and one
     * purpose row; card is null for a new card.
     */
    private static DynamicObject cardBill(long personId, String editType, long purposeId, DynamicObject card) {
        DynamicObject bill = bill("BC" + personId + editType, "D", editType, true);
        setAll(bill, "person", personId, "employee", personId + 100);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        setAll(entry, "modifyreceivername", "P" + personId, "modifybank", 3L, "perbankcard", card);
        entry.getDynamicObjectCollection("modifycardpurposemul").addNew().set("fbasedataid_id", purposeId);
        return bill;
    }

    /**
     * Returns the first card whose person equals the id; if there is no card, the [0] index
     * throws.
     */
    private static DynamicObject card(long personId) {
        return BusinessDataServiceHelper.load("hrpi_perbankcard", "id,boid,number",
            new QFilter[] {new QFilter("person", "=", personId)})[0];
    }

    /**
     * Scans every stored pay setting, keeps those of the file's id and flattens their entry rows
     * to card ids, so a file with no pay setting gives an empty list.
     */
    private static List<Long> paySettingCards(DynamicObject salaryFile) {
        return EntityStore.list("hsas_paysetting").stream()
            .filter(paySetting -> paySetting.getLong("salaryfile.id") == salaryFile.getLong("id"))
            .flatMap(paySetting -> paySetting.getDynamicObjectCollection("entryentity").stream())
            .map(entry -> entry.getLong("perbankcard.id")).collect(Collectors.toList());
    }

    /**
     * Takes alternating names and values; each name must be a String, and an odd count reads past
     * the end of the array.
     */
    private static void setAll(DynamicObject object, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private static OperationResult run(String operationKey, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operationKey, "hsas_perbceditbill", bills, OperateOption.create());
    }

    private static DynamicObject load(DynamicObject bill) {
        return EntityStore.copy(EntityStore.find("hsas_perbceditbill", bill.getPkValue()), true);
    }

    /**
     * Builds an unsaved bill; withEntry adds one entry row with a fixed account number, which
     * noNumber later clears.
     */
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
