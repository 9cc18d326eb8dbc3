// Stand-in for the host platform's local memory cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地内存缓存：本进程内的键值。
 */
public class LocalMemoryCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    LocalMemoryCache() {
    }

    public void clear() {
        values.clear();
    }
}
