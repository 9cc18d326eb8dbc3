// Stand-in for the host platform's configuration utility; settings are system properties.
package kd.bos.util;

/**
 * 配置：按键取系统属性。
 */
public class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * 整数配置；未设置时为 null。
     */
    public static Integer getInteger(String key) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }
}
