// Stand-in for the host platform's column-wise value holder for new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量新建分录行的取值：按字段保存一列值；行 i 的字段 f 取 f 列的第 i 个值。
 */
public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /**
     * 加入一个字段及其已有的列值。
     */
    public void addField(String fieldName, Object... values) {
        columns.put(fieldName, new ArrayList<>(Arrays.asList(values)));
    }

    /**
     * 加入一行：值按字段加入的顺序对应。
     */
    public void addRow(Object... values) {
        int index = 0;
        for (List<Object> column : columns.values()) {
            column.add(index < values.length ? values[index] : null);
            index++;
        }
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(columns.keySet());
    }

    /**
     * 行数：最长一列的值数。
     */
    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    /**
     * 行 rowIndex 的字段值；该列没有这一行时为 null。
     */
    public Object getValue(String fieldName, int rowIndex) {
        List<Object> column = columns.get(fieldName);
        return column == null || rowIndex >= column.size() ? null : column.get(rowIndex);
    }
}
