// Replacement of the shared payroll base library's calculation request status enum.
package kd.swc.hsbp.common.enums;

/**
 * 计算请求的状态。
 */
public enum CalRequestStatusEnum {

    /** 排队中 */
    QUEUING("1"),
    /** 执行中 */
    DOING("2"),
    /** 已完成 */
    FINISHED("3"),
    /** 已终止 */
    STOPPED("4");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
