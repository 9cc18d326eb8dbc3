/*
 * Maps not-written-back and written-back to the codes 0 and 1 of writebackstate.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成结果的回写状态（writebackstate）
 */
public enum WriteBackState {

    /** 未回写 */
    INCOMPLETE("0"),

    /** 已回写 */
    COMPLETE("1");

    private final String code;

    WriteBackState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
