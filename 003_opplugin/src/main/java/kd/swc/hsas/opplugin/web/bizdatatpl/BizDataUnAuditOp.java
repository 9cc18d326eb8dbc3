/*
 * Registers BizDataValidator on the unaudit operation and requests datasources, the salary file's
 * person, bizitem, usagecount and auditstatus to be loaded on its entities.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class BizDataUnAuditOp extends SWCDataBaseOp {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("datasources");
		e.getFieldKeys().add("salaryfile.person");
		e.getFieldKeys().add("bizitem");
		e.getFieldKeys().add("usagecount");
		e.getFieldKeys().add("auditstatus");
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataValidator());
    }

}
