// Replacement of the shared payroll base library's calculation detail status enum.
package kd.swc.hsbp.common.enums;

/**
 * 计算明细的状态（caldetail.calstatus）。
 */
public enum CalStatusEnum {

    /** 失败 */
    FAIL("3");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
