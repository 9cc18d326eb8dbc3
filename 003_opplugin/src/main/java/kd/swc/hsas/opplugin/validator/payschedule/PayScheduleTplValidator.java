/*
 * Refuses the enable or disable operation on pay schedule templates whose status or enable flag
 * does not allow it, adding one message per refused template. Templates that pass get no message.
 */
package kd.swc.hsas.opplugin.validator.payschedule;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 发薪计划模板启用、禁用校验器
 */
public class PayScheduleTplValidator extends SWCDataBaseValidator {

    /**
     * Enable: the template must be audited (status C) and not enabled yet. Disable: the template
     * must be enabled.
     */
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString("name");
            // Only "1" counts as enabled, so any other value of the enable flag, null included, is
            // treated as disabled.
            boolean enabled = "1".equals(dataEntity.getString("enable"));
            if ("enable".equals(operateKey)) {
                // The status test runs first, so a template that is both unaudited and enabled
                // gets only the unaudited message.
                if (!"C".equals(dataEntity.getString("status"))) {
                    addTplMessage(extendedDataEntity, "发薪计划模板{0}未审核，不能启用。", "PayScheduleTplValidator_0", name);
                } else if (enabled) {
                    addTplMessage(extendedDataEntity, "发薪计划模板{0}已启用。", "PayScheduleTplValidator_1", name);
                }
            } else if ("disable".equals(operateKey) && !enabled) {
                addTplMessage(extendedDataEntity, "发薪计划模板{0}已禁用。", "PayScheduleTplValidator_2", name);
            }
        }
    }

    /**
     * The template name fills the {0} slot of the localized text loaded by key.
     */
    private void addTplMessage(ExtendedDataEntity extendedDataEntity, String text, String key, String name) {
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(text, key,
                "swc-hsas-opplugin", new Object[0]), name));
    }
}
