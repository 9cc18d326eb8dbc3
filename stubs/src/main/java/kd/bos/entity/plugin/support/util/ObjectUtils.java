// Stand-in for the host platform's object utility of the plug-in support package.
package kd.bos.entity.plugin.support.util;

/**
 * 对象工具。
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * null、空串、空数组、空集合或空 Map（同 {@link kd.bos.dataentity.utils.ObjectUtils#isEmpty}）。
     */
    public static boolean isEmpty(Object obj) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(obj);
    }
}
