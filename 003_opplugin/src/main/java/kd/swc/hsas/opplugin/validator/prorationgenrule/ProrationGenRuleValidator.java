/*
 * Blocks save, submit and the several change-confirmation operations on a proration generation
 * rule when its "entryentity" rule-settings collection has no rows, attaching a localized error to
 * each such entity; other operation keys pass without any check.
 */
package kd.swc.hsas.opplugin.validator.prorationgenrule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 分段折算规则校验器
 */
public class ProrationGenRuleValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // Only these six operation keys trigger checkSave, so an operation with any other key adds
        // no errors here.
        if (SWCStringUtils.equals("save", operateKey)
                        || SWCStringUtils.equals("submit", operateKey)
                        || SWCStringUtils.equals("confirmchange", operateKey)
                        || SWCStringUtils.equals("changesave", operateKey)
                        || SWCStringUtils.equals("auditconfirmchange", operateKey)
                        || SWCStringUtils.equals("audithisconfirmchange", operateKey)) {
            checkSave();
        }
    }

    private void checkSave() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection("entryentity");
            // Each entity is checked on its own, so in a batch only the entities whose
            // rule-settings collection is empty are flagged, and the rest can still proceed.
            if (CollectionUtils.isEmpty(entry)) {
                this.addErrorMessage(entity, ResManager.loadKDString("请先维护“规则设置”。", "ProrationGenRuleValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
