/*
 * Unaudit operation for pay schedules. It loads schedulestatus and, inside the operation
 * transaction, resets it to unstarted on every entity. It then saves the entities through a
 * hsas_payschedule helper.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 发薪计划 - 反审核
 */
public class PayScheduleUnauditOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("schedulestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the base class's validators run here; no unaudit-specific validator is added.
        super.onAddValidators(e);
    }
    
    /**
     * 重写处理业务额外字段信息
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	
		SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
		DynamicObject[] dys = e.getDataEntities();
		for (DynamicObject dy : dys) {
			// Every entity is reset regardless of its current schedule status.
			dy.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
		}
		// The entities are saved explicitly here, so the reset status is written in the same
		// transaction as the unaudit.
		paySchHelper.save(dys);
    }

}
