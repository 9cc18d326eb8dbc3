// Stand-in for the host platform's multi-language resource manager.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * 资源文本：没有资源包，给回调用方写的默认文本。
 */
public class ResManager {

    private ResManager() {
    }

    /**
     * 给回默认文本；给了参数时按 {@link MessageFormat} 填入参数。
     *
     * @param text 默认文本
     * @param key 资源键
     * @param resource 资源所在的工程
     * @param args 参数
     */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
