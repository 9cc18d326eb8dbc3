// Replacement of the shared payroll base library's cloud collaboration task executor.
package kd.swc.hsbp.business.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.CollaActContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * 执行一条协作规则：把外部系统传来的数据交给业务规则服务（brm 的 IBRMRuleService，另一个应用，经微服务
 * 调用），规则服务按场景与业务单元执行协作动作所用的策略。执行结果（规则服务的原始答复）放在上下文的
 * exeResult 中，供后续任务使用。
 */
public class StandardCloudCollaTaskExecuteHelper {

    private static final String SUCCESS_CODE = "200";

    private final CollaRuleExecuteContext executeInfo;

    public StandardCloudCollaTaskExecuteHelper(CollaRuleExecuteContext executeInfo) {
        this.executeInfo = executeInfo;
    }

    /**
     * 执行本规则：规则服务答复成功时 success 为真，结果写入上下文的 exeResult；否则 success 为假，msg
     * 为规则服务的错误信息。
     */
    public Map<String, Object> executeCloudCollaTask() {
        Map<String, Object> original = callRuleEngineOriginal(executeInfo);
        Map<String, Object> result = new HashMap<>(2);
        boolean success = SUCCESS_CODE.equals(String.valueOf(original.get("responseCode")));
        if (success) {
            Map<String, Object> exeResult = new HashMap<>(4);
            exeResult.put("flowType", executeInfo.getFlowType());
            exeResult.put("policyResults", original.get("policyResults"));
            executeInfo.setExeResult(exeResult);
        }
        result.put("success", success);
        result.put("msg", success ? original.get("responseDesc") : original.get("errorMsg"));
        return result;
    }

    /**
     * 调用规则服务，给回它的原始答复（responseCode、responseDesc、errorMsg、policyResults）。请求中的场景
     * 取第一个协作动作的场景，策略为各协作动作的执行前提策略（不为 0 时）与其字段规则的策略。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngineOriginal(CollaRuleExecuteContext context) {
        List<Long> policyIds = new ArrayList<>();
        String sceneNumber = null;
        for (CollaActContext act : context.getCollaActContext()) {
            if (sceneNumber == null) {
                sceneNumber = act.getSceneNumber();
            }
            if (act.getPolicyId() != 0L) {
                policyIds.add(act.getPolicyId());
            }
            policyIds.addAll(act.getPolicyIds());
        }
        Map<String, Object> request = new HashMap<>(8);
        request.put("bizApp", "hsas");
        request.put("sceneNumber", sceneNumber);
        request.put("buNumber", context.getOrgNumber());
        request.put("effectTime", context.getEffectTime());
        request.put("policyIds", policyIds);
        request.put("inputParams", context.getConvertedApiDatas());
        return (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm", "IBRMRuleService",
            "callRuleEngineForOriginal", new Object[] {request});
    }
}
