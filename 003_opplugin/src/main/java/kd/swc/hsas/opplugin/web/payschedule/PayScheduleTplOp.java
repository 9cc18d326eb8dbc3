/*
 * Operation plugin for the pay schedule template: it loads the enable and status fields and
 * registers PayScheduleTplValidator after the validators added by SWCDataBaseOp.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleTplValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 发薪计划模板
 */
public class PayScheduleTplOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("enable");
        fieldKeyList.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleTplValidator());
    }
}
