// Stand-in for the host platform's database of business objects: an in-memory store per entity.
package kd.bos.orm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 业务对象的内存存储：按实体标识、按主键保存对象的副本（保存顺序）。保存时给没有主键的对象及其
 * 分录行分配本次运行内唯一的主键（主键声明为文本时是数字文本）。当前线程有事务时，保存和删除在
 * 事务回滚时撤销。属于实体的库表与存储同步，见 {@link EntityTables}。
 */
public final class EntityStore {

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> ENTITIES = new HashMap<>();

    private EntityStore() {
    }

    /**
     * 保存一个对象：分配主键，存入它的副本并写它在表中的行，返回对象本身（已带主键）。
     */
    public static DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj, entity);
        fillVersion(obj);
        DynamicObject stored = copy(obj, false);
        EntityTables.write(entity, stored);
        put(entity, stored);
        return obj;
    }

    /**
     * 删除一个对象（连同它在表中的行）；返回是否有这个对象。
     */
    public static boolean delete(String entity, Object pk) {
        Object key = key(pk);
        if (find(entity, key) == null) {
            return false;
        }
        EntityTables.remove(entity, key);
        return drop(entity, key);
    }

    /**
     * 放入对象本身，不写表（表已是这样时用）；事务回滚时撤销。
     */
    static void put(String entity, DynamicObject obj) {
        Object key = key(obj.getPkValue());
        DynamicObject previous;
        synchronized (ENTITIES) {
            previous = table(entity).put(key, obj);
        }
        undoOnRollback(entity, key, previous);
    }

    /**
     * 移除对象，不写表（表已是这样时用）；事务回滚时撤销。返回是否有这个对象。
     */
    static boolean drop(String entity, Object key) {
        DynamicObject previous;
        synchronized (ENTITIES) {
            previous = table(entity).remove(key);
        }
        if (previous != null) {
            undoOnRollback(entity, key, previous);
        }
        return previous != null;
    }

    /**
     * 存储中的对象本身（只读用）；没有时为 null。
     */
    public static DynamicObject find(String entity, Object pk) {
        synchronized (ENTITIES) {
            return table(entity).get(key(pk));
        }
    }

    /**
     * 一个实体存储中的全部对象本身（只读用），按保存顺序。
     */
    public static List<DynamicObject> list(String entity) {
        synchronized (ENTITIES) {
            return new ArrayList<>(table(entity).values());
        }
    }

    /**
     * 存储中有对象的实体标识。
     */
    public static List<String> entityNames() {
        List<String> names = new ArrayList<>();
        synchronized (ENTITIES) {
            ENTITIES.forEach((entity, table) -> {
                if (!table.isEmpty()) {
                    names.add(entity);
                }
            });
        }
        return names;
    }

    /**
     * 对象的深副本：分录行和引用的对象也被复制。resolveRefs 为真时，基础资料字段上只存了主键的
     * 值换成存储中该基础资料的副本（存储中没有时换成只带主键的对象，主键为空时为 null），只有空白的
     * 文本字段读出为空文本（宿主库中空文本存为一个空格），各级分录亦然。
     */
    public static DynamicObject copy(DynamicObject source, boolean resolveRefs) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (String name : source.getStoredNames()) {
            copy.set(name, copyValue(source.get(name), resolveRefs));
        }
        if (resolveRefs && type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                String name = property.getName();
                Object value = copy.get(name);
                String refEntity = refEntity(type, name);
                if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
                    copy.set(name, isEmptyId(value) ? null : reference(refEntity, value));
                } else if (property instanceof TextProp && value instanceof String
                    && ((String) value).trim().isEmpty()) {
                    copy.set(name, "");
                } else if (value instanceof DynamicObject) {
                    DynamicObject current = current(refEntity, (DynamicObject) value);
                    if (current != value) {
                        copy.set(name, copy(current, false));
                    }
                }
            }
        }
        return copy;
    }

    /**
     * 基础资料字段上存的对象（保存时的快照）在存储中的当前版本：按字段声明的实体（未声明时按快照的
     * 实体标识）和主键找；存储中没有时就是快照本身。
     */
    public static DynamicObject current(String refEntity, DynamicObject snapshot) {
        String entity = refEntity != null ? refEntity
            : snapshot.getDynamicObjectType() == null ? null : snapshot.getDynamicObjectType().getName();
        Object pk = snapshot.getPkValue();
        DynamicObject stored = entity == null || isEmptyId(pk) ? null : find(entity, pk);
        return stored != null ? stored : snapshot;
    }

    /**
     * 基础资料字段所指的实体标识：基础资料字段取其声明；多选基础资料行的 "fbasedataid" 取该多选
     * 字段的声明。不是基础资料字段时为 null。
     */
    public static String refEntity(DynamicObjectType type, String name) {
        if (type == null) {
            return null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        DynamicObjectType parent = type.getParent();
        if ("fbasedataid".equalsIgnoreCase(name) && parent != null) {
            for (Object candidate : parent.getProperties()) {
                if (candidate instanceof MulBasedataProp
                    && ((MulBasedataProp) candidate).getDynamicCollectionItemPropertyType() == type) {
                    return ((MulBasedataProp) candidate).getBaseEntityId();
                }
            }
        }
        return null;
    }

    /**
     * 主键值是否表示“没有”：null、0 或空白文本。
     */
    public static boolean isEmptyId(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L;
        }
        String text = pk.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    /**
     * 存储用的主键：数字和数字文本为 Long，其他为文本。
     */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk).trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static DynamicObject reference(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        if (stored != null) {
            return copy(stored, false);
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set(DynamicObjectType.PK_NAME, key(pk));
        return ref;
    }

    private static Object copyValue(Object value, boolean resolveRefs) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add(copy(row, resolveRefs));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, false);
        }
        if (value instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) value);
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    private static void assignIds(DynamicObject obj, String name) {
        Object pk = obj.getPkValue();
        if (isEmptyId(pk)) {
            long id = DB.genLongId(name);
            obj.set(DynamicObjectType.PK_NAME, hasTextKey(obj) ? String.valueOf(id) : id);
        } else if (key(pk) instanceof Long) {
            DB.markIdUsed((Long) key(pk));
        }
        for (String property : obj.getStoredNames()) {
            Object value = obj.get(property);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row, property);
                }
            }
        }
    }

    /**
     * 时间版本的实体（元数据声明了 iscurrentversion）：没有标明的新数据是业务对象的当前数据，boid 为
     * 自己的主键；没有数据状态 datastatus 时按生效日期 bsed、失效日期 bsled 与今天给出："0" 待生效、
     * "1" 生效中、"2" 已失效。已标明的数据（如时间版本）不变。
     */
    private static void fillVersion(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type == null || type.getProperty("iscurrentversion") == null) {
            return;
        }
        if (!obj.getStoredNames().contains("iscurrentversion") || obj.get("iscurrentversion") == null) {
            obj.set("iscurrentversion", Boolean.TRUE);
        }
        if (obj.getBoolean("iscurrentversion") && isEmptyId(obj.get("boid"))) {
            obj.set("boid", obj.getPkValue());
        }
        String dataStatus = obj.getString("datastatus");
        if (dataStatus == null || dataStatus.trim().isEmpty()) {
            Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
            Date bsed = obj.getDate("bsed");
            Date bsled = obj.getDate("bsled");
            obj.set("datastatus", bsed != null && bsed.after(today) ? "0" : bsled != null && bsled.before(today) ? "2" : "1");
        }
    }

    /**
     * 主键声明为文本的实体（如调度计划）的主键是文本。
     */
    private static boolean hasTextKey(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        return pk instanceof DynamicProperty && ((DynamicProperty) pk).getPropertyType() == String.class;
    }

        private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static void undoOnRollback(String entity, Object key, DynamicObject previous) {
        TXHandle tx = TX.current();
        if (tx == null) {
            return;
        }
        tx.onRollback(() -> {
            synchronized (ENTITIES) {
                if (previous == null) {
                    table(entity).remove(key);
                } else {
                    table(entity).put(key, previous);
                }
            }
        });
    }
}
