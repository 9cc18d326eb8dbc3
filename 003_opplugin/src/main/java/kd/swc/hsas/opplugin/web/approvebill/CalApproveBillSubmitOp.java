/*
 * Runs on submit and removes entry rows whose calculation person is stop-pay or on hold from each
 * approval bill. It then recounts distinct persons and salary files from the kept rows and moves
 * the removed records to not-passed or audited. Only bills in state A or G contribute calculation
 * tasks, and those tasks feed the not-passed lookup. When the submit comes from a list, bills left
 * with no rows are reported as errors and dropped from the operation's data entities, and each
 * removed row on the remaining bills is reported in a message. Other sources remove rows without
 * any messages.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveSubmitBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 审批单提交按钮后操作插件
 */
public class CalApproveBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the bill status, tasks, the two totals and each entry row's calpersonid, all of which
     * beginOperationTransaction reads or writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
        fieldKeys.add("totalpersonnum");
        fieldKeys.add("totalsalaryfilenum");
        fieldKeys.add("calentryentity.calpersonid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalApproveSubmitBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // source stays empty when the option lacks the variable, so any value other than
        // "FormList" takes the silent path.
        String operationKey = e.getOperationKey();
        String source = "";
        // 获取操作来源
        if (getOption().tryGetVariableValue("source", new RefObject<>())) {
            source = getOption().getVariableValue("source");
        }
        if ("submit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // 可用的审批单记录
            List<Long> approveBillIdList = new ArrayList<>(10);
            // 单据状态为A或G时收集对应的核算任务
            List<Long> calTaskIdSet = new ArrayList<>(16);
            // The single-bill path reads billstatus from the database, while the multi-bill path
            // uses the loaded entity value. Both add the id and tasks only for A or G.
            if (dataEntities.length == 1) {
                submitOneApproveBill(dataEntities, approveBillIdList, calTaskIdSet);
            } else {
                submitApproveBills(dataEntities, approveBillIdList, calTaskIdSet);
            }
            // 查询出所有的核算结果
            List<Long> calPersonIdList = new ArrayList<>();
            for (DynamicObject approveBill : dataEntities) {
                DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
                for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                    Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                    calPersonIdList.add(calPersonId);
                }
            }

            // 批量查询核算结果，合法的人员总数、薪酬档案数
            // 查询所有的核算人员
            SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] allCalPersons = calHelper.query("id,empnumber,name,caltask,calstatus,calresultid,onholdstatus,personhrv.id,salaryfile.id",
                    new QFilter[]{new QFilter("id", "in", calPersonIdList)});
            // 核算人员信息
            Map<Long, DynamicObject> calPersonMap = new HashMap<>(calTaskIdSet.size());
            for (DynamicObject calPerson : allCalPersons) {
                calPersonMap.put(calPerson.getLong("id"), calPerson);
            }
            // Gathers removed records across all bills, while updateAuditCalPerson below holds
            // only the current bill's removals.
            Map<Long, DynamicObject> updateAuditCalPersons = new HashMap<>(16);
            // 可以提交的审批单
            List<DynamicObject> successApproveList = new ArrayList<>(dataEntities.length);
            // 核算计算结果处理
            for (DynamicObject approveBill : dataEntities) {
                // 需要修改的核算人员
                Map<Long, DynamicObject> updateAuditCalPerson = new HashMap<>(16);
                Set<Long> personIdSet = new HashSet<>(16);
                Set<Long> salaryFileIdSet = new HashSet<>(16);
                DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
                // Removal goes through the iterator so the entry collection can be pruned while it
                // is being walked.
                for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext(); ) {
                    DynamicObject calEntryEntityDy = iterator.next();
                    Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                    // Relies on each entry row's calpersonid having been returned by the query
                    // above.
                    DynamicObject calPerson = calPersonMap.get(calPersonId);
                    // 停发或停缓发的核算人员禁止提交
                    if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), calPerson.getString("onholdstatus"))
                    || SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus"))) {
                        // 删除不合法的核算人员
                        iterator.remove();
                        updateAuditCalPerson.put(calPersonId, calPerson);
                    } else {
                        // Sets deduplicate the ids. Two kept rows for one person with two salary
                        // files give totalpersonnum 1 and totalsalaryfilenum 2.
                        long personId = calPerson.getLong("personhrv.id");
                        long salaryFileId = calPerson.getLong("salaryfile.id");
                        personIdSet.add(personId);
                        salaryFileIdSet.add(salaryFileId);
                    }
                }
                // The totals count only kept rows. A bill emptied by pruning gets 0 and 0.
                approveBill.set("totalpersonnum", personIdSet.size());
                approveBill.set("totalsalaryfilenum", salaryFileIdSet.size());
                // 列表界面的提交，需要对操作结果进行提示
                if (SWCStringUtils.equals(source, "FormList")) {
                    // No rows left means every row was stop-pay or on hold. The bill gets an error
                    // message, stays out of successApproveList and so is dropped from the data
                    // entities below.
                    if (dynamicObjectCollection.size() == 0) {
                        // 不可提交的单据
                        ValidationErrorInfo  validationErrorInfo = new ValidationErrorInfo();
                        validationErrorInfo.setMessage(String.format(ResManager.loadKDString("%s：单据中所有数据的停缓发状态都是停或止，无法提交审批单。",
                                "CalApproveBillSubmitOp_1", "swc-hsas-opplugin", new Object[0]), approveBill.getString("billno")));
                        validationErrorInfo.setPkValue(approveBill.getPkValue());
                        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                        getOperationResult().addErrorInfo(validationErrorInfo);
                        getOperationResult().setShowMessage(true);
                        // Marks the whole operation result failed even when other bills in the
                        // same batch are kept.
                        getOperationResult().setSuccess(false);
                    }else {
                        // For list submits only bills that keep at least one row have their pruned
                        // records restored; outside the list every pruned record is collected by
                        // the else branch below instead.
                        updateAuditCalPersons.putAll(updateAuditCalPerson);
                        // 可以提交成功的单据
                        successApproveList.add(approveBill);
                        // One message per removed record, at Error level, although the bill itself
                        // still goes ahead.
                        for (Map.Entry<Long, DynamicObject> longDynamicObjectEntry : updateAuditCalPerson.entrySet()) {
                            DynamicObject calPerson = longDynamicObjectEntry.getValue();
                            ValidationErrorInfo validationErrorInfo;
                            StringBuilder sb = new StringBuilder();
                            String personNumber = calPerson.getString("empnumber");
                            String personName = calPerson.getString("name");
                            sb.setLength(0);
                            sb.append(approveBill.getString("billno"))
                                    .append('：')
                                    .append(personName)
                                    .append('(')
                                    .append(personNumber)
                                    .append(')')
                                    .append(ResManager.loadKDString("核算记录因停缓发状态为停或止，系统已为您自动剔除。",
                                            "CalApproveBillSubmitOp_0", "swc-hsas-opplugin", new Object[0]));
                            validationErrorInfo  = new ValidationErrorInfo();
                            validationErrorInfo.setMessage(sb.toString());
                            validationErrorInfo.setPkValue(approveBill.getPkValue());
                            validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                            getOperationResult().addErrorInfo(validationErrorInfo);
                            getOperationResult().setShowMessage(true);
                        }
                    }
                } else {
                    // Outside the list, every bill stays in the operation, including bills left
                    // with zero rows.
                    updateAuditCalPersons.putAll(updateAuditCalPerson);
                }
            }
            // 列表界面的提交，需要对操作结果进行提示
            if (SWCStringUtils.equals(source, "FormList")) {
                // 需要提交的数据
                DynamicObject[] successApproves = new DynamicObject[successApproveList.size()];
                // 可以执行提交操作的单据
                e.setDataEntities(successApproveList.toArray(successApproves));
            }

            // 修改核算人员核算结果单状态
            saveCalPersonStatus(calTaskIdSet, updateAuditCalPersons);
        }
    }

    /**
     * A pruned record becomes not passed only when its id is in calPersonMap and absent from
     * unAuditCalPersonMap, and becomes audited otherwise. For example, id 7 in both maps gives
     * audited.
     */
    protected void saveCalPersonStatus(List<Long> calTaskIdSet, Map<Long, DynamicObject> updateAuditCalPersons) {
        // 获取未通过审批结果人员
        Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
        // unAuditCalPersonMap is passed in empty and read afterwards alongside the returned map.
        Map<Long, Integer> calPersonMap =  approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);
        // 将需要修改的核算人员核算结果单状态保存
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", updateAuditCalPersons.keySet());
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[]{filter});
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else{
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        helper.save(queryResults);
    }


    /**
     * Only the first entity is used. Its stored status is read, and a bill whose stored status is
     * neither A nor G adds nothing.
     */
    protected void submitOneApproveBill(DynamicObject[] dataEntities, List<Long> approveBillIdList, List<Long> calTaskIdSet) {
        DynamicObject dataEntity = dataEntities[0];
        // 查询数据库中的单据状态
        long id = dataEntity.getLong("id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = helper.queryOne("id,billstatus", new QFilter[]{filter});
        String billStatus = dynamicObject.getString("billstatus");
        if("A".equals(billStatus) || "G".equals(billStatus)){
            Long approveBillId = dataEntity.getLong("id");
            approveBillIdList.add(approveBillId);
            // 收集需要修改状态的核算任务
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
        }
    }

    /**
     * Uses the billstatus loaded through onPreparePropertys, so no extra query is made per bill.
     */
    protected void submitApproveBills(DynamicObject[] dataEntities, List<Long> approveBillIdList, List<Long> calTaskIdSet) {
        for (DynamicObject dataEntity : dataEntities) {
            String billStatus = dataEntity.getString("billstatus");
            if("A".equals(billStatus) || "G".equals(billStatus)){
                Long approveBillId = dataEntity.getLong("id");
                approveBillIdList.add(approveBillId);
                // 收集需要修改状态的核算任务
                calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
            }
        }
    }
}
