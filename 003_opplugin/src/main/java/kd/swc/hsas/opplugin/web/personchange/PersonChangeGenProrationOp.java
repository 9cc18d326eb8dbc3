/*
 * Operation for generating proration events from person change records. It adds number, status,
 * salary file, change reason, change date, error message and generated status to the loaded
 * fields. It registers PersonChangeGenProrationValidator after the base validators and overrides
 * no transaction step.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeGenProrationValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 生成调薪事件
 */
public class PersonChangeGenProrationOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("status");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("changereason.id");
        fieldKeys.add("changedate");
        fieldKeys.add("errormsg");
        fieldKeys.add("generatedstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PersonChangeGenProrationValidator());
    }
}
