// Stand-in for the host platform's collection utility.
package kd.bos.util;

import java.util.Collection;

/**
 * 集合工具。
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * 集合不为 null 且至少有一个元素。
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
