/*
 * Bridges the payroll activity group forms and the brm rule-engine policy service. Policy DTOs are
 * built from form views, page caches or brm_policy_edit records. Batch saves split them into
 * inserts and updates by number, tag each rule and business-unit entry as new, modify or delete
 * against the stored data, convert them to maps with Long ids, and send them through
 * batchAddPolicy or batchModifyPolicy. The returned number-to-id pairs are written back onto DTOs
 * and forms. The remaining helpers render rule condition and result JSON as text, walk the
 * field-rule trees cached in the page, look up trigger points, templates and policy ids, and hold
 * the node-to-page map in the page cache.
 */
package kd.swc.hsas.business.cloudcolla;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hsas.common.constants.PayRollActGrpConstants;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsas.common.dto.HRUsableRangeDTO;
import kd.swc.hsas.common.dto.ResponseDTO;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬项目协同帮助类
 */
public class PayRollActGrpHelper implements PayRollActGrpConstants {

    /**
     * Shared logger; JSON parse failures and the outgoing service payloads are logged through it
     * at info level.
     */
    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpHelper.class);
    /**
     * Key of the error text in brm service responses; its value becomes the message of the
     * exception thrown when resultCode is not the success code.
     */
    private static final String ERROR_MSG = "errorMsg";
    /**
     * Single space used as the separator when display parameters, operator texts and values are
     * concatenated into readable rule strings.
     */
    private static final char EMPTY_CHAR = ' ';

    /**
     * Modify-status values set on rule and business-unit DTOs before batchModifyPolicy, so the
     * service can tell per entry whether to add, change or remove it.
     */
    private static final String DELETE = "delete";
    private static final String NEW = "new";
    private static final String MODIFY = "modify";
    /**
     * Placeholder inside an operator display name; processOperatorStr swaps it for the value
     * padded with spaces.
     */
    private static final String REPLACE_STR = "...";
    /**
     * Header, rule-entry and business-unit-entry properties loaded for a full policy; they cover
     * the keys read by convertBrmPolicyDynamicToHrPolicy, getHrRuleFromEntity and
     * getHrEnableRangeFromEntity, including ruleorder.
     */
    private static final String POLICY_FIELDS =
            "id,number,bizappid,createbu,description,enable,name,policymode,retrundefault,results,scene,"
                    + "entryrulelist.id,entryrulelist.filtercondition,entryrulelist.filterresult,"
                    + "entryrulelist.ruledescription,entryrulelist.ruleenable,entryrulelist.rulename,"
                    + "entryrulelist.rulenumber,entryrulelist.ruleorder,"
                    + "entrybulist.id,entrybulist.entitybu,entrybulist.containssub";

    /**
     * Result codes are compared against String.valueOf of the response value, so a numeric 200 and
     * the string "200" both count as success.
     */
    private static final String RESULT_CODE = "resultCode";
    private static final String SUCCESS_CODE = "200";
    private static final String ERROR_CODE = "500";

    /**
     * Public, non-final id of the hsas business application, assigned once in the static block
     * below.
     */
    public static String BIZ_APP_ID;

    static {
        // Runs once when the class loads, looking up the bos_devportal_bizapp record numbered
        // hsas; its id becomes BIZ_APP_ID, which getExePreRulePolicyFromCache and
        // getFullHrPolicyFromView set on the policies they build.
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
        DynamicObject queryOne = swcDataServiceHelper.queryOne("id", new QFilter[]{new QFilter("number", "=", "hsas")});
        BIZ_APP_ID = queryOne.getString("id");
    }

    /**
     * 批量新增或者修改薪酬中台策略
     *
     * policyList 转换后的薪酬中台策略参数列表
     *
     * return bizNumber与对应的薪酬中台策略ID对应关系
     */
    public static ResponseDTO<Map<String, Long>> batchInsertOrUpdateHrPolicy(List<HRPolicyDTO> policyList) {
        // Filled by both save paths with policy number to stored id; an empty or null input list
        // returns it empty with the success code.
        Map<String, Long> numberIdMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(policyList)) {
            return new ResponseDTO<>(SUCCESS_CODE, numberIdMap, null);
        }
        List<HRPolicyDTO> insertList = new ArrayList<>();
        List<HRPolicyDTO> updateList = new ArrayList<>();

        // Numbers of all incoming policies, so that the stored ones can be found with a single
        // query instead of one per policy.
        List<String> numbers = policyList.stream().map(HRPolicyDTO::getNumber).collect(Collectors.toList());

        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        DynamicObject[] query = policyOrm.query("id,number", new QFilter[]{new QFilter("number", "in", numbers)});
        // Stored number to id for the policies that already exist; later rows with a repeated
        // number overwrite earlier ones.
        Map<String, Long> queryNumberIdMap = new HashMap<>(16);
        if (null != query && query.length > 0) {
            for (DynamicObject dynamicObject : query) {
                queryNumberIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }

        // Routing is by number only: a policy whose number is stored takes the stored id and is
        // updated, any other policy is inserted. Example: incoming A and B with A stored as id 7
        // gives A id 7 in updateList and B in insertList.
        for (HRPolicyDTO policy : policyList) {
            if (queryNumberIdMap.containsKey(policy.getNumber())) {
                policy.setId(queryNumberIdMap.get(policy.getNumber()));
                updateList.add(policy);
            } else {
                insertList.add(policy);
            }
        }
        try {
            // Inserts run first, and because of && the update batch is sent only when
            // saveInsertList returned TRUE; both calls add their returned ids to numberIdMap.
            if (saveInsertList(numberIdMap, insertList) && saveUpdateList(numberIdMap, updateList)) {
                return new ResponseDTO<>(SUCCESS_CODE, numberIdMap, null);
            }
        } catch (Exception e) {
            LOGGER.error("转换数据错误", e);
            // Service failures surface as exceptions from either save; the response then carries
            // the message and a null result, even if the insert batch had already succeeded.
            return new ResponseDTO<>(ERROR_CODE, null, e.getMessage());
        }
        // Reached only when saveUpdateList returns FALSE, which happens when none of the update
        // ids could be found any more.
        return new ResponseDTO<>(ERROR_CODE, null, null);
    }

    /**
     * 根据薪酬中台策略ID或者编码获取策略
     *
     * ids 薪酬中台策略ID集合
     *
     * numbers 薪酬中台策略编码集合
     *
     * return policyList 转换后的薪酬中台策略参数列表
     */
    public static ResponseDTO<List<HRPolicyDTO>> getHrPolicyListByIdOrNumber(List<Long> ids, List<Number> numbers) {
        // With no ids and no numbers the result is null rather than an empty list;
        // setHrPolicyEnableValue treats that as nothing to change.
        if (CollectionUtils.isEmpty(ids) && CollectionUtils.isEmpty(numbers)) {
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        }
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        // One query matches a policy either by id or by number, so a record hit by both filters is
        // returned once.
        DynamicObject[] query = policyOrm.query(POLICY_FIELDS, new QFilter[]{
                new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers))});
        // Records of any entity type other than brm_policy_edit are dropped by the conversion.
        List<HRPolicyDTO> result = convertBrmPolicyDynamicToHrPolicys(query);
        return new ResponseDTO<>(SUCCESS_CODE, result, null);
    }

    /**
     * 根据Id或者编码禁用薪酬中台策略
     *
     * ids 薪酬中台策略ID集合
     *
     * numbers 薪酬中台策略编码集合
     *
     * return 禁用结果 true 处理成功;false 处理失败
     */
    public static ResponseDTO<Boolean> disableHrPolicys(List<Long> ids, List<Number> numbers) {
        try {
            // setHrPolicyEnableValue throws when the service rejects the change; the exception
            // text is returned as an error response instead of being rethrown.
            return setHrPolicyEnableValue(ids, numbers, Boolean.FALSE);
        } catch (Exception e) {
            return new ResponseDTO<>(ERROR_CODE, null, e.getMessage());
        }
    }

    /**
     * 根据Id或者编码启用薪酬中台策略
     *
     * ids 薪酬中台策略ID集合
     *
     * numbers 薪酬中台策略编码集合
     *
     * return 启用结果 true 处理成功;false 处理失败
     */
    public static ResponseDTO<Boolean> enableHrPolicys(List<Long> ids, List<Number> numbers) {
        try {
            // Same handling as disableHrPolicys, with the enable value set to TRUE.
            return setHrPolicyEnableValue(ids, numbers, Boolean.TRUE);
        } catch (Exception e) {
            return new ResponseDTO<>(ERROR_CODE, null, e.getMessage());
        }
    }

    /**
     * 根据Id数组删除薪酬中台策略
     *
     * ids 薪酬中台策略ID集合
     *
     * return 删除结果 true 处理成功;false 处理失败
     */
    public static ResponseDTO<Boolean> deleteHrPolicys(List<Long> ids) {
        // The service returns an integer; any negative value maps to the error code, zero or above
        // to success, and the result body stays null in both cases.
        int result = (Integer) SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService", "deletePolicy",
                new Object[]{ids});
        if (result < 0) {
            return new ResponseDTO<>(ERROR_CODE, null, null);
        }
        return new ResponseDTO<>(SUCCESS_CODE, null, null);
    }

    /**
     * 获取新的执行前提功能编码
     */
    public static String newPolicyNumber() {
        // A blank hsas_policyconfig object is created only so the code rule configured for that
        // entity can produce a number; the object itself is not saved here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_policyconfig");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
                dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * 获取新的规则功能编码
     */
    public static String newRuleNumber() {
        // Same approach as newPolicyNumber, but using the code rule of hsas_ruledesignconfig.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_ruledesignconfig");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
                dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * 获取新的执行前提功能编码数组
     */
    public static String[] newPolicyNumbers(int count) {
        // A count of zero or less returns an empty array without calling the code-rule service.
        if (count <= 0) {
            return new String[0];
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_policyconfig");
        return CodeRuleHelper.getBatchNumber(dynamicObject, null, count);
    }

    /**
     * 获取新的规则功能编码数组
     */
    public static String[] newRuleNumbers(int count) {
        // A count of zero or less returns an empty array without calling the code-rule service.
        if (count <= 0) {
            return new String[0];
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_ruledesignconfig");
        return CodeRuleHelper.getBatchNumber(dynamicObject, null, count);
    }

    /**
     * 获取默认的字段规则运行结果参数
     */
    public static String getDefaultResultString() {
        // Builds {"resultList":[cell]} with a single cell stating that result_str == success;
        // getEntryRuleList sets this as the filter result of every rule it builds, and it passes
        // validPolicyResults.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(1);
        Map<String, Object> cell = new HashMap<>(16);
        cell.put("paramType", "string");
        cell.put("displayValue", "success");
        cell.put("param", "result_str");
        cell.put("displayParam", ResManager.loadKDString("结果值(字符串)", "PayRollActGrpHelper_03", "swc-hsas-business"));
        cell.put("operators", "==");
        cell.put("index", 0);
        cell.put("value", "success");
        List<Map<String, Object>> cellList = new ArrayList<>();
        cellList.add(cell);
        result.put("resultList", cellList);
        String resultStr = null;
        try {
            // If serialisation fails the error is logged and the method returns null.
            resultStr = SWCJSONUtils.toString(result);
        } catch (IOException e) {
            LOGGER.info("默认结果字段转json错误。", e);
        }
        return resultStr;
    }

    /**
     * 格式化字段规则条件信息
     */
    public static String formatRuleConditionInfo(String ruleConditionJsonStr) {
        // Returns null when the input is empty, does not parse to an object, or has no
        // conditionList entries.
        if (SWCStringUtils.isEmpty(ruleConditionJsonStr)) {
            return null;
        }
        JSONObject ruleObj = JSONObject.parseObject(ruleConditionJsonStr);
        if (null == ruleObj) {
            return null;
        }
        JSONArray conditionList = ruleObj.getJSONArray("conditionList");
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // Condition name to "displayParam operatorText"; if two conditions share a name, the last
        // one wins.
        Map<String, String> conditionMap = new HashMap<>(16);
        for (Object condition : conditionList) {
            JSONObject conditionObj = (JSONObject) condition;

            String param = conditionObj.getString("displayParam");
            String name = conditionObj.getString("name");
            String operator = conditionObj.getString("operators");
            String value = conditionObj.getString("displayValue");
            // Merges the operator and its display value into one phrase; see processOperatorStr
            // for the cases.
            operator = processOperatorStr(operator, value);

            conditionMap.put(name, param + EMPTY_CHAR + operator);
        }
        // The express list sets the order, brackets and logical connectors, and refers to
        // conditions by name through conditionMap.
        JSONArray conditionExpressList = ruleObj.getJSONArray("conditionExpressList");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < conditionExpressList.size(); i++) {
            StringBuilder tmp = new StringBuilder();
            Object express = conditionExpressList.get(i);
            JSONObject expressObj = (JSONObject) express;
            String logical = expressObj.getString("logical");
            // The connector of the last expression is dropped so that the text never ends with a
            // dangling connector.
            if (i == conditionExpressList.size() - 1) {
                logical = null;
            }
            String name = expressObj.getString("name");
            String leftBracket = expressObj.getString("leftBracket");
            String rightBracket = expressObj.getString("rightBracket");

            // Pieces are joined without spaces. Example: expressions c1 with leftBracket "(" and
            // logical "and", then c2 with rightBracket ")", where c1 renders "P1 X" and c2 renders
            // "P2 Y", give "(P1 XandP2 Y)".
            tmp.append(leftBracket == null ? "" : leftBracket).append(conditionMap.get(name))
                    .append(rightBracket == null ? "" : rightBracket).append(logical == null ? "" : logical);
            result.append(tmp);
        }
        return result.toString();
    }

    /**
     * 格式化字段规则运行结果
     */
    public static String formatRuleResultInfo(String ruleResultJsonStr) {
        // Returns null when the input is empty, does not parse to an object, or has an empty
        // resultList.
        if (SWCStringUtils.isEmpty(ruleResultJsonStr)) {
            return null;
        }
        JSONObject ruleResult = JSONObject.parseObject(ruleResultJsonStr);
        if (null == ruleResult) {
            return null;
        }
        JSONArray resultList = ruleResult.getJSONArray("resultList");
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        List<String> resultStrList = new ArrayList<>();
        // Each result renders as "displayParam operatorText" and the parts are joined with ", ".
        // Example: two results rendering "A x" and "B y" give "A x, B y".
        for (Object result : resultList) {
            JSONObject resultObj = (JSONObject) result;

            String param = resultObj.getString("displayParam");
            String operators = resultObj.getString("operators");
            String displayValue = resultObj.getString("displayValue");
            String processOperatorStr = processOperatorStr(operators, displayValue);

            resultStrList.add(param + EMPTY_CHAR + processOperatorStr);
        }
        return String.join(", ", resultStrList);
    }

    /**
     * 获取当前薪酬中台的策略ID
     */
    public static Long getCurrentPolicyId(IFormView view) {
        // Reads the referenced policy id from the form's data entity; getExePreRulePolicyFromCache
        // treats null or a non-positive value as no existing policy.
        return view.getModel().getDataEntity().getLong("policy.id");
    }

    /**
     * 获取当前创建BU的ID
     */
    public static Long getCurrentCreateBuId(IFormView view) {
        // Reads the createorg reference id of the current form; both policy builders use it as the
        // creating business unit.
        return view.getModel().getDataEntity().getLong("createorg.id");
    }

    /**
     * 获取当前场景ID
     */
    public static Long getCurrentSceneId(IFormView view) {
        // Reads the scene reference id; it is set on the policy and on every rule that
        // getEntryRuleList builds.
        return view.getModel().getDataEntity().getLong("scene.id");
    }

    /**
     * 转换薪酬中台策略实体集合为HR侧产品的策略实体集合
     */
    public static List<HRPolicyDTO> convertBrmPolicyDynamicToHrPolicys(DynamicObject[] dataEntitys) {
        // A null or empty array gives an empty list, and any element the single conversion rejects
        // with null is skipped.
        List<HRPolicyDTO> result = new ArrayList<>();
        if (null == dataEntitys || dataEntitys.length < 1) {
            return result;
        }
        for (DynamicObject dynamicObject : dataEntitys) {
            HRPolicyDTO convertDy = convertBrmPolicyDynamicToHrPolicy(dynamicObject);
            if (null != convertDy) {
                result.add(convertDy);
            }
        }
        return result;
    }

    /**
     * 转换薪酬中台的执行前提单据与规则的实体类
     */
    public static HRPolicyDTO convertBrmPolicyDynamicToHrPolicy(DynamicObject policyDynamicObject) {
        // Returns null for a null record or for any entity type other than brm_policy_edit, so
        // only stored policy records convert.
        if (null == policyDynamicObject) {
            return null;
        }
        if (!"brm_policy_edit".equals(policyDynamicObject.getDataEntityType().getName())) {
            return null;
        }
        HRPolicyDTO policy = new HRPolicyDTO();
        policy.setBizAppId(policyDynamicObject.getString("bizappid.id"));
        policy.setCreateBu(policyDynamicObject.getLong("createbu.id"));
        policy.setDescription(policyDynamicObject.getString("description"));
        policy.setEnable(policyDynamicObject.getString("enable"));

        // The id is set only when positive, so a record with id 0 leaves the DTO id unset.
        Long policyId = policyDynamicObject.getLong("id");
        if (policyId != null && policyId > 0L) {
            policy.setId(policyId);
        }

        policy.setName(policyDynamicObject.getString("name"));
        policy.setNumber(policyDynamicObject.getString("number"));
        policy.setPolicyMode(policyDynamicObject.getString("policymode"));
        policy.setIsDefaultResult(policyDynamicObject.getBoolean("retrundefault"));

        // The stored results are copied only when retrundefault is true; otherwise results stays
        // unset even if the record holds a value.
        if (null != policy.getIsDefaultResult() && policy.getIsDefaultResult()) {
            policy.setResults(policyDynamicObject.getString("results"));
        }

        policy.setScene(policyDynamicObject.getLong("scene.id"));

        // Each rule receives the policy's enable flag as its own enable value, and the rules come
        // back sorted by ruleorder.
        policy.setEntryRuleList(getHrRuleFromEntity(policyDynamicObject));
        policy.setEntryBuList(getHrEnableRangeFromEntity(policyDynamicObject
                .getDynamicObjectCollection("entrybulist")));
        return policy;
    }

    /**
     * Builds a partial DTO from an embedded hsas_policyconfig page: id, name, number,
     * default-result flag, rules taken from the page model's entryrulelist with the page's enable
     * flag, and the default result from the defaultresultap control. Returns null for a null view
     * or another entity type. getFullHrPolicyFromView fills in the remaining header fields.
     */
    private static HRPolicyDTO getHrPolicyFromPolicyConfigView(IFormView policyView) {
        if (null == policyView) {
            return null;
        }
        DynamicObject hsasPolicyConfig = policyView.getModel().getDataEntity();
        if (!"hsas_policyconfig".equals(hsasPolicyConfig.getDataEntityType().getName())) {
            return null;
        }
        HRPolicyDTO policy = new HRPolicyDTO();
        Long policyId = hsasPolicyConfig.getLong("id");
        if (policyId != null && policyId > 0L) {
            policy.setId(policyId);
        }
        policy.setName(hsasPolicyConfig.getString("name"));
        policy.setNumber(hsasPolicyConfig.getString("number"));
        policy.setIsDefaultResult(hsasPolicyConfig.getBoolean("retrundefault"));
        policy.setEntryRuleList(getHrRuleFromEntity(policyView.getModel()
                .getEntryEntity("entryrulelist"),
                hsasPolicyConfig.getBoolean("enable")));
        // 获取默认结果字段
        DefaultResult control = policyView.getControl("defaultresultap");
        // The control value is used only when the default result is switched on, the same rule
        // that applies when converting a stored record.
        if (null != policy.getIsDefaultResult() && policy.getIsDefaultResult()) {
            policy.setResults(control.getValue());
        }
        return policy;
    }

    /**
     * 设置薪酬中台策略的启用状态
     */
    private static ResponseDTO<Boolean> setHrPolicyEnableValue(List<Long> ids, List<Number> numbers, Boolean value)
            throws Exception {
        // Loads the current policies first, so the modify call sends full policies with their
        // rules and business units, not just the changed flag.
        ResponseDTO<List<HRPolicyDTO>> response = getHrPolicyListByIdOrNumber(ids, numbers);
        if (!response.isSuccess()) {
            return new ResponseDTO<>(ERROR_CODE, null, null);
        }
        List<HRPolicyDTO> result = response.getResult();
        // This branch also covers the null result returned when both ids and numbers are empty.
        if (CollectionUtils.isEmpty(result)) {
            // 没有数据的情况下不会调用修改接口
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        }
        // The policy, all of its rules and all of its business-unit entries are flagged, so
        // enabling a policy also enables every rule, and every existing entry is sent as modify.
        for (HRPolicyDTO hrPolicy : result) {
            hrPolicy.setEnable(value);

            List<HRRuleDTO> entryRuleList = hrPolicy.getEntryRuleList();
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                for (HRRuleDTO hrRule : entryRuleList) {
                    hrRule.setModifyStatus(MODIFY);
                    hrRule.setRuleEnable(value);
                }
            }
            List<HRUsableRangeDTO> entryBuList = hrPolicy.getEntryBuList();
            if (!CollectionUtils.isEmpty(entryBuList)) {
                for (HRUsableRangeDTO hrBu : entryBuList) {
                    hrBu.setModifyStatus(MODIFY);
                }
            }
        }
        // Converts the DTOs to maps with Long ids, the form sent to batchModifyPolicy.
        List<Map<String, Object>> updateMap = convertObjectToMap(result);
        Map<String, Object> requestResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm",
                "IBRMPolicyService", "batchModifyPolicy", new Object[]{updateMap});
        // A non-success code throws with the service's errorMsg; enableHrPolicys and
        // disableHrPolicys turn it into an error response.
        if (SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
            return new ResponseDTO<>(SUCCESS_CODE, null, null);
        }
        throw new Exception(requestResult.get(ERROR_MSG).toString());
    }

    /**
     * Returns TRUE for an empty list, FALSE when none of the ids exist any more, TRUE after a
     * successful modify call, and throws when the service reports an error.
     */
    private static Boolean saveUpdateList(Map<String, Long> numberIdMap, List<HRPolicyDTO> updateList)
            throws Exception {
        if (CollectionUtils.isEmpty(updateList)) {
            return Boolean.TRUE;
        }
        // These ids were set by batchInsertOrUpdateHrPolicy from the number lookup, so each one
        // refers to a stored policy.
        List<Long> ids = updateList.stream().map(HRPolicyDTO::getId).collect(Collectors.toList());
        SWCDataServiceHelper policyOrm = new SWCDataServiceHelper("brm_policy_edit");
        // Loads only the entry ids and rule numbers, which is all dispatcherUpdatePolicy needs to
        // compare the incoming entries with the stored ones.
        DynamicObject[] query = policyOrm.query(
                "id,name,number,entryrulelist,entryrulelist.id,entryrulelist.rulenumber,entrybulist,entrybulist.id",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (query != null && query.length > 0) {
            // Changes updateList in place: it sets modify statuses and stored rule ids, and
            // appends delete markers for stored entries missing from the DTOs.
            dispatcherUpdatePolicy(updateList, query);
            List<Map<String, Object>> updateMap = convertObjectToMap(updateList);

            LOGGER.info("开始调用中台微服务IBRMPolicyService.batchModifyPolicy修改数据,updateMap = {}",
                    SWCJSONUtils.toString(updateMap));

            Map<String, Object> requestResult =
                    (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm", "IBRMPolicyService",
                            "batchModifyPolicy", new Object[]{updateMap});

            if (SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
                // When numberIdMap is null the ids returned by the service are not collected.
                if (null != numberIdMap) {
                    numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
                }
                return Boolean.TRUE;
            }
            throw new Exception(requestResult.get(ERROR_MSG).toString());
        }
        return Boolean.FALSE;
    }

    /**
     * Reads the policyResults list of {policyNumber, policyId} pairs from a service response; a
     * repeated number keeps the last id.
     */
    private static Map<String, Long> getSuccessNumberIdMap(Map<String, Object> requestResult) {
        Map<String, Long> map = new HashMap<>(16);
        List<Map<String, Object>> jsonArray = (List<Map<String, Object>>) requestResult.get("policyResults");
        for (Map<String, Object> object : jsonArray) {
            String number = (String) object.get("policyNumber");
            Long id = (Long) object.get("policyId");
            map.put(number, id);
        }
        return map;
    }

    /**
     * Round-trips the DTOs through JSON to get plain maps, then makes sure the header id and
     * createbu, every rule id, and every business-unit id and entitybu are Long values. Each
     * policy must serialise with non-null entryrulelist and entrybulist arrays, because the loops
     * iterate them directly.
     */
    private static List<Map<String, Object>> convertObjectToMap(List<HRPolicyDTO> policyList) throws IOException {
        String updateStr = SWCJSONUtils.toString(policyList);
        List<Map<String, Object>> result = SWCJSONUtils.cast(updateStr, List.class, Map.class);
        for (Map<String, Object> map : result) {
            convertParamType(map, "id");
            convertParamType(map, "createbu");
            List<Map<String, Object>> ruleList = (List<Map<String, Object>>) map.get("entryrulelist");
            for (Map<String, Object> rule : ruleList) {
                convertParamType(rule, "id");
            }
            List<Map<String, Object>> buList = (List<Map<String, Object>>) map.get("entrybulist");
            for (Map<String, Object> bu : buList) {
                convertParamType(bu, "id");
                convertParamType(bu, "entitybu");
            }
        }
        return result;
    }

    /**
     * A missing or null key is left as it is; any other value is replaced with the result of
     * getLongValue.
     */
    private static void convertParamType(Map<String, Object> map, String paramName) {
        Object buId = map.get(paramName);
        if (null == buId) {
            return;
        }
        map.put(paramName, getLongValue(buId));
    }

    /**
     * Integer values are widened to Long, except Integer 0, which becomes null; Long values pass
     * through unchanged, Long 0 included; any other type becomes null. Example: Integer 123 gives
     * 123L, Integer 0 gives null, and the String "5" gives null.
     */
    private static Long getLongValue(Object obj) {
        if (obj instanceof Integer) {
            if (((Integer) obj) == 0) {
                return null;
            } else {
                return ((Integer) obj).longValue();
            }
        } else if (obj instanceof Long) {
            return (Long) obj;
        } else {
            return null;
        }
    }

    /**
     * Returns TRUE for an empty list; otherwise it sends one batchAddPolicy call, throws on a
     * non-success code, and adds the returned number-to-id pairs to numberIdMap.
     */
    private static Boolean saveInsertList(Map<String, Long> numberIdMap, List<HRPolicyDTO> insertList)
            throws Exception {
        if (CollectionUtils.isEmpty(insertList)) {
            return Boolean.TRUE;
        }
        List<Map<String, Object>> insertMap = convertObjectToMap(insertList);

        LOGGER.info("开始调用中台微服务IBRMPolicyService.batchAddPolicy新增数据,insertMap = {}",
                SWCJSONUtils.toString(insertMap));

        Map<String, Object> requestResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm",
                "IBRMPolicyService", "batchAddPolicy", new Object[]{insertMap});
        if (!SUCCESS_CODE.equals(String.valueOf(requestResult.get(RESULT_CODE)))) {
            throw new Exception(requestResult.get(ERROR_MSG).toString());
        }
        if (null != numberIdMap) {
            numberIdMap.putAll(getSuccessNumberIdMap(requestResult));
        }
        return Boolean.TRUE;
    }

    /**
     * Builds, from the stored records, policy id to (rule number to rule entry id) and policy id
     * to the list of business-unit entry ids, then compares each DTO against its policy's maps. A
     * stored policy with no rule or business-unit entries gets no key, which the process methods
     * treat as having everything new.
     */
    private static void dispatcherUpdatePolicy(List<HRPolicyDTO> updateList, DynamicObject[] query) {
        Map<Long, Map<String, Long>> ruleMap = new HashMap<>(16);
        Map<Long, List<Long>> buIdMap = new HashMap<>(16);
        for (DynamicObject dy : query) {
            DynamicObjectCollection entryRuleList = dy.getDynamicObjectCollection("entryrulelist");
            if (!CollectionUtils.isEmpty(entryRuleList)) {
                Map<String, Long> tempMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : entryRuleList) {
                    // If a stored policy holds a rule number twice, the last entry id wins.
                    tempMap.put(dynamicObject.getString("rulenumber"), dynamicObject.getLong("id"));
                }
                ruleMap.put(dy.getLong("id"), tempMap);
            }
            DynamicObjectCollection entryBuList = dy.getDynamicObjectCollection("entrybulist");
            if (!CollectionUtils.isEmpty(entryBuList)) {
                List<Long> buIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : entryBuList) {
                    buIdList.add(dynamicObject.getLong("id"));
                }
                buIdMap.put(dy.getLong("id"), buIdList);
            }
        }

        for (HRPolicyDTO policy : updateList) {
            processRuleData(ruleMap, policy);
            processBuData(buIdMap, policy);
        }
    }

    /**
     * Business units are matched by entry id. With no stored ids every incoming entry is new;
     * otherwise incoming ids found in storage become modify, the others become new, and each
     * stored id missing from the incoming list is appended as a delete-only DTO. Example: stored
     * [11,12] and incoming [11, no id] give 11 modify, the second new, and 12 appended as delete.
     */
    private static void processBuData(Map<Long, List<Long>> buIdMap, HRPolicyDTO policy) {
        List<Long> buIds = buIdMap.get(policy.getId());
        List<HRUsableRangeDTO> entryBuList = policy.getEntryBuList();
        if (CollectionUtils.isEmpty(buIds)) {
            for (HRUsableRangeDTO bu : entryBuList) {
                bu.setModifyStatus(NEW);
            }
        } else {
            List<Long> existBuIds = new ArrayList<>(10);
            for (HRUsableRangeDTO bu : entryBuList) {
                // A DTO without an id never matches, so the single default entry from
                // getDefaultEntryBuList is always new and, against stored ids, every stored entry
                // is appended as delete.
                bu.setModifyStatus(buIds.contains(bu.getId()) ? MODIFY : NEW);
                existBuIds.add(bu.getId());
            }
            for (Long id : buIds) {
                if (!existBuIds.contains(id)) {
                    HRUsableRangeDTO tempRule = new HRUsableRangeDTO();
                    tempRule.setId(id);
                    tempRule.setModifyStatus(DELETE);
                    entryBuList.add(tempRule);
                }
            }
        }
    }

    /**
     * Rules are matched by rule number, not id: a matched rule takes the stored entry id,
     * replacing any id it carried, such as the form row id set in getEntryRuleList. An empty
     * incoming list returns early, so no delete markers are made. Example: stored {R1:101, R2:102}
     * and incoming [R1, R3] give R1 modify with id 101, R3 new, and a delete marker with id 102.
     */
    private static void processRuleData(Map<Long, Map<String, Long>> ruleIdMap, HRPolicyDTO policy) {
        List<HRRuleDTO> entryRuleList = policy.getEntryRuleList();
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return;
        }
        Map<String, Long> ruleIds = ruleIdMap.get(policy.getId());
        if (CollectionUtils.isEmpty(ruleIds)) {
            for (HRRuleDTO ruleDTO : entryRuleList) {
                ruleDTO.setModifyStatus(NEW);
            }
        } else {
            List<String> existRuleIds = new ArrayList<>(10);
            for (HRRuleDTO ruleDTO : entryRuleList) {
                String ruleNumber = ruleDTO.getRuleNumber();
                Long ruleId = ruleIds.get(ruleNumber);
                if (ruleId != null) {
                    ruleDTO.setModifyStatus(MODIFY);
                    ruleDTO.setId(ruleId);
                } else {
                    ruleDTO.setModifyStatus(NEW);
                }
                existRuleIds.add(ruleNumber);
            }
            Set<Map.Entry<String, Long>> entrySet = ruleIds.entrySet();
            for (Map.Entry<String, Long> entry : entrySet) {
                if (!existRuleIds.contains(entry.getKey())) {
                    HRRuleDTO tempRule = new HRRuleDTO();
                    tempRule.setId(entry.getValue());
                    tempRule.setModifyStatus(DELETE);
                    entryRuleList.add(tempRule);
                }
            }
        }
    }

    /**
     * Reads the rule entries and the header enable flag from a policy record and passes them to
     * the collection overload.
     */
    private static List<HRRuleDTO> getHrRuleFromEntity(DynamicObject policyDynamincObject) {
        DynamicObjectCollection entryRuleList = policyDynamincObject
                .getDynamicObjectCollection("entryrulelist");
        return getHrRuleFromEntity(entryRuleList, policyDynamincObject.getBoolean("enable"));
    }

    private static List<HRRuleDTO> getHrRuleFromEntity(
            DynamicObjectCollection entryRuleList,
            Boolean isRuleEnable) {
        // An empty or null entry collection gives an empty, mutable list.
        List<HRRuleDTO> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return result;
        }
        // Only the first row's entity type is checked, on the assumption that every row has the
        // same type; when it has no ruleorder property, the 1-based position is used as the order.
        boolean isContainOrder = entryRuleList.get(0).getDataEntityType().getProperties()
                .containsKey("ruleorder");
        for (int i = 0; i < entryRuleList.size(); i++) {
            DynamicObject dy = entryRuleList.get(i);
            HRRuleDTO hrRule = new HRRuleDTO();
            hrRule.setFilterCondition(dy.getString("filtercondition"));
            hrRule.setFilterResult(dy.getString("filterresult"));
            hrRule.setRuleName(dy.getString("rulename"));
            hrRule.setRuleNumber(dy.getString("rulenumber"));
            if (isContainOrder) {
                hrRule.setRuleOrder(dy.getInt("ruleorder"));
            } else {
                //没有规则顺序字段时按分录顺序
                hrRule.setRuleOrder(i + 1);
            }

            // The entry id is copied as it is; for stored brm records this is the rule entry id
            // that processRuleData also uses.
            hrRule.setId(dy.getLong("id"));
            hrRule.setRuleEnable(isRuleEnable);
            result.add(hrRule);
        }
        // 按规则顺序排序
        result = result.stream().sorted(Comparator.comparingInt(HRRuleDTO::getRuleOrder)).collect(Collectors.toList());
        // The stream sort is stable, so rules with equal ruleorder keep their entry order.
        return result;
    }

    /**
     * Unknown operators render as "operator value". For a known operator whose display name
     * contains "...", the placeholder becomes the value padded with spaces: a name "X...Y" with
     * value 5 gives "X 5 Y". Otherwise the name is returned alone when the value is empty, or as
     * "name value".
     */
    private static String processOperatorStr(String operator, String value) {
        RuleOperatorEnum operatorEnum = RuleOperatorEnum.getEnum(operator);
        if (null == operatorEnum) {
            return operator + EMPTY_CHAR + value;
        }
        String name = operatorEnum.getName();
        if (name.contains(REPLACE_STR)) {
            return name.replace(REPLACE_STR, EMPTY_CHAR + value + EMPTY_CHAR);
        }
        if (SWCStringUtils.isEmpty(value)) {
            return name;
        }
        return name + EMPTY_CHAR + value;
    }

    /**
     * Flattens one level: returns the children of every given node, not the nodes themselves, and
     * skips leaves. A null or empty input returns null, which a second nested call passes through
     * as null.
     */
    public static List<TreeNode> getAllChildrenTreeNodeList(List<TreeNode> treeNodeList) {
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return null;
        }
        List<TreeNode> result = new ArrayList<>(10);
        for (TreeNode currentNode : treeNodeList) {
            List<TreeNode> nextNode = currentNode.getChildren();
            if (CollectionUtils.isEmpty(nextNode)) {
                continue;
            }
            result.addAll(nextNode);
        }
        return result;
    }

    /**
     * Searches the field-rule subentries of the given entryentity row for the one matching the
     * payroll act id, trigger point id and field key, returning its index or -1. The three
     * arguments are the receivers of equals, so they must not be null.
     */
    public static Integer isPolicyDataExist(IFormView view, String frPayRollActId, String frTriggerCollaId,
                                            String fieldKey, String policyNumber, Integer currentRow) {
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", currentRow);
        DynamicObjectCollection subEntryEntitys = entryRowEntity.getDynamicObjectCollection("fieldrulesubentryentity");
        if (CollectionUtils.isEmpty(subEntryEntitys)) {
            return -1;
        }
        for (int i = 0; i < subEntryEntitys.size(); i++) {
            DynamicObject dy = subEntryEntitys.get(i);
            String dyFieldKey = dy.getString("frfieldkey");
            String dyPayRollActId = dy.getString("frpayrollact.id");
            String dyTriggerCollaId = dy.getString("frtriggercolla.id");
            if (frPayRollActId.equals(dyPayRollActId)
                    && frTriggerCollaId.equals(dyTriggerCollaId)
                    && fieldKey.equals(dyFieldKey)) {
                return i;
            }
        }
        return -1;
    }

    public static void writeBackExePreRulePolicyId(IFormView view, HRPolicyDTO policy) {
        if (policy == null) {
            return;
        }
        // Writes the policy id into the header policy field before the rows are resolved.
        view.getModel().setValue("policy", policy.getId());
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        // For each entryentity row the ruledesign reference is rebuilt from ruledesignnumber: an
        // empty number clears it, a number with no brm_ruledesign record also clears it, and a
        // match stores that record's primary key. Each row with a number costs one query.
        for (int i = 0; i < entryEntity.size(); i++) {
            String tempNumber = (String) view.getModel().getValue("ruledesignnumber", i);
            if (SWCStringUtils.isEmpty(tempNumber)) {
                view.getModel().setValue("ruledesign", null, i);
            } else {
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("brm_ruledesign");
                DynamicObject query = swcDataServiceHelper.queryOne(new QFilter[]{
                        new QFilter("number", "=", tempNumber)}
                );
                view.getModel().setValue("ruledesign", query == null ? null : query.getPkValue(), i);
            }
        }
    }

    /**
     * Builds the execution-precondition policy from the form and the page cache in FullMatch mode,
     * with its enable value following the form status and a single default business unit. Returns
     * null when the form has no entryentity rows.
     */
    public static HRPolicyDTO getExePreRulePolicyFromCache(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        HRPolicyDTO exePreRule = new HRPolicyDTO();

        String policyName = String.valueOf(view.getModel().getValue("name"));
        // Keeps names of up to 20 characters whole and cuts longer ones to the first 19. Example:
        // a 25-character name keeps 19 characters, and a 20-character name keeps all 20.
        String subName = policyName.substring(0, policyName.length() > 20 ? 19 : policyName.length());

        exePreRule.setBizAppId(BIZ_APP_ID);
        exePreRule.setScene(getCurrentSceneId(view));
        exePreRule.setCreateBu(getCurrentCreateBuId(view));
        exePreRule.setPolicyMode("FullMatch");
        exePreRule.setEnable(getCurrentEnable(view));
        // 已有策略时沿用原编码
        Long policyId = getCurrentPolicyId(view);
        // A fresh code-rule number is not stored yet, so batchInsertOrUpdateHrPolicy will send
        // such a policy down the insert path.
        if (null != policyId && policyId > 0L) {
            exePreRule.setId(policyId);
            exePreRule.setNumber(dataEntity.getString("policy.number"));
        } else {
            exePreRule.setNumber(newPolicyNumber());
        }
        // The name is built from the shortened form name and the policy number without its first
        // five characters, so the number must be at least five characters long.
        exePreRule.setName(ResManager.loadKDString("{0}-执行前提-{1}", "PayRollActGrpHelper_02", "swc-hsas-business",
                subName, exePreRule.getNumber().substring(5)));

        List<HRRuleDTO> entryRuleList = getEntryRuleList(view, entryEntity);
        List<HRUsableRangeDTO> defaultEntryBuList = getDefaultEntryBuList(view);

        exePreRule.setEntryRuleList(entryRuleList);
        exePreRule.setEntryBuList(defaultEntryBuList);
        return exePreRule;
    }

    /**
     * Rules come from the page cache entry CACHE_RULE_DESIGN_DATA, a map from rule-design number
     * to HRRuleDTO JSON. Rows with no cached entry or unparsable JSON are skipped. Example: rows
     * A, B, C with B missing from the cache give A order 1 and C order 2.
     */
    private static List<HRRuleDTO> getEntryRuleList(IFormView view, DynamicObjectCollection entryEntity) {
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = (Map<String, String>) swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        List<HRRuleDTO> entryRuleList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(entryEntity) || CollectionUtils.isEmpty(map)) {
            return entryRuleList;
        }
        for (DynamicObject entity : entryEntity) {
            try {
                String ruleNumber = entity.getString("ruledesignnumber");
                String cacheData = map.get(ruleNumber);
                if (SWCStringUtils.isEmpty(cacheData)) {
                    continue;
                }
                HRRuleDTO rule = SWCJSONUtils.cast(cacheData, HRRuleDTO.class);
                if (null == rule) {
                    continue;
                }
                // The form row id is set as the rule id; processRuleData later replaces it with
                // the stored entry id when the rule number is already stored.
                rule.setId(entity.getLong("id"));
                // Every rule gets the same default filter result from getDefaultResultString.
                rule.setFilterResult(getDefaultResultString());
                rule.setRuleEnable(Boolean.TRUE);
                rule.setSceneId(getCurrentSceneId(view));
                // Orders count only the rules kept so far, so skipped rows leave no gaps in the
                // sequence.
                rule.setRuleOrder(entryRuleList.size() + 1);
                entryRuleList.add(rule);
            } catch (IOException e) {
                LOGGER.info("解析json字符串出错。", e);
            }
        }
        return entryRuleList;
    }

    /**
     * Returns TRUE only for an hsas_payrollactg entity whose status is "C" or an
     * hsas_payrollactghis entity whose datastatus is "1". Any other entity type, status or a null
     * view gives FALSE.
     */
    public static Boolean getCurrentEnable(IFormView view) {
        if (null == view) {
            return Boolean.FALSE;
        }
        String name = view.getModel().getDataEntity().getDataEntityType().getName();
        if ("hsas_payrollactg".equalsIgnoreCase(name)) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            String status = dataEntity.getString("status");
            if ("C".equalsIgnoreCase(status)) {
                return Boolean.TRUE;
            }
        } else if ("hsas_payrollactghis".equalsIgnoreCase(name)) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            String status = dataEntity.getString("datastatus");
            if ("1".equalsIgnoreCase(status)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Gathers the field-rule subentries of all rows, then finds the one whose composed key equals
     * nodeId ignoring case. Example: payroll act 1, trigger 2, object 3 and field key f give
     * "L3#1#2#3#f". Only the first match is used.
     */
    public static HRPolicyDTO getHrPolicyFromSubEntity(IFormView view, String nodeId) {
        int entryCount = view.getModel().getEntryRowCount("entryentity");
        List<DynamicObject> tempFieldRuleEntryEntityList = new ArrayList<>(10);
        // 获取所有的字段规则分录集合
        for (int i = 0; i < entryCount; i++) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("entryentity", i);
            DynamicObjectCollection fieldRuleEntry =
                    entryRowEntity.getDynamicObjectCollection("fieldrulesubentryentity");
            if (CollectionUtils.isEmpty(fieldRuleEntry)) {
                continue;
            }
            tempFieldRuleEntryEntityList.addAll(fieldRuleEntry);
        }
        if (CollectionUtils.isEmpty(tempFieldRuleEntryEntityList)) {
            return null;
        }

        for (DynamicObject dynamicObject : tempFieldRuleEntryEntityList) {
            String payRollActId = dynamicObject.getString("frpayrollact.id");
            String triggerCollaId = dynamicObject.getString("frtriggercolla.id");
            String object = dynamicObject.getString("frtriggercolla.entityobject.id");
            String fieldKeyId = dynamicObject.getString("frfieldkey");
            String key = "L3#" + String.join("#", payRollActId, triggerCollaId, object, fieldKeyId);
            if (nodeId.equalsIgnoreCase(key)) {
                // Returns null when the matched subentry references no policy.
                DynamicObject policy = dynamicObject.getDynamicObject("frpolicy");
                if (policy == null) {
                    return null;
                }
                // Reloads the referenced policy with every selectable property of brm_policy_edit,
                // so the DTO reflects the stored record rather than the reference loaded on the
                // subentry.
                DynamicObject databaseData = new SWCDataServiceHelper("brm_policy_edit")
                        .queryOne(
                                SWCHisBaseDataHelper.getSelectProperties("brm_policy_edit"),
                                policy.getPkValue());
                if (databaseData == null) {
                    return null;
                }
                return convertBrmPolicyDynamicToHrPolicy(databaseData);
            }
        }
        return null;
    }

    /**
     * Joins the policy config page, found by page id under parentView, with the parent form's
     * header: its enable value, BIZ_APP_ID, creating business unit, FirstMatch mode, scene and
     * default business unit. Returns null if the view, page id or page DTO is missing.
     */
    public static HRPolicyDTO getFullHrPolicyFromView(IFormView parentView, String policyPageId) {
        if (null == parentView || SWCStringUtils.isEmpty(policyPageId)) {
            return null;
        }
        IFormView policyView = parentView.getView(policyPageId);
        HRPolicyDTO policy = getHrPolicyFromPolicyConfigView(policyView);
        if (null == policy) {
            return null;
        }
        policy.setEnable(getCurrentEnable(parentView));
        policy.setBizAppId(BIZ_APP_ID);
        policy.setCreateBu(getCurrentCreateBuId(parentView));
        policy.setPolicyMode("FirstMatch");
        policy.setScene(getCurrentSceneId(parentView));
        policy.setEntryBuList(getDefaultEntryBuList(parentView));
        return policy;
    }

    /**
     * Copies the id, entity business unit and containssub of each stored business-unit entry; null
     * or empty input gives an empty list.
     */
    private static List<HRUsableRangeDTO> getHrEnableRangeFromEntity(DynamicObjectCollection buList) {
        List<HRUsableRangeDTO> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(buList)) {
            return result;
        }
        for (DynamicObject dy : buList) {
            HRUsableRangeDTO usableRange = new HRUsableRangeDTO();
            usableRange.setId(dy.getLong("id"));
            usableRange.setEntityBu(dy.getLong("entitybu.id"));
            usableRange.setIsContainsSub(dy.getBoolean("containssub"));
            result.add(usableRange);
        }
        return result;
    }

    /**
     * A single entry for the form's createOrg with subordinates included and no id, so
     * processBuData always classifies it as new.
     */
    public static List<HRUsableRangeDTO> getDefaultEntryBuList(IFormView view) {
        List<HRUsableRangeDTO> entryBuList = new ArrayList<>(10);
        HRUsableRangeDTO hrUsableRangeDTO = new HRUsableRangeDTO();
        hrUsableRangeDTO.setEntityBu(view.getModel().getDataEntity().getLong("createOrg.id"));
        hrUsableRangeDTO.setIsContainsSub(Boolean.TRUE);
        entryBuList.add(hrUsableRangeDTO);
        return entryBuList;
    }

    /**
     * The cache holds the first-level nodes as JSON; two flattening passes give the third level.
     * An empty cache returns null, and a parse failure is thrown to the caller.
     */
    public static List<TreeNode> getThirdLevelTreeNodeList(IFormView view) throws IOException {
        String fieldRuleCacheData = view.getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return null;
        }
        List<TreeNode> firstLeverTreeNodes = SWCJSONUtils.cast(fieldRuleCacheData, List.class, TreeNode.class);
        return getAllChildrenTreeNodeList(getAllChildrenTreeNodeList(firstLeverTreeNodes));
    }

    /**
     * Loads a template's entries with their payroll act references, or whatever queryOne returns
     * when no template has that id.
     */
    public static DynamicObject getPayRollActGrpTplById(long payrollactgtplId) {
        SWCDataServiceHelper payrollactgtplHelper = new SWCDataServiceHelper("hsas_payrollactgtpl");
        QFilter idFilter = new QFilter("id", "=", payrollactgtplId);
        DynamicObject dataEntities = payrollactgtplHelper.queryOne("entryentity,entryentity.payrollact",
                new QFilter[]{idFilter});
        return dataEntities;
    }

    /**
     * Loads the trigger points with their entity object and field settings; the caller supplies
     * the id list.
     */
    public static DynamicObject[] getTriggerListByIds(List<Long> triggerIds) {
        SWCDataServiceHelper triggercollaOrm = new SWCDataServiceHelper("hsas_triggercolla");
        DynamicObject[] dataEntities =
                triggercollaOrm.query("entityobject,paramentryentity.fieldkey,pfieldkey,pfieldname,pfieldtype,"
                                + "pismustinput,pissetrule",
                        new QFilter[]{new QFilter("id", "in", triggerIds)});
        return dataEntities;
    }

    /**
     * Each DTO's id is replaced by the map entry for its number, so a number missing from the map
     * sets the id to null.
     */
    public static void writeBackPolicyId(List<HRPolicyDTO> policyList, Map<String, Long> numberIdMap) {
        if (CollectionUtils.isEmpty(policyList) || CollectionUtils.isEmpty(numberIdMap)) {
            return;
        }
        for (HRPolicyDTO policy : policyList) {
            policy.setId(numberIdMap.get(policy.getNumber()));
        }
    }

    /*** 根据当前字段映射树节点,找到单据对应的字段映射对象 ****/
    private static List<String> findObjectByCurrentFieldRuleNode(IFormView view) {
        // 获取缓存的树形数据
        String fieldMapTreeStr = view.getPageCache().get("FIELD_MAP_TREE_DATA");
        // Read below as a JSON object keyed by the second "#" segment of the node id and then by
        // trigger id, each value holding isMust and objectId, the same keys
        // getAllTriggerCollaIsFiledMaps produces.
        String isFieldMapEnabled = view.getPageCache().get("IS_FIELD_MAP_ENABLED_DATA");
        // 获取当前选择的树形节点
        TreeView fieldMapTree = view.getControl("fieldmaptree");
        String nodeId = fieldMapTree.getTreeState().getFocusNodeId();
        List<TreeNode> treeNodes = new ArrayList<>(10);
        try {
            // A parse failure is logged and the method returns null.
            treeNodes = SWCJSONUtils.cast(fieldMapTreeStr, List.class, TreeNode.class);
        } catch (IOException e) {
            LOGGER.info("解析字段规则json字符串失败。", e);
            return null;
        }
        JSONObject fieldMapEnabledData = JSONObject.parseObject(isFieldMapEnabled);
        // Returns null when the tree is empty or when the field-map flags are missing.
        if (CollectionUtils.isEmpty(treeNodes) || SWCStringUtils.isEmpty(isFieldMapEnabled)) {
            return null;
        }
        TreeNode treeNode = null;
        // 当前所选中的树形对象
        for (TreeNode tempTreeNode : treeNodes) {
            // Only the top-level cached nodes are searched for the focused node id.
            if (nodeId.equals(tempTreeNode.getId())) {
                treeNode = tempTreeNode;
                break;
            }
        }
        if (treeNode == null) {
            return null;
        }
        // Uses the second "#" segment of the node id as the key. Example: a node id "X#123" looks
        // up "123".
        JSONObject map = fieldMapEnabledData.getJSONObject(treeNode.getId().split("#")[1]);
        List<String> ids = new ArrayList<>(10);
        // The node data is a serialised hsas_payrollact record; for each trigger point on its
        // entries, the object id is collected only when the flags mark it isMust.
        DynamicObject payRollActDyObj = DynamicObjectJsonSerializer.parseDynamicObjectJson(treeNode.getData().toString(), "hsas_payrollact");
        DynamicObjectCollection payRollActEntryEntity = payRollActDyObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : payRollActEntryEntity) {
            DynamicObject triggerColla = entryEntity.getDynamicObject("triggercolla");
            Long triggerId = triggerColla.getLong("id");
            JSONObject trigger = map.getJSONObject(String.valueOf(triggerId));
            if (trigger.getBooleanValue("isMust")) {
                ids.add(String.valueOf(trigger.getString("objectId")));
            }
        }
        return ids;
    }

    /**
     * Builds two filters for the field-map object picker: id in the objects allowed for the
     * focused tree node, and id not in the objects already chosen on other rows. Returns null when
     * the entry has no rows or row is negative.
     */
    public static List<QFilter> getFiledMapObjctFilter(IFormView view, Integer row) {
        // 获取所有的字段映射对象分录信息,如果需要添加了 则需要过滤不包括
        int count = view.getModel().getEntryRowCount("fieldmapviewentryentity");
        if (count == 0 || row < 0) {
            return null;
        }
        List<String> ids = findObjectByCurrentFieldRuleNode(view);
        List<String> notInIds = new ArrayList<>(10);

        for (int i = 0; i < count; i++) {
            // The row being edited is skipped, so its own current selections stay pickable.
            if (row.equals(i)) {
                continue;
            }
            DynamicObject fieldMapObjecs = view.getModel().getEntryRowEntity("fieldmapviewentryentity", i);
            DynamicObjectCollection dynamicObjectCollection =
                    fieldMapObjecs.getDynamicObjectCollection("actgfieldmapobjview");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            notInIds.addAll(dynamicObjectCollection.stream()
                    .map(d -> d.getString("fbasedataid.id"))
                    .collect(Collectors.toList()));
        }

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("id", "in", ids));
        filters.add(new QFilter("id", "not in", notInIds));
        return filters;
    }

    /**
     * Depth-first pre-order flattening of every level: each node is followed by all of its
     * descendants, and the order is kept.
     */
    public static List<TreeNode> getAllTreeNodes(List<TreeNode> treeNodes) {
        List<TreeNode> allTreeNodes = new LinkedList<>();

        for (TreeNode treeNode : treeNodes) {
            allTreeNodes.add(treeNode);
            if (null != treeNode.getChildren()) {
                allTreeNodes.addAll(getAllTreeNodes(treeNode.getChildren()));
            }
        }
        return allTreeNodes;
    }

    /**
     * Reads the node-to-page-id map from the page cache, or starts a new one when it is absent or
     * empty, adds the pair, and puts the map back under the same key; a repeated node id replaces
     * the older page id.
     */
    public static void putPolicyPageMapCache(IFormView view, String nodeId, String pageId) {
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = (Map<String, String>) swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            map = new HashMap<>(16);
        }
        map.put(nodeId, pageId);
        swcPageCache.put("CACHE_NODE_PAGE_ID_MAP", map);
    }

    /**
     * Returns null when the map is missing or empty, or when the node has no entry.
     */
    public static String getPageIdByNodeIdFromCache(IFormView view, String nodeId) {
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> map = (Map<String, String>) swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        return map.get(nodeId);
    }

    /**
     * Returns the index of the first row whose payrollact primary key, as a string, equals the
     * given id. Returns null when the id is empty, the form has no rows, or no row matches; rows
     * with no payroll act are skipped.
     */
    public static Integer getRowIndexByPayRollActId(IFormView view, String payRollActId) {
        if (SWCStringUtils.isEmpty(payRollActId)) {
            return null;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        Integer index = null;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i).getDynamicObject("payrollact");
            if (null == dynamicObject) {
                continue;
            }
            if (payRollActId.equals(String.valueOf(dynamicObject.getPkValue()))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only policies with the default result switched on are checked: their results must parse to a
     * map with a non-empty resultList in which every entry has non-empty param, operators and
     * value. Example: the string from getDefaultResultString passes with result_str, == and
     * success.
     */
    public static Boolean validPolicyResults(HRPolicyDTO policy) {
        if (null == policy || null == policy.getIsDefaultResult() || !policy.getIsDefaultResult()) {
            //未启用默认结果时无需校验
            return true;
        }
        String results = policy.getResults();
        if (SWCStringUtils.isEmpty(results)) {
            return false;
        }
        Map<String, Object> jsonToMap = null;
        try {
            jsonToMap = SWCJSONUtils.cast(results, Map.class);
        } catch (IOException e) {
            // A parse failure leaves the map null, so the method returns false.
            LOGGER.info("[payrollact] json parse error.", e.getMessage());
        }
        if (jsonToMap == null) {
            return false;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) jsonToMap.get("resultList");
        if (CollectionUtils.isEmpty(resultList)) {
            return false;
        }

        for (Map<String, Object> map : resultList) {
            String param = getJsonStringValue(map, "param");
            String operators = getJsonStringValue(map, "operators");
            String value = getJsonStringValue(map, "value");
            if (isAnyEmpty(param, operators, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-null values are stringified, so numeric values count as present.
     */
    private static String getJsonStringValue(Map<String, Object> map, String param) {
        return map.get(param) == null ? null : String.valueOf(map.get(param));
    }

    /**
     * A call with no arguments counts as empty and returns true.
     */
    private static boolean isAnyEmpty(String... params) {
        if (null == params || params.length < 1) {
            return true;
        }
        for (int i = 0; i < params.length; i++) {
            if (SWCStringUtils.isEmpty(params[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null view gives an empty map; otherwise the form's entryentity rows are passed to the
     * collection overload.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(IFormView view) {
        if (view == null) {
            return new HashMap<>(16);
        }
        return getAllTriggerCollaIsFiledMaps(view.getModel().getDataEntity().getDynamicObjectCollection("entryentity"));
    }

    /**
     * Maps payroll act id to (trigger point id to {isMust, objectId}). Payroll acts without
     * trigger entries map to null, and trigger ids absent from hsas_triggercolla map to null. The
     * work takes two queries: one for the payroll acts, one for all of their trigger points.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>(16);
        }
        List<Long> payRollActIds = entryEntity.stream().map(dy -> dy.getLong("payrollact.id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(payRollActIds)) {
            return new HashMap<>(16);
        }

        SWCDataServiceHelper payRollActOrm = new SWCDataServiceHelper("hsas_payrollact");
        // Only the payroll acts referenced by the rows are loaded; ids that match no record are
        // left out of the result.
        DynamicObject[] payRollActDyObjs = payRollActOrm.query("issyspreset, entryentity.triggercolla", new QFilter[]{
                new QFilter("id", "in", payRollActIds)
        });

        if (null == payRollActDyObjs || payRollActDyObjs.length == 0) {
            return new HashMap<>(16);
        }

        List<Long> triggerCollaIds = new ArrayList<>(10);
        Map<Long, Map<Long, Map<String, Object>>> resultMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : payRollActDyObjs) {
            DynamicObjectCollection triggerCollas = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(triggerCollas)) {
                resultMap.put((Long) dynamicObject.getPkValue(), null);
            } else {
                Map<Long, Map<String, Object>> subMap = new HashMap<>(16);
                for (DynamicObject tc : triggerCollas) {
                    Long tcId = tc.getLong("triggercolla.id");
                    // All trigger ids are collected so that the next step needs one query for
                    // every payroll act.
                    triggerCollaIds.add(tcId);
                    subMap.put(tcId, null);
                }
                resultMap.put((Long) dynamicObject.getPkValue(), subMap);
            }
        }

        Map<Long, Map<String, Object>> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_triggercolla");
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping,entityobject", new QFilter[]{
                new QFilter("id", "in", triggerCollaIds)}
        );
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            Map<String, Object> subMap = new HashMap<>(16);
            // isMust is true only when ismustfieldmapping is the string "1".
            subMap.put("isMust", "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
            triggerCollaDyobj.get("entityobject.id");
            subMap.put("objectId", triggerCollaDyobj.getString("entityobject.id"));
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getLong("id"), subMap);
        }

        // replace only overwrites the values of existing keys, so the inner forEach can update the
        // same map while iterating over it.
        resultMap.forEach((key, value) -> {
            Map<Long, Map<String, Object>> map = resultMap.get(key);
            // 为null 表示没有触发协同点
            if (null != map) {
                map.forEach((subKey, subValue) -> {
                    map.replace(subKey, triggerCollaIsMustFieldMapRel.get(subKey));
                });
            }
        });
        return resultMap;
    }

    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId) {
        return getChildPathNodesByNodeId(view, nodeId, null);
    }

    /**
     * Uses the given tree JSON, or falls back to FIELD_RULE_TREE_DATA in the page cache. It
     * returns the first non-empty child path found under any root, and an empty list when there is
     * no data, no match or a parse failure.
     */
    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId, String fieldRuleTreeStr) {
        List<TreeNode> result = new ArrayList<>(10);
        try {
            if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
                fieldRuleTreeStr = view.getPageCache().get("FIELD_RULE_TREE_DATA");
            }
            if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
                return result;
            }
            List<TreeNode> treeNodes = SWCJSONUtils.cast(fieldRuleTreeStr, List.class, TreeNode.class);
            if (CollectionUtils.isEmpty(treeNodes)) {
                return result;
            }
            for (TreeNode node : treeNodes) {
                List<TreeNode> tempChildPathNodes = node.getChildPathNodes(nodeId);
                if (!CollectionUtils.isEmpty(tempChildPathNodes)) {
                    return tempChildPathNodes;
                }
            }
        } catch (IOException e) {
            LOGGER.info("解析树形节点json数据失败。", e);
        }
        return result;
    }

    /**
     * Loads the entries of the form's payroll activity group template and keeps those whose
     * payroll act is either on the form's rows or in the given ids. An empty id list, a missing
     * template or a template with no entries gives an empty list.
     */
    public static List<DynamicObject> findPayRollActSettingEntry(IFormView view, List<Long> payRollActIds) {
        List<DynamicObject> result = new ArrayList<>();

        if (CollectionUtils.isEmpty(payRollActIds)) {
            return result;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollactgtpl");
        QFilter idFilter = new QFilter("id", "=", view.getModel().getDataEntity().getLong("payrollactgtpl.id"));
        DynamicObject payRollActgTplObj = serviceHelper.queryOne("entryentity,entryentity.ismustexecute,entryentity"
                + ".executeseq,entryentity.ispayrollactsyspreset,entryentity.payrollact", new QFilter[]{idFilter});
        if (null == payRollActgTplObj) {
            return result;
        }
        DynamicObjectCollection tempObjs = payRollActgTplObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(tempObjs)) {
            return result;
        }

        DynamicObjectCollection tempEntryEntitys =
                view.getModel().getEntryEntity("entryentity");
        Set<Long> pagePayRollActIdSet = tempEntryEntitys.stream()
                .map(item -> item.getLong("payrollact.id")).collect(Collectors.toSet());
        // Union of the payroll acts already on the page and the requested ones, so both kinds of
        // entry are kept.
        pagePayRollActIdSet.addAll(payRollActIds);

        List<DynamicObject> entryEntitys = tempObjs.stream()
                .filter(item -> pagePayRollActIdSet.contains(item.getLong("payrollact.id"))).collect(Collectors.toList());
        return entryEntitys;
    }

    /**
     * Returns true as soon as one trigger entry maps to true, and the loop stops there; trigger
     * ids missing from the map are ignored. The map is keyed by trigger id as a string.
     */
    private static boolean isPayRollActMustFieldMap(DynamicObject payRollActDyobj,
                                                    Map<String, Boolean> triggerCollaIsMustFieldMapRel) {
        boolean isMust = false;
        DynamicObjectCollection triggerCollas = payRollActDyobj.getDynamicObjectCollection("entryentity");
        for (DynamicObject triggerColla : triggerCollas) {
            if (isMust) {
                break;
            }
            Boolean tempData = triggerCollaIsMustFieldMapRel.get(triggerColla.getString("triggercolla.id"));
            if (tempData != null) {
                isMust = tempData;
            }
        }
        return isMust;
    }

    /**
     * Collects the trigger ids of every payroll act entry, loads their ismustfieldmapping values
     * in one query, and maps each id as a string to whether the value equals "1".
     */
    private static Map<String, Boolean> getTriggerCollaIsMustFieldMap(DynamicObject[] payRollActDyobjs) {
        List<Long> triggerCollaIds = new ArrayList<>(10);
        Arrays.asList(payRollActDyobjs).forEach(payRollActDyobj -> {
            DynamicObjectCollection triggerCollaDyobjs = payRollActDyobj.getDynamicObjectCollection("entryentity");
            triggerCollaDyobjs.forEach(triggerCollaEntry -> triggerCollaIds.add(triggerCollaEntry.getLong("triggercolla.id")));
        });
        Map<String, Boolean> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_triggercolla");
        QFilter qFilter = new QFilter("id", "in", triggerCollaIds);
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping", new QFilter[]{qFilter});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getString("id"),
                    "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
        }
        return triggerCollaIsMustFieldMapRel;
    }

    /**
     * One row per payroll act id as a string: issyspreset is always put, while ismustfieldmapping
     * is put as FALSE only when none of its trigger points requires field mapping. A missing
     * ismustfieldmapping cell therefore means at least one trigger point requires it.
     */
    public static Table<String, String, Boolean> getPayRollActProps(DynamicObjectCollection tplEntryentities) {
        Table<String, String, Boolean> table = HashBasedTable.create();
        List<Long> payRollActIds = tplEntryentities.stream()
                .map(tplEntryentity -> tplEntryentity.getLong("payrollact.id")).collect(Collectors.toList());

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollact");
        QFilter qFilter = new QFilter("id", "in", payRollActIds);
        DynamicObject[] payRollActDyobjs =
                serviceHelper.query("issyspreset, entryentity.triggercolla", new QFilter[]{qFilter});
        if (null == payRollActDyobjs) {
            return table;
        }

        Map<String, Boolean> triggerCollaIsMustFieldMapRel = getTriggerCollaIsMustFieldMap(payRollActDyobjs);
        for (DynamicObject payRollActDyobj : payRollActDyobjs) {
            table.put(payRollActDyobj.getString("id"), "issyspreset",
                    payRollActDyobj.getBoolean("issyspreset"));
            if (!isPayRollActMustFieldMap(payRollActDyobj, triggerCollaIsMustFieldMapRel)) {
                table.put(payRollActDyobj.getString("id"), "ismustfieldmapping",
                        Boolean.FALSE);
            }
        }
        return table;
    }

    /**
     * Returns null when the service returns null and an empty set for an empty list. Entries
     * without an id are skipped, and the others are parsed with Long.parseLong, which throws on
     * non-numeric text.
     */
    public static Set<Long> getApiIds(String msgSubNo) {
        List<HashMap<String, String>> apiInfos =
                (List<HashMap<String, String>>) SWCMServiceUtils.invokeHRMPService("hrcs",
                        "IHRCSMsgService", "getAPIInfoByMsgSubNo", new Object[]{msgSubNo});
        LOGGER.info("调用IHRCSMsgService.getAPIInfoByMsgSubNo()的消息结果为：{}", apiInfos);
        Set<Long> apiIds = null;
        if (null != apiInfos) {
            apiIds = new HashSet<>(apiInfos.size());
            if (!apiInfos.isEmpty()) {
                for (Map<String, String> apiInfo : apiInfos) {
                    String apiInfoId = apiInfo.get("id");
                    if (SWCStringUtils.isEmpty(apiInfoId)) {
                        continue;
                    }
                    apiIds.add(Long.parseLong(apiInfoId));
                }
            }
        }
        return apiIds;
    }

    /**
     * Loads the message-scene record linked to the given subscriber, with its subscriber and
     * scene.
     */
    public static DynamicObject querySceneByMsgSubscriberId(Long msgSubscriberId) {
        SWCDataServiceHelper msgSceneOrm = new SWCDataServiceHelper("hsas_msgscene");
        return msgSceneOrm.queryOne("msgsubscriber,scene", new QFilter[]{
                new QFilter("msgsubscriber", "=", msgSubscriberId)}
        );
    }

    /**
     * Wraps any exception in a business exception with the fixed default error code and the
     * localized generic message.
     */
    public static KDException getDefaultException(Exception exception) {
        return new KDBizException(exception, getDefaultErrorCode());
    }

    public static ErrorCode getDefaultErrorCode() {
        return new ErrorCode("PayRollActGrpHelper.DefaultException",
                ResManager.loadKDString("操作出现错误，请联系系统管理员。", "PayRollActGrpHelper_01", "swc-hsas-business"));
    }

    /**
     * Returns true for a null view or an empty field name, and for a field holding an empty
     * collection, an empty string or null; any other value counts as set.
     */
    public static boolean isValueNull(IFormView view, String fieldName) {
        if (view == null || SWCStringUtils.isEmpty(fieldName)) {
            return true;
        }
        Object object = view.getModel().getDataEntity().get(fieldName);
        if (object instanceof DynamicObjectCollection) {
            return CollectionUtils.isEmpty((DynamicObjectCollection) object);
        } else if (object instanceof String) {
            return SWCStringUtils.isEmpty((String) object);
        }
        return null == object;
    }

    public static RuleValidateInfo validate(RuleControl ruleControl) {
        return ruleControl.validate();
    }

    /**
     * Collects each group's header policy id when it is not null, plus the field-rule policy ids
     * of its rows. Duplicates are removed only within a row. Example: row one with [5,5,6] and row
     * two with [6] give [5,6,6].
     */
    public static List<Long> getAllPolicyIds(DynamicObject[] payRollActGrpObject) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < payRollActGrpObject.length; i++) {
            DynamicObject tempPayRollActGrp = payRollActGrpObject[i];
            // 获取执行前提中的策略
            Long exePrePolicyId = tempPayRollActGrp.getLong("policy.id");
            if (null != exePrePolicyId) {
                ids.add(exePrePolicyId);
            }
            // 遍历获取每个薪酬项目设置中的字段规则中的策略
            DynamicObjectCollection entryEntity = tempPayRollActGrp.getDynamicObjectCollection("entryentity");

            if (!CollectionUtils.isEmpty(entryEntity)) {
                ids.addAll(getAllSubPolicy(entryEntity));
            }
        }
        return ids;
    }

    private static List<Long> getAllSubPolicy(DynamicObjectCollection entryEntity) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            DynamicObjectCollection fieldRuleEntry = entry.getDynamicObjectCollection("fieldrulesubentryentity");
            if (CollectionUtils.isEmpty(fieldRuleEntry)) {
                continue;
            }
            // distinct works per row, so the same policy used on two rows appears twice in the
            // result.
            List<Long> ids = fieldRuleEntry.stream().map(item -> item.getLong("frpolicy.id")).distinct().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(ids)) {
                result.addAll(ids);
            }
        }
        return result;
    }

}
