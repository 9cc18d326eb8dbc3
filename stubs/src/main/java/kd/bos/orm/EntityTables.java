// Stand-in for the host platform's mapping of business objects onto the tables of its database.
package kd.bos.orm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;

/**
 * 业务对象与库表是同一份数据。哪张表属于哪个实体（或实体的哪个分录）写在类路径上的
 * db/hsas-tables.txt（随建表脚本发布），每行 "表 实体[.分录] [基础资料字段...]"。实体的表（含 _s
 * 这样的拆分表）一行一个对象：fid 为主键，f&lt;字段&gt; 为普通字段，所列基础资料字段 x 的列 f&lt;x&gt;id
 * 存其主键；分录的表一行一个分录行：fentryid 为行主键，fid 为所属对象的主键，fseq 为行的 seq。
 * 文件里没有的表只属于 SQL。
 * <p>
 * 保存对象时重写它在各表中的行（只写表中有的列，值为 null 的列取默认值）；对象没带某个分录时
 * 该分录的行保持不变，存储的副本从表中取这些行。删除对象时删去它的行。改这些表的 SQL 执行后，
 * 它改动的行（含插入和删除的）同步到存储中的对象和分录行；所属对象不在存储中的分录行只留在表中。
 * 写表用当前事务的连接，存储的改动在事务回滚时撤销（见 {@link EntityStore}）。
 */
public final class EntityTables {

    private static final String MAPPING = "db/hsas-tables.txt";

    private static final Pattern TARGET = Pattern.compile(
        "^\\s*(?:update|insert\\s+into|delete\\s+from|merge\\s+into)\\s+(\\w+)",
        Pattern.CASE_INSENSITIVE);

    private static final Runnable NOTHING = () -> { };

    private static Map<String, Table> tables;

    private EntityTables() {
    }

    /**
     * 一张属于实体的表。
     */
    private static final class Table {

        final String name;

        final String entity;

        /** 分录标识；实体自己的表为 null。 */
        final String entry;

        final Set<String> basedata;

        List<String> columns;

        Table(String name, String entity, String entry, Set<String> basedata) {
            this.name = name;
            this.entity = entity;
            this.entry = entry;
            this.basedata = basedata;
        }

        String keyColumn() {
            return entry == null ? "fid" : "fentryid";
        }

        /**
         * 列对应的属性："id"、"seq"、普通字段或基础资料字段；分录表的 fid（所属对象）为 null。
         */
        String field(String column) {
            if (column.equals(keyColumn())) {
                return "id";
            }
            if (entry != null && column.equals("fid")) {
                return null;
            }
            String name = column.substring(1);
            if (entry != null && name.equals("seq")) {
                return "seq";
            }
            return isBasedata(column) ? name.substring(0, name.length() - 2) : name;
        }

        boolean isBasedata(String column) {
            return column.endsWith("id") && basedata.contains(column.substring(1, column.length() - 2));
        }

