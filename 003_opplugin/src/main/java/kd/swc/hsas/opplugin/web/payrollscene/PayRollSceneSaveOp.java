/*
 * Save plugin for the payroll scene: it asks the platform to load two fields of the entryentity
 * rows and registers PayRollSceneSaveValidator for the save.
 */
package kd.swc.hsas.opplugin.web.payrollscene;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.payrollscene.PayRollSceneSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PayRollSceneSaveOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The keys use the entry.field path form, so these entry-row fields are loaded along with
		// the header.
		List<String> fieldKeyList = e.getFieldKeys();
		fieldKeyList.add("entryentity.attachcondition");
		fieldKeyList.add("entryentity.calbordermulbd");

	}
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayRollSceneSaveValidator());
    }
}
