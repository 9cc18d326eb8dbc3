package kd.swc.hsas.opplugin.validator.personchange;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 人员调配日志生成人员变动记录校验器
 */
public class PersonChangeLogGenRecordValidator extends SWCDataBaseValidator {

    /**
     * A log row is written with status "0" when generating its person change failed, and the
     * generation sets "2" while it runs in the background. Only failed rows are generated again;
     * a row still generating is refused with its own message.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("status");
            String bizDataCode = dataEntity.getString("bizdatacode");
            // The running state is tested first, so a row still generating gets the try-later
            // message instead of the general one.
            if ("2".equals(status)) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "{0}：正在生成人员变动记录，请稍后再试。", "PersonChangeLogGenRecordValidator_0", "swc-hsas-opplugin",
                        new Object[0]), bizDataCode));
            } else if (!"0".equals(status)) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "{0}：只有生成失败的数据才能重新生成人员变动记录。", "PersonChangeLogGenRecordValidator_1", "swc-hsas-opplugin",
                        new Object[0]), bizDataCode));
            }
        }
    }
}
