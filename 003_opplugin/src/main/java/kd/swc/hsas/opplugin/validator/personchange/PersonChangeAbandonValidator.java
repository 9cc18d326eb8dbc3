/*
 * Refuses abandoning person change records that are already abandoned, adding one message per such
 * record, named by its number.
 */
package kd.swc.hsas.opplugin.validator.personchange;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 人员变动记录废弃校验器
 */
public class PersonChangeAbandonValidator extends SWCDataBaseValidator {

    /**
     * A record already abandoned (status "0") cannot be abandoned again.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only "0" refuses; any other status, null included, lets the record through.
            if ("0".equals(dataEntity.getString("status"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("{0}：该数据已废弃。",
                        "PersonChangeAbandonValidator_0", "swc-hsas-opplugin", new Object[0]), dataEntity.getString("number")));
            }
        }
    }
}
