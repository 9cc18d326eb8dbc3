// Replacement of the shared payroll base library's string utilities.
package kd.swc.hsbp.common.util;

/**
 * 字符串工具：空串判断与比较，均可传 null。
 */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    /**
     * null 或长度为 0 时为 true；只含空白的串不算空（调用方需要时自行 trim）。
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 两个串相等，或都为 null 时为 true。
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 忽略大小写判断前缀；任一为 null 时，仅两者都为 null 才为 true。
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str == null || prefix == null) {
            return str == null && prefix == null;
        }
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
