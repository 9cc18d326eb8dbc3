// Replacement of the HR base library's data-entity utilities.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 数据对象工具：按属性名复制、转成 Map。
 */
public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * 把源对象的全部属性值复制到目标对象，分录行逐行复制（行的主键保持不变）
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), false);
    }

    /**
     * 把源对象的属性值复制到目标对象。分录行逐行复制为目标分录类型的新行，原有的目标分录行被替换；
     * 基础资料值按引用复制。
     *
     * @param source 源对象
     * @param target 目标对象
     * @param ignoreFields 不复制的属性（源对象本身的属性名）
     * @param newEntryIds 为 true 时各级分录行得到新的主键，否则保持源行的主键
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
            boolean newEntryIds) {
        for (String name : propertyNames(source)) {
            if (ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject targetRow = new DynamicObject(targetRows.getDynamicObjectType());
                    copy(row, targetRow, null, newEntryIds);
                    if (newEntryIds) {
                        targetRow.set("id", DBServiceHelper.genLongIds(name, 1)[0]);
                    }
                    targetRows.add(targetRow);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /**
     * 对象的属性名 -> 值（声明的属性和写入过的属性）。分录转为行 Map 的列表，基础资料值保持为对象。
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        if (obj == null) {
            return map;
        }
        for (String name : propertyNames(obj)) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>(((DynamicObjectCollection) value).size());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }

    private static Set<String> propertyNames(DynamicObject obj) {
        Set<String> names = new LinkedHashSet<>(16);
        if (obj.getDataEntityType() != null) {
            for (Object property : obj.getDataEntityType().getProperties()) {
                names.add(((IDataEntityProperty) property).getName());
            }
        }
        names.addAll(obj.getStoredNames());
        return names;
    }
}
