/*
 * Supports result check schemes for payroll groups. getAllItemData loads amount-type business
 * items and salary items, filtered by the group's country and by base-data visibility for its
 * organization. createCalResultCheckScheme reads an enabled payroll group with its scenes,
 * re-enables this group's disabled schemes, and builds one new scheme for each scene that has none
 * for this group. Value entries for each new scheme come from the total and net salary items of
 * the scene's calculation rule. New and re-enabled schemes are then written together in one
 * separate transaction through saveData, saveCheckSceneList and initCheckSceneObj.
 */
package kd.swc.hsas.business.checkscheme.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.common.constants.CalResultCheckConstants;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果检核方案helper类
 *
 */
public class ResultCheckSchemeHelper {
    /**
     * Used to trace the scheme creation steps and to record a failed save, which is logged instead
     * of thrown.
     */
    private static final Log log = LogFactory.getLog(ResultCheckSchemeHelper.class);

    /**
     * 获取所有的核算项目、薪酬项目信息
     */
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(IDataModel model, DynamicObject payrollgroupObj) {

        // The outer map always has exactly two entries, salaryitemkey and bsitemkey. Each inner
        // map is keyed by item name and maps to that item's field values.
        Map<String, Map<String, Map<String, Object>>> dataMap = Maps.newHashMapWithExpectedSize(2);
        long countryId = payrollgroupObj.getLong("country.id");
        long orgId = payrollgroupObj.getLong("org.id");

        // The value "2" is passed with the group's country id to AreaHelper to build the one
        // country filter shared by both item queries.
        String areatype = "2";

        QFilter countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);

        // 核算项目
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(model, countryQFilter, orgId);
        // 薪酬项目
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(model, countryQFilter, orgId);
        // 薪酬项目
        dataMap.put("salaryitemkey", salaryItemMap);
        // 核算项目
        dataMap.put("bsitemkey", bsItemMap);

