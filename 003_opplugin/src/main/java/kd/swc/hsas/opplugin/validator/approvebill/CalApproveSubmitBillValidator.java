package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 审批单提交校验器
 */
public class CalApproveSubmitBillValidator extends SWCDataBaseValidator {

    /**
     * Only a draft bill (A) or one sent back for resubmission (G) can be submitted; the submit
     * collects the calculation tasks of exactly those bills.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("billstatus");
            // A and G are the only states the submit accepts.
            if (!"A".equals(billStatus) && !"G".equals(billStatus)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "%s：只可对审批状态为暂存或待重新提交的审批单操作提交。", "CalApproveSubmitBillValidator_0",
                        "swc-hsas-opplugin", new Object[0]), dataEntity.getString("billno")));
            }
        }
    }
}
