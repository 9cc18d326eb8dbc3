package kd.swc.hsas.opplugin.validator.payschedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Description: 发薪计划自定义保存校验器
 * <p>
 * 自定义保存把表单数据写成一条发薪计划，校验同发薪计划保存。
 */
public class PayScheduleCusSaveValidator extends PayScheduleSaveValidator {

    /**
     * The custom save builds the schedule from the first record only, so further records are
     * refused rather than dropped unsaved; each record is checked as on the schedule's own save.
     */
    @Override
    protected void checkSchedules(ExtendedDataEntity[] dataEntities) {
        for (int i = 0; i < dataEntities.length; i++) {
            // Every record after the first is refused; with three records, the second and third
            // get this message and only the first is checked.
            if (i > 0) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("发薪计划每次只能保存一条。",
                        "PayScheduleCusSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            } else {
                checkSchedule(dataEntities[i]);
            }
        }
    }
}
