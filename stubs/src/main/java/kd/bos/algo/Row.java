// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;

/**
 * 数据集的一行：按列名（不分大小写）取值；类型化取值对 null 返回 null。
 */
public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object value = get(field);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
