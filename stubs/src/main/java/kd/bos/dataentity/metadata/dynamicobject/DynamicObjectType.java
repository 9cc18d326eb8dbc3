// Stand-in for the host platform's dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 动态实体类型：名称、按声明顺序的属性、主键（"id"）、上级类型（分录行的类型指向其单据类型）。
 * 未声明的分录在首次使用时得到一个以分录名命名的子类型，见 {@link #getEntryType(String)}。
 */
public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    /** 主键属性名。 */
    public static final String PK_NAME = "id";

    private String name;

    private DynamicObjectType parent;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicObjectType> undeclaredEntryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType() {
    }

    /**
     * 以名称创建类型，带长整型主键 "id"。
     */
    public DynamicObjectType(String name) {
        this.name = name;
        registerSimpleProperty(new DynamicProperty(PK_NAME, Long.class));
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 上级类型：分录行类型的上级是其单据类型；主实体为 null。
     */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * 按名称取属性；未声明时为 null。
     */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get(PK_NAME);
    }

    /**
     * 加入一个属性（同名者被替换），并把自己设为它的所属类型。
     */
    public DynamicProperty registerSimpleProperty(DynamicProperty property) {
        property.setParent(this);
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        return property;
    }

    /**
     * 分录（或多选基础资料）行的类型：已声明的集合属性给出其行类型；否则给出一个以分录名命名、
     * 上级为本类型的子类型，同名分录每次得到同一个类型。
     */
    public DynamicObjectType getEntryType(String entryName) {
        DynamicProperty property = getProperty(entryName);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        return undeclaredEntryTypes.computeIfAbsent(entryName, key -> {
            DynamicObjectType entryType = new DynamicObjectType(key);
            entryType.setParent(this);
            return entryType;
        });
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
