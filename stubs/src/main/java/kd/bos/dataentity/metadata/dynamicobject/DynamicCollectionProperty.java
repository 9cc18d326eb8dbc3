// Stand-in for the host platform's collection (entry) property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 集合属性（分录、多选基础资料）：值是 {@link DynamicObjectCollection}，行的类型为
 * {@link #getDynamicCollectionItemPropertyType()}。
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /**
     * 集合中行的类型。
     */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
