// Stand-in for the host platform's ORM string utilities.
package kd.bos.orm.util;

/**
 * 字符串工具。
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * null 或长度为 0。
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
