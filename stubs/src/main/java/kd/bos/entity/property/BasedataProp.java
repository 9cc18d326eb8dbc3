// Stand-in for the host platform's base-data (reference) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 基础资料字段：值是所指实体的 {@link DynamicObject}，"字段名_id" 给出它的主键。
 */
public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    /**
     * 所指基础资料的实体标识。
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * 所指基础资料的实体类型。
     */
    public MainEntityType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
