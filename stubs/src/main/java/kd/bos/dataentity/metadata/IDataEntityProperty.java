// Stand-in for the host platform's data entity property interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 实体属性：名称、显示名、值类型、所属实体类型，并能读写实体上的值。
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    boolean getReadOnly();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
