/*
 * Maps pay states to stored codes; only the saved and awaiting-payment states are defined.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细的支付状态（hsas_paydetail.paystate）。
 */
public enum PayDetailPayEnum {

    /** 暂存：交付确认单审批前 */
    SAVE("0"),
    /** 待付款 */
    OBLIGATION("1");

    private final String code;

    PayDetailPayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
