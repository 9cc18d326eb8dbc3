// Replacement of the shared payroll base library's tax state enum.
package kd.swc.hsbp.common.enums;

/**
 * 核算人员的个税状态（taxstatus）。
 */
public enum TaxStateEnum {

    /** 已拉取 */
    PULLED("1"),
    /** 已回退 */
    GOBACK("2"),
    /** 已申报待确认 */
    CONFIRM("3");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
