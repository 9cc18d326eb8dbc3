// Stand-in for the host platform's database service.
package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * 数据库服务：主键生成。
 */
public class DBServiceHelper {

    private DBServiceHelper() {
    }

    /**
     * count 个本次运行内唯一的主键。
     */
    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
