/*
 * Maps the scene setting for when salary slips may be released, and exposes the calculation and
 * payment states that count as reached. The state lists are fixed when the class loads and cannot
 * be modified.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 从哪一步起可以发布工资条（核算场景的 releasesalaryslip）。
 */
public enum ReleaseSalarySlipEnum {

    /** 审核后 */
    AUDIT("1"),
    /** 审批通过后 */
    APPROVE("2"),
    /** 支付后 */
    PAY("3");

    /**
     * Six states from audit onward; the approved list below is a subset of it, so any state in
     * APPROVE_CAL_STATE also passes the audit check.
     */
    private static final List<String> AUDIT_CAL_STATE = Collections.unmodifiableList(Arrays.asList(
        CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(),
        CalStateEnum.APPROVALED_NOT_PASS.getCode(), CalStateEnum.APPROVALED.getCode(),
        CalStateEnum.APPROVAL.getCode()));

    private static final List<String> APPROVE_CAL_STATE = Collections.unmodifiableList(
        Arrays.asList(CalStateEnum.APPROVALED.getCode(), CalStateEnum.APPROVAL.getCode()));

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 编码对应的发布时点；未知编码给 null。
     */
    public static ReleaseSalarySlipEnum getReleaseSalarySlipEnum(String code) {
        // Exact, case-sensitive match; a null code returns null because equals(null) is false.
        for (ReleaseSalarySlipEnum release : values()) {
            if (release.code.equals(code)) {
                return release;
            }
        }
        return null;
    }

    /**
     * 已审核的核算状态：审核及之后的各审批状态。
     */
    public static List<String> getAuditCalState() {
        return AUDIT_CAL_STATE;
    }

    /**
     * 审批通过的核算状态。
     */
    public static List<String> getApproveCalState() {
        return APPROVE_CAL_STATE;
    }

    /**
     * 已支付的发放状态。
     */
    public static String getPayState() {
        return PayStateEnum.PAID.getCode();
    }
}
