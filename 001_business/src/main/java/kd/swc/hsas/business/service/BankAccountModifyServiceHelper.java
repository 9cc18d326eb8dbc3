/*
 * Applies the bills in two phases. First, a map from pay detail id to new card is built across all
 * bills. Then the affected pay details are loaded in one query, changed, and updated before the
 * bills are marked and saved. Bills are marked even when none of their entries changes a detail.
 */
package kd.swc.hsas.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行账号变更生效：把变更单（hsas_acctmodifybill）各分录的变更后银行卡写到对应的发放明细上，
 * 并把变更单置为已审核、已更新后保存。
 * <p>
 * 发放明细取变更后银行卡的账户：银行卡、收款人（username）、银行账号（bankcardnum）、开户银行
 * （bankdeposit）和账户关系类别（accountrelation）。没有变更后银行卡的分录不改发放明细。
 */
public class BankAccountModifyServiceHelper {

    private BankAccountModifyServiceHelper() {
    }

    /**
     * 变更单生效；由调用方放在事务中，与生成变更单一同提交或回滚
     *
     * @param modifyBills 银行账号变更单
     */
    public static void bankAccountModify(DynamicObject[] modifyBills) {
        Map<Long, DynamicObject> payDetailCardMap = new HashMap<>(16);
        for (DynamicObject bill : modifyBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject modifyCard = entry.getDynamicObject("modifyperbankcard");
                long payDetailId = entry.getLong("paydetail.id");
                if (modifyCard != null && payDetailId != 0L) {
                    // When several entries, in the same or different bills, target one pay detail,
                    // the card processed last wins.
                    payDetailCardMap.put(payDetailId, modifyCard);
                }
            }
        }
        // With no qualifying entries the query and update are skipped, but the bills are still
        // marked and saved below.
        if (!payDetailCardMap.isEmpty()) {
            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObject[] payDetails = payDetailHelper.query(
                new QFilter[] {new QFilter("id", "in", payDetailCardMap.keySet())});
            for (DynamicObject payDetail : payDetails) {
                // The query was filtered on this map's keys, so every loaded detail finds its
                // card.
                DynamicObject card = payDetailCardMap.get(payDetail.getLong("id"));
                payDetail.set("perbankcard", card.getLong("id"));
                payDetail.set("receivername", card.getString("username"));
                payDetail.set("bankaccount", card.getString("bankcardnum"));
                payDetail.set("bebank", card.getLong("bankdeposit.id"));
                payDetail.set("payrollacrel", card.getLong("accountrelation.id"));
            }
            // Details are written before the bills are saved, so both land in the caller's
            // transaction in that order.
            payDetailHelper.update(payDetails);
        }
        for (DynamicObject bill : modifyBills) {
            bill.set("billstatus", "C");
            bill.set("updatestatus", "Y");
        }
        new SWCDataServiceHelper("hsas_acctmodifybill").save(modifyBills);
    }
}
