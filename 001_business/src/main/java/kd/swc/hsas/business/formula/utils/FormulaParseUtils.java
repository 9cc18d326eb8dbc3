/*
 * Maps a formula data type to its display name for parse error messages, turning a missing type
 * into an empty string.
 */
package kd.swc.hsas.business.formula.utils;

import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 公式解析工具
 */
public class FormulaParseUtils {

    private FormulaParseUtils() {
    }

    /**
     * 数据类型在解析错误提示中的名称，如数值、文本、日期、布尔、空值
     *
     * @param dataType 数据类型
     * @return 名称；类型未知（null）时为空串
     */
    public static String getDataTypeDesc(DataTypeEnum dataType) {
        return dataType == null ? "" : dataType.getName();
    }
}
