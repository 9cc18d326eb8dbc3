/*
 * Mutable, serializable pair of a default-rule flag and the rule content text. The no-argument
 * constructor leaves both null.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 发薪规则的一条规则：是否默认规则，以及特殊规则的条件（规则内容 JSON）。
 */
public class PayRuleDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否默认规则 */
    private Boolean isDefault;

    /** 规则内容 */
    private String ruleContent;

    public PayRuleDetailDTO() {
    }

    public PayRuleDetailDTO(Boolean isDefault, String ruleContent) {
        this.isDefault = isDefault;
        this.ruleContent = ruleContent;
    }

    /**
     * Boxed flag: null when never set, so test for null before unboxing.
     */
    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }
}
