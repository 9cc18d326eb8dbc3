package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 交付确认单删除校验器
 */
public class CalApproveDeleteBillValidator extends SWCDataBaseValidator {

    /**
     * Only a draft bill (billstatus A) can be deleted; the delete returns the calculation records
     * of exactly those bills to audited or not passed. The message carries the text the list's
     * result summary recognises ("只能删除暂存的数据").
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The message text must keep "只能删除暂存的数据", which the list's result summary matches on.
            if (!"A".equals(dataEntity.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "%s：只能删除暂存的数据。", "CalApproveDeleteBillValidator_0", "swc-hsas-opplugin", new Object[0]),
                        dataEntity.getString("billno")));
            }
        }
    }
}
