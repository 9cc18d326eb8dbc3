// Replacement of the HR base library's extension plug-in proxy factory.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 扩展插件代理工厂。
 * <p>
 * 扩展点登记的插件来自设置（系统属性）{@code hr.extpoint.<扩展点编码>}：以逗号分隔的实现类全名，
 * 按书写顺序调用。没有该设置时扩展点没有插件，代理调用项目给出的默认实现。
 */
public class HRPlugInProxyFactory {

    /** 扩展点插件设置的前缀 */
    public static final String SETTING_PREFIX = "hr.extpoint.";

    private HRPlugInProxyFactory() {
    }

    /**
     * 创建扩展点代理
     *
     * @param defaultImpl 默认实现，没有插件时调用
     * @param type 扩展点接口
     * @param extPointKey 扩展点编码，如 "接口全名#方法名"
     * @param filter 插件过滤条件，为 null 时登记的插件都参与
     * @return 代理
     */
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey,
            Predicate<T> filter) {
        List<T> plugins = new ArrayList<>(2);
        String setting = System.getProperty(SETTING_PREFIX + extPointKey);
        if (setting != null) {
            for (String className : setting.split(",")) {
                if (className.trim().isEmpty()) {
                    continue;
                }
                T plugin = newPlugin(className.trim(), type, extPointKey);
                if (filter == null || filter.test(plugin)) {
                    plugins.add(plugin);
                }
            }
        }
        return new HRPluginProxy<>(defaultImpl, plugins);
    }

    private static <T> T newPlugin(String className, Class<T> type, String extPointKey) {
        Object plugin;
        try {
            plugin = Class.forName(className).newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("extension plug-in " + className + " of " + extPointKey
                + " cannot be created: " + e, e);
        }
        if (!type.isInstance(plugin)) {
            throw new IllegalStateException("extension plug-in " + className + " of " + extPointKey
                + " does not implement " + type.getName());
        }
        return type.cast(plugin);
    }
}
