// Replacement of the HR base library's string utilities.
package kd.hr.hbp.common.util;

/**
 * 字符串工具
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    /**
     * 不为 null 且长度大于 0（空白字符也算非空）
     */
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
