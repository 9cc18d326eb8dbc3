// Replacement of the shared payroll base library's currency display type enum.
package kd.swc.hsbp.common.enums;

/**
 * 金额显示的币别类型。
 */
public enum SWCCurrencyType {

    /** 原币 */
    ORICURRENCY(1);

    private final int code;

    SWCCurrencyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
