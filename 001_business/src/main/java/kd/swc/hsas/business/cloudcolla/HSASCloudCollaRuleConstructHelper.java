/*
 * Builds the execution context for one collaboration rule (hsas_payrollactg) from a parameter map.
 * A lazily created singleton exposes the builder. It loads the rule by id, merges external API
 * data with earlier task results, and copies the organisation, effect date and flow type. It then
 * adds one action context for each rule entry that has field rules. Entries without field rules
 * are dropped, so the context may hold no action contexts at all.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.vo.CollaActContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * @description: 人力云协同规则执行上下文的构建帮助类
 */
public class HSASCloudCollaRuleConstructHelper {

    /**
     * Private, so the only instance is the one getInstance returns.
     */
    private HSASCloudCollaRuleConstructHelper() {
    }

    /**
     * Holder class: INSTANCE is created when Load is first touched, on the first getInstance call.
     * JVM class initialisation makes that creation happen once, even with concurrent callers.
     */
    private static class Load {

        private static final HSASCloudCollaRuleConstructHelper INSTANCE = new HSASCloudCollaRuleConstructHelper();
    }

    public static HSASCloudCollaRuleConstructHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 按协作规则（hsas_payrollactg）构建执行上下文
     *
     * @param paramMap paramMap
     *      payRollActGrpId:协作规则ID
     *      convertedApiResult:外部系统传过来的数据
     *      orgId, buNumber, effectTime, flowType:组织、业务单元编码、生效日期、流程类型
     *      preExeResult:之前任务的执行结果，非空时以 preExeResult 为键并入规则的输入数据
     * @return 执行上下文；规则不存在时为 null
     */
    public CollaRuleExecuteContext constructCollaRuleExecuteContext(Map<String, Object> paramMap) {
        // The cast is unchecked, so a value of another type, such as an Integer, throws
        // ClassCastException instead of returning null.
        Long payRollActGrpId = (Long) paramMap.get("payRollActGrpId");
        if (payRollActGrpId == null) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollactg");
        // Reads every property the history base-data helper lists for the entity, so the nested
        // policy, scene and entry fields used below are loaded.
        DynamicObject collaRule = helper.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_payrollactg"),
            new QFilter[] {new QFilter("id", "=", payRollActGrpId)});
        if (collaRule == null) {
            return null;
        }
        CollaRuleExecuteContext executeInfo = new CollaRuleExecuteContext();
        // A fresh map, so adding preExeResult does not modify the caller's convertedApiResult.
        Map<String, List<Object>> apiDatas = new HashMap<>(16);
        Map<String, List<Object>> convertedApiResult = (Map<String, List<Object>>) paramMap.get("convertedApiResult");
        if (convertedApiResult != null) {
            apiDatas.putAll(convertedApiResult);
        }
        List<Object> preExeResult = (List<Object>) paramMap.get("preExeResult");
        // A missing or empty list is skipped. Otherwise it replaces any convertedApiResult entry
        // also keyed "preExeResult", because it is put afterwards.
        if (!CollectionUtils.isEmpty(preExeResult)) {
            apiDatas.put("preExeResult", preExeResult);
        }
        executeInfo.setConvertedApiDatas(apiDatas);
        executeInfo.setOrgId((Long) paramMap.get("orgId"));
        executeInfo.setOrgNumber((String) paramMap.get("buNumber"));
        executeInfo.setEffectTime((Date) paramMap.get("effectTime"));
        executeInfo.setFlowType((String) paramMap.get("flowType"));

        // Policy and scene come from the rule header and are copied into every action context.
        long policyId = collaRule.getLong("policy.id");
        String sceneNumber = collaRule.getString("scene.number");
        long sceneId = collaRule.getLong("scene.id");
        for (DynamicObject actionEntry : collaRule.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection fieldRuleSubEntry = actionEntry.getDynamicObjectCollection("fieldrulesubentryentity");
            // 没有字段规则的协作动作不交给规则引擎执行
            if (CollectionUtils.isEmpty(fieldRuleSubEntry)) {
                continue;
            }
            CollaActContext collaActContext = new CollaActContext();
            collaActContext.setRuleId(actionEntry.getLong("ruledesign.id"));
            collaActContext.setPolicyId(policyId);
            collaActContext.setPayRollActId(actionEntry.getLong("payrollact.id"));
            collaActContext.setSceneNumber(sceneNumber);
            collaActContext.setSceneId(sceneId);
            // Collects one policy id per field-rule row, in row order, and keeps duplicates.
            collaActContext.setPolicyIds(fieldRuleSubEntry.stream().map(item -> item.getLong("frpolicy.id"))
                .collect(Collectors.toList()));
            // Appends to the list returned by getCollaActContext, so contexts follow the order of
            // the entryentity rows.
            executeInfo.getCollaActContext().add(collaActContext);
        }
        return executeInfo;
    }
}
