/*
 * Backend transaction plugin for deleting delivery confirmation bills. For the 'delete' operation
 * it takes only bills whose billstatus is 'A' and collects their calculation task ids. It then
 * resets the calculation status of the persons on those bills, either back to approval-not-passed
 * or to audit, and finally reinitialises the status of each collected task.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDeleteBillValidator;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * <p>
 * Description:  交付确认单删除后台事务操作插件<br>
 */
public class CalApproveBillDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * billstatus and caltasks are needed because beginOperationTransaction filters bills by status
     * and reads their task ids.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalApproveDeleteBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Any other operation key leaves data unchanged here.
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            // This is a list, not a set, so a task shared by two deleted bills appears twice and
            // has its status reinitialised twice.
            List<Long> calTaskIdSet = new ArrayList<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                String billStatus = dataEntity.getString("billstatus");
                if ("A".equals(billStatus)) {
                    approveBillIdList.add(dataEntity.getLong("id"));
                    calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
                }
            }
            // 查询薪酬核算任务下审核未通过的薪酬核算人员
            HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
            Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
            // calPersonMap holds the persons found not passed in the collected tasks.
            // unAuditCalPersonMap starts empty here and is later consulted as an exclusion list.
            Map<Long, Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);

            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            // 更新薪酬核算人员的核算状态
            updateCalPersonCalstate(approveBillIdList, calPersonMap, helper, unAuditCalPersonMap);

            // 更新薪酬核算任务的状态
            for (Long calTaskId : calTaskIdSet) {
                // Runs after the person states are updated.
                CalPayrollTaskHelper.initCalTaskStatus(calTaskId);
            }
        }
    }

    /**
     * A person returns to approval-not-passed only when it is in calPersonMap and absent from
     * unAuditCalPersonMap; every other person on the deleted bills becomes AUDIT. All changed
     * records are written in one update call.
     */
    protected void updateCalPersonCalstate(List<Long> approveBillIdList, Map<Long, Integer> calPersonMap, HSASCalApproveBillHelper helper, Map<Long, Integer> unAuditCalPersonMap) {
        // 首先找到交付确认单下所有的薪酬核算人员
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calList = helper.getNeedUpdateCalPersonList(approveBillIdList, calHelper);

        // 更新人员状态
        for (DynamicObject cal : calList) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id) &&  !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        calHelper.update(calList);
    }
}
