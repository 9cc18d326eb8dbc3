// Stand-in for the host platform's object utilities.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * 对象工具。
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * null、空文本、空数组、空集合、空映射为空。
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    /**
     * 两者都为 null 或相等时为真；数组按内容比较。
     */
    public static boolean nullSafeEquals(Object o1, Object o2) {
        return Objects.deepEquals(o1, o2);
    }
}
