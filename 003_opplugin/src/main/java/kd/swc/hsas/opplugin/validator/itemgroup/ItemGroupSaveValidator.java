package kd.swc.hsas.opplugin.validator.itemgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 薪酬项目组保存校验器
 */
public class ItemGroupSaveValidator extends SWCDataBaseValidator {

    /**
     * A group is made of its salary items and salary item types, so it must hold at least one row
     * in either entry.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Either entry alone is enough; the group is refused only when both are empty.
            if (CollectionUtils.isEmpty(dataEntity.getDynamicObjectCollection("slitementry"))
                    && CollectionUtils.isEmpty(dataEntity.getDynamicObjectCollection("slitemtypeentry"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请添加薪酬项目或薪酬项目类型。",
                        "ItemGroupSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
