// Replacement of the shared payroll base library's list utilities.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具：判空、拼接、按批拆分。
 */
public final class SWCListUtils {

    private SWCListUtils() {
    }

    /**
     * null 或没有元素时为 true。
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 按迭代顺序用分隔符拼接各元素的字符串形式；null 集合给空串。
     */
    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object element : collection) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(element);
            first = false;
        }
        return builder.toString();
    }

    /**
     * 按顺序拆成每批最多 size 个元素的新列表，最后一批可以不满；空集合给空列表。
     *
     * @param list 原列表
     * @param size 每批个数，须大于 0
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be greater than 0: " + size);
        }
        List<List<T>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }
}
