// Replacement of the shared payroll base library's conversion between stored objects and service maps.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 服务的 Map 形式与存储对象的互转：Map 的键为字段名；引用的实体只给主键；分录为行的 Map 列表。
 */
final class StoreRecords {

    private StoreRecords() {
    }

    /**
     * 对象已保存的各字段；引用的实体给其主键，分录给各行的 Map。
     */
    static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : object.getStoredNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * 按 Map 写入对象的字段；值为 Map 列表的键写为分录行（追加到该分录）。
     */
    @SuppressWarnings("unchecked")
    static void fill(DynamicObject object, Map<String, Object> map) {
        for (Map.Entry<String, Object> field : map.entrySet()) {
            Object value = field.getValue();
            if (isRowList(value)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (Collection<Object>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else {
                object.set(field.getKey(), value);
            }
        }
    }

    /**
     * 由 Map 新建一个实体对象。
     */
    static DynamicObject newObject(String entityName, Map<String, Object> map) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        fill(object, map);
        return object;
    }

    private static boolean isRowList(Object value) {
        if (!(value instanceof Collection) || ((Collection<?>) value).isEmpty()) {
            return false;
        }
        for (Object row : (Collection<?>) value) {
            if (!(row instanceof Map)) {
                return false;
            }
        }
        return true;
    }
}
