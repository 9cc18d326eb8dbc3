/*
 * Pairs a calculation result id with its pay detail ids. Both are fixed in the constructor, and no
 * setters exist.
 */
package kd.swc.hsas.common.dto;

import java.util.Set;

/**
 * 要写入交付确认单的一个核算人员：核算结果 id 与其发放明细 id（没有发放明细时为 null）。
 */
public class NeedUpdateCalPersonDTO {

    /** 核算结果 id */
    private Long calResultId;

    /** 发放明细 id */
    private Set<Long> payDetailIdSet;

    public NeedUpdateCalPersonDTO(Long calResultId, Set<Long> payDetailIdSet) {
        this.calResultId = calResultId;
        this.payDetailIdSet = payDetailIdSet;
    }

    public Long getCalResultId() {
        return calResultId;
    }

    /**
     * Returns the set passed to the constructor itself, not a copy; it may be null.
     */
    public Set<Long> getPayDetailIdSet() {
        return payDetailIdSet;
    }
}
