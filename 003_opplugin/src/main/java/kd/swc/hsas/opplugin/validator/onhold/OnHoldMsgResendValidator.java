package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;

/**
 * Description: 停缓发消息重发校验器
 */
public class OnHoldMsgResendValidator extends OnHoldBillBaseValidator {

    /**
     * Only a bill whose message failed to send can have it sent again.
     */
    @Override
    protected void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        // The constant is compared first, so a null msgstatus is refused, not thrown on.
        if (!OnHoldMsgHelper.MSG_STATUS_FAIL.equals(bill.getString("msgstatus"))) {
            addBillMessage(extendedDataEntity, bill, "{0}({1})：只能重发发送失败的消息。", "OnHoldMsgResendValidator_0");
        }
    }
}
