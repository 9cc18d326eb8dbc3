/*
 * Submits salary files after registering two validators, network control first and then the common
 * salary file checks, with no other processing.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsbp.opplugin.validator.SWCNetworkControlValidator;

/**
 * 薪资档案提交
 */
public class SalaryFileSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        args.addValidator(new SWCNetworkControlValidator());
        args.addValidator(new SalaryFileCommonValidator());
    }
}
