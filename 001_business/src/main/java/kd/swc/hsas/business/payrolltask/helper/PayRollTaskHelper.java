/*
 * Runs static lookups on payroll base data and its history versions for payroll calculation tasks.
 * Each method builds QFilter conditions, runs one or two queries through SWCDataServiceHelper on a
 * named entity, and turns the rows into an id, count, status string, list or map. The methods
 * share no state apart from the logger. querySceneAndGroupDetailInfoMap is the longest path: it
 * reads a group-scene history row, resolves the scene's current version through
 * queryPayRollSceneVId, takes the list view from the group or else the scene, and checks the list
 * rule through getValidCalListRuleId. Many methods treat a zero id as unset and return null, zero,
 * false or an empty result instead of querying.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资核算任务辅助类
 */
public class PayRollTaskHelper {

    /**
     * The logger is created for PayRollTaskService's class, so entries written here are logged
     * under that service's name.
     */
    private static final Log logger = LogFactory.getLog(PayRollTaskService.class);

    /**
     * 获取执行人
     *
     * @return
     */
    public static DynamicObject queryDefaultTracker() {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_user");
        // Loads the bos_user record whose id is the id of the user on the current request.
        return serviceHelper.queryOne(Long.valueOf(RequestContext.get().getCurrUserId()));
    }

