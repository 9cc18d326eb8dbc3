// Stand-in for the host platform's page cache.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * 页面缓存：按页面标识保存的文本键值；同一页面标识的各实例看到同一份值。
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, key -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    /**
     * 写入一个值；null 值即移除该键。
     */
    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /**
     * 页面关闭时丢弃它的缓存。
     */
    public static void clear(String pageId) {
        PAGES.remove(pageId);
    }
}
