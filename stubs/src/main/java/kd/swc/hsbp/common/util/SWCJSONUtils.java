// Replacement of the shared payroll base library's JSON utilities.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;

/**
 * JSON 工具（fastjson）：对象与 JSON 文本互转。格式错误以 IOException 报告。
 */
public final class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /**
     * 对象的 JSON 文本；null 给 "null"。
     */
    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * 把 JSON 文本转为给定类型。给出元素类型且目标是集合时，按元素类型转换各元素，如
     * {@code cast(text, List.class, TreeNode.class)} 给出 TreeNode 的列表。空文本给 null。
     *
     * @param json JSON 文本
     * @param clazz 目标类型
     * @param elementClasses 集合元素的类型（可不给）
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> clazz, Class<?>... elementClasses) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            if (elementClasses.length == 1 && clazz.isAssignableFrom(ArrayList.class)) {
                return (T) JSON.parseArray(json, elementClasses[0]);
            }
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * 把 JSON 对象文本转为 Map；空文本给 null。
     */
    public static Map<String, Object> jsonToMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, new TypeReference<Map<String, Object>>() {
        });
    }
}
