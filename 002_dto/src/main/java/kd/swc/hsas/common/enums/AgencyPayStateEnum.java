/*
 * Maps the agency payment state to its stored code; only the not-generated state is defined here.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细的代发状态（hsas_paydetail.agencypaystate）。
 */
public enum AgencyPayStateEnum {

    /** 未生成代发 */
    NOT_GENERATE("0");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
