/*
 * Maps success, failure and ignored to the codes 1, 2 and 3 used by processresult and state.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成数据的处理结果（processresult、state）
 */
public enum ProcessResult {

    /** 成功 */
    SUCCESS("1"),

    /** 失败 */
    FAILURE("2"),

    /** 忽略 */
    IGNORED("3");

    private final String code;

    ProcessResult(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
