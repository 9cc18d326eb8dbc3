// Replacement of the platform control library's object utility.
package com.kingdee.bos.ctrl.common.util;

/**
 * 对象工具
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * 两者都为 null，或 a.equals(b)
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
