// Stand-in for the host platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 删除服务：直接从存储中删除，不经过操作的插件与校验。
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * 删除满足全部条件的对象，返回删除的个数。
     */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : ORM.create().load(entityName, filters, null, 0, -1)) {
            if (EntityStore.delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按主键删除，返回删除的个数。
     */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (EntityStore.delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
