// Replacement of the HR base library's entity-bound data service helper.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 绑定一个实体的数据服务：查询、加载、新建、保存、更新，直接读写存储（不经过操作插件）。
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 满足条件的对象（完整加载，可修改后保存）
     *
     * @param selectFields 调用方要读的属性
     * @param filters 条件
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * 满足条件的第一个对象；没有时为 null
     */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, "", filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * 本实体的新对象（未保存）
     */
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 保存（新对象得到主键）
     */
    public Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    /**
     * 更新存储中已有的对象
     */
    public void update(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }
}
