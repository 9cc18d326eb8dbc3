/*
 * Allows printing salary slips only for records whose calstatus is among the codes
 * CalStateEnum.getCalStateCodesAfter returns for AUDIT. Each other record gets a fatal error.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SalarySlipPrintValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		// The allowed codes are computed once before the loop and checked against each record's
		// calstatus string.
		List<String> calStateCodes = CalStateEnum.getCalStateCodesAfter(CalStateEnum.AUDIT);
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for(ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			if (!calStateCodes.contains(dataEntity.getString("calstatus"))) {
		  		 //存在权限内审核&审批前状态的数据
		 	 	this.addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("只能打印权限内审核&审批阶段的数据。", "SalarySlipPrintValidator_1", "swc-hsas-opplugin", new Object[0]));
			}
		}
	}
}
