/*
 * Serializable holder for one organization a policy applies to, written by fastjson under the
 * entry field identifiers in its @JSONField annotations. It is mutable and unchecked, so entityBu,
 * isContainsSub and modifyStatus may each stay null.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 策略的一个适用组织（brm_policy_edit 的 entrybulist 分录），JSON 属性名为分录的字段标识。
 */
public class HRUsableRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分录 id */
    private Long id;

    /** 适用的组织 id */
    @JSONField(name = "entitybu")
    private Long entityBu;

    /** 是否包含下级组织 */
    @JSONField(name = "containssub")
    private Boolean isContainsSub;

    /** 提交时的变更：new、modify 或 delete */
    @JSONField(name = "modifystatus")
    private String modifyStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityBu() {
        return entityBu;
    }

    public void setEntityBu(Long entityBu) {
        this.entityBu = entityBu;
    }

    /**
     * Boxed Boolean, so null is possible and must be tested before unboxing.
     */
    public Boolean getIsContainsSub() {
        return isContainsSub;
    }

    public void setIsContainsSub(Boolean isContainsSub) {
        this.isContainsSub = isContainsSub;
    }

    /**
     * Any string is accepted; the allowed values are not enforced here.
     */
    public String getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }
}
