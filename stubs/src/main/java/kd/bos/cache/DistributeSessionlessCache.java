// Stand-in for the host platform's distributed cache without session, kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存：按区域（如账套加业务名）存放键值，可整区删除。
 */
public class DistributeSessionlessCache {

    /**
     * Regions are kept only in this JVM's map and never expire, so other processes never see these
     * values; the platform's distributed cache is shared between service nodes.
     */
    private final Map<String, Map<String, Object>> regions = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String region, String key, Object value) {
        regions.computeIfAbsent(region, r -> new ConcurrentHashMap<>()).put(key, value);
    }

    /**
     * 区域中键的值；没有时为 null。
     */
    public Object get(String region, String key) {
        Map<String, Object> values = regions.get(region);
        return values == null ? null : values.get(key);
    }

    /**
     * 删除区域中的一个键。
     */
    public void remove(String region, String key) {
        Map<String, Object> values = regions.get(region);
        if (values != null) {
            values.remove(key);
        }
    }

    /**
     * 删除整个区域。
     */
    public void remove(String region) {
        regions.remove(region);
    }
}
