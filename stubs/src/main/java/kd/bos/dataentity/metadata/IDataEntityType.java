// Stand-in for the host platform's data entity type interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 实体类型：名称、属性集合、主键，并能创建实例。
 */
public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
