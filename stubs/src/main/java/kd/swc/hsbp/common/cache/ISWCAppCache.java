// Replacement of the shared payroll base library's application cache interface.
package kd.swc.hsbp.common.cache;

/**
 * 应用缓存：一个缓存区域中的键值，后台任务与页面之间共享。
 */
public interface ISWCAppCache {

    /**
     * 键的值，按给定类型给回；没有值或已过期时为 null。
     */
    <T> T get(String key, Class<T> clazz);

    /**
     * 写入一个值，不过期。
     */
    void put(String key, Object value);

    /**
     * 写入一个值，timeout 秒后过期；timeout 不大于 0 时不过期。
     */
    void put(String key, Object value, int timeout);

    void remove(String key);
}
