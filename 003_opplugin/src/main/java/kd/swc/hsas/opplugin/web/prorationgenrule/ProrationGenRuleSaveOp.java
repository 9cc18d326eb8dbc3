/*
 * Save operation for proration rules that keeps the base class's field list and validators. After
 * those, it adds the entry entity "entryentity" to the loaded fields and ProrationGenRuleValidator
 * to the validators.
 */
package kd.swc.hsas.opplugin.web.prorationgenrule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.prorationgenrule.ProrationGenRuleValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 调薪规则保存OP
 */
public class ProrationGenRuleSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProrationGenRuleValidator());
    }
}
