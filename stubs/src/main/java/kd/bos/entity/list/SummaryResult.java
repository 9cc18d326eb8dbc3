// Stand-in for the host platform's summary (total) of a list column.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

/**
 * 列表列的合计：列标识、合计值、合计方式，及带显示格式的数值。
 */
public class SummaryResult {

    private final String fieldKey;

    private final Object value;

    private final int summaryType;

    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int summaryType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}
