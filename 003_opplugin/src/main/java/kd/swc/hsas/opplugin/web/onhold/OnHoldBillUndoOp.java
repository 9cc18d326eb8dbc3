/*
 * Undo operation plugin for on-hold bills. It loads the organization id and adds
 * OnHoldBillUndoValidator after the base validators. Inside the transaction it puts the stored
 * bills back to the on-hold status.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillUndoValidator;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发单撤销插件，状态恢复为已停发
 */
public class OnHoldBillUndoOp extends SWCDataBaseOp {


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnHoldBillUndoValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The bills are fetched through OnHoldBillHelper from the operation's records, and the
        // on-hold status code is written to those fetched objects.
        DynamicObject[] dynamicObjects = OnHoldBillHelper.queryOnHoldByDataEntities(dataEntities);
        OnHoldBillHelper.updateOnHoldStatus(dynamicObjects, OnHoldStatusEnum.STATUS_ONHOLD.getCode());
    }
}
