// Stand-in for the host platform's result set handler.
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 把查询结果读成调用方要的值。
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
