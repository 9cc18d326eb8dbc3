/*
 * Supports payroll approval bills: collects calculation-person ids from bill entries and queries
 * their status, marks which persons sit on bills linked to given tasks, turns the results of
 * submit, unsubmit and delete operations into notifications, log entries or a sorted detail form,
 * builds a default bill name, writes and reads the bill's multi-valued task field, and groups
 * non-abandoned pay details by calculation person. The three result methods share one flow: filter
 * the operation's error messages, derive total, success and failure counts, then pick exactly one
 * outcome in a fixed order of checks. Only the instance methods for results reuse the private form
 * builder and getSuccessSize.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class HSASCalApproveBillHelper {

    private static final Log logger = LogFactory.getLog(HSASCalApproveBillHelper.class);

    /**
     * Gathers the calpersonid of every calentryentity row across the given bills, keeping
     * duplicates, and queries id, calstatus and calresultid for those ids from whatever entity
     * calHelper was built for.
     */
    public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper) {

        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        // Bills are loaded whole by primary key so their calentryentity rows can be walked below.
        DynamicObject[] approveBills = approveHelper.loadDynamicObjectArray(approveBillIdList.toArray());

        List<Long> calPersonIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : approveBills) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                calPersonIdList.add(calPersonId);
            }
        }
        return calHelper.query("id,calstatus,calresultid", new QFilter[] { new QFilter("id", "in", calPersonIdList) });

    }

    /**
     * Returns every calpersonid found on bills whose billstatus is E and that link to any of the
     * given tasks, each mapped to 1, so the map works as a set and a person on several bills
     * appears once. As a side effect it writes 1 into the caller's unAuditCalPersonMap for each
     * entry whose unauditstatus is "1".
     */
    public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIdList, Map<Long, Integer> unAuditCalPersonMap) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,calpersonid,unauditstatus";
        // caltasks is multi-valued, so a bill matches when any of its task rows has an id in the
        // list.
        QFilter filter = new QFilter("caltasks.fbasedataid_id", "in", calTaskIdList);
        filter.and("billstatus", "=", "E");
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[] { filter });
        Map<Long, Integer> calTableMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : calTableList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                String unauditstatus = calEntryEntityDy.getString("unauditstatus");
                Long calPersonId = calEntryEntityDy.getLong("calpersonid");
                if ("1".equals(unauditstatus)) {
                    unAuditCalPersonMap.put(calPersonId, 1);
                }
                calTableMap.put(calPersonId, 1);
            }
        }
        return calTableMap;
    }

    /**
     * 展示提交操作的结果
     */
    public void showSubmitBillResult(OperationResult operationResult, IFormView view) {
        // A permission error ends the method at once without a log entry here, whereas the
        // unsubmit path logs it.
        String operateName = ResManager.loadKDString("提交", "HSASCalApproveBillHelper_6",
                "swc-hsas-business", new Object[0]);
        // This fast path shows success and logs but does not refresh the view, unlike the later
        // fail == 0 branch.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().isEmpty()) {
            String msg = ResManager.loadKDString("提交成功", "HSASCalApproveBillHelper_22",
                    "swc-hsas-business", new Object[0]);
            view.showSuccessNotification(msg);
            HSASLogServiceHelper.addLog(view, operateName, msg);
        } else {
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                // Messages carrying the "only staged data can be submitted" text or the
                // specialremark marker are dropped from both lists, so for submit they never reach
                // the detail form; every other message is logged and kept.
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    if (errMessage.indexOf(
                            ResManager.loadKDString("功能权限", "HSASCalApproveBillHelper_1",
                                    "swc-hsas-business", new Object[0])) != -1) {
                        view.showErrorNotification(
                                ResManager.loadKDString("没有操作权限！", "HSASCalApproveBillHelper_2",
                                        "swc-hsas-business", new Object[0]));
                        return;
                    }
                    if (errMessage.indexOf(ResManager.loadKDString("只有暂存的数据才允许提交", "HSASCalApproveBillHelper_3",
                            "swc-hsas-business", new Object[0])) == -1 && errMessage.indexOf("specialremark") == -1) {
                        failList.add(errMessage);
                        HSASLogServiceHelper.addLog(view, operateName, errorInfo.getMessage());
                        errorResultList.add(errorInfo);
                    }
                }
            }
            // Failures are the bill count minus the number of successful primary keys, e.g. 5
            // bills with 3 success ids gives fail = 2.
            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            int fail = total - succeed;
            // With one bill and one kept message, that message is shown directly instead of the
            // summary form.
            if (total == 1 && failList.size() == 1) {
                String errorMessage = failList.get(0);
                view.showErrorNotification(errorMessage);
                return;
            }
            // Every bill failed but all messages were filtered out, so only the generic status
            // rule is shown.
            if (total == fail && failList.isEmpty()) {
                String msg = ResManager.loadKDString(
                        "只可对审批状态为暂存或待重新提交的审批单操作提交", "HSASCalApproveBillHelper_4",
                        "swc-hsas-business", new Object[0]);
                view.showErrorNotification(msg);
                HSASLogServiceHelper.addLog(view, operateName, msg);
                return;
            }
            // Success with refresh requires both no failed bills and no kept messages; kept
            // messages with fail == 0 still fall through to the summary.
            if (fail == 0 && errorResultList.isEmpty()) {
                String msg = ResManager.loadKDString("提交成功", "HSASCalApproveBillHelper_22",
                        "swc-hsas-business", new Object[0]);
                view.showSuccessNotification(msg);
                HSASLogServiceHelper.addLog(view, operateName, msg);
                view.invokeOperation("refresh");
                return;
            }

            // Summary title with the counts, e.g. total 5, succeed 3, fail 2, followed by the
            // sorted detail form of kept messages.
            String title = ResManager.loadKDString(
                    "共{0}张审批单，{1}张提交成功，{2}张失败，只可对审批状态为暂存或待重新提交且单据中所有数据的停缓发状态为空或已解薪的审批单操作提交。",
                    "HSASCalApproveBillHelper_5", "swc-hsas-business", new Object[] { total, succeed, fail });
            HSASLogServiceHelper.addLog(view, operateName, title);
            showOperationResult(title, operateName, errorResultList, view);
        }
    }

    /**
     * Counts the bill ids the operation reports as successful.
     */
    public int getSuccessSize(OperationResult operationResult) {
        List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
        // 成功的单据数量
        return successPkIdsObj.size();
    }

    public void showUnsubmitBillResult(OperationResult operationResult, IFormView view) {
        // Follows the submit flow, but the permission error is logged, the single-bill shortcut
        // needs a marker, and the success branch ignores kept messages.
        String operateName = ResManager.loadKDString("撤销", "HSASCalApproveBillHelper_23",
                "swc-hsas-business", new Object[0]);
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().isEmpty()) {
            String msg =
                    ResManager.loadKDString("撤销成功", "HSASCalApproveBillHelper_7",
                            "swc-hsas-business", new Object[0]);
            view.showSuccessNotification(msg);
            HSASLogServiceHelper.addLog(view, operateName, msg);
        } else {
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    // The first message naming function permission stops processing, so later
                    // messages are neither logged nor shown.
                    if (errMessage.indexOf(ResManager.loadKDString("功能权限", "HSASCalApproveBillHelper_8",
                            "swc-hsas-business", new Object[0])) != -1) {
                        String msg = ResManager.loadKDString("没有操作权限！",
                                "HSASCalApproveBillHelper_9", "swc-hsas-business", new Object[0]);
                        view.showErrorNotification(msg);
                        HSASLogServiceHelper.addLog(view, operateName, msg);
                        return;
                    }
                    // Messages with the "only submitted bills can be revoked" text or the
                    // specialremark marker are treated as status mismatches and left out.
                    if (errMessage
                            .indexOf(ResManager.loadKDString("已提交单据才能撤销", "HSASCalApproveBillHelper_10",
                                    "swc-hsas-business", new Object[0])) == -1 && errMessage.indexOf("specialremark") == -1) {
                        failList.add(errMessage);
                        HSASLogServiceHelper.addLog(view, operateName, errorInfo.getMessage());
                        errorResultList.add(errorInfo);
                    }
                }
            }
            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            int fail = total - succeed;
            // The single message is shown directly only when it contains the localized "cannot
            // revoke" text or the cannotCancel marker; otherwise one bill with one failure falls
            // through to the summary form, e.g. "1 bill, 0 succeeded, 1 failed".
            if (total == 1 && failList.size() == 1) {
                String errorMessage = failList.get(0);
                if (errorMessage.indexOf(ResManager.loadKDString("不能撤销",
                        "HSASCalApproveBillHelper_11", "swc-hsas-business", new Object[0])) != -1) {
                    view.showErrorNotification(errorMessage);
                    HSASLogServiceHelper.addLog(view, operateName, errorMessage);
                    return;
                }
                if (errorMessage.indexOf("cannotCancel") != -1) {
                    view.showErrorNotification(errorMessage);
                    HSASLogServiceHelper.addLog(view, operateName, errorMessage);
                    return;
                }
            }
            if (total == fail && failList.isEmpty()) {
                String msg = ResManager.loadKDString("只可对审批状态为已提交的审批单操作撤销",
                        "HSASCalApproveBillHelper_12", "swc-hsas-business", new Object[0]);
                view.showErrorNotification(msg);
                HSASLogServiceHelper.addLog(view, operateName, msg);
                return;
            }
            // Unlike submit, success here depends only on the counts, even if some messages were
            // kept.
            if (fail == 0) {
                String msg =
                        ResManager.loadKDString("撤销成功", "HSASCalApproveBillHelper_7",
                                "swc-hsas-business", new Object[0]);
                view.showSuccessNotification(msg);
                HSASLogServiceHelper.addLog(view, operateName, msg);
                view.invokeOperation("refresh");
                return;
            }

            String title = ResManager.loadKDString(
                    "共{0}张审批单，{1}张撤销成功，{2}张失败，只可对审批状态为已提交的审批单操作撤销",
                    "HSASCalApproveBillHelper_13", "swc-hsas-business",
                    new Object[] { total, succeed, fail });
            HSASLogServiceHelper.addLog(view, operateName, title);
            showOperationResult(title, operateName, errorResultList, view);
        }
    }

    /**
     * Delete writes no log entries; specialremark messages are kept for the form but not counted
     * in failList.
     */
    public void showDeleteBillResult(OperationResult operationResult, IFormView view) {
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功",
                    "HSASCalApproveBillHelper_14", "swc-hsas-business", new Object[0]));
        } else {
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    if (errMessage.indexOf(ResManager.loadKDString("功能权限",
                            "HSASCalApproveBillHelper_15", "swc-hsas-business", new Object[0])) != -1) {
                        view.showErrorNotification(ResManager.loadKDString("没有操作权限！",
                                "HSASCalApproveBillHelper_16", "swc-hsas-business", new Object[0]));
                        return;
                    }
                    if (errMessage
                            .indexOf(ResManager.loadKDString("只能删除暂存的数据", "HSASCalApproveBillHelper_17",
                                    "swc-hsas-business", new Object[0])) == -1) {
                        // Keeping specialremark messages out of failList means they neither
                        // trigger the single-bill shortcut nor block the all-failed message, e.g.
                        // two bills failing only with specialremark messages give failList empty
                        // and total == fail, so only the generic message shows and the form is
                        // skipped.
                        if (errMessage.indexOf("specialremark") == -1) {
                            failList.add(errMessage);
                        }
                        errorResultList.add(errorInfo);
                    }
                }
            }
            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            int fail = total - succeed;
            if (total == 1 && failList.size() == 1) {
                String errorMessage = failList.get(0);
                view.showErrorNotification(errorMessage);
                return;
            }
            if (total == fail && failList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("只可对审批状态为暂存的审批单操作删除",
                        "HSASCalApproveBillHelper_20", "swc-hsas-business", new Object[0]));
                return;
            }
            if (fail == 0) {
                view.showSuccessNotification(ResManager.loadKDString("删除成功",
                        "HSASCalApproveBillHelper_14", "swc-hsas-business", new Object[0]));
                return;
            }

            String title = ResManager.loadKDString("共{0}张审批单，{1}张删除成功，{2}张失败，只可对审批状态为暂存的审批单操作删除",
                    "HSASCalApproveBillHelper_18", "swc-hsas-business",
                    new Object[] { total, succeed, fail });
            // The operation name is loaded only here because this path is the only one that needs
            // it.
            String operateName = ResManager.loadKDString("删除", "HSASCalApproveBillHelper_21",
                    "swc-hsas-business", new Object[0]);
            showOperationResult(title, operateName, errorResultList, view);
        }

    }

    /**
     * Turns kept messages into display lines and opens the shared operation result form with the
     * given title.
     */
    private void showOperationResult(String title, String operateName,
            List<IOperateInfo> errorResultList, IFormView view) {
        List<String> failList = new ArrayList<>(10);
        for (IOperateInfo operateInfo : errorResultList) {
            String errInfo = operateInfo.getMessage();
            // For a marked message the marker is removed, the last two characters of what remains
            // are dropped and the rest fills the bill-number placeholder, e.g.
            // "specialremarkAB001xy" becomes "AB001xy", then "AB001", then the localized line
            // "bill AB001 submit failed" with the operation name inserted.
            if (errInfo.indexOf("specialremark") >= 0) {
                String replace = errInfo.replace("specialremark", "");
                String sub = replace.substring(0, replace.length() - 2);
                String str = ResManager.loadKDString("单据编号为{0}的审批单{1}失败",
                        "HSASCalApproveBillHelper_19", "swc-hsas-business",
                        new Object[] { sub, operateName });
                failList.add(str);
            } else {
                failList.add(errInfo);
            }
        }
        // 排序
        Collections.sort(failList);
        FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(operateName, title, failList);
        view.showForm(parameters);
    }

    /**
     * 生成默认审批单名称：组织名-日期
     */
    public String createDefaultBillName(String orgName, Date date) {
        // Builds "orgName-localized date"; the year is passed as a string so it is inserted as-is
        // rather than as a number, while month and day stay integers.
        int year = SWCDateTimeUtils.getYear(date);
        int month = SWCDateTimeUtils.getMonth(date);
        int day = SWCDateTimeUtils.getDay(date);
        StringBuilder sb = new StringBuilder();
        String dateInfo = ResManager.loadKDString("{0}年{1}月{2}日", "HSASCalApproveBillHelper_24",
                "swc-hsas-business", new Object[] { String.valueOf(year), month, day });
        // Only the date part is logged, not the full name.
        logger.info("calapproveBillName{}", dateInfo);
        return sb.append(orgName).append('-').append(dateInfo).toString();
    }

    /**
     * Appends one caltasks row per comma-separated id without clearing existing rows, e.g.
     * "101,102" adds two rows. Each row points at a new task object carrying only its id. An empty
     * or non-numeric part, such as the first part of ",101", makes Long.valueOf throw
     * NumberFormatException.
     */
    public static void setCalTasks(DynamicObject approveBillDy, String calTaskIdStr) {
        String[] caltaskIds = calTaskIdStr.split(",");

        // 算薪任务
        DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
        // The row type comes from the collection itself so each new row matches the field's row
        // schema.
        DynamicObjectType dynamicObjectType = caltasks.getDynamicObjectType();
        MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");

        for (String caltaskId : caltaskIds) {
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            DynamicObject task = (DynamicObject) taskType.createInstance();
            task.set("id", Long.valueOf(caltaskId));
            instance.set("fbasedataid", task);
            caltasks.add(instance);
        }
    }

    /**
     * Reads fbasedataid_id from each task row in row order; a null bill yields an empty list
     * rather than an exception.
     */
    public static List<Long> getCalTask(DynamicObject approveBillDy) {
        List<Long> calTaskIds = new ArrayList<>(10);
        if (approveBillDy != null) {
            DynamicObjectCollection caltasks =
                    approveBillDy.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        return calTaskIds;

    }

    /**
     * Reads payrolldate and calcount for the single task with the given id.
     */
    public static DynamicObject queyTaskDateById(long taskId) {

        // 获得该算薪任务的任务日期
        QFilter filter = new QFilter("id", "=", taskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne("payrolldate,calcount", new QFilter[] { filter });

    }

    /**
     * Groups the ids of pay details whose abandonedstatus is false by calpersonid; persons with no
     * such details are absent from the map rather than mapped to an empty set.
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> unPayDetailCalPersonIds) {
        SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter calPersonIdsFilter = new QFilter("calpersonid", "in", unPayDetailCalPersonIds);
        calPersonIdsFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails = payDetailDataServiceHelper.query("id, calpersonid", new QFilter[]{calPersonIdsFilter});
        Map<Long, Set<Long>> payDetailMap = new HashMap<>(16);
        for (DynamicObject payDetail : payDetails) {
            long calPersonId = payDetail.getLong("calpersonid");
            long id = payDetail.getLong("id");
            Set<Long> idSet = payDetailMap.get(calPersonId);
            // A stored set is always non-empty, so this branch extends the existing set in place
            // and the else branch runs once per person, on the first detail seen.
            if (!CollectionUtils.isEmpty(idSet)) {
                idSet.add(id);
                payDetailMap.put(calPersonId, idSet);
            } else {
                Set<Long> payDetailSet = new HashSet<>(16);
                payDetailSet.add(id);
                payDetailMap.put(calPersonId, payDetailSet);
            }
        }

        return payDetailMap;
    }
}
