/*
 * Holds one imported row: its row number, its JSON values, and the dynamic objects built from it,
 * keyed by entity ID in insertion order. The number and data are fixed at construction. The object
 * map grows through putEntityDyobj or through the live map that getDyobjs returns.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入的一行：行号、按实体分组的导入值（实体ID--字段值），以及由它生成的各实体动态对象。
 * 行号是 Excel 中的行号（从 1 起），也是导入日志记录错误所用的行号。
 */
public class ImportRowInfo {

    // 行号
    private final int rowIndex;

    // 行数据
    private final JSONObject data;

    // 实体ID--动态对象
    private final Map<String, DynamicObject> dyobjs = new LinkedHashMap<>(4);

    public ImportRowInfo(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * 各实体的动态对象；返回的就是本行持有的映射，可直接替换其中的对象
     */
    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    /**
     * Returns null when no object was put for that entity.
     */
    public DynamicObject getEntityDyobj(String entityId) {
        return dyobjs.get(entityId);
    }

    /**
     * Putting the same entity ID again replaces its object but keeps its first position in the
     * LinkedHashMap.
     */
    public void putEntityDyobj(String entityId, DynamicObject dyobj) {
        dyobjs.put(entityId, dyobj);
    }

    /**
     * 没有数据的行是队列中的结束标记
     */
    public boolean isEmpty() {
        // Null data and an empty JSON object both count as empty.
        return data == null || data.isEmpty();
    }
}
