// Stand-in for the host platform's simple property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 动态实体类型上的一个属性：名称、显示名、值类型、所属类型；值存放在 {@link DynamicObject} 上。
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private LocaleString displayName;

    private Class<?> propertyType = Object.class;

    private IDataEntityType parent;

    private boolean readOnly;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 显示名；未设置时为属性名。
     */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 新对象上此属性的默认值。
     */
    public Object getDefaultValue() {
        return null;
    }

    /**
     * 把数字或文本转成本属性的值类型（长整型、整型、小数、布尔）；其他值原样返回。
     */
    public Object convertValue(Object value) {
        if (value == null || propertyType.isInstance(value)
                || !(value instanceof Number) && !(value instanceof String)) {
            return value;
        }
        String text = value.toString().trim();
        if (propertyType == Long.class) {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (propertyType == Integer.class) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (propertyType == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (propertyType == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
