// Stand-in for the host platform's dynamic data entity.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态数据实体：按属性名保存值，并知道自己的 {@link DynamicObjectType}。属性名不分大小写（保存时用
 * 首次写入的写法）。
 * <p>
 * 元数据未声明的属性也可以写入和读取。读取时先找按该名字保存的值；没有时：
 * "a.b" 依次经过引用的实体（如基础资料）取值；"x_id" 取引用实体 x 的主键；引用处只存了主键
 * （数字或文本）时，"x.id" 与 "x_id" 都给出这个主键；只写了 "x_id" 时，"x" 与 "x.id" 给出它；
 * 声明的分录（含写为 null 的）给出一个空的、保存在本对象上的集合；其他声明的属性给出其默认值。
 * 类型化的取值方法按调用方的习惯转换（如 getLong 对 null 为 0）。
 */
public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String REF_ID_SUFFIX = "_id";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** 小写的属性名到保存用的写法。 */
    private final Map<String, String> names = new HashMap<>();

    private Object parent;

    private transient DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * 上级：分录行所在的单据（或上级分录行）；主实体为 null。
     */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    /**
     * 主键值（"id"）；未设置时为 0L。
     */
    @Override
    public Object getPkValue() {
        Object pk = values.get(key(DynamicObjectType.PK_NAME));
        return pk == null ? Long.valueOf(0L) : pk;
    }

    /**
     * 写入一个值。声明为长整型、整型、小数、布尔的属性把数字和文本转成该类型；写入引用实体 x
     * 时丢弃单独保存的 "x_id"，之后 "x_id" 取自 x。写入集合时，集合以本对象为上级。
     */
    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            value = property.convertValue(value);
        }
        if (value instanceof DynamicObject) {
            values.remove(names.remove(lower(name + REF_ID_SUFFIX)));
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(names.computeIfAbsent(lower(name), key -> name), value);
    }

    /**
     * 按名称读取值，规则见类说明。
     */
    public Object get(String name) {
        if (values.containsKey(key(name))) {
            Object value = values.get(key(name));
            if (value == null && type != null && type.getProperty(name) instanceof DynamicCollectionProperty) {
                return getDynamicObjectCollection(name);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return isRawId(head) && DynamicObjectType.PK_NAME.equalsIgnoreCase(name.substring(dot + 1)) ? head : null;
        }
        if (lower(name).endsWith(REF_ID_SUFFIX)) {
            Object ref = values.get(key(name.substring(0, name.length() - REF_ID_SUFFIX.length())));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (isRawId(ref)) {
                return ref;
            }
        }
        Object refId = values.get(key(name + REF_ID_SUFFIX));
        if (isRawId(refId)) {
            return refId;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return property == null ? null : property.getDefaultValue();
    }

    /**
     * 本对象是否有该属性：类型声明了它，或按该名字保存了值（含 null）。
     */
    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || (type != null && type.getProperty(name) != null);
    }

    /**
     * 按名字保存了值的属性名（含未声明的），按首次写入的顺序。
     */
    public Set<String> getStoredNames() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /**
     * 小数值；null 或空文本为 {@link BigDecimal#ZERO}。
     */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * 布尔值：true、"1"、"true"（不分大小写）和非零数字为真，null 为假。
     */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * 日期值：日期原样返回；数字为毫秒数；文本按 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" 解析。
     */
    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return parseDate(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * 多语言文本；文本值被当作当前语言的文本。
     */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /**
     * 分录（或多选基础资料）集合。从未设置时创建一个空集合，保存在本对象上（之后对它的增删
     * 即是本对象的分录），行类型为分录的类型。
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(key(name));
        if (value == null && name.indexOf('.') > 0) {
            value = get(name);
        }
        if (value == null) {
            DynamicObjectCollection collection = new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(names.computeIfAbsent(lower(name), key -> name), collection);
            return collection;
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * 保存该属性用的写法；未保存过时为名字本身。
     */
    private String key(String name) {
        String key = names.get(lower(name));
        return key == null ? name : key;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static boolean isRawId(Object value) {
        return value instanceof Number || value instanceof String;
    }

    private static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
