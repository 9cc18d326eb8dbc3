// Replacement of the shared payroll base library's common constants.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

/**
 * 薪酬公共常量。
 */
public final class SWCConstants {

    /**
     * 薪酬业务库的路由。
     */
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");

    /**
     * 拼接多行 SQL 时的换行。
     */
    public static final String NEW_LINE = "\n";

    private SWCConstants() {
    }
}
