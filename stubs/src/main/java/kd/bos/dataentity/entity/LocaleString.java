// Stand-in for the host platform's multi-language text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 多语言文本：按语言（如 "zh_CN"）保存文本，默认取当前语言的文本。
 */
public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** 当前语言。 */
    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    /**
     * 以当前语言的文本创建。
     */
    public LocaleString(String value) {
        put(CURRENT_LANG, value);
    }

    /**
     * 由 语言 -> 文本 的映射创建。
     */
    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    /**
     * 当前语言的文本；没有时取任一语言的文本。
     */
    public String getLocaleValue() {
        // This stub always uses the fixed zh_CN as the current language, while the platform
        // follows the user's session language.
        String value = get(CURRENT_LANG);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
