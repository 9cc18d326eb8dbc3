/*
 * Holds the one operation type, push, with code 1 for the operationtype field.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成的操作类型（operationtype）
 */
public enum OperationType {

    /** 考勤推送 */
    PUSH("1");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
