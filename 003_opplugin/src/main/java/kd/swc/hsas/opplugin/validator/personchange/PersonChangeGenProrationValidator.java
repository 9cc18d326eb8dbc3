/*
 * Refuses generating a proration event from a person change record that is abandoned or whose
 * event was already generated, adding one message per refused record.
 */
package kd.swc.hsas.opplugin.validator.personchange;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 人员变动记录生成调薪事件校验器
 */
public class PersonChangeGenProrationValidator extends SWCDataBaseValidator {

    /**
     * No event is generated for an abandoned record (status "0"), nor again for a record whose
     * event was already generated (generatedstatus "1").
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The number is read once because either message names the record by it.
            String number = dataEntity.getString("number");
            // The abandoned test comes first, so a record that is abandoned and also generated
            // gets only the abandoned message, never both.
            if ("0".equals(dataEntity.getString("status"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("{0}：该数据已废弃。",
                        "PersonChangeGenProrationValidator_0", "swc-hsas-opplugin", new Object[0]), number));
            } else if ("1".equals(dataEntity.getString("generatedstatus"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "{0}：已生成调薪事件，不能重复生成。", "PersonChangeGenProrationValidator_1", "swc-hsas-opplugin",
                        new Object[0]), number));
            }
        }
    }
}
