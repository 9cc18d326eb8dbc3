/*
 * Builds the pieces that list pages for payroll calculation persons use: progress-dialog
 * parameters, realtime background job definitions, permission-based query filters, elapsed-time
 * labels, person-count updates, rule-version checks and delete-result notices. The progress flow
 * chains three calls: createJobInfo makes a job with a random id, createJobFormInfo wraps it with
 * callback and page ids, and getProgressView turns that into a modal form carrying the job as
 * JSON. showGetRefreshProgress runs this whole chain. The other helpers work on their own, reading
 * from and writing to persisted entities or to the IFormView they are given.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class CalPersonListHelper {

    /**
     * Shared by the static permission helpers to record which filter branch was taken.
     */
    private static final Log logger = LogFactory.getLog(CalPersonListHelper.class);

    /**
     * Resource project name used when loading localized texts owned by this module. Texts owned by
     * the form plugin use their own project name instead.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 显示进度条页面
     *
     * @param jobFormInfo 任务信息
     * @param formId      进度条页面的formid
     * @return 进度条页面的显示参数
     */
    public FormShowParameter getProgressView(JobFormInfo jobFormInfo, String formId) {
        // The job form info is serialized to JSON under "sch_clientjobinfo", so the progress page
        // can rebuild the job from its custom params. The close callback and parent page id are
        // copied from the job form info, so closing the dialog reports back to the page that
        // started the job.
        FormShowParameter formShowParameter = new FormShowParameter();
        String pageId = jobFormInfo.getParentPageId();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");

        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        formShowParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);

        formShowParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        formShowParameter.setParentPageId(pageId);
        return formShowParameter;
    }

    /**
     * 获取状态字段与状态名称的MAP
     *
     * @return 状态字段与状态名称的MAP
     */
    public Map<String, String> getStatusMap() {
        // A LinkedHashMap keeps insertion order, so callers that iterate get the five status
        // fields in the same order as getStatusList.
        Map<String, String> statusMap = new LinkedHashMap<>(16);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_0", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("taxstatus", ResManager.loadKDString("个税数据状态", "CalPersonListHelper_1", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态","CalPersonListHelper_2", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态","CalPersonListHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("salarystatus", ResManager.loadKDString("工资条状态","CalPersonListHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
        return statusMap;
    }

    /**
     * 获取状态字段的Key List
     *
     * @return 状态字段的Key List
     */
    public static List<String> getStatusList() {
        // Returns a new mutable list on each call, so callers may change it without affecting
        // other callers.
        List<String> statusList = new ArrayList<>();
        statusList.add("calstatus");
        statusList.add("taxstatus");
        statusList.add("paystatus");
        statusList.add("allotstatus");
        statusList.add("salarystatus");
        return statusList;
    }

    /**
     * Returns a one-element list in every branch. The super-user case adds an always-true filter
     * (1 = 1). A user without the operation permission gets an always-false filter (1 = 2), so any
     * query using it returns no rows. Otherwise the data rule comes from the remote permission
     * service. The super-user test reads the user from the current request context, while the
     * permission and data-rule calls use the userId argument.
     */
    public static List<QFilter> getDataRuleFilter(long userId, String appId, String entityNumber, String permItemId) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // 超级管理员在判断数据权限时，不走过滤条件，直接赋予可访问所有数据权限
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            qFilters.add(new QFilter("1", "=", 1));
        } else {
            // 验证操作权限
            if (!SWCPermissionServiceHelper.hasPerm(userId, appId, entityNumber, permItemId)) {
                logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user does not have any permission.");
                qFilters.add(new QFilter("1", "=", 2));
            } else {
                // 验证数据权限
                QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                    new Object[]{userId, appId, entityNumber, permItemId, new HashMap()});
                // A null rule from the service means no data restriction, so it is replaced by the
                // always-true filter.
                if (qFilter == null) {
                    qFilter = new QFilter("1", "=", 1);
                }
                logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
                qFilters.add(qFilter);
            }
        }
        return qFilters;
    }

    /**
     * 根据数据权限查询满足条件的ids
     *
     * @param userId       用户id
     * @param appId        视图应用id
     * @param entityNumber 实体编码
     * @param permItemId   操作编码
     * @param ids          要过滤的ids
     * @return Set 已过滤后的ids
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object ids) {
        // Unlike getDataRuleFilter, this method skips the operation-permission check and goes
        // straight to the data rule. A null rule again becomes 1 = 1.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // 超级管理员在判断数据权限时，不走过滤条件，直接赋予可访问所有数据权限
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            qFilters.add(new QFilter("1", "=", 1));
        } else {
            // 验证数据权限
            QFilter qFilter = (QFilter) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                    new Object[]{userId, appId, entityNumber, permItemId, new HashMap()});
            if (qFilter == null) {
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }
        // The id restriction is ANDed with the data-rule filter, so the result is the subset of
        // the given ids that the user may see. For example, ids {1,2,3} with a rule that matches
        // only 2 and 3 returns {2,3}. Ids with no matching row are dropped, and because the result
        // is a set, duplicate ids collapse.
        qFilters.add(new QFilter("id", "in", ids));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取选中行的pkid
     * @param billList 列表对象
     * @return List<Long>   每一个对象都是一条记录的pkid
     */
    public static List<Long> getSelectedPkid(BillList billList){
        // Each primary key is cast to Long, so the list must hold long-keyed rows; any other key
        // type fails with a ClassCastException. With nothing selected, the result is an empty
        // list.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectedRowIdList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            selectedRowIdList.add((Long)row.getPrimaryKeyValue());
        }
        return selectedRowIdList;
    }

    public JobInfo createJobInfo(String taskClassName) {
        // Builds a realtime job under the hsas app that runs as the current request user. A fresh
        // random UUID gives each call a distinct job id.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hsas");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);

        return jobInfo;
    }

    public JobFormInfo createJobFormInfo(JobInfo jobInfo, String rootId, String pageId, CloseCallBack closeCallBack, String clickClassName) {
        // Background running is enabled, so the user can send the job to the background.
        // clickClassName names the handler for that background task entry. rootId and pageId tie
        // the job to the opening page tree.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setRootPageId(rootId);
        jobFormInfo.setParentPageId(pageId);
        return jobFormInfo;
    }

    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, Boolean isFinish) {
        // With no end date, the elapsed time is measured up to now, which suits a running job.
        // Passing an end date freezes the label for a finished job.
        Date end = new Date();
        if (endDate != null) {
            end = endDate;
        }
        // The difference in milliseconds is formatted as if it were an instant after the epoch.
        // For example, 3,725,000 ms shows as 01:02:05. The hour field wraps every 24 hours, so 25
        // hours shows as 01:00:00.
        long between = end.getTime() - startDate.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // 这一句是必须的，这里计算得到的结果并不是北京时区，而是全球标准时间，咱们这里是+08:00
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        // isFinish is a Boolean that is auto-unboxed here, so it must not be null. The two texts
        // differ only in the prefix: total time versus time so far.
        if (isFinish) {
            timeLabel.setText(String.format(ResManager.loadKDString("耗时%s", "CalPersonListHelper_6", SWC_HSAS_BUSINESS, new Object[0]), hms));
        } else {
            timeLabel.setText(String.format(ResManager.loadKDString("已耗时%s", "CalPersonListHelper_5", SWC_HSAS_BUSINESS, new Object[0]), hms));
        }
    }

    public static void updatePersonCount(Long calTaskId) {
        // Recounts the calculation persons linked to the task and stores the count on the task
        // record. Callers use it after adding or removing persons. queryOne expects the task to
        // exist; a null result would fail at task.set.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        int count = calpersonHelper.count(new QFilter[]{taskFilter});
        DynamicObject task = taskHelper.queryOne("id,calpersoncount",calTaskId);
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }

    /** 
     * @Description 展示获取更新内容进度条
     */ 
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        // The close callback points to the list plugin's getRefreshListBack, which receives
        // control when the progress dialog closes.
        CalPersonListHelper calPersonListHelper = new CalPersonListHelper();
        // 后台任务回调
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPlugin", "getRefreshListBack");
        String pageId = view.getPageId();
        String rootId = view.getFormShowParameter().getRootPageId();

        // The task id comes from the list page's custom params. The task name is taken from the
        // page cache when present, and otherwise loaded from the payroll task entity.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        if (SWCStringUtils.isEmpty(calTaskName)) {
            SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject calTask = calTaskHelper.queryOne("name", calTaskId);
            calTaskName = calTask.getString("name");
        }

        String title = String.format(ResManager.loadKDString("获取更新内容_%s", "CalPersonOperateList_6", "swc-hsas-formplugin", new Object[]{}), calTaskName);
        JobInfo jobInfo = calPersonListHelper.createJobInfo("kd.swc.hsas.formplugin.task.CalGetRefreshListBallTask");
        jobInfo.setName(title);
        // The same parameters go to both the job and its form info. The background task and the
        // click handler read calTaskId, calTaskName, refreshType and the parent page id from them.
        Map<String, Object> params = new HashMap<>(16);
        params.put("calTaskId", calTaskId);
        params.put("calTaskName", calTaskName);
        params.put("refreshType", refreshType);
        params.put("parentId", view.getPageId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = calPersonListHelper.createJobFormInfo(jobInfo, rootId, pageId, closeCallBack,
                "kd.swc.hsas.formplugin.task.CalGetRefreshListBallClick");
        jobFormInfo.setCaption(title);
        jobFormInfo.setParams(params);
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        // The serialized job form info is added after serialization, so the JSON does not contain
        // itself.
        params.put("sch_clientjobinfo", jobInfoStr);
        FormShowParameter formShowParameter = calPersonListHelper.getProgressView(jobFormInfo, "hsas_calgetrefreshprog");
        formShowParameter.setCustomParam("refreshType", refreshType);
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);

        // The selected primary keys are passed to the remote calculation service before the
        // progress form opens. With no rows selected, an empty list is sent.
        BillList billList = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        List<Long> selectIds = selectedRows.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                .collect(Collectors.toList());
        SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList", new Object[]{calTaskId, selectIds, refreshType});
        view.showForm(formShowParameter);
    }

    /**
     * @Description 展示获取添加人员进度条
     */
    public static void showGetAddProgress(IFormView view) {
        // Unlike the refresh flow, no background job is built here. Only the task id and the
        // cached name are passed, and the progress page starts its own work. calTaskName may be
        // null if the page cache lacks it.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        formShowParameter.setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        view.showForm(formShowParameter);
    }

    /** 
     * @Description 根据人员核算明细id获取人员名称 <br>
     */
    public String getCalPersonNameByCalPersonId(long calPersonId){
        // Reads only the name field by primary key. An unknown id returns an empty string instead
        // of null, so callers can use the result without a null check.
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String field = "name";
        QFilter filter = new QFilter("id", "=", calPersonId);
        DynamicObject calPersonObj = calpersonHelper.queryOriginalOne(field, new QFilter[] { filter }, null);
        if (calPersonObj != null) {
            return calPersonObj.getString(field);
        }

        return "";
    }

    /**
     * @Description 校验人员核算名单规则是否有可用版本
     */
    public static boolean validateRuleVersion(Long taskId, IFormView view, boolean isAdd) {
        // A task with no rule id (null or 0) always passes, because there is no rule to check.
        CalPayRollTaskVO taskVO = CalPersonHelper.queryCalPayRollTask(taskId, null);
        Long ruleId = taskVO.getRuleId();
        if (ruleId != null && ruleId != 0) {
            SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_callistrule");
            QFilter qFilter = new QFilter("boid", "=", ruleId);
            // A rule version qualifies when its period overlaps the task period. It must start on
            // or before the task end date, and end after the task start date or have no end. For
            // example, a task on days 10–20 accepts a version covering days 5–12 or an open-ended
            // version from day 15, and rejects one starting on day 21.
            QFilter filter = new QFilter("bsed", "<=", taskVO.getEnddate());
            QFilter brledFilter = new QFilter("bsled", ">", taskVO.getStartdate());
            brledFilter.or(QFilter.isNull("bsled"));
            filter.and(brledFilter);
            qFilter.and(filter);
            // Only versions with a valid data status are kept, and the shared history-version
            // condition is applied. When several versions match, sorting by bsed descending picks
            // the newest start date.
            qFilter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
            BaseDataHisHelper.addHisVerFilter(qFilter);

            DynamicObject rule = ruleHelper.queryOne("rulecontent", new QFilter[]{qFilter}, "bsed desc");
            if (rule == null) {
                // isAdd only chooses between the "add failed" and "update failed" messages. Either
                // way, the method returns false after showing the error.
                if (isAdd) {
                    view.showErrorNotification(ResManager.loadKDString("核算名单规则无可用版本，添加失败；", "CalPersonOperateList_7", "swc-hsas-formplugin", new Object[]{}));
                } else {
                    view.showErrorNotification(ResManager.loadKDString("核算名单规则无可用版本，更新失败；", "CalPersonOperateList_8", "swc-hsas-formplugin", new Object[]{}));
                }

                return false;
            }
        }

        return true;
    }

    public static void showDelResult(int total, List<String> errMsgList, IFormView view){
        // A null view is skipped quietly, since there is nothing to refresh or notify.
        if (view == null){
            return;
        }
        // Each error message counts as one failed person. The list is refreshed before any notice
        // so that deleted rows disappear either way.
        int fail = errMsgList.size();
        view.invokeOperation("refresh");
        if (fail == 0) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "CalPersonListHelper_7", SWC_HSAS_BUSINESS, new Object[0]));
        } else {
            // When exactly one person was submitted, the single error is shown directly. Otherwise
            // a result form shows the counts and all messages. For example, total 5 with two
            // messages reports 5 people, 3 deleted and 2 failed.
            if (total == 1){
                view.showErrorNotification(errMsgList.get(0));
            } else {
                String title = ResManager.loadKDString("共{0}人，删除成功{1}人，失败{2}人。", "CalPersonListHelper_8",
                        SWC_HSAS_BUSINESS, new Object[]{total, total - fail, fail});
                FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(CalPersonOperationEnum.OP_DELCALPERSON.getOperationName(),
                        title, errMsgList);
                view.showForm(resultParameter);
            }
        }
    }

}
