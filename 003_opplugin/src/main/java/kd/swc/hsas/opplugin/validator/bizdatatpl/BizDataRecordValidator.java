/*
 * Checks business data records before an operation: validate passes only the reject operation on
 * to checkRejectData, which reads the reason once from the operation option and then checks each
 * record's audit status and usage count from its own data.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 异动信息记录校验器
 */
public class BizDataRecordValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Any other operation key adds no check beyond the base validator's.
        if ("donothing_reject".equals(this.getOperateKey())) {
            checkRejectData(this.getDataEntities());
        }
    }

    /**
     * 驳回校验：驳回理由（操作参数 opreason）必填且不超过800字符；已驳回、已废弃或已被使用的记录不能驳回。
     * A missing or overlong reason is reported on every record, as the reject writes the same
     * reason to all of them.
     */
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        // Read once before the loop; the default null stands for an option that is not set.
        String opReason = this.getOption().getVariableValue("opreason", null);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (SWCStringUtils.isEmpty(opReason)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写异常说明。", "BizDataRecordValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
                // Moving on to the next record keeps each record to one message, so no status
                // message follows a reason error.
                continue;
            }
            // String.length counts UTF-16 chars, so a reason of exactly 800 passes and one of 801
            // fails.
            if (opReason.length() > 800) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("异常说明不能超过800字符。", "BizDataRecordValidator_1",
                        "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            DynamicObject data = extendedDataEntity.getDataEntity();
            String identifyNumber = data.getString("identifynumber");
            String auditStatus = data.getString("auditstatus");
            // Rejected or abandoned records are reported by their status alone; the else-if leaves
            // their usage count unchecked.
            if (BizDataRecordAuditStateEnum.REJECT.getCode().equals(auditStatus)
                    || BizDataRecordAuditStateEnum.ABANDON.getCode().equals(auditStatus)) {
                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "{0}的数据状态为{1}，不能驳回。", "BizDataRecordValidator_2", "swc-hsas-opplugin", new Object[0]),
                        identifyNumber, BizDataRecordAuditStateEnum.getDesc(auditStatus)));
            } else if (data.getInt("usagecount") > 0) {
                // A count of 1 or more means the record has already been used, which blocks the
                // reject.
                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "{0}的使用次数>=1，不能驳回。", "BizDataRecordValidator_3", "swc-hsas-opplugin", new Object[0]),
                        identifyNumber));
            }
        }
    }
}
