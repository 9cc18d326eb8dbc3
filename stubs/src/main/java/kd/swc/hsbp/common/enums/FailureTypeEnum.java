// Replacement of the shared payroll base library's calculation failure type enum.
package kd.swc.hsbp.common.enums;

/**
 * 计算明细的失败类型（caldetail.failtype）。
 */
public enum FailureTypeEnum {

    /** 计算前校验不通过 */
    CHECK_FAIL("1");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
