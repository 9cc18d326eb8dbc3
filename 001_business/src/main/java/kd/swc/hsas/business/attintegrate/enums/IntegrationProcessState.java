/*
 * Maps the three processing stages, pending, running and complete, to the string codes 0, 1 and 2
 * stored in processstate.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成的处理状态（processstate）
 */
public enum IntegrationProcessState {

    /** 待处理 */
    PENDING("0"),

    /** 处理中 */
    RUNNING("1"),

    /** 已处理 */
    COMPLETE("2");

    private final String code;

    IntegrationProcessState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
