/*
 * Refuses abandoning proration events that are already abandoned or already referenced, adding at
 * most one message per event.
 */
package kd.swc.hsas.opplugin.validator.prorationevent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 调薪事件废弃校验器
 */
public class ProrationEventAbandonValidators extends SWCDataBaseValidator {

    /**
     * An event already abandoned (eventstatus "2") or already referenced (referencestatus "2")
     * cannot be abandoned, as on save.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Event status is tested before reference status, so an event that is both abandoned
            // and referenced gets only the abandoned message.
            if ("2".equals(dataEntity.getString("eventstatus"))) {
                // These texts have no placeholder, so the message does not name the event; it is
                // tied to it only through the entity it is added to.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已废弃，不能重复废弃。",
                        "ProrationEventAbandonValidators_0", "swc-hsas-opplugin", new Object[0]));
            } else if ("2".equals(dataEntity.getString("referencestatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已引用的数据不允许废弃。",
                        "ProrationEventAbandonValidators_1", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
