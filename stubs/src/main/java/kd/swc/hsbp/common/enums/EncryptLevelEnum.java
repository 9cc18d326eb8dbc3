// Replacement of the shared payroll base library's salary slip encryption level enum.
package kd.swc.hsbp.common.enums;

/**
 * 工资条加密级别（薪酬参数 salaryslip_encrypt 的 encryptlevel）。"1" 需要先维护密钥。
 */
public enum EncryptLevelEnum {

    /** 不加密 */
    NONE("0"),
    /** 密钥加密 */
    SECRET_KEY("1");

    private final String code;

    EncryptLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 编码对应的级别；没有对应的编码（含 null）时为 null。
     */
    public static EncryptLevelEnum getEncryptLevelEnumByCode(String code) {
        for (EncryptLevelEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
