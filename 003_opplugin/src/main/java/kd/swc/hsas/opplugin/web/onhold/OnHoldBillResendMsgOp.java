/*
 * Resend-message operation plugin for on-hold bills. It loads message status, bill status, person,
 * calculation task and salary file fields, and it adds OnHoldMsgResendValidator after the base
 * validators. Inside the transaction it hands the records to OnHoldMsgHelper.reSendFailMsg.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldMsgResendValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 重发消息
 */
public class OnHoldBillResendMsgOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnHoldMsgResendValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("person.person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("caltask.number");
        e.getFieldKeys().add("salaryfile.number");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // This call runs inside the transaction and nothing catches its exceptions, so a failure
        // here propagates and fails the operation.
        OnHoldMsgHelper.reSendFailMsg(e.getDataEntities());
    }

}