        return dataMap;
    }

    /**
     * 获取核算项目
     *
     * @param model
     * @param countryQFilter
     * @param orgId
     * @return
     */
    private Map<String, Map<String, Object>> getBSItemList(IDataModel model, QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> bsItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 核算项目 只查询金额项目
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // 核算项目号码，核算项目名称，核算项目类型号码，核算项目类型名称
        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype";

        // 有效的核算项目
        QFilter filter = new QFilter("status", "=", "C");
        // 有效的在核算项目
        filter.and(new QFilter("enable", "=", "1"));
        // 核算项目的数据类型为金额
        filter.and(new QFilter("datatype.id", "=", CalResultCheckConstants.AMOUNT_TYPE_ID));
        // 过滤国家/地区
        filter.and(countryQFilter);

        // The base-data filter comes from the model's IBaseDataService and limits items to those
        // available to orgId. The query must match both this filter and the status, enable,
        // amount-type and country filter.
        IBaseDataService baseDataService = model.getService(IBaseDataService.class);
        QFilter orgFilter = baseDataService.getBaseDataFilter("hsbs_bizitem", orgId);

        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] {filter, orgFilter},
                orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            // The keys here (bizTypeNumber, bizTypeName, datatype) differ from those in the salary
            // item map (salaryitemtype_number, salaryitemtype_name, showtype), so callers must
            // read each inner map with its own key names.
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            // Items are keyed by name. A later item with the same name replaces the earlier values
            // but keeps the earlier position in the linked map, so the order stays that of the
            // first occurrence in index order.
            bsItemMap.put(item.getString("name"), tempMap);
        }
        return bsItemMap;
    }

    /**
     * 获取薪酬项目
     *
     * @param model
     * @param countryQFilter
     * @param orgId
     * @return
     */
    private Map<String, Map<String, Object>> getSalaryItemList(IDataModel model, QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        // Unlike getBSItemList, the filters here are collected in a list: country first, then
        // status/enable/amount type, then organization. All of them must match.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(countryQFilter);
        // 薪酬项目 只查询薪酬项目
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        // 薪酬项目号码，薪酬项目名称，薪酬项目类型号码，薪酬项目类型名称
        String queryField = "id,number,name,salaryitemtype.number,salaryitemtype.name,uniquecode,datatype.showtype";

        // 有效的薪酬项目
        QFilter filter = new QFilter("status", "=", "C");
        // 有效的在薪酬项目
        filter.and(new QFilter("enable", "=", "1"));
        // 薪酬项目的数据类型为金额
        filter.and(new QFilter("datatype.id", "=", CalResultCheckConstants.AMOUNT_TYPE_ID));

        IBaseDataService baseDataService = model.getService(IBaseDataService.class);
        QFilter orgFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgId);

        qFilters.add(filter);
        qFilters.add(orgFilter);

        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);

        // Orders by salary item type (index, then number) and then by item (index, then number),
        // so items of one type stay together in the returned linked map.
        String orderBy = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            // Keyed by name, like the business item map. Duplicate names keep the last item's
            // values at the first item's position.
            salaryItemMap.put(item.getString("name"), tempMap);
        }
        return salaryItemMap;
    }

    /**
     * 为发薪组关联的场景创建检核方案
     *
     * @param payrollGroupId
     */
    public void createCalResultCheckScheme(Long payrollGroupId) {

        log.info("createCalResultCheckScheme");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");

        // Only an enabled group is read. If the group is missing or disabled, queryOne gives null
        // and the method returns without creating or changing any scheme.
        QFilter filter = new QFilter("id", "=", payrollGroupId);
        filter.and("enable", "=", "1");

        String fields = "id,number,name,org,payrollsceneentry.payrollscene,payrollsceneentry.payrollscene.calrule";
        DynamicObject dynamicObjects = helper.queryOne(fields, new QFilter[] {filter});

        if (dynamicObjects == null) {
            return;
        }

        // 发薪组关联的所有场景
        DynamicObjectCollection payrollsceneentry = dynamicObjects.getDynamicObjectCollection("payrollsceneentry");

        // A group with no scene rows has nothing to build a scheme for, so no transaction is
        // opened.
        if (payrollsceneentry.size() == 0) {
            return;
        }

        // 待保存数据
        List<Map<String, Object>> dataList = new ArrayList<>(payrollsceneentry.size());

        // 场景id
        List<Long> sceneIdList = payrollsceneentry.stream().map(scene -> scene.getLong("payrollscene.id"))
                .filter(single -> single != 0L).collect(Collectors.toList());

        // 计算规则id
        List<Long> calRuleIdList = payrollsceneentry.stream().map(scene -> scene.getLong("payrollscene.calrule.id"))
                .filter(single -> single != 0L).collect(Collectors.toList());

        // 检核方案
        DynamicObject[] checkObj = this.selectResultCheckObj(sceneIdList);

        // 已存在检核方案的场景
        List<Long> existSceneIdList = new ArrayList<>(10);
        // 需要启用字段的方案
        List<DynamicObject> needUpdateObj = new ArrayList<>(10);

        // 检核方案列表
        if (checkObj.length > 0) {
            // Schemes were looked up by scene only, so the result may include schemes of other
            // groups that share a scene. Only schemes whose group id equals the argument count as
            // existing for this group.
            for (DynamicObject obj : checkObj) {
                long sceneId = obj.getLong("payrollscene.id");
                long groupId = obj.getLong("payrollgroup.id");
                // 关联组id和参数发薪组id一致
                if (groupId == payrollGroupId) {
                    // Every scene collected here is skipped later in assembleSceneDataMap, so each
                    // scene gets at most one new scheme per group. This holds whether the existing
                    // scheme is enabled or disabled.
                    existSceneIdList.add(sceneId);
                    String enable = obj.getString("enable");
                    // 失效方案需要改为生效
                    if (SWCStringUtils.equals("0", enable)) {
                        // The enable flag is changed only in memory at this point. It is persisted
                        // in saveData, in the same transaction as the new schemes.
                        obj.set("enable", "1");
                        // 方案需要保存
                        needUpdateObj.add(obj);
                    }
                }
            }
        }
        // The helper variable is reused for the calculation-rule entity. calRuleIdList holds only
        // non-zero rule ids, so scenes without a rule add nothing to this query.
        helper = new SWCDataServiceHelper("hsas_calrule");
        filter = new QFilter("id", "in", calRuleIdList);
        fields = "id,totalsalary.number,totalsalary.name,netsalary.number,netsalary.name,"
                + "totalsalary.id,netsalary.id";
        // 计算规则列表
        DynamicObjectCollection ruleObjList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 计算规则
        Map<Long, Map<String, Object>> ruleMap = new HashMap<>(16);
        // 规则列表
        if (ruleObjList.size() > 0) {
            this.assembleRuleMap(ruleObjList, ruleMap);
        }

        // 组装业务数据
        this.assembleSceneDataMap(existSceneIdList, dynamicObjects, payrollsceneentry, dataList, ruleMap);

        // 保存事务
        this.saveData(dataList, needUpdateObj);

    }

    /**
     * 保存事务
     */
    private void saveData(List<Map<String, Object>> dataList, List<DynamicObject> needUpdateObj) {
        log.info("saveData begin");
        // requiresNew opens a separate transaction, so the new and re-enabled schemes commit or
        // roll back together, independent of any transaction the caller is in.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
            this.saveCheckSceneList(helper, dataList);
            if (needUpdateObj.size() > 0) {
                helper.update(needUpdateObj.toArray(new DynamicObject[needUpdateObj.size()]));
            }
            log.info("saveData finish");

        } catch (Exception exception) {
            // On any exception, rollback is marked, so neither the new nor the re-enabled schemes
            // are kept. The error is only logged and not rethrown, so createCalResultCheckScheme
            // returns normally.
            txHandle.markRollback();
            // 打印日志
            log.error("saveData_error", exception);
        } finally {
            // close runs on every path, including after markRollback.
            txHandle.close();
        }
    }

    /**
     * 保存检核方案
     *
     * @param helper
     * @param dataList
     */
    private void saveCheckSceneList(SWCDataServiceHelper helper, List<Map<String, Object>> dataList) {
        List<DynamicObject> list = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            // Each map in dataList becomes one new scheme object. All of them are saved with a
            // single save call after the loop.
            DynamicObject object = helper.generateEmptyDynamicObject();
            this.initCheckSceneObj(data, object);
            DynamicObjectCollection valueentry = object.getDynamicObjectCollection("valueentry");
            // 本位币总额
            Object totalsalaryNumber = data.get("totalsalaryNumber");
            // When the scene's rule was missing or had no total salary number, this key is absent
            // and no total entry is added.
            if (totalsalaryNumber != null) {
                DynamicObject totalSalaryEntry = helper.generateEmptyEntryDynamicObject(object, "valueentry");
                totalSalaryEntry.set("itemid",data.get("totalsalaryId"));
                totalSalaryEntry.set("itemtype","SL");

                totalSalaryEntry.set("itemnumber", totalsalaryNumber);
                totalSalaryEntry.set("itemname", data.get("totalsalaryName"));
                // 工作看板显示
                totalSalaryEntry.set("workbenchshow", "1");
                // 等于0为异常
                totalSalaryEntry.set("valueequals", "0");
                // 小于 0为异常
                totalSalaryEntry.set("valueless", "0");
                valueentry.add(totalSalaryEntry);
            }

            // 实发工资与本位币总额不同时才添加
            Object netsalaryNumber = data.get("netsalaryNumber");
            // Both numbers are compared as text using + "", so null becomes "null". With total
            // null and net null they are equal and no net entry is added. With total "T1" and net
            // "T1", only the total entry exists. With total "T1" and net "T2", both entries are
            // added.
            if (!SWCStringUtils.equals(totalsalaryNumber + "", netsalaryNumber + "") && netsalaryNumber != null) {
                DynamicObject netSalaryEntry = helper.generateEmptyEntryDynamicObject(object, "valueentry");
                netSalaryEntry.set("itemid",data.get("netsalaryId"));
                netSalaryEntry.set("itemtype","SL");
                netSalaryEntry.set("itemnumber", netsalaryNumber);
                netSalaryEntry.set("itemname", data.get("netsalaryName"));
                // 工作看板显示
                netSalaryEntry.set("workbenchshow", "1");
                // 等于0为异常
                netSalaryEntry.set("valueequals", "0");
                // 小于 0为异常
                netSalaryEntry.set("valueless", "0");
                valueentry.add(netSalaryEntry);
            }
            list.add(object);
        }
        helper.save(list.toArray(new DynamicObject[list.size()]));
    }

    private void initCheckSceneObj(Map<String, Object> data, DynamicObject object) {
        Date nowDate = new Date();
        // The current request's user id is set as both creator and modifier, and the same
        // timestamp is used for both times.
        long userId = RequestContext.get().getCurrUserId();
        // Group number and scene number are joined with no separator, and any null part becomes
        // the text "null". The name also appends the localized check-scheme suffix.
        String number = data.get("groupNumber") + "" + data.get("sceneNumber");
        String name = data.get("groupName") + "" + data.get("sceneName") + ResManager
                .loadKDString("检核方案", "ResultCheckSchemeHelper_0", "swc-hsas-business", new Object[0]);
        // A number shorter than 120 characters is kept whole; otherwise only its first 120 are
        // kept. For example, a 130-character number keeps characters 0 to 119. The name is cut the
        // same way at 200.
        object.set("number", number.length() < 120 ? number : number.substring(0, 120));
        object.set("name", name.length() < 200 ? name : name.substring(0, 200));
        // New schemes start with status C and enabled, tied to the group's organization, the group
        // and the scene carried in the data map.
        object.set("status", "C");
        object.set("createtime", nowDate);
        object.set("modifytime", nowDate);
        object.set("creator", userId);
        object.set("modifier", userId);

        object.set("enable", "1");
        object.set("org", data.get("orgId"));
        object.set("payrollgroup", data.get("groupId"));
        object.set("payrollscene", data.get("sceneId"));
        // 本期自动检查跨期关联指标
        object.set("chaingrowth", "1");
        object.set("changestatus", "0");
    }

    /**
     * 获取检核方案列表
     *
     * @param sceneIdList
     * @return
     */
    private DynamicObject[] selectResultCheckObj(List<Long> sceneIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        // Queries by scene ids only, across all groups, loading only group, scene and enable. The
        // caller filters the result down to the current group.
        QFilter filter = new QFilter("payrollscene", "in", sceneIdList);
        DynamicObject[] dynamicObjects =
                helper.query("payrollgroup,payrollscene,enable", new QFilter[] {filter});
        return dynamicObjects;
    }

    /**
     * 组装业务数据
     *
     * @param existSceneIdList
     * @param dynamicObjects
     * @param payrollsceneentry
     * @param dataList
     * @param ruleMap
     */
    private void assembleSceneDataMap(List<Long> existSceneIdList, DynamicObject dynamicObjects,
            DynamicObjectCollection payrollsceneentry, List<Map<String, Object>> dataList,
            Map<Long, Map<String, Object>> ruleMap) {
        log.info("assembleSceneDataMap");
        // 组织id
        long orgId = dynamicObjects.getLong("org.id");
        // 组id
        long groupId = dynamicObjects.getLong("id");
        // 组number
        String groupNumber = dynamicObjects.getString("number");
        // 组名称
        String groupName = dynamicObjects.getString("name");
        for (DynamicObject scene : payrollsceneentry) {
            Map<String, Object> dataMap = new HashMap<>(16);
            long sceneId = scene.getLong("payrollscene.id");
            // Skips scenes that already have a scheme for this group, and entries with no scene id
            // (0), matching the zero filter used for sceneIdList. Only the remaining scenes add a
            // map to dataList.
            if (!existSceneIdList.contains(sceneId) && sceneId != 0L) {
                long ruleId = scene.getLong("payrollscene.calrule.id");
                dataMap.put("orgId", orgId);
                dataMap.put("groupId", groupId);
                dataMap.put("groupName", groupName);
                dataMap.put("groupNumber", groupNumber);
                dataMap.put("sceneId", sceneId);
                dataMap.put("sceneName", scene.getString("payrollscene.name"));
                dataMap.put("sceneNumber", scene.getString("payrollscene.number"));
                dataMap.put("ruleId", ruleId);

                // ruleMap has no entry for rules without a total salary number, or for scenes with
                // rule id 0. Such scenes still get a scheme, but with no total or net keys and
                // therefore no value entries.
                Map<String, Object> rule = ruleMap.get(ruleId);
                if (rule != null) {
                    dataMap.put("totalsalaryNumber", rule.get("totalsalaryNumber"));
                    dataMap.put("totalsalaryName", rule.get("totalsalaryName"));
                    dataMap.put("netsalaryNumber", rule.get("netsalaryNumber"));
                    dataMap.put("netsalaryName", rule.get("netsalaryName"));
                    // 实发工资id
                    dataMap.put("netsalaryId", rule.get("netsalaryId"));
                    // 本位币总额id
                    dataMap.put("totalsalaryId", rule.get("totalsalaryId"));
                }
                dataList.add(dataMap);
            }
        }
    }

    /**
     * 组装计算规则业务数据
     *
     * @param ruleObjList
     * @param ruleMap
     */
    private void assembleRuleMap(DynamicObjectCollection ruleObjList, Map<Long, Map<String, Object>> ruleMap) {
        for (DynamicObject rule : ruleObjList) {
            Map<String, Object> singleMap = new HashMap<>(5);
            long ruleId = rule.getLong("id");
            String totalsalaryNumber = rule.getString("totalsalary.number");
            // A rule whose total salary item has no number is dropped entirely, even if it has a
            // net salary item.
            if (SWCStringUtils.isEmpty(totalsalaryNumber)) {
                continue;
            }
            singleMap.put("ruleId", ruleId);
            singleMap.put("totalsalaryNumber", totalsalaryNumber);
            singleMap.put("totalsalaryName", rule.getString("totalsalary.name"));
            singleMap.put("netsalaryNumber", rule.getString("netsalary.number"));
            singleMap.put("netsalaryName", rule.getString("netsalary.name"));
            // 本位币总额id
            singleMap.put("totalsalaryId", rule.getString("totalsalary.id"));
            // 实发工资id
            singleMap.put("netsalaryId", rule.getString("netsalary.id"));
            // Keyed by rule id, matching the payrollscene.calrule.id that assembleSceneDataMap
            // uses to look it up.
            ruleMap.put(ruleId, singleMap);
        }
    }

}
