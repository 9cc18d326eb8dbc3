// Stand-in for the host platform's query compare operators.
package kd.bos.orm.query;

/**
 * 过滤条件的比较符。
 */
public final class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String greater_than = ">";

    public static final String large_equals = ">=";

    public static final String less_equals = "<=";

    public static final String in = "in";

    public static final String not_in = "not in";

    private QCP() {
    }
}
