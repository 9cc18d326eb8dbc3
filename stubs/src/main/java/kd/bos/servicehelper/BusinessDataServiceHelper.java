// Stand-in for the host platform's business data service.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据服务：从存储中加载完整对象的副本（基础资料引用已展开，见 {@link EntityStore#copy}）。
 * 选出字段只是调用方要读的属性；给出的副本总是带全部属性。带 Cache 的方法同样读存储。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * 实体的新对象。
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // selectProperties is ignored and every object comes back with all properties, unlike the
        // platform, which builds the loaded objects from only the selected properties.
        return ORM.create().load(entityName, filters, orderBy, 0, -1);
    }

    /**
     * 排序后的第 pageIndex 页（从 0 起），每页 pageSize 个。
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        return ORM.create().load(entityName, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    /**
     * 按主键加载一个对象；没有时为 null。
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = EntityStore.find(entityName, pk);
        return stored == null ? null : EntityStore.copy(stored, true);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * 满足条件的第一个对象；没有时为 null。
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = ORM.create().load(entityName, filters, null, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the store directly like loadSingle, so results are never stale, unlike the platform's
     * cached load, which can return an object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
