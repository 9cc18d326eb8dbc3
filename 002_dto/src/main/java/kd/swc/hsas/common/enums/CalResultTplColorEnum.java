/*
 * Maps each highlight color code to a hex background color string used in lists.
 */
package kd.swc.hsas.common.enums;

/**
 * 核算结果模板的高亮颜色（highlightcolor）及列表用的背景色。
 */
public enum CalResultTplColorEnum {

    /**
     * Codes run from "1" to "4" in declaration order; no lookup by code is provided, so callers
     * scan values().
     */
    YELLOW("1", "#FFF5CC"),
    GREEN("2", "#E3F5E1"),
    BLUE("3", "#E1EEFF"),
    RED("4", "#FFE4E1");

    private final String code;

    private final String colorStyle;

    CalResultTplColorEnum(String code, String colorStyle) {
        this.code = code;
        this.colorStyle = colorStyle;
    }

    public String getCode() {
        return code;
    }

    public String getColorStyle() {
        return colorStyle;
    }
}
