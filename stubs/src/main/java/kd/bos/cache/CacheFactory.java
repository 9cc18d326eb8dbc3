// Stand-in for the host platform's cache factory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂：进程内的分布式缓存、本地内存缓存和临时文件缓存。
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeCache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * 账套下按名称取本地内存缓存，没有时新建。
     */
    public LocalMemoryCache $getLocalMemoryCache(String accountId, String name) {
        return localCaches.computeIfAbsent(accountId + '.' + name, key -> new LocalMemoryCache());
    }
}
