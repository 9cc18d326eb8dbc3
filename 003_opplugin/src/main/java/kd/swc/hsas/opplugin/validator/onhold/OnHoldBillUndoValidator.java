package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Description: 停缓发单撤销校验器
 */
public class OnHoldBillUndoValidator extends OnHoldBillBaseValidator {

    /**
     * The undo takes a released or stopped bill back to on hold, so only those can be undone.
     */
    @Override
    protected void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        // Saved, on-hold and to-pay bills are refused, with their status name in {2}.
        checkStatus(extendedDataEntity, bill, "{0}({1})：停缓发状态为{2}，不能撤销。", "OnHoldBillUndoValidator_0",
                OnHoldStatusEnum.STATUS_RELEASE, OnHoldStatusEnum.STATUS_STOPPAY);
    }
}
