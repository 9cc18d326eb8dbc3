package kd.swc.hsas.opplugin.validator.payschedule;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 发薪计划删除校验器
 */
public class PayScheduleDelValidator extends SWCDataBaseValidator {

    /**
     * Only a draft schedule (status A) can be deleted; an audited schedule is in use on the
     * payroll home and its progress is marked there (unaudit takes it back to a draft). The
     * message names the schedule with its date range.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Any status other than A, including a null status, is refused.
            if (!"A".equals(dataEntity.getString("status"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "发薪计划{0}（{1}~{2}）不是暂存状态，不能删除。", "PayScheduleDelValidator_0", "swc-hsas-opplugin",
                        new Object[0]), dataEntity.getString("name"), format(dataEntity, "startdate"),
                        format(dataEntity, "enddate")));
            }
        }
    }

    /**
     * A missing date shows as an empty string in the message instead of being formatted; present
     * dates show as yyyy-MM-dd.
     */
    private static String format(DynamicObject dataEntity, String dateField) {
        return dataEntity.getDate(dateField) == null ? "" : SWCDateTimeUtils.format(dataEntity.getDate(dateField), "yyyy-MM-dd");
    }
}
