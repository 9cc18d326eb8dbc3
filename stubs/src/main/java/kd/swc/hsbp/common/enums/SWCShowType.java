// Replacement of the shared payroll base library's data show type enum.
package kd.swc.hsbp.common.enums;

/**
 * 数据类型的显示类型与存储类型（hsbs_datatype 的 showtype、storagetype）。
 */
public enum SWCShowType {

    TEXT("text"),
    NUM("num"),
    AMOUNT("amount"),
    DATE("date"),
    INT("int");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
