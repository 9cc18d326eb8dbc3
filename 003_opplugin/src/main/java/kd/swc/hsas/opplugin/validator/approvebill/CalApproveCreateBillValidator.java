package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 交付确认单创建校验器（校验所选的薪酬核算人员）
 */
public class CalApproveCreateBillValidator extends SWCDataBaseValidator {

    /**
     * The bill is built from the template named by the option "approveBillTplId", so without it
     * every row is refused. A row may go on a bill only when its result is audited, or its last
     * approval did not pass (the create resets that entry), and when it is not on hold or stopped
     * (the submit would strip such rows again).
     */
    @Override
    public void validate() {
        super.validate();
        // Read once for the whole batch; without a template, every row gets the same message.
        boolean noTemplate = SWCStringUtils.isEmpty(this.getOption().getVariableValue("approveBillTplId", null));
        // The enum codes are compared as strings because onholdstatus is read as a string.
        String onHold = String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        String stopPay = String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode());
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            if (noTemplate) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择审批单模板。",
                        "CalApproveCreateBillValidator_0", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String fileNumber = dataEntity.getString("salaryfile.number");
            String calState = dataEntity.getString("calstatus");
            // Any state other than audited or approval not passed is refused.
            if (!CalStateEnum.AUDIT.getCode().equals(calState) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "编号为%s的档案：核算记录不是已审核或审批不通过状态，不能生成审批单。", "CalApproveCreateBillValidator_1",
                        "swc-hsas-opplugin", new Object[0]), fileNumber));
                // A row in the wrong state is not also checked for hold status, so it gets one
                // message.
                continue;
            }
            String onHoldStatus = dataEntity.getString("onholdstatus");
            if (onHold.equals(onHoldStatus) || stopPay.equals(onHoldStatus)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "编号为%s的档案：核算记录的停缓发状态为停或止，不能生成审批单。", "CalApproveCreateBillValidator_2",
                        "swc-hsas-opplugin", new Object[0]), fileNumber));
            }
        }
    }
}
