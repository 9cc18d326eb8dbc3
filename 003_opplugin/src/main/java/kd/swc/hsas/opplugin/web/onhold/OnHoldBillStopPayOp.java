/*
 * Stop-pay operation plugin for on-hold bills. It loads organization, message status, person, date
 * and salary file fields, and it adds OnHoldBillStopPayValidator after the base validators. Inside
 * the transaction it fetches the stored bills through OnHoldBillHelper and sets them to the
 * stop-pay status. After the transaction it dispatches the stop-pay message task for the same
 * records.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillStopPayValidator;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发单停发插件
 */
public class OnHoldBillStopPayOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(OnHoldBillStopPayOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("salaryfile.id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnHoldBillStopPayValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // The status update is applied to the bills that OnHoldBillHelper queries for these
        // records, not to the operation's own objects.
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject[] dynamicObjects = OnHoldBillHelper.queryOnHoldByDataEntities(dataEntities);
        OnHoldBillHelper.updateOnHoldStatus(dynamicObjects, OnHoldStatusEnum.STATUS_STOPPAY.getCode());
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // Errors from message dispatch are caught and logged with their message only. The stop-pay
        // status written in the transaction is therefore not affected by a sending failure.
        try {
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillstoppay", e.getDataEntities());
        } catch (Exception ex) {
            logger.error("发送消息出错："+ex.getMessage());
        }
    }
}
