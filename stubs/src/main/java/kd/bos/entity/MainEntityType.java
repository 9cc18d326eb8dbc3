// Stand-in for the host platform's main entity type (a bill or base data with its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 主实体类型：实体本身及其各级分录。
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * 本实体及各级分录的类型，按名称（本实体用实体名）。
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /**
     * 本实体及各级分录的全部字段，按字段名；同名时先声明者优先。
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : entity.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /**
     * 在本实体及各级分录中按名称找属性（也接受 "分录.字段"）；找不到时为 null。
     */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entity = getAllEntities().get(name.substring(0, dot));
            return entity == null ? null : entity.getProperties().get(name.substring(dot + 1));
        }
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    private static void collectEntities(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                collectEntities((EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType(), entities);
            }
        }
    }
}
