// Stand-in for the host platform's query service.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 查询服务：扁平查询存储中的对象，行的规则见 {@link ORM#query}。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * 前 top 行（top 不大于 0 时全部）。
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().count(entityName, entityName, filters) > 0;
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
