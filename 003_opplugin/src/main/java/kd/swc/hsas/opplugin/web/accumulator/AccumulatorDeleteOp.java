/*
 * Attaches AccumulatorDelValidator to accumulator deletion and ensures the enable flag is loaded
 * on each entity being deleted.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorDelValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AccumulatorDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AccumulatorDelValidator());
    }

}
