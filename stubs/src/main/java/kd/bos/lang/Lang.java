// Stand-in for the host platform's language enumeration.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/**
 * 语言：当前语言取自请求上下文。
 */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    /**
     * 当前请求的语言。
     */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * 语言标签，如 zh-CN。
     */
    public String getLangTag() {
        return locale.toLanguageTag();
    }
}
