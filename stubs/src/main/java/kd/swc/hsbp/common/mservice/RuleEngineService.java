// Replacement of the business rule service (brm IBRMRuleService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

/**
 * 业务规则服务（brm）：执行存储中的规则策略（brm_policy_edit，由 {@link PolicyService} 写入）。
 * <p>
 * 执行的是请求的场景（sceneNumber，业务场景 brm_scene 的编码）下、适用业务单元（分录 entrybulist 的
 * entitybu）含请求的业务单元（buNumber，bos_org 的编码）的启用策略；请求给出策略（policyIds）时只执行
 * 其中的这些策略。输入参数（inputParams）按实体标识给出，各为一个对象（DynamicObject 或 Map）、对象的
 * 列表或 null；规则条件（filtercondition）的参数写作 "实体标识.字段"，如 "hsbs_salaryadjustrsn.id"。
 * 输入为列表时，各实体取其中一个对象，有一种取法满足条件即满足。每个策略按 ruleorder 的顺序执行规则，
 * 取第一条满足的规则（全部匹配的策略取每一条），答复其结果（filterresult 的 resultList）。进程内没有组织的
 * 上下级，适用业务单元只认分录中的业务单元本身。
 * <p>
 * 答复：responseCode "200"、errorMsg，policyResults 为各命中策略的 policyId、policyNumber 与
 * ruleResults（命中规则的 ruleNumber、ruleDesignId（编码为规则编码的 brm_ruledesign 的主键文本）与
 * matchResults）。
 */
public class RuleEngineService {

    private static final String FULL_MATCH = "FullMatch";

    private final GeneralFilterCompareService compareService = new GeneralFilterCompareService();

    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngineForOriginal(Map<String, Object> request) {
        Map<String, Object> inputParams = (Map<String, Object>) request.get("inputParams");
        List<Map<String, Object>> policyResults = new ArrayList<>();
        for (DynamicObject policy : loadPolicies(request.get("sceneNumber"), request.get("buNumber"),
            (Collection<?>) request.get("policyIds"))) {
            List<Map<String, Object>> ruleResults = matches(policy, inputParams);
            if (!ruleResults.isEmpty()) {
                Map<String, Object> policyResult = new HashMap<>(4);
                policyResult.put("policyId", policy.getString("id"));
                policyResult.put("policyNumber", policy.getString("number"));
                policyResult.put("ruleResults", ruleResults);
                policyResults.add(policyResult);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("errorMsg", null);
        result.put("policyResults", policyResults);
        return result;
    }

    private static DynamicObject[] loadPolicies(Object sceneNumber, Object buNumber, Collection<?> policyIds) {
        QFilter filter = new QFilter("scene.id", "in", ids("brm_scene", sceneNumber))
            .and(new QFilter("entrybulist.entitybu.id", "in", ids("bos_org", buNumber)))
            .and(new QFilter("enable", "=", Boolean.TRUE));
        if (policyIds != null && !policyIds.isEmpty()) {
            filter.and(new QFilter("id", "in", policyIds));
        }
        return BusinessDataServiceHelper.load("brm_policy_edit", "id", new QFilter[] {filter}, "number");
    }

    private static List<Object> ids(String entity, Object number) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {new QFilter("number", "=", number)})) {
            ids.add(object.getPkValue());
        }
        return ids;
    }

    /**
     * 策略中满足的规则的结果：全部匹配（policymode 为 FullMatch）的策略为每一条满足的规则，其他策略为第一条。
     */
    private List<Map<String, Object>> matches(DynamicObject policy, Map<String, Object> inputParams) {
        List<DynamicObject> rules = new ArrayList<>(policy.getDynamicObjectCollection("entryrulelist"));
        rules.sort(Comparator.comparingInt(rule -> rule.getInt("ruleorder")));
        List<Map<String, Object>> ruleResults = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            String condition = rule.getString("filtercondition");
            if (paramValues(condition, inputParams).stream().anyMatch(values -> compareService.isMatch(condition, values))) {
                JSONObject results = JSON.parseObject(rule.getString("filterresult"));
                String ruleNumber = rule.getString("rulenumber");
                DynamicObject design = BusinessDataServiceHelper.loadSingle("brm_ruledesign", "id",
                    new QFilter[] {new QFilter("number", "=", ruleNumber)});
                Map<String, Object> ruleResult = new HashMap<>(4);
                ruleResult.put("ruleNumber", ruleNumber);
                ruleResult.put("ruleDesignId", design == null ? null : design.getString("id"));
                ruleResult.put("matchResults", results == null ? null : results.getJSONArray("resultList"));
                ruleResults.add(ruleResult);
                if (!FULL_MATCH.equals(policy.getString("policymode"))) {
                    break;
                }
            }
        }
        return ruleResults;
    }

    /**
     * 条件所用参数的值的各种取法，按参数标识："实体标识.字段" 取该实体的一个输入对象的字段，输入为空时为
     * null；输入为列表时，每个对象一种取法（与其他实体的取法组合）。
     */
    private static List<Map<String, Object>> paramValues(String condition, Map<String, Object> inputParams) {
        List<Map<String, Object>> choices = new ArrayList<>();
        choices.add(new HashMap<>(8));
        RuleConditionInfo rule = JSON.parseObject(condition, RuleConditionInfo.class);
        List<ConditionInfo> conditions = rule == null || rule.getConditionList() == null
            ? Collections.<ConditionInfo>emptyList() : rule.getConditionList();
        // 实体标识 -> (参数 -> 字段)；不是 "实体标识.字段" 的参数归于 ""，值为 null
        Map<String, Map<String, String>> paramsByEntity = new HashMap<>(8);
        for (ConditionInfo info : conditions) {
            String param = info.getParam();
            int dot = param == null ? -1 : param.indexOf('.');
            paramsByEntity.computeIfAbsent(dot > 0 ? param.substring(0, dot) : "", key -> new HashMap<>(4))
                .put(param, dot > 0 ? param.substring(dot + 1) : null);
        }
        for (Map.Entry<String, Map<String, String>> entityParams : paramsByEntity.entrySet()) {
            Object input = inputParams == null || entityParams.getKey().isEmpty() ? null
                : inputParams.get(entityParams.getKey());
            List<Object> objects = input instanceof Collection && !((Collection<?>) input).isEmpty()
                ? new ArrayList<>((Collection<?>) input) : Collections.singletonList(input instanceof Collection ? null : input);
            List<Map<String, Object>> combined = new ArrayList<>(choices.size() * objects.size());
            for (Map<String, Object> choice : choices) {
                for (Object object : objects) {
                    Map<String, Object> values = new HashMap<>(choice);
                    entityParams.getValue().forEach((param, field) -> values.put(param, fieldValue(object, field)));
                    combined.add(values);
                }
            }
            choices = combined;
        }
        return choices;
    }

    @SuppressWarnings("unchecked")
    private static Object fieldValue(Object input, String field) {
        if (input instanceof DynamicObject) {
            return ((DynamicObject) input).get(field);
        }
        return input instanceof Map ? ((Map<String, Object>) input).get(field) : null;
    }
}
