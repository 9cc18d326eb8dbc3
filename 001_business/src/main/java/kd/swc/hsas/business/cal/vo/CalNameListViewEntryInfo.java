/*
 * Immutable holder for one column entry of the calculation name list view. It keeps the localized
 * display name and source, colour, freeze, sort and display settings, and the keys that locate the
 * field. All values are fixed by the single constructor and read through getters only, and nothing
 * is validated, so nulls pass straight through.
 */
package kd.swc.hsas.business.cal.vo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 核算名单视图的列分录行
 */
public class CalNameListViewEntryInfo {

    /**
     * 字段名称
     */
    private final LocaleString fieldName;

    /**
     * 字段来源
     */
    private final LocaleString source;

    /**
     * 颜色标记
     */
    private final String color;

    /**
     * 是否冻结列
     */
    private final int isFreezeColumn;

    /**
     * 排序方式
     */
    private final String sort;

    /**
     * 排序优先级
     */
    private final String sortPriority;

    /**
     * 是否显示
     */
    private final int isDisplay;

    /**
     * 来源实体标识
     */
    private final String sourceKey;

    /**
     * 字段标识
     */
    private final String fieldKey;

    /**
     * 颜色配置id
     */
    private final long calColor;

    /**
     * 核算人员上的字段
     */
    private final String calPersonField;

    /**
     * Arguments are stored in the order given. Several adjacent parameters are plain Strings, so
     * swapping two of them compiles and goes unnoticed.
     */
    public CalNameListViewEntryInfo(LocaleString fieldName, LocaleString source, String color, int isFreezeColumn,
        String sort, String sortPriority, int isDisplay, String sourceKey, String fieldKey, long calColor,
        String calPersonField) {
        this.fieldName = fieldName;
        this.source = source;
        this.color = color;
        this.isFreezeColumn = isFreezeColumn;
        this.sort = sort;
        this.sortPriority = sortPriority;
        this.isDisplay = isDisplay;
        this.sourceKey = sourceKey;
        this.fieldKey = fieldKey;
        this.calColor = calColor;
        this.calPersonField = calPersonField;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public LocaleString getSource() {
        return source;
    }

    public String getColor() {
        return color;
    }

    /**
     * This is an int flag, not a boolean, and the values it may hold are not limited here.
     */
    public int getIsFreezeColumn() {
        return isFreezeColumn;
    }

    public String getSort() {
        return sort;
    }

    public String getSortPriority() {
        return sortPriority;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * This is a primitive long, so a missing colour configuration cannot be null and callers must
     * supply some number for it.
     */
    public long getCalColor() {
        return calColor;
    }

    public String getCalPersonField() {
        return calPersonField;
    }
}
