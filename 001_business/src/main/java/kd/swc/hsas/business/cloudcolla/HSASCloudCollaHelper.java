/*
 * Serves payroll cloud collaboration as a stateless singleton. It keeps entry-grid system-preset
 * flags in line with the selected record, works out which payroll accounting items need field
 * mapping, queries collaboration data by id or boid, checks labor-relation expiry through a remote
 * HR service, and runs collaboration rules through the rule engine. The main path is
 * callCollaRule: it validates the input map, loads rule records, builds one execution context per
 * rule, calls the engine, and passes the raw results to convertRuleEngineData. That converter
 * separates pre-condition hits (keyed policyId#ruleDesignId) from value hits, merges the values
 * into one field map per rule, and then checks every recorded pre-condition.
 */
package kd.swc.hsas.business.cloudcolla;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cloudcolla.StandardCloudCollaTaskExecuteHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CollaActContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.jetbrains.annotations.Nullable;

/**
 * description: 云协同助手类
 *
 */
public class HSASCloudCollaHelper {

    private static final Log LOGGER = LogFactory.getLog(HSASCloudCollaHelper.class);
    /**
     * Two fixed cloud ids that getDefaultCloudIds returns in declaration order.
     */
    private static final String CLOUD_SWC = "/U+QDTL900//";
    private static final String CLOUD_SIT = "17+ZA9TOOB66";

    /**
     * Private so that instances are only obtained through getInstance.
     */
    private HSASCloudCollaHelper(){}

    /**
     * Holder-class idiom: the JVM builds INSTANCE once, on the first access to Load, which happens
     * inside getInstance.
     */
    private static class Load{
        private static final HSASCloudCollaHelper INSTANCE = new HSASCloudCollaHelper();
    }

    public static final HSASCloudCollaHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 设置分录的系统预制标记
     * @param changeData 变更数据
     * @param view IFormView
     * @param presetFieldKey 系统预制标记字段标识
     */
    public void setEntryIsSysPreset(ChangeData changeData, IFormView view, String presetFieldKey) {
        // Only a DynamicObject value updates the flag; clearing the field (a null new value)
        // leaves the row's flag as it was.
        Object object = changeData.getNewValue();
        if (object instanceof DynamicObject) {
            /* 控制行索引 */
            int entryIndex = changeData.getRowIndex();
            DynamicObject dyobj = (DynamicObject) object;
            // Writes the flag as the string "1" or "0" into the same row that changed, using the
            // row index from the change event.
            view.getModel().setValue(presetFieldKey, dyobj.getBoolean("issyspreset") ? "1" : "0", entryIndex);
        }
    }
    
