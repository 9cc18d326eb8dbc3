/*
 * Handles workflow operations on salary approval bills. Inside the operation transaction it moves
 * the bills, the calculation-person records on their entry rows and the related calculation tasks
 * to matching states. beginOperationTransaction collects bill ids and task ids from the loaded
 * entities, re-queries the bills and their calculation persons, then chooses a bill status and a
 * calculation status from the operation key. Calculation persons are saved in setCalStatus before
 * the bills are updated, and the tasks are re-initialised last. Only an audit pass also moves pay
 * detail records.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 审批单工作流操作插件
 */
public class CalApproveBillEventOp extends AbstractOperationServicePlugIn {
    /**
     * Adds bill status, tasks and template to the loaded fields so the entities passed to
     * beginOperationTransaction carry them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
        fieldKeys.add("approvebilltplv");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] regBillObjs = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(10);
        // A set so a task shared by several bills is re-initialised only once.
        Set<Long> calTaskIds = new HashSet<>(regBillObjs.length);
        for (DynamicObject dynamicObject : regBillObjs) {
            long id = dynamicObject.getLong("id");
            billIdList.add(id);
            // 需要修改核算任务状态
            calTaskIds.addAll(HSASCalApproveBillHelper.getCalTask(dynamicObject));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "in", billIdList);
        // 需要修改的审批单记录
        DynamicObject[] needUpdateBillDy = helper.query("id,billstatus,recentapprovedate,calentryentity.caltableid,calpersonid", new QFilter[]{filter});
        // Holds every calpersonid from every entry row of every bill, in bill-then-row order, so
        // one query below fetches all calculation persons.
        List<Long> needUpdateCalPersonIdList = getNeedUpdateCalPersonIdList(needUpdateBillDy);

        // 核算结果单状态
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calTableFilter = new QFilter("id", "in", needUpdateCalPersonIdList);
        DynamicObject[] needUpdateCalPersonDy = calPersonHelper.query("id,calresultid,calstatus,caltask.id", new QFilter[]{calTableFilter});
        // Mapping: not pass gives bill E, reject gives G with calculation back to waiting,
        // auditing gives D, pass gives C and also marks pay details. Any other key changes nothing
        // but still runs the bill update and task re-initialisation.
        switch (e.getOperationKey()) {
            case "wfauditnotpass":
                setApproveStatus(needUpdateBillDy, "E");
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALED_NOT_PASS.getCode());
              
                break;
            case "wfrejecttosubmit":
            	//更新审批单状态为驳回
              setApproveStatus(needUpdateBillDy, "G");
              setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.WAIT_APPROVALED.getCode());
                break;
            case "wfauditing":
                setApproveStatus(needUpdateBillDy, "D");
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALING.getCode());
               
                break;
            case "wfauditpass":
                setApproveStatus(needUpdateBillDy, "C");
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALED.getCode());
                // Takes the id list, so the pay details of every calculation person on the bills
                // are considered, not only those whose status changed.
                updatePayDetail(needUpdateCalPersonIdList);
                break;
            default:
                break;
        }
        // Persists billstatus and recentapprovedate, which setApproveStatus only set in memory.
        helper.update(needUpdateBillDy);
        // 修改任务状态
        for (Long calTaskId : calTaskIds) {
            CalPayrollTaskHelper.initCalTaskStatus(calTaskId);
        }
    }

    // 通过核算结果，更新对应的工资记录
    private void updatePayDetail(List<Long> calPersonIdList){
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        filter.and(new QFilter("paystate", "=", "0"));
        DynamicObject[] payDetailArr = payDetailHelper.query("id,caltableid,paystate", new QFilter[]{filter});
        for (DynamicObject payDetailDy : payDetailArr) {
            payDetailDy.set("paystate", "1");
        }
        payDetailHelper.save(payDetailArr);
    }

    /**
     * Protected so a subclass can change which calculation persons are affected. A bill with no
     * entry rows adds nothing.
     */
    protected List<Long> getNeedUpdateCalPersonIdList(DynamicObject[] needUpdateBillDy){
        List<Long> calPersonIdList = new ArrayList<>(10);
        for (DynamicObject approveBillDy : needUpdateBillDy) {
            DynamicObjectCollection dynamicObjectCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
            for (DynamicObject entryDy : dynamicObjectCollection) {
                calPersonIdList.add(entryDy.getLong("calpersonid"));
            }
        }
        return calPersonIdList;
    }

    /**
     * Sets the same status code and the current time on each bill in memory only. The caller
     * persists them.
     */
    private void setApproveStatus(DynamicObject[] regBillObjs, String billstatus){
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("billstatus", billstatus);
            dynamicObject.set("recentapprovedate", new Date());
        }
    }

    /**
     * Unlike setApproveStatus, this writes immediately, so the calculation persons are saved
     * before the bills.
     */
    private void setCalStatus(SWCDataServiceHelper calPersonHelper, DynamicObject[] regBillObjs, String billStatus){
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("calstatus", billStatus);
        }
        calPersonHelper.update(regBillObjs);
    }

}
