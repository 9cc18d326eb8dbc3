// Stand-in for the host platform's string utilities.
package kd.bos.dataentity.utils;

/**
 * 字符串工具。
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * null 或文本形式只有空白时为真。
     */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 按分隔符中的任一字符拆分，丢弃空片段；null 得 null。
     */
    public static String[] split(String str, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(str, separatorChars);
    }
}
