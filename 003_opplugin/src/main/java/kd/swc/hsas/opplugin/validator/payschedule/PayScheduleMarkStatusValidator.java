package kd.swc.hsas.opplugin.validator.payschedule;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 发薪计划标记状态校验器
 */
public class PayScheduleMarkStatusValidator extends SWCDataBaseValidator {

    /**
     * Progress (unstarted, processing, finished) is marked only on schedules in force, the ones
     * the payroll home shows: audited (status C) and enabled.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Either condition alone refuses the schedule: an audited but disabled schedule as
            // well as an enabled draft.
            if (!"C".equals(dataEntity.getString("status")) || !"1".equals(dataEntity.getString("enable"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "发薪计划{0}未审核或已禁用，不能标记状态。", "PayScheduleMarkStatusValidator_0", "swc-hsas-opplugin",
                        new Object[0]), dataEntity.getString("name")));
            }
        }
    }
}
