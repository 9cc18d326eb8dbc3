// Replacement of the shared payroll base library's object utilities.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 对象工具：判空与比较。
 */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /**
     * null、空串、空集合、空 Map、长度为 0 的数组为空；其他对象（如数据包、日期、数字）不为空。
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /**
     * 按 equals 比较，都为 null 时相等。
     */
    public static boolean equals(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }
}
