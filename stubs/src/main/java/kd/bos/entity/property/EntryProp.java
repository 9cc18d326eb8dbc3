// Stand-in for the host platform's entry (detail rows) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 分录属性：值是分录行的集合，行类型是分录的 {@link kd.bos.entity.EntryType}。
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
