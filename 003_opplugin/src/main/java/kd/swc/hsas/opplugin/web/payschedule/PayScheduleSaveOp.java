/*
 * Standard save for pay schedules in which a shared hsas_payschedule helper takes over the saving.
 * The platform's own save is cancelled, and the helper saves the entities after their
 * generatesource has been normalised. Only batch-import records already marked 1 keep that value;
 * all others become 0.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 发薪计划保存Op
 */
public class PayScheduleSaveOp extends SWCDataBaseOp {
	/**
	 * Static, so one helper for the entity is shared by every instance of this plugin.
	 */
	private static final SWCDataServiceHelper helper =new SWCDataServiceHelper("hsas_payschedule");
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("startdate");
        fieldKeyList.add("enddate");
        fieldKeyList.add("number");
        fieldKeyList.add("name");
        fieldKeyList.add("payrollgrp");
        fieldKeyList.add("payrollgrpv");
        fieldKeyList.add("payrollscene");
        fieldKeyList.add("calperiodtype");
        fieldKeyList.add("calperiod");
        fieldKeyList.add("description");
        fieldKeyList.add("generatesource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayScheduleSaveValidator());
    }

    /**
     * 覆盖beginOperationTransaction方法，实现保存规则适配
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 阻断平台的保存行为，由helper自行保存，并通过generatesource区分生成来源
        e.setCancelOperation(true);
		DynamicObject[] psDys = e.getDataEntities();
		// 是否批量导入，批量导入时保留来源为1的生成来源，否则置为0
		boolean isBatch = operateOption.tryGetVariableValue("batchimport", new RefObject<String>());
		for (DynamicObject psDy : psDys) {
			// For example, a batch-imported record with generatesource 1 stays 1, while a batch
			// record with 2, or a non-batch save even with 1, becomes 0.
			if (isBatch && "1".equals(psDy.getString("generatesource"))) {
				psDy.set("generatesource", "1");
			} else {
				psDy.set("generatesource", "0");
			}
		}
		// Because the operation was cancelled above, this call is what actually persists the
		// normalised entities.
		helper.save(psDys);
    }
}
