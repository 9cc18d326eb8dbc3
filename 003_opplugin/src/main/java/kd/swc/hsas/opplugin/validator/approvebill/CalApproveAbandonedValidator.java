package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 算薪审核单废弃校验器
 */
public class CalApproveAbandonedValidator extends SWCDataBaseValidator {

    /**
     * Only a bill sent back for resubmission (billstatus G) can be abandoned: the abandon turns
     * exactly those bills to F and returns their calculation records to audited.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Every other status is refused, drafts included.
            if (!"G".equals(dataEntity.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "%s：只可对审批状态为待重新提交的审批单操作废弃。", "CalApproveAbandonedValidator_0",
                        "swc-hsas-opplugin", new Object[0]), dataEntity.getString("billno")));
            }
        }
    }
}
