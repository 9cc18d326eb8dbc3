/*
 * Save operation plugin for salary item groups. It has the two entry collections loaded onto the
 * records being saved and adds ItemGroupSaveValidator to check them.
 */
package kd.swc.hsas.opplugin.web.itemgroup;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.itemgroup.ItemGroupSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬项目组 保存操作插件
 */
public class ItemGroupSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("slitementry");
        e.getFieldKeys().add("slitemtypeentry");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new ItemGroupSaveValidator());
    }

}
