// Stand-in for the host platform's SQL access.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.EntityTables;

/**
 * SQL 访问：给出的 SQL 连同参数在一个内存 H2 库（MySQL 模式）上执行。库在首次使用时由类路径上的
 * db/hsas-schema.sql（随业务模块发布）建表；类路径上没有它时库里没有表。当前线程有事务（{@link TX}）
 * 时语句在事务的连接上执行，否则自动提交。改了属于实体的表的语句随即同步到对象存储，见 {@link EntityTables}。
 * 主键由一个本次运行内唯一的序列给出。
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:hsas;MODE=MySQL;DB_CLOSE_DELAY=-1";

    private static final String SCHEMA = "db/hsas-schema.sql";

    private static final AtomicLong ID_SEQ = new AtomicLong(1_000_000_000_000L);

    private static Connection keeper;

    private DB() {
    }

    /**
     * Route and algorithm key are ignored throughout this stub, so every statement runs on the one
     * in-memory database; the platform picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /**
     * 查询结果读成数据集，列名取查询给出的列标签。
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::execute);
    }

    /**
     * 执行更新语句，返回受影响的行数。
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    /**
     * 同一语句按每组参数各执行一次，返回每次受影响的行数。
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, new Object[0], ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static long genLongId(String name) {
        return ID_SEQ.getAndIncrement();
    }

    public static long[] genLongIds(String name, int count) {
        long first = ID_SEQ.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /**
     * 记下一个从别处来的主键（如保存时已带的主键），之后生成的主键都大于它。
     */
    public static void markIdUsed(long id) {
        ID_SEQ.accumulateAndGet(id + 1, Math::max);
    }

    /**
     * 打开库的一个新连接；库在首次打开时建表。
     */
    public static Connection openConnection() {
        try {
            synchronized (DB.class) {
                if (keeper == null) {
                    keeper = DriverManager.getConnection(URL);
                    if (DB.class.getClassLoader().getResource(SCHEMA) != null) {
                        try (Statement st = keeper.createStatement()) {
                            st.execute("RUNSCRIPT FROM 'classpath:" + SCHEMA + "'");
                        }
                    }
                }
            }
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    private interface StatementWork<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    private static <T> T run(String sql, Object[] params, StatementWork<T> work) {
        TXHandle tx = TX.current();
        Connection conn = tx == null ? openConnection() : tx.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            Runnable refresh = EntityTables.changing(conn, sql);
            T result = work.run(ps);
            refresh.run();
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        } finally {
            if (tx == null) {
                close(conn);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