        synchronized List<String> columns(Connection conn) throws SQLException {
            if (columns == null) {
                try (PreparedStatement ps = conn.prepareStatement("select * from " + name + " where 1 = 0");
                        ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> names = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        names.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
                    }
                    columns = names;
                }
            }
            return columns;
        }
    }

    private interface SqlWork {
        void run(Connection conn) throws SQLException;
    }

    /**
     * 保存对象时调用（obj 是将要存入存储的副本）：没带的分录从表中取行，再重写对象在各表中的行。
     */
    static void write(String entity, DynamicObject obj) {
        List<Table> owned = tablesOf(entity);
        if (owned.isEmpty()) {
            return;
        }
        Object id = EntityStore.key(obj.getPkValue());
        withConnection(conn -> {
            for (Table table : owned) {
                if (table.entry != null && !obj.getStoredNames().contains(table.entry)) {
                    Map<Object, Map<String, Object>> rows = rows(conn, table, id);
                    if (!rows.isEmpty()) {
                        DynamicObjectCollection entries = obj.getDynamicObjectCollection(table.entry);
                        rows.forEach((key, row) -> setColumns(table, newRow(entries, key), null, row));
                    }
                    continue;
                }
                execute(conn, "delete from " + table.name + " where fid = ?", Collections.singletonList(id));
                if (table.entry == null) {
                    insert(conn, table, obj, null, 0);
                } else {
                    DynamicObjectCollection entries = obj.getDynamicObjectCollection(table.entry);
                    for (int i = 0; i < entries.size(); i++) {
                        insert(conn, table, entries.get(i), id, i + 1);
                    }
                }
            }
        });
    }

    /**
     * 删除对象时调用：删去它在各表中的行。
     */
    static void remove(String entity, Object id) {
        List<Table> owned = tablesOf(entity);
        if (!owned.isEmpty()) {
            withConnection(conn -> {
                for (Table table : owned) {
                    execute(conn, "delete from " + table.name + " where fid = ?", Collections.singletonList(id));
                }
            });
        }
    }

    /**
     * SQL 执行前调用：语句改的是属于实体的表时先记下表中的行，返回的动作在语句执行后把改动的行
     * 同步到存储；否则返回的动作什么也不做。
     */
    public static Runnable changing(Connection conn, String sql) throws SQLException {
        Matcher matcher = TARGET.matcher(sql);
        Table table = matcher.find() ? mapping().get(matcher.group(1).toLowerCase(Locale.ROOT)) : null;
        if (table == null) {
            return NOTHING;
        }
        Map<Object, Map<String, Object>> before = rows(conn, table, null);
        return () -> {
            try {
                refresh(table, before, rows(conn, table, null));
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read " + table.name + ": " + e.getMessage(), e);
            }
        };
    }

    private static void refresh(Table table, Map<Object, Map<String, Object>> before,
            Map<Object, Map<String, Object>> after) {
        Set<Object> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (Object key : keys) {
            Map<String, Object> old = before.get(key);
            Map<String, Object> now = after.get(key);
            if (Objects.equals(old, now)) {
                continue;
            }
            if (table.entry == null) {
                refreshObject(table, key, old, now);
            } else {
                refreshEntryRow(table, key, old, now);
            }
        }
    }

    private static void refreshObject(Table table, Object id, Map<String, Object> old, Map<String, Object> now) {
        if (now == null) {
            EntityStore.drop(table.entity, id);
            return;
        }
        DynamicObject stored = EntityStore.find(table.entity, id);
        DynamicObject obj;
        if (stored == null) {
            obj = (DynamicObject) EntityMetadataCache.getDataEntityType(table.entity).createInstance();
            obj.set("id", id);
            old = null;
        } else {
            obj = EntityStore.copy(stored, false);
        }
        setColumns(table, obj, old, now);
        EntityStore.put(table.entity, obj);
    }

    private static void refreshEntryRow(Table table, Object id, Map<String, Object> old, Map<String, Object> now) {
        Object parentId = EntityStore.key((now == null ? old : now).get("fid"));
        DynamicObject parent = EntityStore.find(table.entity, parentId);
        if (parent == null) {
            return;
        }
        DynamicObject copy = EntityStore.copy(parent, false);
        DynamicObjectCollection entries = copy.getDynamicObjectCollection(table.entry);
        DynamicObject row = null;
        for (DynamicObject candidate : entries) {
            if (id.equals(EntityStore.key(candidate.getPkValue()))) {
                row = candidate;
            }
        }
        if (now == null) {
            entries.remove(row);
        } else {
            setColumns(table, row == null ? newRow(entries, id) : row, row == null ? null : old, now);
        }
        EntityStore.put(table.entity, copy);
    }

    private static DynamicObject newRow(DynamicObjectCollection entries, Object id) {
        DynamicObject row = entries.addNew();
        row.set("id", id);
        return row;
    }

    /**
     * 把表行的值写到对象（或分录行）上：old 不为 null 时只写与它不同的列。文本去掉尾部空格，
     * 基础资料字段写主键（0 为 null），原值为布尔的字段写布尔。
     */
    private static void setColumns(Table table, DynamicObject obj, Map<String, Object> old, Map<String, Object> now) {
        for (Map.Entry<String, Object> column : now.entrySet()) {
            String field = table.field(column.getKey());
            Object value = column.getValue();
            if (field == null || "id".equals(field) || old != null && Objects.equals(old.get(column.getKey()), value)) {
                continue;
            }
            if (value instanceof String) {
                value = ((String) value).replaceAll("\\s+$", "");
            }
            if (table.isBasedata(column.getKey())) {
                value = EntityStore.isEmptyId(value) ? null : EntityStore.key(value);
            } else if (obj.get(field) instanceof Boolean && value != null) {
                value = "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            }
            obj.set(field, value);
        }
    }

    private static void insert(Connection conn, Table table, DynamicObject source, Object parentId, int seq)
            throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : table.columns(conn)) {
            String field = table.field(column);
            Object value;
            if (field == null) {
                value = parentId;
            } else if ("id".equals(field)) {
                value = EntityStore.key(source.getPkValue());
            } else if ("seq".equals(field)) {
                value = source.getInt("seq") > 0 ? source.getInt("seq") : seq;
            } else {
                value = sqlValue(source.get(field), table.isBasedata(column));
            }
            if (value != null) {
                names.add(column);
                values.add(value);
            }
        }
        String marks = String.join(",", Collections.nCopies(names.size(), "?"));
        execute(conn, "insert into " + table.name + " (" + String.join(",", names) + ") values (" + marks + ")",
            values);
    }

    /**
     * 存储中的值在表中的形式：引用取主键，多语言文本取当前语言的文本，布尔为 "1"/"0"；集合不入表。
     */
    private static Object sqlValue(Object value, boolean basedata) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (basedata) {
            return EntityStore.isEmptyId(value) ? null : EntityStore.key(value);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }

    /**
     * 表中的行（fid 为 parentId 的行，parentId 为 null 时全部），按行主键；列名小写。
     */
    private static Map<Object, Map<String, Object>> rows(Connection conn, Table table, Object parentId)
            throws SQLException {
        String sql = "select * from " + table.name + (parentId == null ? "" : " where fid = ?")
            + (table.entry == null ? "" : " order by fseq, fentryid");
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (parentId != null) {
                ps.setObject(1, parentId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.put(EntityStore.key(row.get(table.keyColumn())), row);
                }
            }
        }
        return rows;
    }

    private static void execute(Connection conn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
    }

    /**
     * 在当前事务的连接上执行；没有事务时用一个自动提交的新连接。
     */
    private static void withConnection(SqlWork work) {
        TXHandle tx = TX.current();
        Connection conn = tx == null ? DB.openConnection() : tx.getConnection();
        try {
            work.run(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write the tables of an entity: " + e.getMessage(), e);
        } finally {
            if (tx == null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static List<Table> tablesOf(String entity) {
        List<Table> owned = new ArrayList<>();
        for (Table table : mapping().values()) {
            if (table.entity.equals(entity)) {
                owned.add(table);
            }
        }
        return owned;
    }

    /**
     * 表名（小写）到表的对应，首次使用时从类路径读入；没有文件时为空。
     */
    private static synchronized Map<String, Table> mapping() {
        if (tables != null) {
            return tables;
        }
        Map<String, Table> read = new HashMap<>();
        InputStream in = EntityTables.class.getClassLoader().getResourceAsStream(MAPPING);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String text = line.trim();
                    if (text.isEmpty() || text.startsWith("#")) {
                        continue;
                    }
                    String[] parts = text.split("\\s+");
                    String name = parts[0].toLowerCase(Locale.ROOT);
                    int dot = parts[1].indexOf('.');
                    String entity = dot < 0 ? parts[1] : parts[1].substring(0, dot);
                    String entry = dot < 0 ? null : parts[1].substring(dot + 1);
                    Set<String> basedata = new HashSet<>(Arrays.asList(parts).subList(2, parts.length));
                    read.put(name, new Table(name, entity, entry, basedata));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + MAPPING, e);
            }
        }
        tables = read;
        return tables;
    }
}
