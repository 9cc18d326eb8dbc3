// Stand-in for the host platform's type binder of the dynamic entity JSON serializer.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 告诉 JSON 序列化器要还原成哪个实体类型。
 */
public class DynamicObjectSerializationBinder {

    private final DynamicObjectType dataEntityType;

    public DynamicObjectSerializationBinder(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }
}
