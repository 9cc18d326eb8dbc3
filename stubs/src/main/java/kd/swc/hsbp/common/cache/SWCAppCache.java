// Replacement of the shared payroll base library's application cache.
package kd.swc.hsbp.common.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 应用缓存：放在平台的分布式缓存中，每个缓存区域（如页面标识或任务标识）是一个分区。
 * 值存为 JSON 文本（文本原样，日期为 "yyyy-MM-dd HH:mm:ss"）；取值时按所要的类型解析，其中的对象为
 * LinkedHashMap，数组为列表。
 */
public class SWCAppCache implements ISWCAppCache {

    private final String region;

    private SWCAppCache(String region) {
        this.region = region;
    }

    /**
     * 当前账套下某个缓存区域的应用缓存。
     */
    public static ISWCAppCache get(String appKey) {
        return new SWCAppCache(RequestContext.get().getAccountId() + ".swc.appcache." + appKey);
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        Object stored = cache.get(region, key);
        if (!(stored instanceof CacheValue)) {
            return null;
        }
        CacheValue cacheValue = (CacheValue) stored;
        if (cacheValue.expireAt > 0 && System.currentTimeMillis() >= cacheValue.expireAt) {
            cache.remove(region, key);
            return null;
        }
        return convert(cacheValue.value, clazz);
    }

    @Override
    public void put(String key, Object value) {
        put(key, value, 0L);
    }

    @Override
    public void put(String key, Object value, int timeout) {
        put(key, value, timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0L);
    }

    @Override
    public void remove(String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(region, key);
    }

    private void put(String key, Object value, long expireAt) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        if (value == null) {
            cache.remove(region, key);
        } else {
            String text = value instanceof String ? (String) value
                : JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
            cache.put(region, key, new CacheValue(text, expireAt));
        }
    }

    /**
     * 按类型给回缓存的文本：要文本时原样给回；要 JSONObject、Map、List 或 Object 时解析，其中的对象为
     * LinkedHashMap、数组为列表；其他类型按 JSON 解析为该类型。
     */
    static <T> T convert(String text, Class<T> clazz) {
        if (clazz == String.class) {
            return clazz.cast(text);
        }
        if (clazz == JSONObject.class) {
            JSONObject json = new JSONObject(true);
            JSON.parseObject(text, Feature.OrderedField).forEach((name, value) -> json.put(name, plain(value)));
            return clazz.cast(json);
        }
        if (clazz == Object.class || clazz == Map.class || clazz == List.class) {
            return clazz.cast(plain(JSON.parse(text, Feature.OrderedField)));
        }
        return JSON.parseObject(text, clazz);
    }

    /**
     * 解析出的 JSON 值：对象换成 LinkedHashMap，数组换成 ArrayList，各级亦然。
     */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((name, item) -> map.put(name, plain(item)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /**
     * 缓存的值与过期时刻（毫秒，0 为不过期）。
     */
    private static final class CacheValue {

        private final String value;

        private final long expireAt;

        private CacheValue(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
