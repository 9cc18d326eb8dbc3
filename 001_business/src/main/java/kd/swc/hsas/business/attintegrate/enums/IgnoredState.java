/*
 * Maps the not-ignored and ignored states to the string codes 0 and 1 stored in ignoredstate.
 */
package kd.swc.hsas.business.attintegrate.enums;

/**
 * 考勤集成数据的忽略状态（ignoredstate）
 */
public enum IgnoredState {

    /** 未忽略 */
    NO("0"),

    /** 已忽略 */
    YES("1");

    private final String code;

    IgnoredState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
