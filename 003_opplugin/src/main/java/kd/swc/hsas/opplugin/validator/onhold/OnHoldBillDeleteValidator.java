package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Description: 停缓发单删除校验器
 */
public class OnHoldBillDeleteValidator extends OnHoldBillBaseValidator {

    /**
     * Only a saved bill (暂存) can be deleted; a bill that has taken effect has already changed
     * calculation records, pay details and on-hold files.
     */
    @Override
    protected void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        // A bill in any other status is refused, and its status name shows in {2}.
        checkStatus(extendedDataEntity, bill, "{0}({1})：停缓发状态为{2}，只能删除暂存的数据。", "OnHoldBillDeleteValidator_0",
                OnHoldStatusEnum.STATUS_SAVE);
    }
}
