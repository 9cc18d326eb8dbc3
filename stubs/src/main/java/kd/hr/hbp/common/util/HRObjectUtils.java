// Replacement of the HR base library's object utilities.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 对象工具
 */
public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * null、空字符串、空集合、空 Map、空数组为空；其他对象（如数据对象）不为空
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
