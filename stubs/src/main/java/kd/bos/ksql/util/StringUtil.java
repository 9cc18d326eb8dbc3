// Stand-in for the host platform SQL layer's string utility.
package kd.bos.ksql.util;

/**
 * 字符串工具。
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * null 或空串。
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
