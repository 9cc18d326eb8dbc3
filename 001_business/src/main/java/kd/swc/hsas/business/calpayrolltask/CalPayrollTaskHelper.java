/*
 * Static helpers around payroll calculation tasks (hsas_calpayrolltask) and their calculation
 * tables (hsas_caltable). They cover recounting and status refresh, cascading deletes of tables
 * and dependent rows, salary-file version lookups by date range, list-form parameters, and
 * per-prefix serial numbers. Each method creates its own SWCDataServiceHelper for the entity it
 * touches; the only shared state is the static canNotDeleteCalStatus list. deleteCalPerson chains
 * the delete helpers in a fixed order and then recounts the task. getSerialIndex reads the next
 * serial, and saveSerialNumber stores whatever value the caller passes.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

/**
 * 薪酬核算任务
 */
public class CalPayrollTaskHelper {
    private static final Log logger = LogFactory.getLog(CalPayrollTaskHelper.class);
    /**
     * Status codes stored as strings, because the calstate filter in getCalTableIds compares them
     * that way; the static block fills the list once, and tables in these states are left out of
     * the deletable ids.
     */
    private static List<String> canNotDeleteCalStatus = new ArrayList<>(10);

    static {
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.AUDIT.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVAL.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.WAIT_APPROVALED.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALING.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALED.getCode()));
    }

    /**
     * 更新薪酬核算任务上的已核算此人的数量
     */
    public static void updateCalpayrollTaskPersonCount(Long caltaskId) {
        logger.info("updateCalpayrollTaskPersonCount begin,time=" + System.currentTimeMillis());
        // 更新薪酬核算任务上的已核算此人的数量
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", caltaskId);
        String selectProperties = "calpersoncount,taskstatus";
        DynamicObject obj = calTaskHelper.queryOne(selectProperties, new QFilter[] {filter});

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calTableFilter = new QFilter("caltask", "=", caltaskId);
        // Only rows with calmainid 0 are counted. Rows whose calmainid points at another table are
        // its dependents, as deleteCalTableByIds shows, so they never add to calpersoncount.
        calTableFilter.and(new QFilter("calmainid", "=", 0L));

        int count = calTableHelper.count(calTableFilter.toArray());
        obj.set("calpersoncount", count);
        // The task status is recomputed by PayrollTaskHelper and written in the same updateOne as
        // the count, so both reflect the current table set.
        obj.set("taskstatus", PayrollTaskHelper.getPayRollTaskState(caltaskId));
        calTaskHelper.updateOne(obj);
        logger.info("updateCalpayrollTaskPersonCount end,time=" + System.currentTimeMillis());
    }

    /**
     * 封装日期范围的过滤条件：实体的除作废生效的数据
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        // 生效日期不晚于结束日期，且失效日期晚于开始日期
        QFilter filter = new QFilter("bsed", "<=", endDate);
        // Together with the bsed bound this is an overlap test with a strict end. For a range of
        // day 10 to day 20, a version from day 5 to day 10 is excluded because bsled 10 is not
        // greater than 10, while day 5 to day 11 and a version starting on day 20 both match.
        filter.and("bsled", ">", startDate);
        // Callers AND a second datastatus filter from SWCHisBaseConstants.getValidStatus, so only
        // statuses in both lists pass.
        filter.and("datastatus", "in", new String[] {"1", "2", "0"});
        return filter;
    }

    /**
     * 获取核算任务详细信息
     * 
     * @param id 核算任务Id
     */
    public static DynamicObject queryTaskInfoById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selPros =
            "taskstatus, name, startdate, enddate, ishandleproration,taxitemschemev,country,org,calrulev,paysubjectv,calversionno,tasktype,payrollgroupv.currency.amtprecision";
        // The last property follows the path payrollgroupv → currency to read the amount precision
        // along with the task.
        return helper.queryOne(selPros, id);
    }

    /**
     * 获取核算任务原始数据
     * 
     * @param id 核算任务Id
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectProp, Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne(selectProp, id);
    }

    /**
     * 根据ids批量删除核算表及其相关数据
     */
    public static void deleteCalTableByIds(List<Long> ids) {
        logger.info("deleteCalTableByIds begin,time=" + System.currentTimeMillis());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Finds dependent rows whose calmainid is one of the given ids.
        QFilter calMainFilter = new QFilter("calmainid", "in", ids);
        DynamicObject[] data = helper.query("id", new QFilter[] {calMainFilter});
        for (DynamicObject calTable : data) {
            // Appends to the caller's list, so it must be mutable (for example, not from List.of).
            // After the call it also holds the dependent ids, which the later deletes here and in
            // deleteCalPerson rely on.
            ids.add(calTable.getLong("id"));
        }

        // Main and dependent tables are removed first; the relation rows and item-operation log
        // rows are then deleted with the same extended id list.
        helper.delete(ids.toArray());
        // 删除中间表
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
        relHelper.deleteByFilter(new QFilter[] {new QFilter("caltableid", "in", ids)});
        // 删除 记录核算表的所有列表最小修改项操作的表及数据
        deleteCalTableItemOpLog(ids);
        logger.info("deleteCalTableByIds end,time=" + System.currentTimeMillis());
    }

    /**
     * 删除 记录核算表的所有列表最小修改项操作的表及数据
     */
    private static void deleteCalTableItemOpLog(List<Long> ids) {
        logger.info("deleteCalTableItemOpLog begin,time=" + System.currentTimeMillis());
        // 删除 记录核算表的所有列表最小修改项操作的表及数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        QFilter filter = new QFilter("caltableid", "in", ids);
        helper.deleteByFilter(new QFilter[] {filter});
        logger.info("deleteCalTableItemOpLog end,time=" + System.currentTimeMillis());
    }

    /**
     * 批量删除人力自定义实体：核算明细Id of 反馈单实体
     */
    public static void deleteAlloDetailFeedBack(List<Long> calTableList) {
        logger.info("deleteAlloDetailFeedBack begin,time=" + System.currentTimeMillis());
        // 批量删除人力自定义实体：核算明细Id of 反馈单实体
        SWCDataServiceHelper feedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
        // Copies the list into a Long[] for the "in" filter; the list itself is left unchanged.
        Long[] pks = calTableList.stream().toArray(Long[]::new);
        QFilter calTableFilter = new QFilter("caltableid", "in", pks);
        feedbackHelper.deleteByFilter(new QFilter[] {calTableFilter});
        logger.info("deleteAlloDetailFeedBack end,time=" + System.currentTimeMillis());
    }

    /**
     * 根据薪酬核算任务Id获取对应的核算表上的薪资档案
     */
    public static Set<Long> getSalaryFileIds(Long payrolltaskId) {
        Set<Long> salaryFileIds = new HashSet<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

        // "in" with a single id acts as an equality test; the HashSet merges salary files shared
        // by several tables.
        QFilter idFilter = new QFilter("caltask.id", "in", payrolltaskId);
        try (DataSet dataSet =
            helper.queryDataSet("QueryServiceHelper.hsas_caltable", "salaryfile.id", new QFilter[] {idFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                salaryFileIds.add(row.getLong("salaryfile.id"));
            }
        }
        return salaryFileIds;
    }

    /**
     * 根据日期范围、子查询条件获取薪资档案每个boid对应的最新历史id，子查询条件中需排除status对应的过滤条件
     */
    public static Set<Long> getBoIdByDateRange(Date startDate, Date endDate, List<QFilter> qFilterList) {
        String entity = "hsas_salaryfile";
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = getDateFilter(startDate, endDate);
        // Intersects with the status list already set in getDateFilter, as described there.
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        for (QFilter qFilter : qFilterList) {
            // Status conditions are dropped here, and unlike getBoIdsByDateRange no replacement
            // status filter is added.
            if ("status".equals(qFilter.getProperty())) {
                continue;
            }
            filter.and(qFilter);
        }

        BaseDataHisHelper.addHisVerFilter(filter);

        Set<Long> bos = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        try (DataSet dataSet =
            helper.queryDataSet("QueryServiceHelper." + entity, "boid,id", new QFilter[] {filter}, "boid asc,bsed desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows are sorted by boid and then by bsed descending, so the first row for each
                // boid is its latest-effective version, and Set.add is true only that first time.
                // For boid 7 with rows (id 71, bsed day 20) and (id 70, bsed day 5), only 71 is
                // kept.
                if (bos.add(row.getLong("boid"))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 根据日期范围、子查询条件获取薪资档案数据，子查询条件中需排除status对应的过滤条件
     * 
     * @return map.key为"id",对应的value为根据日期范围获得的boid集合；map.key为"hisid"，对应的value为根据日期范围获得的历史id集合
     */
    public static Map<String, List<Long>> getBoIdsByDateRange(Date startDate, Date endDate,
        List<QFilter> qFilterList) {
        Map<String, List<Long>> resultMap = new HashMap<String, List<Long>>(16);
        String entity = "hsas_salaryfile";
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = getDateFilter(startDate, endDate);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        for (QFilter qFilter : qFilterList) {
            if ("status".equals(qFilter.getProperty())) {
                // status条件不加入，下面改用薪资档案的状态单独过滤
                continue;
            }
            filter.and(qFilter);
        }

        BaseDataHisHelper.addHisVerFilter(filter);
        // Replaces the skipped caller status conditions with one fixed condition on the referenced
        // salaryfile.status.
        QFilter statusFilter = new QFilter("salaryfile.status", "=", "C");
        List<Long> bos = new ArrayList<>(10);
        List<Long> ids = new ArrayList<>(10);
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper." + entity, "boid,id",
            new QFilter[] {filter, statusFilter}, "boid asc,bsed desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boId = row.getLong("boid");
                // 按boid去重，只保留最新生效的历史id
                if (!bos.contains(boId)) {
                    bos.add(boId);
                    ids.add(row.getLong("id"));
                }
            }
        }
        // Both lists are in ascending boid order and aligned by index.
        resultMap.put("id", bos);
        resultMap.put("hisid", ids);
        return resultMap;
    }

    /**
     * 打开本期核算明细面板
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {

        // getTaskInfo returns null when the task no longer exists; openCalPersonListView turns
        // that null into an error notification.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo == null) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        // The task id goes in as a long, while most other values come from getTaskInfo as strings.
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);

        // 组织带入薪酬核算任务上的组织
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId",
            taskInfo.get("payRollSceneVId"));
        // Takes the value getTaskInfo stored under calPeriodVId, which is read from period.id.
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        // The calcount value is passed under the parameter name calTimes.
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));

        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));

        showParameter.setCustomParam("isEdit", Boolean.FALSE);// 设置能否编辑
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);// 是否分页显示
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);// 是否显示“未覆盖项”
        showParameter.setCustomParam("notShowColumns", null);// 列表上可以配置的无论任何情况下都不显示的列(Key标识)
        showParameter.setCustomParam("editColumns", null);// 列表上可以配置的无论任何情况下都编辑的列(Key标识)
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);// 是否显示薪酬项目
        // The page id joins the parent page id, "bill" and the task id, so the same parent and
        // task always give the same page id.
        showParameter.setPageId(parentPageId + "bill" + calTaskId);
        return showParameter;
    }

    private static Map<String, String> getTaskInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        // Most fields are read as strings with getString, so the form parameters carry text rather
        // than typed values.
        DynamicObject dy = helper.queryOne(
            "number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id",
            taskId);

        if (null == dy) {
            return null;
        }

        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");

        String calListViewVid = dy.getString("callistviewv.id");
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");

        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        // The country id is read with getLong and stored as its decimal string.
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        return map;
    }

    /**
     * 删除指定人力
     *
     * @param calTaskId 薪酬核算任务Id
     * @param ids 核算明细Id
     */
    public static void deleteCalPerson(Long calTaskId, List<Long> ids) {
        logger.info("deleteCalPerson begin,calTaskId=" + calTaskId + ",time=" + System.currentTimeMillis());
        // The order matters. Feedback rows are deleted with the caller's original ids before
        // deleteCalTableByIds adds the dependent ids to the list. The count is then recomputed
        // after the tables are gone. Salary results are deleted last, using the extended list, so
        // dependents' results go too.
        deleteAlloDetailFeedBack(ids);
        deleteCalTableByIds(ids);
        // 更新薪酬核算任务上的已核算此人的数量
        updateCalpayrollTaskPersonCount(calTaskId);
        // 删除核算结果
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_salaryresult");
        resultHelper.deleteByFilter(new QFilter[] {new QFilter("caltableid", "in", ids)});

        logger.info("deleteCalPerson end,calTaskId=" + calTaskId + ",time=" + System.currentTimeMillis());
    }

    /**
     * 根据薪酬核算任务Id，获取对应的核算表Id
     */
    public static List<Long> getCalTableIds(Long payrolltaskId) {
        List<Long> ids = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

        QFilter idFilter = new QFilter("caltask.id", "in", payrolltaskId);
        // Tables in any status in canNotDeleteCalStatus are left out, so only deletable main
        // tables are returned.
        QFilter calstateFilter = new QFilter("calstate", "not in", canNotDeleteCalStatus);
        // 只允许删除主人员的核算表
        QFilter calmainid = new QFilter("calmainid", "=", 0);
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable", "id",
            new QFilter[] {idFilter, calstateFilter, calmainid})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 根据薪酬核算任务Id获取对应的页面按钮控制所需的信息
     */
    public static Map<String, Object> getStatusMap(Long pkId) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "=", pkId);
        String selectProps = "id, taskstatus, calpersoncount,tasktype";
        DynamicObject calPayrollTask = serviceHelper.queryOne(selectProps, new QFilter[] {qFilter});
        // The result holds exactly three entries; note the key taskType differs in case from the
        // tasktype property it is read from.
        Map<String, Object> map = new HashMap<>(4);
        map.put("taskstatus", calPayrollTask.getString("taskstatus"));
        map.put("calpersoncount", calPayrollTask.getInt("calpersoncount"));
        map.put("taskType", calPayrollTask.getString("tasktype"));
        return map;
    }

    /**
     * 初始化薪酬核算任务上的任务状态：重新获取并更新任务状态
     */
    public static void initCalTaskStatus(long taskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTaskHelper.queryOne("taskstatus", taskId);
        // Same status refresh as in updateCalpayrollTaskPersonCount, but the person count is left
        // untouched.
        calTaskDy.set("taskstatus", PayrollTaskHelper.getPayRollTaskState(taskId));
        calTaskHelper.updateOne(calTaskDy);
    }

    /**
     * 打开本期核算明细面板
     */
    public static void openCalPersonListView(AbstractFormPlugin formPlugin, Long calTaskId) {
        // The current view's page id is used as the prefix, giving the page id built in
        // getCalTableListForm.
        ListShowParameter listShowParameter = getCalTableListForm(formPlugin.getView().getPageId(), calTaskId);
        if (listShowParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CalPayrollTaskHelper_0",
                "swc-hsas-business", new Object[0]);
            formPlugin.getView().showErrorNotification(errorTips);
            return;
        }
        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 获取流水号的序号
     */
    public static int getSerialIndex(String number) {
        int serialIndex = 0;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        // The lookup is fixed to entity hsas_calpayrolltask, whereas saveSerialNumber writes under
        // the entity name its caller passes.
        QFilter filter = new QFilter("prefixserial", "=", number);
        filter.and(new QFilter("entityid", "=", "hsas_calpayrolltask"));
        DynamicObject dy = helper.queryOne("serialnumber", new QFilter[] {filter});
        // No stored row means the first serial is 1; otherwise it is the stored value plus one, so
        // a stored 41 yields 42. Nothing is written here.
        if (null == dy) {
            serialIndex = 1;
        } else {
            serialIndex = dy.getInt("serialnumber") + 1;
        }
        return serialIndex;
    }

    /**
     * 更新流水号序列
     */
    public static void saveSerialNumber(Integer serialIndex, String numberPrefix, String entityName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        QFilter filter = new QFilter("entityid", "=", entityName);
        filter.and(new QFilter("prefixserial", "=", numberPrefix));
        DynamicObject dyObj = helper.queryOne("serialnumber", new QFilter[] {filter});
        // With no row for this entity and prefix, a new one is created; otherwise the stored
        // serial is overwritten with serialIndex as given, without incrementing it.
        if (null == dyObj) {
            dyObj = helper.generateEmptyDynamicObject();
            dyObj.set("prefixserial", numberPrefix);
            dyObj.set("entityid", entityName);
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        } else {
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        }
    }

    /**
     * 汇总指定任务下未核算数据的人力
     */
    public static int countUncalPerson(long calTaskId) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        // The UNCAL code is compared as a string against calstatus on hsas_calperson, and
        // calmainid 0 limits the count to main rows, matching updateCalpayrollTaskPersonCount.
        qFilter.and(new QFilter("calstatus", "=", String.valueOf(CalStateEnum.UNCAL.getCode())));
        qFilter.and(new QFilter("calmainid", "=", 0L));
        return calTableHelper.count(qFilter.toArray());
    }
}
