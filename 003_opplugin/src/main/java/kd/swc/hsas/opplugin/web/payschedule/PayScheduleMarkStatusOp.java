/*
 * Marks the status of pay schedules. It loads the date, marker, finish-time and status fields and
 * adds PayScheduleMarkStatusValidator after the base validators. Inside the transaction it passes
 * every entity, together with the operation key, to PayScheduleHelper.markPayScheduleStatus, then
 * saves them all to hsas_payschedule.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleMarkStatusValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 发薪计划标记状态Op
 */
public class PayScheduleMarkStatusOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("startdate");
        fieldKeyList.add("enddate");
        fieldKeyList.add("markuser");
        fieldKeyList.add("finishtime");
        fieldKeyList.add("schedulestatus");
        fieldKeyList.add("status");
        fieldKeyList.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleMarkStatusValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
    	// The helper receives the operation key, so the change it applies depends on the operation
    	// that triggered this plugin.
    	String operationKey = e.getOperationKey();
    	DynamicObject[] paySchDyArr = e.getDataEntities();
    	PayScheduleHelper.markPayScheduleStatus(operationKey, paySchDyArr);
		// The same array is saved after the helper call, so any changes the helper made to the
		// entities are persisted in this transaction.
		paySchHelper.save(paySchDyArr);
    }
}
