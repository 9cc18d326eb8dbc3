/*
 * Creates a reference object of a given entity carrying only its primary key, so one entity's data
 * can point to another without loading it.
 */
package kd.swc.hsas.business.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员相关的公共方法
 */
public class PersonHelper {

    private PersonHelper() {
    }

    /**
     * 生成只带主键的引用对象，用于把一个实体的数据关联到另一个实体上（例如导入时辅助实体指向主实体）
     *
     * @param entityId 实体标识
     * @param id 主键
     * @return 该实体的空对象，只设置了主键
     */
    public static DynamicObject genDyobjById(String entityId, long id) {
        // The empty object comes from the entity's metadata. Only id is set and every other field
        // keeps its default.
        DynamicObject dyobj = new SWCDataServiceHelper(entityId).generateEmptyDynamicObject();
        dyobj.set("id", id);
        return dyobj;
    }
}
