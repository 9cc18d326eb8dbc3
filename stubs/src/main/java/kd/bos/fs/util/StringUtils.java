// Stand-in for the host platform file service's string utility.
package kd.bos.fs.util;

/**
 * 字符串工具。
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * null 或空串。
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
