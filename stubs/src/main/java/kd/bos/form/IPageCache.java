// Stand-in for the host platform's page cache interface.
package kd.bos.form;

/**
 * 页面缓存：一个页面的文本键值。
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
