// Replacement of the shared payroll base library's SQL utilities.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * SQL 工具：把给出的 SQL 连同参数交给平台的 {@link DB} 执行。
 */
public final class SWCDbUtil {

    private SWCDbUtil() {
    }

    /**
     * 查询，结果集交给处理器，给回处理器的结果。
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    /**
     * 查询为内存数据集。
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    /**
     * 执行更新，给回影响的行数。
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }

    /**
     * 同一语句按每组参数各执行一次，给回每次影响的行数。
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(route, sql, paramsList);
    }
}
