/*
 * Operation plugin for person change log records that loads the fields generation uses and adds
 * PersonChangeLogGenRecordValidator after the base validators. Inside the transaction it sets
 * every record's status to "2", clears its error message and updates the records. After the
 * transaction it hands the same records, with the caller's user id, to
 * PersonChangeLogHelper.generatePersonChange on a pool thread. The status write is in the
 * transaction, while the generation runs outside it under a copied request context.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.personchange.PersonChangeLogHelper;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeLogGenRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 人员调配日志生成插件
 */
public class PerosnChangeLogGenerateOP extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 根据操作字段属性返回实体上下文(DynamicObjectContext)
        fieldKeys.add("id");
        fieldKeys.add("bizdataid");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("changedate");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.org.number");
        fieldKeys.add("salaryadjustrsn.id");
        fieldKeys.add("action.id");
        fieldKeys.add("status");
        fieldKeys.add("errormsg");
        fieldKeys.add("cycle");
        fieldKeys.add("operatedate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PersonChangeLogGenRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            // Status "2" is written and any earlier error message is cleared before generation
            // starts, so a message from a previous run does not stay on the record.
            dataEntity.set("status", "2");
            dataEntity.set("errormsg", null);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchangelog");

        // The update runs in beginOperationTransaction, so the status change belongs to the
        // operation's transaction.
        helper.update(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // The user id and a copy of the request context are taken here on the calling thread,
        // because the task below runs on another thread and installs the copy with
        // RequestContext.set before calling the helper.
        Long currUserId = RequestContext.get().getCurrUserId();
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        // Generation is submitted as a pool task after the transaction and works on the record
        // array the operation loaded.
        ThreadPools.executeOnce("PERSONCHANGELOG_GENERATE_CHANGERECORD_EVENT", () -> {
            RequestContext.set(ctx);
            PersonChangeLogHelper.generatePersonChange(dataEntities, currUserId);
        });

    }

}
