/*
 * Abandon operation for hsas_approvebill records, guarded by CalApproveAbandonedValidator. Inside
 * the transaction it reloads the bills by id. Each bill in status G is set to F, its
 * calentryentity calpersonid values are collected, and its workflow is abandoned in a separate
 * transaction. Every collected cal person then gets calstatus "3", and all loaded bills are
 * updated, including those left unchanged.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveAbandonedValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 算薪审核单废弃插件类
 */
public class CalApproveAbandonedOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalApproveAbandonedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // 10 is only the initial capacity; the list grows with the entity count.
        List<Long> pkIdList = new ArrayList<>(10);
        for (DynamicObject entry : entities) {
            pkIdList.add(entry.getLong("id"));
        }
        // 获取审核单数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // Changes are applied to bills reloaded through ApproveBillService, not to the operation's
        // own entities.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        List<Long> calPersonIds = new ArrayList<>(10);
        // 把审核单状态更新为废弃状态
        for (DynamicObject approveBillDy : approveBillList) {
            // Only bills in status G are switched and have their persons collected; bills in other
            // statuses pass through unchanged.
            if ("G".equals(approveBillDy.getString("billstatus"))) {
                approveBillDy.set("billstatus", "F");
                DynamicObjectCollection calPersonEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
                calPersonEntry.forEach(calPerson -> {
                    calPersonIds.add(calPerson.getLong("calpersonid"));
                });
                // The workflow is abandoned per bill, before the cal persons and bills are
                // written.
                workFlowAbandon(approveBillDy);
            }
        }
        // 更新所有的核算人状态
        chageCalstate(calPersonIds);
        helper.update(approveBillList);
    }

    /**
     * 更新核算人状态
     */
    private void chageCalstate(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Only id and calstatus are loaded, and each row's calstatus is set to "3".
        DynamicObject[] calTableArr = helper.query("id,calstatus", new QFilter[] {filter});
        for (DynamicObject calTableDy : calTableArr) {
            calTableDy.set("calstatus", "3");
        }
        helper.update(calTableArr);
    }


    /**
     * 在独立事务中废弃审核单对应的流程
     */
    private void workFlowAbandon(DynamicObject approveBillDy) {
        // requiresNew opens a separate transaction for the workflow call. On failure it is marked
        // for rollback and the exception is rethrown, so the whole operation fails. The finally
        // block closes the handle on both paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            String businessKey = approveBillDy.getString("id");
            // The bill id serves as the workflow business key, and abandon is called only while a
            // process is running for it.
            if (WorkflowServiceHelper.inProcess(businessKey)) {
                WorkflowServiceHelper.abandonByBusienssKey(businessKey);
            }
        } catch (Exception exception) {
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
    }
}
