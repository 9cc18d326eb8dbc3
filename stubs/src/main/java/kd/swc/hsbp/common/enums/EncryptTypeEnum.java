// Replacement of the shared payroll base library's salary slip encryption type enum.
package kd.swc.hsbp.common.enums;

/**
 * 工资条加密方式。
 */
public enum EncryptTypeEnum {

    /** 对称密钥 */
    SYMMETRIC("1");

    private final String code;

    EncryptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 编码对应的方式；没有对应的编码（含 null）时为 null。
     */
    public static EncryptTypeEnum getEncryptTypeEnumByCode(String code) {
        for (EncryptTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
