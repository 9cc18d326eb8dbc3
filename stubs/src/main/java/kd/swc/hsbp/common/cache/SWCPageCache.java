// Replacement of the shared payroll base library's page cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 页面缓存：存放在页面（{@link IFormView#getPageCache()}）的文本缓存中。文本原样存放，其他对象存为 JSON，
 * 取值时按给定类型解析；所以同一页面上直接写入页面缓存的文本也能按 String 取回。
 */
public class SWCPageCache {

    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /**
     * 键的值，按给定类型给回；没有值时为 null。
     */
    public <T> T get(String key, Class<T> clazz) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (clazz == String.class) {
            return clazz.cast(text);
        }
        return JSON.parseObject(text, clazz);
    }

    /**
     * 写入一个值；null 即移除该键。
     */
    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /**
     * 保存改动。每次写入已直接进入页面缓存，后台线程写入的进度等值随即可被页面读到，这里没有待保存的改动。
     */
    public void saveChanges() {
        // 写入即已保存
    }
}
