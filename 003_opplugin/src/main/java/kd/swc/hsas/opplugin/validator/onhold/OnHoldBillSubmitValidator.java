package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Description: 停缓发单提交（生效）校验器
 */
public class OnHoldBillSubmitValidator extends OnHoldBillBaseValidator {

    /**
     * Only a saved or released bill can be submitted, as on the on-hold pages. The submit puts
     * calculation records and salary files on hold from the bill's start date, so that date is
     * required.
     */
    @Override
    protected void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        if (!checkStatus(extendedDataEntity, bill, "{0}({1})：停缓发状态为{2}，无法提交。", "OnHoldBillSubmitValidator_0",
                OnHoldStatusEnum.STATUS_SAVE, OnHoldStatusEnum.STATUS_RELEASE)) {
            // A bill in the wrong status gets only the status message, not the start date message
            // as well.
            return;
        }
        if (bill.getDate("startdate") == null) {
            addBillMessage(extendedDataEntity, bill, "{0}({1})：请填写停缓发开始日期。", "OnHoldBillSubmitValidator_1");
        }
    }
}
