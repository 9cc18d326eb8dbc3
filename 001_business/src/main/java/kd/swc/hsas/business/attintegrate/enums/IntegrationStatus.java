/*
 * Maps running and complete to the codes 1 and 2 of integrationstatus; no code 0 is defined here.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成汇总的集成状态（integrationstatus）
 */
public enum IntegrationStatus {

    /** 集成中 */
    RUNNING("1"),

    /** 集成完成 */
    COMPLETE("2");

    private final String code;

    IntegrationStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
