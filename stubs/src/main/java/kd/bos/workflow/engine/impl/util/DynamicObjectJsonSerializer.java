// Stand-in for the host platform workflow engine's JSON reader of dynamic entities.
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;

/**
 * 把实体的 JSON 文本还原为该实体的动态实体。
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    /**
     * JSON 的键是属性名，对象值是引用的实体，对象数组是分录行。
     */
    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        DcJsonSerializer serializer = new DcJsonSerializer(
                new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(entityNumber)));
        return (DynamicObject) serializer.deserializeFromString(json, null);
    }
}
