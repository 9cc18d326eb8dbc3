// Replacement of the shared payroll base library's number validation utilities.
package kd.swc.hsbp.common.util;

import java.util.regex.Pattern;

/**
 * 数字文本校验。
 */
public final class SWCNumberValidateUtils {

    /**
     * 可带正负号的整数或小数，如 12、-3.5、+0.25；不接受 1.、.5、1e3 与空白。
     */
    private static final Pattern REAL_NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    private SWCNumberValidateUtils() {
    }

    /**
     * 文本是否为实数；null 与空串不是。
     */
    public static boolean isRealNumber(String text) {
        return text != null && REAL_NUMBER.matcher(text).matches();
    }
}
