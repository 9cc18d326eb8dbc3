// Stand-in for the host platform's ORM: queries over the in-memory store of business objects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.PathContext;
import kd.bos.orm.query.QFilter;

/**
 * ORM：主键生成，以及对 {@link EntityStore} 中对象的计数、扁平查询和加载。
 * <p>
 * 扁平查询（{@link #query}）按选出字段给出行，键为选出的名字（"a.b as c" 的键为 "c"）：基础资料
 * 字段取主键，经过分录的字段每个分录行一行（没有行时一行，值为 null）。没有选出分录字段时，
 * 分录上的过滤条件对任一行成立即成立。排序串如 "a desc, b"，null 在前。属性名不分大小写。
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long genLongId(IDataEntityType type) {
        return DB.genLongId(type.getName());
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }

    /**
     * 满足全部条件的对象个数。
     */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return matching(entityName, filters).size();
    }

    /**
     * 满足全部条件的对象的副本（基础资料引用已展开，见 {@link EntityStore#copy}），排序后从第
     * start 个起取 limit 个（limit 不大于 0 时取全部）。
     */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int start, int limit) {
        List<PathContext> found = matching(entityName, filters);
        found.sort(order(orderBy, null));
        int from = Math.min(Math.max(start, 0), found.size());
        int to = limit <= 0 ? found.size() : Math.min(found.size(), from + limit);
        DynamicObject[] result = new DynamicObject[to - from];
        for (int i = from; i < to; i++) {
            result[i - from] = EntityStore.copy(found.get(i).getRoot(), true);
        }
        return result;
    }

    /**
     * 扁平查询，排序后取前 top 行（top 不大于 0 时取全部）。
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Map<String, String> fields = parseFields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType();
        rowType.setName(entityName);
        for (String key : fields.keySet()) {
            rowType.registerSimpleProperty(new DynamicProperty(key, Object.class));
        }
        List<PathContext> contexts = new ArrayList<>();
        Map<PathContext, DynamicObject> rows = new HashMap<>();
        for (DynamicObject obj : EntityStore.list(entityName)) {
            for (Map<String, DynamicObject> binding : bindings(obj, fields.values())) {
                PathContext context = new PathContext(obj, binding);
                if (accepts(filters, context)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        row.set(field.getKey(), flat(context.value(field.getValue())));
                    }
                    contexts.add(context);
                    rows.put(context, row);
                }
            }
        }
        contexts.sort(order(orderBy, rows));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (PathContext context : contexts) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(rows.get(context));
        }
        return result;
    }

    /**
     * 扁平查询的结果作为数据集，列为选出的名字。
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        String[] keys = parseFields(selectFields).keySet().toArray(new String[0]);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy, top)) {
            Object[] value = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                value[i] = row.get(keys[i]);
            }
            values.add(value);
        }
        return new DataSet(RowMeta.of(keys), values);
    }

    private static List<PathContext> matching(String entityName, QFilter[] filters) {
        List<PathContext> found = new ArrayList<>();
        for (DynamicObject obj : EntityStore.list(entityName)) {
            PathContext context = new PathContext(obj);
            if (accepts(filters, context)) {
                found.add(context);
            }
        }
        return found;
    }

    private static boolean accepts(QFilter[] filters, PathContext context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(context)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 选出字段：键（别名或路径）到路径，按书写顺序。
     */
    private static Map<String, String> parseFields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("\\s+");
            boolean aliased = parts.length == 3 && "as".equalsIgnoreCase(parts[1]);
            fields.put(aliased ? parts[2] : text, parts[0]);
        }
        return fields;
    }

    /**
     * 对象的各种分录行组合：选出字段经过的每个分录（含下级分录）各取一行；空分录不绑定。
     */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, Iterable<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            Object current = obj;
            StringBuilder prefix = new StringBuilder();
            for (String segment : path.split("\\.")) {
                Object value = ((DynamicObject) current).get(segment);
                prefix.append(prefix.length() == 0 ? "" : ".").append(segment.toLowerCase(Locale.ROOT));
                if (!(value instanceof DynamicObjectCollection)) {
                    break;
                }
                entries.add(prefix.toString());
                if (((DynamicObjectCollection) value).isEmpty()) {
                    break;
                }
                current = ((DynamicObjectCollection) value).get(0);
            }
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(Collections.<String, DynamicObject>emptyMap());
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                DynamicObject parent = dot < 0 ? obj : binding.get(entry.substring(0, dot));
                Object rows = parent == null ? null : parent.get(entry.substring(dot + 1));
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    next.add(binding);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> bound = new HashMap<>(binding);
                    bound.put(entry, row);
                    next.add(bound);
                }
            }
            result = next;
        }
        return result;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    /**
     * 排序串的比较器：字段取扁平行中同名的值，否则按路径取值。
     */
    private static Comparator<PathContext> order(String orderBy, Map<PathContext, DynamicObject> rows) {
        Comparator<PathContext> comparator = (a, b) -> 0;
        if (orderBy == null) {
            return comparator;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT));
            Comparator<PathContext> byField = (a, b) -> PathContext.compare(sortValue(a, path, rows), sortValue(b, path, rows));
            comparator = comparator.thenComparing(desc ? byField.reversed() : byField);
        }
        return comparator;
    }

    private static Object sortValue(PathContext context, String path, Map<PathContext, DynamicObject> rows) {
        DynamicObject row = rows == null ? null : rows.get(context);
        if (row != null && row.containsProperty(path)) {
            return row.get(path);
        }
        return context.value(path);
    }
}