    /**
     * 查询计算规则历史版本
     *
     * @return
     */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date endDate) {
        logger.info("PayRollTaskHelper.queryCalRuleVersionArr,calRuleId = {}", calRuleId);
        QFilter filter = new QFilter("boid", "=", calRuleId);
        // Versions whose datastatus is any of 1, 2 or 0 are accepted.
        filter.and("datastatus", "in", new String[]{"1", "2", "0"});
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // 画面设置周期结束日期 >= 计算规则版本的开始日期
        filter.and("bsed","<=",endDate);
        String selectProperties = "id,boid,calruleitementry.id,calruleitementry.ispayoutitem";
        // The history-version condition is appended to the same filter before logging, so the
        // logged filter shows the full condition that is queried.
        BaseDataHisHelper.addHisVerFilter(filter);
        logger.info("PayRollTaskHelper.queryCalRuleVersionArr,filter = {}", filter);
        // Sorting by boid ascending and then bsed descending puts the newest version of each rule
        // first; with a single calRuleId, element 0 is the latest version that started by endDate.
        return helper.query(selectProperties, new QFilter[]{filter}, "boid asc,bsed desc");
    }

    /**
     * 查询算薪组当前生效版本
     *
     * @param payRollGrpId
     * @param selectedDate 配置历史版本时录入的日期
     * @return
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date selectedDate) {
        // 查询算薪组历史
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", payRollGrpId);
        // Restricts the result to versions whose effective range covers selectedDate, as built by
        // getDateFilter.
        filter.and(getDateFilter(selectedDate));
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObject payRollGrpVDyObj = helper.queryOne("id", new QFilter[]{filter});
        Long payRollGrpVid;

        // The id is assigned inside the condition; a missing row and a zero id both yield null, so
        // callers never receive 0.
        if (payRollGrpVDyObj == null
                || (payRollGrpVid = payRollGrpVDyObj.getLong("id")).longValue() == 0L) {
            payRollGrpVid = null;
        }
        return payRollGrpVid;
    }

    /**
     * 查询算薪组生效日期的过滤条件
     *
     * @param selectedDate
     * @return
     */
    private static QFilter getDateFilter(Date selectedDate) {
        // 选择的时间规整，到一天的开始
        selectedDate = HandleProrationHelper.replaceDateTime(selectedDate, "00:00:00");
        // Because the date was truncated, a selection at 15:30 is compared as 00:00:00 of that
        // day, so a version whose start is that same day at midnight matches.
        QFilter filter = new QFilter("bsed", "<=", selectedDate);
        QFilter bsledFilter = new QFilter("bsled", ">=", selectedDate);
        // A version with no end date counts as still effective, so the combined condition is bsed
        // <= day and (bsled >= day or bsled is null).
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * 查询算薪组工作计划/薪资核算方案列表视图/薪资项目生效版本
     *
     * @return
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long pkId) {
        // 算薪组——算薪方案信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpschis");
        // pkId is the id of the hsas_payrollgrpschis row itself, not of the group or the scene.
        QFilter filter = new QFilter("id", "=", pkId);
        DynamicObject payrollGrpScHisInfoDyObj = helper.queryOne(
                "id,payrollscene.id,payrollscene.enable,payrollgroupv.id,payrollgroupv.country.id,callistview.id",
                new QFilter[]{filter});
        // 查询不到的算薪组无需再往下进行查询
        Map<String, Long> resultMap = new HashMap(4);
        // A missing row gives an empty map and no further queries.
        if (SWCObjectUtils.isEmpty(payrollGrpScHisInfoDyObj)) {
            return resultMap;
        }
        // 存储算薪组的详细配置信息
        Long payRollSceneId;
        DynamicObject payRollSceneVDyObj;
        Long payRollSceneVId;
        Long payRollGroupVId;
        Long periodTypeId;
        // Each assignment runs only if the previous test passed; a zero scene id, a missing
        // current scene version, or a zero scene version, group version or period type returns the
        // still-empty map, so callers get no keys at all in those cases.
        if ((payRollSceneId = payrollGrpScHisInfoDyObj.getLong("payrollscene.id")).longValue() == 0L
                || (payRollSceneVDyObj = queryPayRollSceneVId(payRollSceneId)) == null
                || (payRollSceneVId = payRollSceneVDyObj.getLong("id")).longValue() == 0L
                || (payRollGroupVId = payrollGrpScHisInfoDyObj.getLong("payrollgroupv.id")).longValue() == 0L
                || (periodTypeId = payRollSceneVDyObj.getLong("periodtype.id")).longValue() == 0L) {
            return resultMap;
        }
        // 算薪组列表视图未配置则取算薪方案列表视图
        resultMap.put("calListViewLocation",CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP);
        Long calListViewId;
        if ((calListViewId = payrollGrpScHisInfoDyObj.getLong("callistview.id")).longValue() == 0L) {
            resultMap.put("calListViewLocation",CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE);
            // Falls back to the scene version's list view, which may itself be 0 and is stored as
            // it is.
            calListViewId = payRollSceneVDyObj.getLong("callistview.id");
        }
        // queryCalListViewVId returns its argument unchanged, so callistviewv holds the list view
        // id itself.
        Long calListViewVId = queryCalListViewVId(calListViewId);
        // 查询列表规则是否有效，无效则返回null当成未配置
        Long calListRuleId = getValidCalListRuleId(payRollSceneVDyObj.getLong("callistrule.id"));

        // 算薪方案启用时才返回算薪方案id
        if(payrollGrpScHisInfoDyObj.getBoolean("payrollscene.enable")){
            // The payrollscene key is present only when the scene is enabled, while payrollscenev
            // is always present once this point is reached, so callers must handle a map holding
            // one without the other.
            resultMap.put("payrollscene", payRollSceneId);
            }
        resultMap.put("payrollscenev", payRollSceneVId);
        resultMap.put("payrollgroupv", payRollGroupVId);
        resultMap.put("callistviewv", calListViewVId);
        resultMap.put("callistrule", calListRuleId);
        resultMap.put("periodtype", periodTypeId);
        // The country is read through the nested payrollgroupv object loaded with the group-scene
        // row.
        resultMap.put("country",payrollGrpScHisInfoDyObj.getDynamicObject("payrollgroupv").getLong("country.id"));
        // 方案中查询计算规则id
        resultMap.put("calrule",payRollSceneVDyObj.getLong("calrule.id"));
        return resultMap;
    }

    /**
     * 判断查询出的列表规则是否可用
     * @param calListRuleId
     * @return
     */
    private static Long getValidCalListRuleId(long calListRuleId) {
        // Zero means no rule is configured and is returned as 0 without a query, which callers can
        // tell apart from the null returned for an invalid rule.
        if(calListRuleId==0){
            return 0L;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_callistrule");
        QFilter idFilter = new QFilter("id", "=", calListRuleId);
        // The rule must be audited (status C), enabled and the current history version all at
        // once; any failing condition makes the count zero.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        if(helper.count(new QFilter[]{idFilter,statusFilter,enableFilter,hisCurrFilter})==0){
            return null;
        }
        return calListRuleId;
    }

    /**
     * 返回列表视图id
     * @param calListViewId
     * @return
     */
    public static Long queryCalListViewVId(Long calListViewId){
        // No version lookup is done; the id passed in is returned as is, including 0 or null.
        return calListViewId;
    }

    /**
     * 查询算薪组-薪资核算范围（方案）配置历史中的子表信息,目的：根据算薪组id查询算薪方案信息
     *
     * @return
     */
    public static Map<Long, Long> querySceneAndGroupBaseInfoMap(Long pkId) {
        // 算薪组——算薪方案信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_payrollgrpschis");
        // As above, pkId is the id of the history row.
        QFilter filter = new QFilter("id", "=", pkId);
        DynamicObject sceneInfoDyObj = helper.queryOne(
                "id,payrollscene.id,payrollgroupv.id",
                new QFilter[]{filter});
        // 查询不到的算薪组无需再往下进行查询
        Map<Long, Long> resultMap = new HashMap(1);
        if (SWCObjectUtils.isEmpty(sceneInfoDyObj)) {
            return resultMap;
        }
        // 存储算薪组的详细配置信息
        Long payRollSceneId;
        Long payRollGroupVId;
        // Either id being 0 leaves the map empty.
        if ((payRollSceneId = sceneInfoDyObj.getLong("payrollscene.id")).longValue() == 0L
                || (payRollGroupVId = sceneInfoDyObj.getLong("payrollgroupv.id")).longValue() == 0L) {
            return resultMap;
        }
        // The map holds at most one entry, keyed by scene id with the group version id as its
        // value.
        resultMap.put(payRollSceneId, payRollGroupVId);
        return resultMap;
    }

    /**
     * 查询算薪方案当前生效版本
     *
     * @param payRollSceneId
     * @return
     */
    private static DynamicObject queryPayRollSceneVId(Long payRollSceneId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filterId = new QFilter("boid", "=", payRollSceneId);
        // Only datastatus 1 is accepted here, which is narrower than the getValidStatus set used
        // by the other version queries.
        QFilter validFilter = new QFilter("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(validFilter);
        // These fields are exactly the ones querySceneAndGroupDetailInfoMap reads from the scene
        // version.
        return helper.queryOne("id,callistview.id,periodtype.id,calrule.id,callistrule.id", new QFilter[]{filterId, validFilter});
    }

    /**
     * 查询列表规则是否生效
     *
     * @param calListRuleID 列表规则ID
     * @param pointDate     当前的时间点
     * @return
     */
    public static int queryCalListRuleVCount(Long calListRuleID, Date pointDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_callistrule");
        QFilter filter = new QFilter("boid", "=", calListRuleID);
        // 时间点当天结束时间 >= 列表规则版本的开始日期
        Date selectedDate = HandleProrationHelper.replaceDateTime(pointDate, "23:59:59");
        filter.and("bsed", "<=", selectedDate);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        // A count above zero means at least one valid version of the rule started by that day.
        return helper.count(filter.toArray());
    }

    /**
     * 通过薪资核算任务ID查询薪资核算任务状态
     *
     * @param taskPkId 任务id
     * @return 薪资核算任务状态
     */
    public static String queryTaskStatusByTaskId(Long taskPkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "id,taskstatus";
        // Reads the task by primary key; when no task exists the method returns null instead of a
        // status.
        DynamicObject calTask = helper.queryOriginalOne(selectProperties, taskPkId);
        String taskStatus = null;
        if (calTask != null) {
            taskStatus = calTask.getString("taskstatus");
        }
        return taskStatus;
    }

    /**
     * 通过薪资核算任务ID查询核算人数
     *
     * @param taskPkId 任务id
     * @return 核算人数
     */
    public static int queryCalPersonCountByTaskId(Long taskPkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask", "=", taskPkId);
        // Counts the hsas_calperson rows that reference the task.
        return helper.count(qFilter.toArray());
    }

    /**
     * 获取期间类型的计薪频率
     *
     * @param periodTypeId
     * @return
     */
    public static Long queryCalFrequencyId(Long periodTypeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter qFilter = new QFilter("id", "=", periodTypeId);
        DynamicObject calFrequencyDyObj = helper.queryOne("calfrequency.id", new QFilter[]{qFilter});
        Long calFrequencyId;
        if (calFrequencyDyObj != null
                && (calFrequencyId = Long.valueOf(calFrequencyDyObj.getLong("calfrequency.id"))).longValue() != 0L) {
            return calFrequencyId;
        }
        return null;
    }

    /**
     * 获取当前循环的最大核算次数
     *
     * @param filter
     * @return
     */
    public static int queryTotalCalCount(QFilter filter) {
        // A null filter returns 0 without querying.
        if (filter == null) {
            return 0;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // With descending calcount order the single row returned is the one with the highest count
        // among tasks matching the filter.
        DynamicObject calFrequencyDyObj = helper.queryOne("calcount", filter.toArray(), "calcount desc");
        String maxCalCount;
        if (calFrequencyDyObj != null
                && (maxCalCount = calFrequencyDyObj.getString("calcount")) != null) {
            // A calcount that cannot be parsed as an integer is treated as 0, as is a missing row
            // or a null value.
            try {
                return Integer.parseInt(maxCalCount);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 获取期间类型的信息
     *
     * @param periodTypId
     * @return
     */
    public static DynamicObject queryPeriodTypeInfo(Long periodTypId) {
        // A null id returns null without querying.
        if (periodTypId == null) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter qFilter = new QFilter("id", "=", periodTypId);
        // Selects the name, enable flag, calculation frequency and the entry rows' periodmasterid
        // for the caller to read.
        return helper.queryOne("name,enable, calfrequency.id, entryentity.periodmasterid", new QFilter[]{qFilter});
    }

    /**
     * 判断任务是否存在
     *
     * @return
     */
    public static int queryCount(String taskName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("name", "=", taskName);
        // Counts tasks with exactly this name; any value above zero means the name is already in
        // use.
        return helper.count(new QFilter[]{qFilter});
    }

    /**
     * 判断实体是否已审核且启用
     *
     * @param entityName 实体名称
     * @param currEntityId 主数据id
     * @return true-已审核且启用 false-未审核或未启用
     */
    public static boolean isCurrEntityAuditedAndEnable(String entityName, long currEntityId) {
        // An empty entity name or a zero id returns false without querying.
        if (!SWCStringUtils.isEmpty(entityName) && currEntityId != 0) {
            QFilter qFilter = new QFilter("id", "=", currEntityId);
            // 过滤是否启用和审核
            qFilter.and(getAuditAndEnableFilter(entityName));
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            return helper.isExists(qFilter.toArray());
        }
        return false;
    }

    /**
     * 根据主数据的实体查询启停和审核条件
     *
     * @param entityName 实体
     * @return
     */
    public static QFilter getAuditAndEnableFilter(String entityName) {
        // 业务状态-启用
        QFilter qFilter = new QFilter("enable", "=", "1");
        // 数据状态-审核
        qFilter.and("status", "=", "C");
        // Both conditions are applied together; the same pair is checked inline in
        // getValidCalListRuleId.
        return qFilter;
    }

    /**
     * 判断实体版本id是否有效
     *
     * @param currEntityId： 实体版本id
     * @param entityName：   实体数据标识
     * @return true有效，false无效
     */
    public static boolean isCurrEntityEffective(String entityName, long currEntityId) {
        // 空值直接返回无效
        if (currEntityId == 0) {
            // Zero is treated as an unset id.
            return false;
        }
        logger.info("PayRollTaskHelper.isCurrEntityEffective,currEntityId = {},entityName = {}",
                currEntityId, entityName);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);

        QFilter payRollGrpVFilter = new QFilter("id", "=", currEntityId);
        // Only the id and a valid data status are checked; enable and audit status are not part of
        // this test.
        payRollGrpVFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return helper.isExists(payRollGrpVFilter.toArray());
    }

    /**
     * 获取算薪组和算薪方案合并后的列表视图
     *
     * @param payRollGrpVId
     * @param payRollSceneId
     * @return
     */
    public static long queryCalListViewInPayRollGrpScV(long payRollGrpVId, long payRollSceneId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpschis");
        QFilter filter = new QFilter("payrollgroupv", "=", payRollGrpVId);
        filter.and("payrollscene", "=", payRollSceneId);
        // Takes the list view of a matching group-version and scene row; with no match the method
        // returns 0.
        DynamicObject payRollGrpVEntityInfo = helper.queryOne("callistview.id", filter.toArray());
        if (SWCObjectUtils.isEmpty(payRollGrpVEntityInfo)) {
            return 0L;
        }
        return payRollGrpVEntityInfo.getLong("callistview.id");
    }

    /**
     * Returns the ids of rows in the entity that match qFilter, each as a Long in query order; a
     * blank entity name, a null filter or a null query result all give an empty list.
     */
    public static List<Long> queryPkIdsByAuthorizedFilter(String entityName, QFilter qFilter) {
        // 查询权限字段
        if (SWCStringUtils.isEmpty(entityName) || qFilter == null) {
            return new ArrayList(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        DynamicObjectCollection pkIdInfoColl = helper.queryOriginalCollection("id",
                qFilter.toArray());
        if (pkIdInfoColl == null) {
            return new ArrayList(0);
        }
        return pkIdInfoColl.stream().map(pkIdInfo -> pkIdInfo.getLong("id")).collect(
                Collectors.toList());
    }

    /**
     * 获取折算计算配置
     *
     * @param payRollGroupVid
     * @param payRollSceneId
     * @return
     */
    public static String getProrationCalValue(long payRollGroupVid, long payRollSceneId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "=", payRollGroupVid);
        filter.and("payrollsceneentry.payrollscene.id", "=", payRollSceneId);
        // The filter matches the group version id and a scene entry with the given scene id, and
        // prorationcal is read from that entry.
        DynamicObject data = helper.queryOriginalOne("id,payrollsceneentry.prorationcal",new QFilter[] {filter});
        if(data==null) {
            // "0" is returned when no group version has an entry for the scene.
            return "0";
        }
        return data.getString("payrollsceneentry.prorationcal");
    }

}
