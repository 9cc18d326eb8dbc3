// Stand-in for the host platform's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * 数组工具。
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 两个数组相接，结果的元素类型与第一个数组相同；一方为 null 时给出另一方的副本。
     */
    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        T[] joined = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joined, array1.length, array2.length);
        return joined;
    }
}
