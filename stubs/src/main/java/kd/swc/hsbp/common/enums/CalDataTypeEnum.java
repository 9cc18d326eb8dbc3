// Replacement of the shared payroll base library's calculation data type enum.
package kd.swc.hsbp.common.enums;

/**
 * 计算时变量的 Java 类型。
 */
public enum CalDataTypeEnum {

    BIGDECIMAL("BigDecimal"),
    DATE("Date");

    private final String code;

    CalDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
