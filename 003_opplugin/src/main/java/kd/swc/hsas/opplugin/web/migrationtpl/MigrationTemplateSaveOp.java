/*
 * Save operation plugin for table migration templates. It requests the line-range, item type,
 * item, organization and entry fields so they are loaded on the records being saved, and it
 * attaches MigrationTemplateValidator to the save.
 */
package kd.swc.hsas.opplugin.web.migrationtpl;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.migrationtpl.MigrationTemplateValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 表格迁移模板保存操作插件
 */
public class MigrationTemplateSaveOp extends SWCDataBaseOp{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("startline");
        fieldKeys.add("endline");
        fieldKeys.add("itemtype");
        fieldKeys.add("hsas_migrationtplent");
        fieldKeys.add("org.id");
        fieldKeys.add("itemid");
        fieldKeys.add("itemnumber");
        // The entry's seq is requested next to the entry collection, so each loaded entry row
        // carries its order value.
        fieldKeys.add("hsas_migrationtplent.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationTemplateValidator());
    }
}
