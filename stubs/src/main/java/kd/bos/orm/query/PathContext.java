// Stand-in for the host platform's query engine: reads property paths of a stored object.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;

/**
 * 查询中的一个对象及其当前的分录行：按属性路径取值。"person.number" 经过基础资料；基础资料只存了
 * 主键时从其实体的存储中取（取不到时 "person.id" 给出该主键）；"entry.field" 经过分录：该分录已
 * 绑定当前行时取当前行，否则取每一行（没有行时得到一个 null）。数字常量（如 "1"）是它自己。
 */
public class PathContext {

    private final DynamicObject root;

    private final Map<String, DynamicObject> rows;

    public PathContext(DynamicObject root) {
        this(root, Collections.<String, DynamicObject>emptyMap());
    }

    /**
     * @param rows 已绑定的分录行，键为小写的分录路径（如 "entryentity"、"entryentity.subentryentity"）
     */
    public PathContext(DynamicObject root, Map<String, DynamicObject> rows) {
        this.root = root;
        this.rows = rows;
    }

    public DynamicObject getRoot() {
        return root;
    }

    /**
     * 路径能到达的全部值（至少一个）；经过未绑定的分录时每行一个。
     */
    public List<Object> values(String path) {
        List<Object> out = new ArrayList<>();
        String trimmed = path.trim();
        if (!trimmed.isEmpty() && (Character.isDigit(trimmed.charAt(0)) || trimmed.charAt(0) == '-')) {
            out.add(new BigDecimal(trimmed));
            return out;
        }
        collect(root, trimmed.split("\\."), 0, "", out);
        return out;
    }

    /**
     * 路径的第一个值。
     */
    public Object value(String path) {
        return values(path).get(0);
    }

    private void collect(DynamicObject obj, String[] segments, int index, String prefix, List<Object> out) {
        String name = segments[index];
        String here = prefix.isEmpty() ? name : prefix + "." + name;
        Object value = obj.get(name);
        boolean last = index == segments.length - 1;
        if (value instanceof DynamicObjectCollection) {
            DynamicObject bound = rows.get(here.toLowerCase(Locale.ROOT));
            List<DynamicObject> list = bound != null ? Collections.singletonList(bound) : (DynamicObjectCollection) value;
            if (last) {
                out.addAll(list);
            } else if (list.isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : list) {
                    collect(row, segments, index + 1, here, out);
                }
            }
            return;
        }
        if (last) {
            out.add(value);
        } else if (value instanceof DynamicObject) {
            String entity = EntityStore.refEntity(obj.getDynamicObjectType(), name);
            collect(EntityStore.current(entity, (DynamicObject) value), segments, index + 1, here, out);
        } else if (index + 2 == segments.length && "id".equalsIgnoreCase(segments[index + 1])) {
            out.add(value);
        } else {
            String entity = EntityStore.refEntity(obj.getDynamicObjectType(), name);
            DynamicObject ref = entity == null || EntityStore.isEmptyId(value) ? null : EntityStore.find(entity, value);
            if (ref == null) {
                out.add(null);
            } else {
                collect(ref, segments, index + 1, here, out);
            }
        }
    }

    /**
     * 值的可比形式：对象取主键，多语言文本取当前语言的文本，整数统一为 BigDecimal。
     */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /**
     * 排序用的比较：null 最小；数字按数值、日期按时间、布尔 false 在前，其余按文本。
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
