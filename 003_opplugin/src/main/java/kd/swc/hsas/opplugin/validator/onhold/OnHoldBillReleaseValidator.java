package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Description: 停缓发单解薪校验器
 */
public class OnHoldBillReleaseValidator extends OnHoldBillBaseValidator {

    /**
     * Only a bill that is on hold or waiting for release can be released.
     */
    @Override
    protected void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        // Stop pay allows the same two statuses; saved, released and stopped bills are refused.
        checkStatus(extendedDataEntity, bill, "{0}({1})：停缓发状态为{2}，不能解薪。", "OnHoldBillReleaseValidator_0",
                OnHoldStatusEnum.STATUS_ONHOLD, OnHoldStatusEnum.STATUS_TOPAY);
    }
}
