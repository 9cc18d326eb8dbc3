// Stand-in for the host platform's database route.
package kd.bos.db;

/**
 * 数据库路由：按路由键选库。替身只有一个库，路由键仅作记录。
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
