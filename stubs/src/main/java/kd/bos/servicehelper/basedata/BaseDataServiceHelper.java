// Stand-in for the host platform's base data service.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料服务：组织可用的基础资料。一条基础资料对组织可用，当它全局共享（ctrlstrategy 为 "5"）、
 * 不属于任何组织（没有 createorg 和 useorg）、由该组织创建或使用（createorg、useorg），或在
 * 分配表 t_&lt;实体标识&gt;_u（如 t_hsbs_bizitem_u）中分配给了该组织。
 */
public class BaseDataServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("basedata");

    private BaseDataServiceHelper() {
    }

    /**
     * 组织可用的基础资料的过滤条件。
     */
    public static QFilter getBaseDataFilter(String entityName, Long useOrgId) {
        QFilter filter = sharedFilter().or("createorg.id", "=", useOrgId).or("useorg.id", "=", useOrgId);
        List<Long> assigned = assignedIds(entityName, useOrgId);
        if (!assigned.isEmpty()) {
            filter.or("id", "in", assigned);
        }
        return filter;
    }

    /**
     * 几个组织可用的基础资料的过滤条件：anyOrg 为真时任一组织可用即可，否则须每个组织都可用；
     * 没有组织时只有共享的和不属于组织的基础资料。
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> useOrgIds, boolean anyOrg) {
        QFilter result = null;
        for (Long orgId : useOrgIds) {
            QFilter filter = getBaseDataFilter(entityName, orgId);
            result = result == null ? filter : anyOrg ? result.or(filter) : result.and(filter);
        }
        return result == null ? sharedFilter() : result;
    }

    private static QFilter sharedFilter() {
        return new QFilter("ctrlstrategy", "=", "5")
            .or(QFilter.emptyOrNotExists("createorg").and(QFilter.emptyOrNotExists("useorg")));
    }

    private static List<Long> assignedIds(String entityName, Long useOrgId) {
        String table = "t_" + entityName + "_u";
        boolean exists = DB.query(ROUTE, "select count(*) from information_schema.tables where lower(table_name) = ?",
            new Object[] {table}, rs -> rs.next() && rs.getInt(1) > 0);
        if (!exists) {
            return new ArrayList<>();
        }
        return DB.query(ROUTE, "select fdataid from " + table + " where fuseorgid = ?", new Object[] {useOrgId}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
