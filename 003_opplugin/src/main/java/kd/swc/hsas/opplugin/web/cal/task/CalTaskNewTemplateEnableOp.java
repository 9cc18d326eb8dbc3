/*
 * Loads the template's payroll and naming fields and adds the template validator for the enable
 * operation, with no schedule handling of its own.
 */
package kd.swc.hsas.opplugin.web.cal.task;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.cal.task.CalTaskNewTplOpValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class CalTaskNewTemplateEnableOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are added so the validator finds them loaded on each entity.
        fieldKeys.add("payrollgrp");
        fieldKeys.add("payrollscene");
        fieldKeys.add("nameprefix");
        fieldKeys.add("namebody");
        fieldKeys.add("namesuffix");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalTaskNewTplOpValidator());
    }
}
