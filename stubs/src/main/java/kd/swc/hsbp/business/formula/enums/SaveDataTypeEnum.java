// Replacement of the shared payroll base library's result data type enum.
package kd.swc.hsbp.business.formula.enums;

/**
 * 结果值的保存类型，编码同数据类型的显示类型（showtype）。
 */
public enum SaveDataTypeEnum {

    TEXT("text"),
    NUM("num"),
    AMOUNT("amount"),
    DATE("date"),
    INT("int");

    private final String code;

    SaveDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeByEnum() {
        return code;
    }

    /**
     * 显示类型对应的保存类型；null 或不认识的显示类型按文本。
     */
    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum value : values()) {
            if (value.code.equals(showType)) {
                return value;
            }
        }
        return TEXT;
    }
}
