// Replacement of the shared payroll base library's application cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 应用缓存：放在平台的分布式缓存中，每个缓存区域（如页面标识或任务标识）是一个分区。
 * 值按原对象存放；取值时类型不符的（如按类型取回存入的 JSON 文本）经 JSON 转换。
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
            cache.put(region, key, new CacheValue(value, expireAt));
        }
    }

    /**
     * 按类型给回缓存值：已是该类型的原样给回；文本按 JSON 解析为该类型；其他对象经 JSON 转换。
     */
    static <T> T convert(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        if (clazz == String.class) {
            return clazz.cast(JSON.toJSONString(value));
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(json, clazz);
    }

    /**
     * 缓存的值与过期时刻（毫秒，0 为不过期）。
     */
    private static final class CacheValue {

        private final Object value;

        private final long expireAt;

        private CacheValue(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
