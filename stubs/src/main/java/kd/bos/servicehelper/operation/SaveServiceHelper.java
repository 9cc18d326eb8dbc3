// Stand-in for the host platform's save service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * 保存服务：直接写存储，不经过操作的插件与校验。
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * 保存对象：没有主键的对象及其分录行得到本次运行内唯一的主键，存储中放入副本；返回这些对象。
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities;
    }

    /**
     * 更新存储中已有的对象（按主键）；还没有主键的新对象新增（得到主键）；有主键而存储中没有的对象不写入。
     */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (EntityStore.isEmptyId(obj.getPkValue())
                || EntityStore.find(obj.getDataEntityType().getName(), obj.getPkValue()) != null) {
                EntityStore.save(obj);
            }
        }
    }
}
