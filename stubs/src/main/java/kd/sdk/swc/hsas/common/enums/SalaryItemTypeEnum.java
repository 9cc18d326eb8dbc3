// Replacement of the payroll SDK's item-type enumeration.
package kd.sdk.swc.hsas.common.enums;

/**
 * 核算项目类型，编码与公式中项目类型前缀一致。
 */
public enum SalaryItemTypeEnum {

    /** 薪酬项目 */
    ITEMSL("SL"),

    /** 业务项目 */
    ITEMBS("BS");

    private final String code;

    SalaryItemTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
