// Replacement of the shared payroll base library's cloud collaboration act context.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 协作规则中一个协作动作的执行上下文：规则设计、政策、动作、场景与字段规则的政策。
 */
public class CollaActContext {

    private long ruleId;

    private long policyId;

    private long payRollActId;

    private String sceneNumber;

    private long sceneId;

    private List<Long> policyIds = new ArrayList<>();

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public void setPayRollActId(long payRollActId) {
        this.payRollActId = payRollActId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public List<Long> getPolicyIds() {
        return policyIds;
    }

    public void setPolicyIds(List<Long> policyIds) {
        this.policyIds = policyIds;
    }
}
