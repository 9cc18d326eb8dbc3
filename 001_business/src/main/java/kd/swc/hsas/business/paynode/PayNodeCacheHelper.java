package kd.swc.hsas.business.paynode;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发薪节点页面缓存：把可序列化的对象以 Base64 文本存入页面缓存，按页面保存、读取。
 */
public class PayNodeCacheHelper {

    private PayNodeCacheHelper() {
    }

    /**
     * 读取页面缓存中的对象
     *
     * @param view 页面
     * @param key 缓存键
     * @return 缓存的对象；未缓存时为 null
     */
    public static Serializable getFromPageCache(IFormView view, String key) {
        String value = view.getPageCache().get(key);
        // Missing and empty values both read as not cached.
        if (SWCStringUtils.isEmpty(value)) {
            return null;
        }
        // Each read returns a newly deserialized object; changes to it reach the cache only
        // through putToPageCache.
        return SerializationUtils.deSerializeFromBase64(value);
    }

    /**
     * 把对象存入页面缓存，覆盖该键原有的值
     *
     * @param view 页面
     * @param key 缓存键
     * @param value 缓存的对象
     */
    public static void putToPageCache(IFormView view, String key, Serializable value) {
        view.getPageCache().put(key, SerializationUtils.serializeToBase64(value));
    }
}
