package kd.swc.hsas.opplugin.validator.personalbankcardeditbill;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 个人银行卡变更单校验器（提交、审批通过、审批不通过、废弃）
 */
public class PersonalBankCardEditBillValidator extends SWCDataBaseValidator {

    /**
     * Submit: only a draft (A) can be submitted, and it must hold the card change it asks for: an
     * entry row, and for a change of an existing card (edit type other than "0", new card) the
     * card to change. Workflow results: only a bill in approval (D, set by the submit) can pass or
     * fail approval. Discard: an approved bill (C) has already changed the card and cannot be
     * discarded.
     */
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("billstatus");
            switch (operateKey) {
                case "submit":
                    if (!"A".equals(billStatus)) {
                        addBillMessage(extendedDataEntity, "单据{0}：只有暂存的单据才允许提交。", "PersonalBankCardEditBillValidator_0");
                    } else {
                        // Entries are checked only for a draft, so a bill in the wrong status gets
                        // a single message.
                        checkEntry(extendedDataEntity, dataEntity);
                    }
                    break;
                case "wfauditpass":
                // Pass and fail share the same rule: the bill must be in approval.
                case "wfauditnotpass":
                    if (!"D".equals(billStatus)) {
                        addBillMessage(extendedDataEntity, "单据{0}：不是审批中的单据。", "PersonalBankCardEditBillValidator_1");
                    }
                    break;
                case "discard":
                    // Only approved bills are refused; drafts and bills in approval can be
                    // discarded.
                    if ("C".equals(billStatus)) {
                        addBillMessage(extendedDataEntity, "单据{0}：已审批通过的单据不能废弃。", "PersonalBankCardEditBillValidator_2");
                    }
                    break;
                // Other operations add no message here.
                default:
                    break;
            }
        }
    }

    private void checkEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        if (entries.isEmpty()) {
            addBillMessage(extendedDataEntity, "单据{0}：请填写银行卡变更信息。", "PersonalBankCardEditBillValidator_3");
        } else if (!"0".equals(dataEntity.getString("edittype")) && entries.get(0).getLong("perbankcard.id") == 0L) {
            addBillMessage(extendedDataEntity, "单据{0}：请选择要变更的银行卡。", "PersonalBankCardEditBillValidator_4");
        }
    }

    /**
     * The bill number fills {0} of every message.
     */
    private void addBillMessage(ExtendedDataEntity extendedDataEntity, String text, String key) {
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(text, key,
                "swc-hsas-opplugin", new Object[0]), extendedDataEntity.getDataEntity().getString("billno")));
    }
}
