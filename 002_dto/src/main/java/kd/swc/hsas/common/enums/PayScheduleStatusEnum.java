/*
 * Lists the five schedule states, each with the string code it stores; there is no lookup from a
 * code back to a constant.
 */
package kd.swc.hsas.common.enums;

/**
 * 发薪计划状态（hsas_payschedule.schedulestatus）。
 */
public enum PayScheduleStatusEnum {

    /** 未开始 */
    UNSTARTED("1"),
    /** 进行中 */
    PROCESSING("2"),
    /** 已完成 */
    FINISHED("3"),
    /** 已逾期 */
    OVERDUE("4"),
    /** 逾期完成 */
    OVERDUE_FINISHED("5");

    private final String code;

    PayScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