    /**
     * 初始化分录的系统预制标记
     * @param view IFormView
     * @param fieldKey 字段标识
     * @param presetFieldKey 系统预制标记字段标识
     */
    public void initEntryIsSysPreset(IFormView view, String fieldKey, String presetFieldKey) {
        // Unlike setEntryIsSysPreset, this writes straight onto the entry data objects rather than
        // through model.setValue, and it covers every row of the fixed "entryentity" collection.
        DynamicObject dyobj = view.getModel().getDataEntity();
        DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryentity : entryentities) {
            DynamicObject triggerCollaDyobj = entryentity.getDynamicObject(fieldKey);
            // Rows with no value in fieldKey keep whatever flag they already had.
            if (null != triggerCollaDyobj) {
                entryentity.set(presetFieldKey, triggerCollaDyobj.getBoolean("issyspreset") ? "1" : "0");
            }
        }
    }

    /**
     * 获取薪资核算组下各薪资核算项必填字段对比关系
     * @param entryentities 薪资核算组分录实体
     * @return 薪资核算项是否必须字段
     */
    public Map<String, Boolean> getPayRollActGrpIsMustFieldMap(DynamicObjectCollection entryentities) {
        // Keys are accounting-item id strings. An empty entry collection or a null query result
        // yields an empty map. Example: items A and B, where A references trigger T1 whose
        // ismustfieldmapping is "1", give {A: true, B: false}.
        Map<String, Boolean> payRollActIsMustFieldMapRel = new HashMap<>(16);
        if (!entryentities.isEmpty()) {
            // Rows without an item contribute id 0, and duplicate ids simply repeat inside the
            // "in" filter.
            List<Long> payRollActIds = entryentities.stream().map(tplEntryentity -> tplEntryentity.getLong("payrollact.id")).collect(Collectors.toList());
            DynamicObject[] payRollActDyobjs = getPayRollActDyobjs(payRollActIds);
            if (null != payRollActDyobjs) {
                // Trigger flags are fetched in one query across all items before each item is
                // evaluated against them.
                Map<String, Boolean> triggerCollaIsMustFieldMaps = getTriggerCollaIsMustFieldMap(payRollActDyobjs);
                payRollActIsMustFieldMapRel = getPayRollActIsMustFieldMapRel(payRollActDyobjs, triggerCollaIsMustFieldMaps);
            }
        }
        return payRollActIsMustFieldMapRel;
    }

    /**
     * 获取薪资核算项必须字段映射对比关系
     * @param payRollActDyobjs 薪资核算项数据源
     * @param triggerCollaIsMustFieldMaps 触发器协同必须字段映射关系
     * @return 薪资核算项必须字段映射关系
     */
    private Map<String, Boolean> getPayRollActIsMustFieldMapRel(DynamicObject[] payRollActDyobjs, Map<String, Boolean> triggerCollaIsMustFieldMaps) {
        Map<String, Boolean> payRollActIsMustFieldMapRel = new HashMap<>(16);
        for (DynamicObject payRollActDyobj : payRollActDyobjs) {
            // An item is true if any one of its trigger rows maps to true; triggers absent from
            // the map count as false.
            Boolean isMust = Boolean.FALSE;
            DynamicObjectCollection triggerCollas = payRollActDyobj.getDynamicObjectCollection("entryentity");
            for (DynamicObject triggerColla : triggerCollas) {
                // Stops scanning once a true trigger is found, because later rows cannot change
                // the result.
                if (isMust) {
                    break;
                }
                // Looks up by string id because the trigger map is keyed with getString("id").
                Boolean isMustFieldMap = triggerCollaIsMustFieldMaps.get(triggerColla.getString("triggercolla.id"));
                isMust |= Boolean.TRUE.equals(isMustFieldMap);
            }
            payRollActIsMustFieldMapRel.put(payRollActDyobj.getString("id"), isMust);
        }
        return payRollActIsMustFieldMapRel;
    }

    /**
     * 获取触发器协同必须字段映射关系
     * @param payRollActDyobjs 薪资核算项数据源
     * @return 触发器协同必须字段映射对比关系
     */
    private Map<String, Boolean> getTriggerCollaIsMustFieldMap(DynamicObject[] payRollActDyobjs) {
        // Gathers trigger ids from every item's entries so that a single query covers them all;
        // duplicates may occur.
        List<Long> triggerCollaIds = new ArrayList<>(10);
        Arrays.asList(payRollActDyobjs).stream().forEach(payRollActDyobj -> {
            DynamicObjectCollection triggerCollaDyobjs = payRollActDyobj.getDynamicObjectCollection("entryentity");
            triggerCollaDyobjs.forEach(triggerCollaDyobj -> triggerCollaIds.add(triggerCollaDyobj.getLong("triggercolla.id")));
        });
        Map<String, Boolean> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_triggercolla");
        QFilter qFilter = new QFilter("id", "in", triggerCollaIds);
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping", new QFilter[] {qFilter});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            // Only the exact string "1" counts as must-map; any other value, including empty, is
            // false.
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getString("id"), "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
        }
        return triggerCollaIsMustFieldMapRel;
    }

    /**
     * 获取薪资核算项单据数据
     * @param payRollActIds 薪资核算项ID集
     * @return 数据源
     */
    private DynamicObject[] getPayRollActDyobjs(List<Long> payRollActIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollact");
        QFilter qFilter = new QFilter("id", "in", payRollActIds);
        // Selects only the preset flag and the entry trigger reference, which is all the two
        // callers read.
        return serviceHelper.query("issyspreset, entryentity.triggercolla", new QFilter[] {qFilter});
    }
    
    /**
     * 查询协办数据
     *
     * @param entityNumber 实体标识
     * @param ids ID集
     * @return 查询结果
     */
    public Map<String, Object> queryCollaDataByIds(String entityNumber, List<Long> ids) {
        // Passing null defers the id-versus-boid choice to the entity metadata.
        return queryCollaDataByIds(entityNumber, ids, null);
    }


    /**
     * 查询协办数据
     *
     * @param entityNumber 实体标识
     * @param ids ID集
     * @param isUseBoid 是否按boid查询，为空时根据实体是否有boid属性判断
     * @return 查询结果
     */
    public Map<String, Object> queryCollaDataByIds(String entityNumber, List<Long> ids, Boolean isUseBoid) {
        // Every failure is caught and reported as success=false with the exception message under
        // "message", so callers check the flag instead of catching exceptions.
        Map<String, Object> resultMap = new HashMap<>(3);
        try {
            SWCDataServiceHelper entityOrm = new SWCDataServiceHelper(entityNumber);
            // 判断是否使用boid查询
            if (isUseBoid == null) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // Entities that declare a boid property get their ids matched against boid rather
                // than id.
                isUseBoid = dataEntityType.getProperties().containsKey("boid");
            }
            // 如果存在boid属性,使用boid查询
            QFilter idFilter = new QFilter(isUseBoid ? "boid" : "id", "in", ids);
            // Only records whose status equals "C" are returned.
            QFilter statusQfilter = new QFilter("status", "=", "C");
            DynamicObject[] query = entityOrm.query(SWCHisBaseDataHelper.getSelectProperties(entityNumber),
                new QFilter[] {idFilter, statusQfilter});
            List<DynamicObject> result = Arrays.stream(query).collect(Collectors.toList());
            resultMap.put("success", true);
            resultMap.put("data", result);
            return resultMap;
        } catch (Exception ex) {
            resultMap.put("success", false);
            resultMap.put("message", ex.getMessage());
            return resultMap;
        }
    }

    /**
     * 判断劳动关系记录在生效日期是否已过期
     *
     * @param employeeId 员工ID
     * @param effectTime 生效日期
     * @return 结果，key为isLaborRelRecordExpired
     */
    public Map<String, Object> isLaborRelRecordExpired(Long employeeId, Date effectTime) {
        // Starts at false, so every early exit reports the record as not expired.
        Map<String, Object> result = new HashMap<>(1);
        String resultKey = "isLaborRelRecordExpired";
        result.put(resultKey, false);
        // A null or zero employee id, or a missing effect time, short-circuits to false without
        // calling the remote service.
        if (employeeId == null || employeeId == 0L || effectTime == null) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = (employeeId == null || employeeId == 0L || effectTime == null),employeeId = {} ,effectTime = {}", employeeId, effectTime);
            return result;
        }
        LOGGER.info("[colla] call isLaborRelRecordExpired,employeeId = {} ,effectTime = {}", employeeId, effectTime.getTime());
        // Remote listInfo call on the person service for the labor-relation entity of this
        // employee; the two middle arguments are passed as null.
        List<Map<String, Object>> invokeResult = (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listInfo", new Object[] {"hrpi_laborrelrecord", null, null, employeeId});
        if (CollectionUtils.isEmpty(invokeResult)) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = CollectionUtils.isEmpty(invokeResult)");
            return result;
        }

        // Uses the first record flagged as the current version; other versions are ignored.
        Optional<Map<String, Object>> first = invokeResult.stream()
            .filter(item -> (boolean) item.get("iscurrentversion"))
            .findFirst();
        if (!first.isPresent()) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = !first.isPresent()");
            return result;
        }

        Map<String, Object> laborRecord = first.get();
        Date enddate = (Date) laborRecord.get("enddate");
        // A current record with no end date counts as not expired.
        if (enddate == null) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = enddate == null");
            return result;
        }
        LOGGER.info("[colla] call isLaborRelRecordExpired enddate = {}", enddate.getTime());
        // Expired means SWCDateTimeUtils.dayBefore does not report effectTime as before enddate;
        // the log line below recomputes the same value.
        result.put(resultKey, !SWCDateTimeUtils.dayBefore(effectTime, enddate));
        LOGGER.info("[colla] call isLaborRelRecordExpired success,resultKey = {} ,value = {}", resultKey, !SWCDateTimeUtils.dayBefore(effectTime, enddate));
        return result;
    }

    /**
     * 获取协办规则单据数据
     * @param collaRuleIds 协办规则ID集
     * @return 协办规则单据数据
     */
    private List<DynamicObject> getCollaRuleByIds(List<Long> collaRuleIds) {
        // Collaboration rules live in the hsas_payrollactg entity and are loaded with its full
        // select properties, so their entries and sub-entries can be read.
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_payrollactg");
        DynamicObject[] query = orm.query(SWCHisBaseDataHelper.getSelectProperties("hsas_payrollactg"),
                new QFilter[]{new QFilter("id", "in", collaRuleIds)});
        // Returns a fixed-size list view backed by the query array.
        return Arrays.asList(query);
    }
    
    /**
     * 调用规则引擎, 返回规则引擎计算结果。
     * @param param 参数
     *      convertedApiResult:外部系统传过来的数据
     *      paramMap:入口参数信息, 比如组织, orgId, 生效日期effectTime, flowType, buNumber等
     *      collaRuleIds:需要习协办规则的ID
     * @return Map<String, Object> 返回数据格式
     *  success: true
     *  msg: 出错原因/详情
     *  data: {
     *      #colla_rule_id: calledrule result data
     *  }
     */
    public Map<String, Object> callCollaRule(Map<String, Object> param) {
        // Checks the inputs in order and fails on the first missing one, naming that parameter in
        // the message.
        if (CollectionUtils.isEmpty(param)) {
            return getResponseResultTips("param");
        }
        Map<String, List<Object>> convertedApiResult = (Map<String, List<Object>>) param.get("convertedApiResult");
        Map<String, Object> paramMap = (Map<String, Object>) param.get("paramMap");
        List<Long> collaRuleIds = (List<Long>) param.get("collaRuleIds");
        if (CollectionUtils.isEmpty(convertedApiResult)) {
            return getResponseResultTips("convertedApiResult");
        }
        if (CollectionUtils.isEmpty(paramMap)) {
            return getResponseResultTips("paramMap");
        }
        if (CollectionUtils.isEmpty(collaRuleIds)) {
            return getResponseResultTips("collaRuleIds");
        }

        List<DynamicObject> collaRules = getCollaRuleByIds(collaRuleIds);
        // Finding none of the requested rules counts as success with null data, not as an error.
        if (CollectionUtils.isEmpty(collaRules)) {
            return getResponseResult(true, null, null);
        }
        
        // These casts expect paramMap to hold a Long orgId, a Date effectTime and String flowType
        // and buNumber values.
        Long orgId = (Long) paramMap.get("orgId");
        Date effectTime = (Date)paramMap.get("effectTime");
        String flowType = (String)paramMap.get("flowType");
        String buNumber = (String)paramMap.get("buNumber");

        // Keyed by rule id so that convertRuleEngineData can match each raw result to that rule's
        // pre-condition set.
        Map<Long, Map<String, Object>> originalDataMap = new HashMap<>(collaRules.size());
        /* 执行前条件的协办核算项信息，#colla_rule_id: {#policy_id#rule_design_id: actName} */
        Map<Long, Map<String, String>> exePreRule = new HashMap<>(16);

        for (DynamicObject collaRule : collaRules) {
            // Each rule gets its own context, but all of them share the same convertedApiResult
            // map.
            CollaRuleExecuteContext executeInfo = new CollaRuleExecuteContext();
            executeInfo.setConvertedApiDatas(convertedApiResult);
            executeInfo.setOrgId(orgId);
            executeInfo.setEffectTime(effectTime);
            executeInfo.setFlowType(flowType);
            executeInfo.setOrgNumber(buNumber);
            long collaRuleId = collaRule.getLong("id");
            long policyId = collaRule.getLong("policy.id");
            String sceneNumber = collaRule.getString("scene.number");
            long sceneId = collaRule.getLong("scene.id");

            DynamicObjectCollection entryEntity = collaRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject actionEntryEntity : entryEntity) {
                CollaActContext collaActContext = new CollaActContext();

                long payRollActId = actionEntryEntity.getLong("payrollact.id");
                long ruleDesignId = actionEntryEntity.getLong("ruledesign.id");

                /* 处理执行前条件 */
                Map<String, String> exePreRuleSet = exePreRule.getOrDefault(collaRuleId, new HashMap<>());
                // Entries with no rule design carry no pre-condition. Example: policy 10, design
                // 55 and item "Base pay" store "10#55" mapped to "Base pay".
                if (ruleDesignId != 0L) {
                    exePreRuleSet.put(policyId + "#" + ruleDesignId, actionEntryEntity.getString("payrollact.name"));
                }
                exePreRule.put(collaRuleId, exePreRuleSet);

                DynamicObjectCollection fieldRuleSubEntry = actionEntryEntity.getDynamicObjectCollection("fieldrulesubentryentity");

                collaActContext.setRuleId(ruleDesignId);
                collaActContext.setPolicyId(policyId);
                collaActContext.setPayRollActId(payRollActId);
                collaActContext.setSceneNumber(sceneNumber);
                collaActContext.setSceneId(sceneId);
                // Entries without field-rule sub-entries are left out of the engine context, but
                // their pre-condition has already been recorded above.
                if (CollectionUtils.isEmpty(fieldRuleSubEntry)) {
                    continue;
                }
                List<Long> policyIds = fieldRuleSubEntry.stream().map(item -> item.getLong("frpolicy.id")).collect(Collectors.toList());

                collaActContext.setPolicyIds(policyIds);
                executeInfo.getCollaActContext().add(collaActContext);
            }

            // The engine is called once per rule with that rule's context.
            StandardCloudCollaTaskExecuteHelper helper = new StandardCloudCollaTaskExecuteHelper(executeInfo);
            try {
                Map<String, Object> original = helper.callRuleEngineOriginal(executeInfo);
                originalDataMap.put(collaRuleId, original);
            } catch(Exception ex) {
                // Any engine exception aborts the whole call with a failure message, and results
                // already gathered for earlier rules are discarded.
                LOGGER.info("[colla] call rule engine error.", ex);
                return getResponseResult(false, ResManager.loadKDString("执行规则引擎出现错误，请联系系统管理员，错误信息：{0}", "HSASCloudCollaHelper_1", "swc-hsas-business", ex.getMessage()), null);
            }
        }


        if (CollectionUtils.isEmpty(originalDataMap)) {
            return getResponseResult(true, null, null);
        }

        // Success here means the engine calls ran; each rule's own outcome sits inside data under
        // its id.
        return getResponseResult(true, null, convertRuleEngineData(originalDataMap, exePreRule));
    }
    
    /**
     * 转换规则引擎原始返回数据，构造返回结果
     * @param originalDataMap 规则引擎原始返回协办规则map
     * @param exePreRule 规则引擎执行前条件
     * @return Map<String, Object>, key = colla_rule_id, val = 协办规则的执行结果.
     */
    private Map<String, Object> convertRuleEngineData(Map<Long, Map<String, Object>> originalDataMap, Map<Long, Map<String, String>> exePreRule) {
        Map<String, Object> result = new HashMap<>(originalDataMap.size());

        // Each rule is converted on its own, so one failing rule does not stop the others.
        originalDataMap.forEach((ruleId, collaRuleResult) -> {
            String responseCode = (String) collaRuleResult.get("responseCode");
            String responseDesc = (String) collaRuleResult.get("responseDesc");
            String errorMsg = (String) collaRuleResult.get("errorMsg");
            // Any response code other than "200" becomes a failure entry carrying the engine's
            // errorMsg.
            if (!"200".equals(responseCode)) {
                result.put(String.valueOf(ruleId), getResponseResult(false, errorMsg, null));
                return;
            }
            List<Map<String, Object>> policyResults = (List<Map<String, Object>>) collaRuleResult.get("policyResults");
            // With no policy results, the rule succeeds, uses responseDesc as its message and
            // returns null data.
            if (CollectionUtils.isEmpty(policyResults)) {
                result.put(String.valueOf(ruleId), getResponseResult(true, responseDesc, null));
                return;
            }
            Map<String, Object> ruleDataResult = new HashMap<>(policyResults.size());
            Map<String, Object> exePreConditionResult = new HashMap<>(policyResults.size());
            Map<String, String> exePreSet = exePreRule.get(ruleId);
            // 重新解析数据
            for (Map<String, Object> policyResult : policyResults) {
                // Besides returning the value hit, this fills exePreConditionResult with any
                // pre-condition outcomes found in the same policy result.
                Map<String, Object> ruleResult = getRuleResult(exePreConditionResult, exePreSet, policyResult);
                if (ruleResult == null) {
                    continue;
                }
                // ruleDataResult is passed in so that fields for the same entity type keep filling
                // one shared DynamicObject across policies.
                Map<String, Object> fieldValue = getFieldValue(ruleResult, ruleDataResult);
                if (CollectionUtils.isEmpty(fieldValue)) {
                    continue;
                }
                // A key produced by a later policy overwrites the same key from an earlier one.
                ruleDataResult.putAll(fieldValue);
            }

            // Runs only after all policies are parsed, because pre-condition outcomes can come
            // from any policy.
            Map<String, Object> checkResult = checkExePreConditionResult(exePreConditionResult, exePreSet);
            boolean success = (boolean) checkResult.get("success");
            String msg = (String) checkResult.get("msg");
            // On failure, the whole check map (success, msg, errorData) is attached as
            // errorDataList; a blank message is normalised to null.
            result.put(String.valueOf(ruleId), getResponseResult(success, SWCStringUtils.isEmpty(msg) ? null : msg, ruleDataResult, success ? null : checkResult));
        });

        return result;
    }
    
    /**
     * 校验执行前条件
     *
     * @param exePreConditionResult 执行前条件结果,key为policyId#ruleDesignId
     * @param exePreSet 执行前条件
     * @return 校验结果，success为校验是否通过
     */
    private Map<String, Object> checkExePreConditionResult(Map<String, Object> exePreConditionResult, Map<String, String> exePreSet) {
        // Starts as passing, so an empty pre-condition set yields success with no msg or errorData
        // keys.
        Map<String, Object> result = new HashMap<>(exePreSet.size());
        result.put("success", true);
        List<String> resultMsg = new ArrayList<>(exePreSet.size());
        List<Map<String,Object>> errorData = new ArrayList<>(exePreSet.size());
        for (Map.Entry<String, String> dataEntry : exePreSet.entrySet()) {
            String key = dataEntry.getKey();
            String name = dataEntry.getValue();
            Object value = exePreConditionResult.get(key);
            // A pre-condition passes only if the engine returned the text "success"
            // (case-insensitive); a missing key fails. Example: {"10#55": "fail"} for "Base pay"
            // adds a "[Base pay]" message and an error with code COLLA_RULE_ERROR_001.
            if (value == null || !"success".equalsIgnoreCase(String.valueOf(exePreConditionResult.get(key)))) {
                resultMsg.add(ResManager.loadKDString("[{0}]执行前提条件不满足。", "HSASCloudCollaHelper_2", "swc-hsas-business", name));
                result.put("success", false);

                Map<String, Object> error = new HashMap<>(16);
                error.put("code", "COLLA_RULE_ERROR_001");
                error.put("actName", name);
                errorData.add(error);
            }
        }

        if (!CollectionUtils.isEmpty(errorData)) {
            result.put("errorData", errorData);
        }
        if (!CollectionUtils.isEmpty(resultMsg)) {
            // All failure messages are joined into one string with the platform line separator.
            result.put("msg", resultMsg.stream().collect(Collectors.joining(System.lineSeparator())));
        }

        return result;
    }
    
    /**
     * 获取字段属性值 data
     *
     * @param ruleResult 规则结果
     * @param ruleDataResult 已解析的规则数据
     * @return 字段标识(或实体类型)与值的映射
     */
    private Map<String, Object> getFieldValue(Map<String, Object> ruleResult, Map<String, Object> ruleDataResult) {
        // A null value returns null, and the caller skips that result.
        Object value = ruleResult.get("value");
        if (value == null) {
            return null;
        }
        String field = (String) ruleResult.get("field");
        String entityType = (String) ruleResult.get("entityType");
        String fieldType = (String) ruleResult.get("fieldType");
        String key = field;
        Object fieldValue = value;
        // With an entity type, the value goes into a DynamicObject of that type, keyed by the
        // type, and "field" is read as "prefix.property": for "x.amount", the property set is
        // "amount".
        if (SWCStringUtils.isNotEmpty(entityType)) {
            DynamicObject object = (DynamicObject) ruleDataResult.
                getOrDefault(entityType, new SWCDataServiceHelper(entityType).generateEmptyDynamicObject(entityType));
            key = entityType;
            String[] split = field.split("\\.");
            // A field without a dot cannot name a property and is dropped.
            if (split.length < 2) {
                return null;
            }
            String formId = split[1];
            object.set(formId, parseRuleEngineResult(value, entityType, fieldType, formId));
            fieldValue = object;
        } else if ("date".equals(fieldType)) {
            try {
                fieldValue = SWCDateTimeUtils.parseDate(String.valueOf(value));
            } catch (ParseException ex) {
                LOGGER.info("[colla] parse datetime error.", ex);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put(key, fieldValue);
        return result;
    }
    
    /**
     * 解析规则引擎数据
     * @param value 规则引擎数据
     * @param entityType 实体类型
     * @param fieldType 字段类型
     * @param formId form id
     * @return value
     */
    @Nullable
    private static Object parseRuleEngineResult(Object value, String entityType, String fieldType, String formId) {
        // Both a real null and the literal text "null" (any case) mean no value.
        if (value == null || "null".equalsIgnoreCase(String.valueOf(value))) {
            return null;
        }

        Object result = value;

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
        // The property metadata decides how basedata and number values are built.
        DynamicProperty property = dataEntityType.getProperty(formId);
        if ("dynamicObject".equalsIgnoreCase(fieldType)) {
            /* 基础资料 */
            String baseEntityId = ((BasedataProp)property).getBaseEntityId();
            // For basedata, the value is taken as the referenced record's key and expanded into an
            // object of the referenced base entity.
            result = new SWCDataServiceHelper(baseEntityId).generateDynamicObject(value, SWCHisBaseDataHelper.getSelectProperties(baseEntityId));
        } else if ("date".equalsIgnoreCase(fieldType)) {
            /* 日期 */
            try {
                result = SWCDateTimeUtils.parseDate(String.valueOf(value));
            } catch (ParseException ex) {
                LOGGER.info("[colla] parse datetime error.", ex);
                result = null;
            }
        } else if ("boolean".equalsIgnoreCase(fieldType)) {
            /* 布尔值 */
            result = Boolean.parseBoolean(String.valueOf(value));
        } else if ("number".equalsIgnoreCase(fieldType)) {
            /* 数值(长整型+浮点型) */
            try {
                // A DecimalProp keeps the BigDecimal. Other number properties are truncated to a
                // long and 0 becomes null: "12.7" gives 12, and "0" gives null.
                BigDecimal tempValue = new BigDecimal(String.valueOf(value));
                if ((Object) property instanceof DecimalProp) {
                    //浮点型
                    result = tempValue;
                } else {
                    //长整型
                    Long tempData = tempValue.longValue();
                    result = 0L == tempData ? null : tempData;
                }
            } catch (Exception ex) {
                LOGGER.info("[colla] parse number error.", ex);
                // Unparseable numbers become null; field types not handled above are returned
                // unchanged.
                result = null;
            }
        }
        return result;
    }
    
    /**
     * 获取规则引擎返回数据
     * @param exePreConditionResult 执行前条件返回数据
     * @param exePreSet 执行前条件
     * @param policyResult 方案返回数据
     * @return 规则引擎返回数据
     */
    @Nullable
    private static Map<String, Object> getRuleResult(Map<String, Object> exePreConditionResult, Map<String, String> exePreSet, Map<String, Object> policyResult) {
        Map<String, Object> ruleResult = null;
        // A rule with no rule results falls back to the first default result, if there is one.
        List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResult.get("ruleResults");
        String policyId = (String) policyResult.get("policyId");
        if (CollectionUtils.isEmpty(ruleResults)) {
            List<Map<String, Object>> defaultResults = (List<Map<String, Object>>) policyResult.get("defaultResults");
            ruleResult = defaultResults != null && defaultResults.size() > 0 ? defaultResults.get(0) : null;
        } else {
            for (Map<String, Object> ruleData : ruleResults) {
                String ruleDesignId = (String) ruleData.get("ruleDesignId");
                /* 处理执行前条件 */
                String key = policyId + "#" + ruleDesignId;
                if (exePreSet.containsKey(key)) {
                    // A pre-condition rule records the value of its first match and is never
                    // returned as a field value.
                    exePreConditionResult.put(key, ((Map)((List) ruleData.get("matchResults")).get(0)).get("value"));
                    continue;
                }
                List<Map<String, Object>> matchResults = (List<Map<String, Object>>) ruleData.get("matchResults");
                // Every other rule takes its first match, so the last such rule in the list
                // decides what is returned.
                ruleResult = matchResults.get(0);
            }
        }
        return ruleResult;
    }
    
    /**
     * 获取标准返回结果提示
     * @param pram 参数名
     * @return 标准返回结果提示
     */
    private Map<String, Object> getResponseResultTips(String pram) {
        // The message names the missing parameter, filled into a localized template.
        return getResponseResult(false, ResManager.loadKDString("参数 {0} 不能为空。", "HSASCloudCollaHelper_0", "swc-hsas-business", pram), null);
    }
    
    /**
     * 获取标准返回结果
     * @param isSuccess 是否执行成功
     * @param msg 执行结果描述
     * @param data 返回数据
     * @return 标准返回结果
     */
    private Map<String, Object> getResponseResult(boolean isSuccess, String msg, Object data) {
        // The msg and data keys are always present, even when their values are null.
        Map<String, Object> result = new HashMap<>();
        result.put("success", isSuccess);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
    
    /**
     * 获取标准返回结果
     * @param isSuccess 是否执行成功
     * @param msg 执行结果描述
     * @param data 返回数据
     * @param errorData 错误返回数据
     * @return 标准返回结果
     */
    private Map<String, Object> getResponseResult(boolean isSuccess, String msg, Object data, Object errorData) {
        Map<String, Object> responseResult = getResponseResult(isSuccess, msg, data);
        // errorDataList is added only when error data is supplied.
        if (errorData != null) {
            responseResult.put("errorDataList", errorData);
        }

        return responseResult;
    }

    /**
     * 根据协同事件ID获取协办执行场景ID
     *
     * @param msgSubId 协同事件ID
     * @return 场景ID列表，参数为空时返回null
     */
    public Map<String, Object> getSceneIdByMsgSubId(Long msgSubId) {
        // A null or zero id returns null instead of a response map.
        if (msgSubId == null || msgSubId == 0L) {
            return null;
        }
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_msgscene");
        // Each row links a message subscriber to a scene; all rows for this subscriber are read.
        DynamicObject[] query = orm.query("id,scene.id,msgsubscriber.id", new QFilter[] {new QFilter("msgsubscriber.id", "=", msgSubId)});
        List<Long> result = new ArrayList<>();
        if (query == null || query.length == 0) {
            return getResponseResult(true, null, result);
        }
        for (DynamicObject dynamicObject : query) {
            long sceneId = dynamicObject.getLong("scene.id");
            // Rows without a scene are skipped, and duplicate scene ids are kept.
            if (sceneId == 0L) {
                continue;
            }
            result.add(sceneId);
        }
        return getResponseResult(true, null, result);
    }

    /**
     * 获取默认云列表
     * @return 默认云ID列表
     */
    public static List<String> getDefaultCloudIds() {
        // Builds a new mutable list on each call, so callers can change it without affecting later
        // calls.
        List<String> cloudIds = new ArrayList<>(2);
        cloudIds.add(CLOUD_SWC);
        cloudIds.add(CLOUD_SIT);

        return cloudIds;
    }
}
