// Stand-in for the host platform's JSON serializer of dynamic entities.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 把 JSON 对象还原为动态实体：键是属性名；对象值是引用的实体（基础资料属性用其所指实体的类型），
 * 对象数组是分录行；其他值原样写入。
 */
public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /**
     * 把 JSON 文本写入 target（为 null 时新建绑定类型的实体），并返回它。
     */
    public Object deserializeFromString(String json, Object target) {
        DynamicObject dataEntity = target == null
                ? new DynamicObject(binder.getDataEntityType()) : (DynamicObject) target;
        if (json != null && !json.isEmpty()) {
            fill(dataEntity, JSON.parseObject(json));
        }
        return dataEntity;
    }

    private static void fill(DynamicObject dataEntity, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(name);
                DynamicObjectType refType = property instanceof BasedataProp
                        ? ((BasedataProp) property).getDynamicComplexPropertyType() : new DynamicObjectType(name);
                DynamicObject ref = new DynamicObject(refType);
                fill(ref, (JSONObject) value);
                dataEntity.set(name, ref);
            } else if (value instanceof JSONArray && isObjectArray((JSONArray) value)) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(name);
                rows.clear();
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                dataEntity.set(name, value);
            }
        }
    }

    private static boolean isObjectArray(JSONArray array) {
        for (Object item : array) {
            if (!(item instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }
}
