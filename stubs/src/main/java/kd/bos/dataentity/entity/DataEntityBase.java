// Stand-in for the host platform's base class of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据实体基类：有类型与主键值。
 */
public abstract class DataEntityBase {

    public abstract DynamicObjectType getDataEntityType();

    public abstract Object getPkValue();
}
