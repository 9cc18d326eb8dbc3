// Replacement of the shared payroll base library's array utilities.
package kd.swc.hsbp.common.util;

/**
 * 数组工具。
 */
public final class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    /**
     * null 或长度为 0 时为 true。
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
