/*
 * Serializable holder for one rule of a rule-engine policy. fastjson writes it under the entry
 * field identifiers in its @JSONField annotations, while id keeps its Java name. The condition and
 * result stay raw JSON text and are neither parsed nor checked here. ruleOrder is a primitive int,
 * so an unset order reads as 0 rather than null, unlike the boxed fields.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 策略中的一条规则（brm_policy_edit 的 entryrulelist 分录），JSON 属性名为分录的字段标识。
 */
public class HRRuleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 规则分录 id */
    private Long id;

    /** 规则编码 */
    @JSONField(name = "rulenumber")
    private String ruleNumber;

    /** 规则名称 */
    @JSONField(name = "rulename")
    private String ruleName;

    /** 条件（JSON） */
    @JSONField(name = "filtercondition")
    private String filterCondition;

    /** 结果（JSON） */
    @JSONField(name = "filterresult")
    private String filterResult;

    /** 规则顺序，从 1 起 */
    @JSONField(name = "ruleorder")
    private int ruleOrder;

    /** 是否启用 */
    @JSONField(name = "ruleenable")
    private Boolean ruleEnable;

    /** 场景 id */
    @JSONField(name = "sceneid")
    private Long sceneId;

    /** 提交时的变更：new、modify 或 delete */
    @JSONField(name = "modifystatus")
    private String modifyStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }

    /**
     * Returns 0 when never set, which is below the first valid order of 1.
     */
    public int getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(int ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    /**
     * Boxed Boolean: null means the state was never set, so callers must test for null before
     * unboxing.
     */
    public Boolean getRuleEnable() {
        return ruleEnable;
    }

    public void setRuleEnable(Boolean ruleEnable) {
        this.ruleEnable = ruleEnable;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getModifyStatus() {
        return modifyStatus;
    }

    /**
     * Accepts any string; nothing here limits it to new, modify or delete.
     */
    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }
}
