/*
 * Supports the pay schedule forms: it opens the per-node message settings dialog, loads a work
 * calendar, prunes receiver rows when trackers change, marks schedule status, and restricts or
 * fills the payroll group version and payroll scene fields. It also builds an organization →
 * payroll group → payroll scene tree from pay schedules whose enable is 1 and status is C. That
 * tree is cached in a distributed cache per account and user. getTreeNodeInCache returns the
 * cached copy or, on a miss, builds it through queryAndBuildTreeNode and queryPayrollGrp and
 * stores it. clearTreeNodeInCache removes by region name.
 */
package kd.swc.hsas.business.payschedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class PayScheduleHelper {
    /**
     * Prefix joined with the current user id to form the per-user key inside the gantt tree cache
     * region.
     */
    private static final String PAGE_CACHE_TREE_NODE = "page_cache_tree_node";

    private static final Log LOGGER = LogFactory.getLog(PayScheduleHelper.class);

    /**
     * 打开薪酬进度计划消息通知设置(节点)界面
     * 
     * @param entryentity 薪酬进度计划节点
     * @param trackerIds 计划追踪人
     * @param dataStatus 数据状态
     * @param view 计划分录界面
     * @param className 父界面name
     */
    public static void showMsgCfg(DynamicObjectCollection entryentity, List<Long> trackerIds, String dataStatus,
        IFormView view, String className) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_payschtplmsgcfg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JSONArray subEntryEntity = packageSendEntry(entryentity);
        showParameter.setCustomParam("subEntryEntity", subEntryEntity);
        showParameter.setCustomParam("trackerIds", trackerIds);
        // Only data status A opens the dialog for editing (ADDNEW); any other status, null
        // included, opens it read-only.
        if ("A".equals(dataStatus)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // When the dialog closes, the platform calls back into the form named by className with
        // action id action_msgcfg.
        showParameter.setCloseCallBack(new CloseCallBack(className, "action_msgcfg"));
        view.showForm(showParameter);
    }

    /**
     * 打包薪酬进度计划节点
     * 
     * @param entryentity 薪酬进度计划节点
     * @return 节点消息设置的JSON数组
     */
    private static JSONArray packageSendEntry(DynamicObjectCollection entryentity) {
        // Copies only the seven message-setting fields of each node row into a plain JSON object,
        // keeping row order, so the dialog receives them as a custom parameter instead of the live
        // entry objects.
        JSONArray dyColl = new JSONArray(entryentity.size());
        int index = 0;
        for (DynamicObject dyObj : entryentity) {
            JSONObject dyRow = new JSONObject();
            dyRow.put("isenable", dyObj.get("isenable"));
            dyRow.put("receiver", dyObj.get("receiver"));
            dyRow.put("msgtpl", dyObj.get("msgtpl"));
            dyRow.put("msgpushstep", dyObj.get("msgpushstep"));
            dyRow.put("msgpushnum", dyObj.get("msgpushnum"));
            dyRow.put("msgpushdaytype", dyObj.get("msgpushdaytype"));
            dyRow.put("msgpushtime", dyObj.get("msgpushtime"));
            dyColl.add(dyRow);
            index++;
        }
        return dyColl;
    }

    /**
     * 获取三年日历
     * 
     * @param wpId 工作日历方案
     * @param year 年份
     * @return 工作日历数据
     */
    public static List<Map<String, String>> getWorkCalendar(Long wpId, int year) {
        Calendar calendar = Calendar.getInstance();
        // Month 0 is January, so this is 1 January of the given year. Hour, minute and second stay
        // those of the current time, because set(year, month, day) leaves them untouched.
        calendar.set(year, 0, 1);
        return WorkCalendarLoadService.loadThreeYearWorkCalendar(calendar.getTime(), wpId);
    }

    /**
     * 根据追踪人删除或者更新当前分录
     * 
     * @param view 表单
     * @param isSubEntry 分录还是子分录
     * @param entryEntityName 分录名称
     */
    public static void setEntryByTrackersChanged(IFormView view, boolean isSubEntry, String entryEntityName) {
        // Keeps each row's receivers in step with the tracker list: receivers who are no longer
        // trackers are dropped, rows left with none are deleted, and clearing all trackers clears
        // the whole entry.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryEntityName);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        DynamicObjectCollection trackerDyColl;
        if (isSubEntry) {
            // For a sub-entry, the trackers come from the currently selected row of entryentity;
            // otherwise they come from the header field tracker.
            int entryRowCount = view.getModel().getEntryCurrentRowIndex("entryentity");
            trackerDyColl = (DynamicObjectCollection)view.getModel().getValue("tracker", entryRowCount);
        } else {
            trackerDyColl = (DynamicObjectCollection)view.getModel().getValue("tracker");
        }
        if (trackerDyColl == null || trackerDyColl.isEmpty()) {
            view.getModel().deleteEntryData(entryEntityName);
            return;
        }
        Set<Long> trackerIds = new HashSet<>(trackerDyColl.size());
        for (DynamicObject trackerDy : trackerDyColl) {
            trackerIds.add(trackerDy.getLong("fbasedataid.id"));
        }
        List<Integer> deleteRows = new ArrayList<>(entryEntity.size());
        Map<Integer, List<Long>> leftRowPersonMap = new LinkedHashMap<>(entryEntity.size());
        // Example with trackers {1, 2}: a row with receivers {1, 3} keeps [1], and a row with only
        // {3} is marked for deletion. A row with no receivers also has exclude equal to size (0 ==
        // 0), so it is marked for deletion too.
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entryRow = entryEntity.get(index);
            DynamicObjectCollection receiverDyColl = entryRow.getDynamicObjectCollection("receiver");
            int exclude = 0;
            List<Long> leftPeronIds = new ArrayList<>(receiverDyColl.size());
            for (DynamicObject receiverDy : receiverDyColl) {
                long personId = receiverDy.getLong("fbasedataid.id");
                if (trackerIds.contains(personId)) {
                    leftPeronIds.add(personId);
                } else {
                    exclude++;
                }
            }
            if (exclude == receiverDyColl.size()) {
                deleteRows.add(index);
            } else {
                leftRowPersonMap.put(index, leftPeronIds);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        // Surviving rows are rewritten with a rebuilt collection even when none of their receivers
        // was removed.
        for (Map.Entry<Integer, List<Long>> entry : leftRowPersonMap.entrySet()) {
            List<Long> leftPeronIds = entry.getValue();
            if (leftPeronIds.isEmpty()) {
                continue;
            }
            Integer entryIndex = entry.getKey();
            DynamicObjectCollection receiverDyColl =
                (DynamicObjectCollection)view.getModel().getValue("receiver", entryIndex);
            DynamicObjectType mulBasedataType = receiverDyColl.getDynamicObjectType();
            // The collection type is read before clearing, so the new elements match the receiver
            // field's multi-base-data type.
            receiverDyColl.clear();
            for (int i = 0; i < leftPeronIds.size(); i++) {
                Long personId = leftPeronIds.get(i);
                DynamicObject mulBasedataDy = new DynamicObject(mulBasedataType);
                // Each receiver is rebuilt as an empty bos_user object that carries only id and
                // masterid; it is not loaded from the database.
                DynamicObject personDy = helper.generateEmptyDynamicObject("bos_user");
                personDy.set("masterid", personId);
                personDy.set("id", personId);
                mulBasedataDy.set("fbasedataid", personDy);
                receiverDyColl.add(mulBasedataDy);
            }
            view.getModel().setValue("receiver", receiverDyColl, entryIndex);
        }
        // Deletion runs after all setValue calls, because removing rows first would shift the
        // indexes stored in leftRowPersonMap and deleteRows.
        if (!deleteRows.isEmpty()) {
            view.getModel().deleteEntryRows(entryEntityName,
                deleteRows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 将组织树形放入缓存
     * 
     * @param treeNodes 树形组织列表
     */
    public static void putTreeNodeInCache(List<TreeNode> treeNodes) {
        String treeNodeStr = null;
        try {
            // If serialization fails, the error is logged and treeNodeStr stays null, so nothing
            // is cached.
            treeNodeStr = SWCJSONUtils.toString(treeNodes);
        } catch (IOException ex) {
            LOGGER.error("Analysis TreeNodes Json String Error!", ex);
        }
        if (!SWCObjectUtils.isEmpty(treeNodeStr)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            // The region name includes the account id and the key includes the current user id, so
            // each user of each account has a separate entry.
            cache.put(CacheKeyUtil.getAcctId() + '.' + "swc_hsas_payrollhome_gant_tree",
                PAGE_CACHE_TREE_NODE + RequestContext.get().getCurrUserId(), treeNodeStr);
        }
    }

    /**
     * 获取缓存中的组织树形
     * 
     * @return 组织树形列表
     */
    public static List<TreeNode> getTreeNodeInCache() {
        List<TreeNode> orgNodes = null;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String treeNodeStr =
            (String)cache.get(CacheKeyUtil.getAcctId() + '.' + "swc_hsas_payrollhome_gant_tree",
                PAGE_CACHE_TREE_NODE + RequestContext.get().getCurrUserId());
        if (!SWCObjectUtils.isEmpty(treeNodeStr)) {
            try {
                // A cached string that cannot be parsed yields an empty list, and it is not
                // replaced by a fresh query.
                orgNodes = (List<TreeNode>)SWCJSONUtils.cast(treeNodeStr, List.class, new Class[] {TreeNode.class});
            } catch (IOException exception) {
                LOGGER.error("Analysis TreeNodes Json String Error!", exception);
                orgNodes = new ArrayList<>(10);
            }
        } else {
            // On a miss, the tree is rebuilt from the database and written back, so the next call
            // for the same account and user can read it from the cache.
            orgNodes = queryAndBuildTreeNode();
            putTreeNodeInCache(orgNodes);
        }
        return orgNodes;
    }

    /**
     * 清除缓存中的组织树形
     */
    public static void clearTreeNodeInCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Only the region name is passed here, without the per-user key that put and get use.
        cache.remove(CacheKeyUtil.getAcctId() + '.' + "swc_hsas_payrollhome_gant_tree");
    }

    /**
     * 查询薪酬进度计划并构建组织-薪酬福利组-算薪场景树形
     * 
     * @return 树形节点列表
     */
    public static List<TreeNode> queryAndBuildTreeNode() {
        // queryPayrollGrp fills these five maps in one pass, and they are then walked to build the
        // tree. Node ids are chained with &: org 10, group 20 and scene 30 give ids 10, 10&20 and
        // 10&20&30, and each node's parent is the id before it.
        Map<Long, Set<Long>> orgPayrollGrpMap = new HashMap<>(16);
        Map<Long, Set<Long>> payrollGrpCalRuleMap = new HashMap<>(16);
        Map<Long, String> orgNameMap = new HashMap<>(16);
        Map<Long, String> payrollGrpNameMap = new HashMap<>(16);
        Map<Long, String> payrollSceneNameMap = new HashMap<>(16);
        queryPayrollGrp(orgPayrollGrpMap, payrollGrpCalRuleMap, orgNameMap, payrollGrpNameMap, payrollSceneNameMap);
        // When no schedules match, the result is an empty list rather than a tree with an empty
        // root.
        if (orgPayrollGrpMap.isEmpty() || payrollGrpCalRuleMap.isEmpty()) {
            return new ArrayList<>();
        }
        List<TreeNode> treeNodes = new ArrayList<>(10);
        // 树形组织
        for (Map.Entry<Long, Set<Long>> entry : orgPayrollGrpMap.entrySet()) {
            Long orgId = entry.getKey();
            String orgTreeNodeId = orgId.toString();
            // 树形组织节点
            TreeNode orgTreeNode =
                new TreeNode("payrollhome_gantt_root_node_id", orgTreeNodeId, orgNameMap.get(orgId));
            // 薪酬福利组节点
            Set<Long> payrollGrpIds = entry.getValue();
            for (Long payrollGrpId : payrollGrpIds) {
                String payrollGrpTreeNodeId = orgTreeNodeId + "&" + String.valueOf(payrollGrpId);
                TreeNode payrollGrpTreeNode = new TreeNode(orgTreeNodeId, payrollGrpTreeNodeId,
                    payrollGrpNameMap.get(payrollGrpId));
                // 算薪场景节点
                Set<Long> payrollSceneIds = payrollGrpCalRuleMap.get(payrollGrpId);
                for (Long payrollSceneId : payrollSceneIds) {
                    String payrollSceneTreeNodeId = payrollGrpTreeNodeId + "&" + String.valueOf(payrollSceneId);
                    TreeNode calRuleTreeNode = new TreeNode(payrollGrpTreeNodeId, payrollSceneTreeNodeId,
                        payrollSceneNameMap.get(payrollSceneId));
                    payrollGrpTreeNode.addChild(calRuleTreeNode);
                }
                orgTreeNode.addChild(payrollGrpTreeNode);
            }

            treeNodes.add(orgTreeNode);
        }

        return treeNodes;
    }

    /**
     * 查询薪酬进度计划
     * 
     * @param orgPayrollGrpMap 组织薪酬福利组map
     * @param payrollGrpCalRuleMap 薪酬福利组算薪场景map
     * @param orgNameMap 组织名称map
     * @param payrollGrpNameMap 薪酬福利组名称map
     * @param payrollSceneNameMap 算薪场景名称map
     */
    public static void queryPayrollGrp(Map<Long, Set<Long>> orgPayrollGrpMap, Map<Long, Set<Long>> payrollGrpCalRuleMap,
        Map<Long, String> orgNameMap, Map<Long, String> payrollGrpNameMap, Map<Long, String> payrollSceneNameMap) {
        // Fills the caller's maps from one query. Each schedule row adds its group to its
        // organization's set and its scene to its group's set, and records the three names; later
        // rows overwrite a name for the same id.
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        // 查询字段
        String selProps = "org.id,org.name,payrollgrp.id,payrollgrp.name,payrollscene.id,payrollscene.name";
        // 查询过滤
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        // When the permission result does not grant all organizations, the query is narrowed to
        // the organizations listed as permitted.
        HasPermOrgResult permOrgs =
            SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payschedule", "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            qFilter.and("org", "in", hasPermOrgs);
        }
        DynamicObject[] paySchDys = paySchHelper.queryOriginalArray(selProps, qFilter.toArray());
        for (DynamicObject paySchDy : paySchDys) {
            long orgId = paySchDy.getLong("org.id");
            long payrollGrpId = paySchDy.getLong("payrollgrp.id");
            long payrollSceneId = paySchDy.getLong("payrollscene.id");
            // 组织薪酬福利组map
            Set<Long> payrollGrpIds = orgPayrollGrpMap.get(orgId);
            if (payrollGrpIds == null) {
                Set<Long> payrollGrpIdsInit = new HashSet<>(16);
                payrollGrpIdsInit.add(payrollGrpId);
                orgPayrollGrpMap.put(orgId, payrollGrpIdsInit);
            } else {
                payrollGrpIds.add(payrollGrpId);
                orgPayrollGrpMap.put(orgId, payrollGrpIds);
            }
            // 薪酬福利组算薪场景map
            Set<Long> payrollSceneIds = payrollGrpCalRuleMap.get(payrollGrpId);
            if (payrollSceneIds == null) {
                Set<Long> calRuleIdsInit = new HashSet<>(16);
                calRuleIdsInit.add(payrollSceneId);
                payrollGrpCalRuleMap.put(payrollGrpId, calRuleIdsInit);
            } else {
                payrollSceneIds.add(payrollSceneId);
                payrollGrpCalRuleMap.put(payrollGrpId, payrollSceneIds);
            }
            // 组织id名称map
            orgNameMap.put(orgId, paySchDy.getString("org.name"));
            // 薪酬福利组id名称map
            payrollGrpNameMap.put(payrollGrpId, paySchDy.getString("payrollgrp.name"));
            // 算薪场景id名称map
            payrollSceneNameMap.put(payrollSceneId, paySchDy.getString("payrollscene.name"));
        }
    }

    /**
     * 标记薪酬进度计划状态
     * 
     * @param operationKey 操作标识
     * @param dataEntities 修改的数据
     */
    public static void markPayScheduleStatus(String operationKey, DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // The marking user is set on every entity, even when the operation key matches none of
            // the cases.
            dataEntity.set("markuser", RequestContext.get().getCurrUserId());

            String scheduleStatus = dataEntity.getString("schedulestatus");
            switch (operationKey) {
                // Nothing here saves the entities; status, finish time and marking user are only
                // set on the objects passed in.
                case "donothing_unstarted":
                    dataEntity.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
                    dataEntity.set("finishtime", null);
                    break;
                case "donothing_processing":
                    dataEntity.set("schedulestatus", PayScheduleStatusEnum.PROCESSING.getCode());
                    dataEntity.set("finishtime", null);
                    break;
                case "donothing_finished":
                    dataEntity.set("finishtime", new Date());
                    // Finishing keeps the overdue history: a schedule that is overdue or already
                    // overdue-finished becomes overdue-finished, and any other status becomes
                    // finished. The unstarted and processing cases instead clear the finish time.
                    if (!PayScheduleStatusEnum.OVERDUE.getCode().equals(scheduleStatus)
                        && !PayScheduleStatusEnum.OVERDUE_FINISHED.getCode().equals(scheduleStatus)) {
                        dataEntity.set("schedulestatus", PayScheduleStatusEnum.FINISHED.getCode());
                    } else {
                        dataEntity.set("schedulestatus", PayScheduleStatusEnum.OVERDUE_FINISHED.getCode());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 限制算薪场景选择的过滤
     * 
     * @param event 事件
     * @param dataModel 实体模型
     */
    public static void clickPayrollSceneF7(BeforeF7SelectEvent event, IDataModel dataModel) {
        // Limits the payroll scene selection list to the scenes listed on the payroll group
        // version chosen on the form. If that version record is not found, no filter is added.
        long payrollGrpvId = dataModel.getDataEntity().getLong("payrollgrpv.id");
        QFilter grpvFilter = new QFilter("id", "=", payrollGrpvId);
        SWCDataServiceHelper grpvHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject payrollGrpV = grpvHelper.queryOne("payrollsceneentry,payrollscene.id", grpvFilter.toArray());
        if (payrollGrpV == null) {
            return;
        }
        DynamicObjectCollection payrollSceneEntry = payrollGrpV.getDynamicObjectCollection("payrollsceneentry");
        Set<Long> payrollSceneIds = new HashSet<>(16);
        for (DynamicObject entry : payrollSceneEntry) {
            long payrollSceneId = entry.getLong("payrollscene.id");
            payrollSceneIds.add(payrollSceneId);
        }
        QFilter payrollSceneFilter = new QFilter("id", "in", payrollSceneIds);
        // The cast assumes that the selector opens as a list form.
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(payrollSceneFilter);
    }

    /**
     * 薪酬福利组改变
     * 
     * @param changeSets 当前发生变化的属性值
     * @param view 页面
     * @param model 实体模型
     */
    public static void changePayRollGrp(ChangeData[] changeSets, IFormView view, IDataModel model) {
        // Only the first change is examined, and an empty change set does nothing.
        if (changeSets == null || changeSets.length <= 0) {
            return;
        }
        // 当前发生变化的属性值为空，则清空算薪福利组版本
        if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
            model.setValue("payrollgrpv", null);
            view.setEnable(Boolean.FALSE, new String[] {"payrollgrpv"});
        } else {
            // The group id is read back from the model rather than from the change value.
            long payrollGrpId = model.getDataEntity().getLong("payrollgrp.id");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
            // Finds a version of the chosen group by its boid with datastatus 1, narrowed by the
            // history-version filter; queryOne returns one record, or null when none match.
            QFilter qFilter = new QFilter("boid", "=", payrollGrpId);
            qFilter.and("datastatus", "=", "1");
            BaseDataHisHelper.addHisVerFilter(qFilter);
            DynamicObject payrollGrpvDy = helper.queryOne("id", qFilter.toArray());
            if (payrollGrpvDy != null) {
                model.setValue("payrollgrpv", payrollGrpvDy.getLong("id"));
                view.updateView("payrollgrpv");
            } else {
                // The version field is enabled afterwards even when no version is found, so it is
                // left empty but editable.
                model.setValue("payrollgrpv", null);
            }
            view.setEnable(Boolean.TRUE, new String[] {"payrollgrpv"});
        }
    }

}
