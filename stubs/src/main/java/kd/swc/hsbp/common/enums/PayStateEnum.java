// Replacement of the shared payroll base library's pay state enum.
package kd.swc.hsbp.common.enums;

/**
 * 发放状态（paystate / paystatus）。
 */
public enum PayStateEnum {

    /** 未生成发放明细 */
    UNCREATE("0"),
    /** 未支付 */
    UNPAY("1"),
    /** 支付中 */
    PAYING("2"),
    /** 已支付 */
    PAID("3");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
