// Stand-in for the host platform's ORM collection utilities.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具。
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * null 或没有元素。
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * null 或没有条目。
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
