// Stand-in for the host platform's business data writer.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

/**
 * 业务数据写入：把对象存入存储。
 */
public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /**
     * 保存对象（分配主键、存入副本），返回这些对象。
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        // The type argument is ignored here, and each object is saved to the in-process
        // EntityStore on its own; the platform writer saves the objects by that type.
        for (Object obj : dataEntities) {
            EntityStore.save((DynamicObject) obj);
        }
        return dataEntities;
    }
}
