/*
 * Handles the accumulator audit operation by loading the fields AccumulatorAuditValidator and this
 * plugin work on, attaching that validator, and switching each audited accumulator's enable flag
 * to "1" before the transaction begins.
 */
package kd.swc.hsas.opplugin.web.accumulator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.accumulator.AccumulatorAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AccumulatorAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Percentage settings, dimension item rows and member rows with their dates, types and
        // items are requested, so they are present on the entities handed to the validator.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("operator");
        fieldKeys.add("accpercenttype");
        fieldKeys.add("percentfixval");
        fieldKeys.add("accdimitementry");
        fieldKeys.add("accdimitementry.dimitemtype");
        fieldKeys.add("accmemberentry");
        fieldKeys.add("accmemberentry.accmemenddate");
        fieldKeys.add("accmemberentry.memuniquecode");
        fieldKeys.add("accmemberentry.membertype");
        fieldKeys.add("accmemberentry.accmemstartdate");
        fieldKeys.add("accmemberentry.salaryitem");
        fieldKeys.add("accmemberentry.bizitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AccumulatorAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The plugin may be bound to other operation keys. Only the "audit" key enables the
        // records, and any other key leaves them unchanged.
        if ("audit".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "1");
            }
        }
    }
}
