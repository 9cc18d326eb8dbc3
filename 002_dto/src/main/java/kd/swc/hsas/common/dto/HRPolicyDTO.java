/*
 * Carries one rule-engine policy, with its rules and usable organizations, as a serializable
 * object that fastjson turns into JSON. Fields tagged with @JSONField are written under the
 * identifiers given there. Untagged fields are written under their Java property names, such as id
 * and name. The two lists are stored by reference, not copied. Two setters write enable: one takes
 * the raw string, the other maps a Boolean onto it.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 薪酬中台（规则引擎）的一个策略（brm_policy_edit）：基本信息、规则与适用组织。转为 JSON 时属性名与
 * 策略的字段标识一致（如 entryrulelist），规则服务按这些名称读取。
 */
public class HRPolicyDTO implements Serializable {

    /**
     * Fixed serial version; changing it stops Java deserialization from reading instances written
     * with the old value.
     */
    private static final long serialVersionUID = 1L;

    /** 策略 id；新策略为 null */
    private Long id;

    /** 名称 */
    private String name;

    /** 编码 */
    private String number;

    /** 业务应用 id */
    @JSONField(name = "bizappid")
    private String bizAppId;

    /** 创建组织 id */
    @JSONField(name = "createbu")
    private Long createBu;

    /** 描述 */
    private String description;

    /** 启用状态："1" 启用，"0" 禁用 */
    private String enable;

    /** 匹配方式：FirstMatch 或 FullMatch */
    @JSONField(name = "policymode")
    private String policyMode;

    /** 未匹配时是否返回默认结果 */
    @JSONField(name = "retrundefault")
    private Boolean isDefaultResult;

    /** 默认结果（JSON） */
    private String results;

    /** 场景 id */
    private Long scene;

    /** 规则 */
    @JSONField(name = "entryrulelist")
    private List<HRRuleDTO> entryRuleList;

    /** 适用组织 */
    @JSONField(name = "entrybulist")
    private List<HRUsableRangeDTO> entryBuList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public Long getCreateBu() {
        return createBu;
    }

    public void setCreateBu(Long createBu) {
        this.createBu = createBu;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns whatever string was last set by either setter. Only the Boolean overload limits it
     * to "1", "0" or null.
     */
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getPolicyMode() {
        return policyMode;
    }

    public void setPolicyMode(String policyMode) {
        this.policyMode = policyMode;
    }

    public Boolean getIsDefaultResult() {
        return isDefaultResult;
    }

    public void setIsDefaultResult(Boolean isDefaultResult) {
        this.isDefaultResult = isDefaultResult;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public List<HRRuleDTO> getEntryRuleList() {
        return entryRuleList;
    }

    /**
     * Keeps the given list itself, so later changes to that list by the caller also change this
     * policy.
     */
    public void setEntryRuleList(List<HRRuleDTO> entryRuleList) {
        this.entryRuleList = entryRuleList;
    }

    public List<HRUsableRangeDTO> getEntryBuList() {
        return entryBuList;
    }

    public void setEntryBuList(List<HRUsableRangeDTO> entryBuList) {
        this.entryBuList = entryBuList;
    }

    /**
     * Stores TRUE as "1" and FALSE as "0"; null clears the state.
     */
    public void setEnable(Boolean enable) {
        // The null test must come first, because the inner ternary unboxes enable and would throw
        // NullPointerException on null.
        this.enable = enable == null ? null : (enable ? "1" : "0");
    }
}
