// Stand-in for the host platform's business data reader.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务数据读取：从存储中加载对象的副本。
 */
public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /**
     * 按主键加载一个对象；没有时为 null。
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }
}
