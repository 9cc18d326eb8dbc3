// Stand-in for the host platform's entity type (main entity or entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 实体类型：带显示名的动态实体类型，能列出自己的字段。
 */
public class EntityType extends DynamicObjectType {

    private String displayName;

    public EntityType(String name) {
        super(name);
    }

    /**
     * 显示名；未设置时为实体名。
     */
    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 本实体自己的字段（不含分录），按属性名、声明顺序。
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
