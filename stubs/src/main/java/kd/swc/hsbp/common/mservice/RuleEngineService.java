// Replacement of the business rule service (brm IBRMRuleService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务规则服务（brm）：按业务场景执行已发布的规则策略。规则引擎属于另一个应用，本进程中没有发布给场景的策略，
 * 所以执行成功而没有命中的策略：responseCode 200，policyResults 为空列表。
 */
public class RuleEngineService {

    private static final Log LOGGER = LogFactory.getLog(RuleEngineService.class);

    public Map<String, Object> callRuleEngineForOriginal(Map<String, Object> request) {
        LOGGER.info("brm IBRMRuleService.callRuleEngineForOriginal: scene {}, org {}", request.get("sceneNumber"),
            request.get("buNumber"));
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("errorMsg", null);
        result.put("policyResults", new ArrayList<>());
        return result;
    }
}
