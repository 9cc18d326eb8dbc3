/*
 * Abandon operation for proration events. Before the transaction it sets each event's eventstatus
 * to "2" and stamps modifier and modifytime with the current user and time. Inside the transaction
 * it saves the changed events to hsas_prorationevent. The field list loads modifier and modifytime
 * so these writes land on loaded properties.
 */
package kd.swc.hsas.opplugin.web.prorationevent;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.prorationevent.ProrationEventAbandonValidators;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 调薪事件废弃 OP
 */
public class ProrationEventAbandonOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("eventstatus");
        e.getFieldKeys().add("referencestatus");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // super.onAddValidators is not called, so ProrationEventAbandonValidators is the only
        // validator this class adds.
        e.addValidator(new ProrationEventAbandonValidators());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataArray = args.getDataEntities();
        for (DynamicObject obj : dataArray) {
            obj.set("eventstatus", "2");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        // The entities saved here already carry the status, modifier and modification time set in
        // beforeExecuteOperationTransaction, which runs first.
        helper.save(e.getDataEntities());
    }


}
