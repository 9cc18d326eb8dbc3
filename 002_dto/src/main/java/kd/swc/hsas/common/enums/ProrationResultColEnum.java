/*
 * Names the columns of a proration result table; each code is the key a row uses for that column,
 * so renaming a code breaks rows built with the old key.
 */
package kd.swc.hsas.common.enums;

/**
 * 分段计算结果表的列，编码是行数据中的键。
 */
public enum ProrationResultColEnum {

    ITEMTYPE("itemtype"),
    ITEMNUMBER("itemnumber"),
    ITEMNAME("itemname"),
    PRORATIONINDEX("prorationindex"),
    DATATYPE("datatype"),
    RESULTVALUE("resultvalue"),
    STARTDATE("startdate"),
    ENDDATE("enddate"),
    CHANGEREASON("changereason"),
    RESULTCOVER("resultcover");

    private final String code;

    ProrationResultColEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
