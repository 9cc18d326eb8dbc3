// Stand-in for the host platform's cache key helper.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * 缓存键的组成部分。
 */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /**
     * 当前账套（数据中心）标识，用作缓存键前缀。
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
