// Replacement of the HR base library's extension plug-in proxy.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * 扩展点代理：持有项目的默认实现和扩展点登记的插件（见 {@link HRPlugInProxyFactory}）。
 *
 * @param <T> 扩展点接口
 */
public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final List<T> plugins;

    HRPluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins;
    }

    /**
     * 有插件时按顺序调用各插件（替换默认实现），否则调用默认实现
     *
     * @param call 对扩展点实例的调用
     * @return 各次调用的结果，按调用顺序
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        if (plugins.isEmpty()) {
            return Collections.singletonList(call.apply(defaultImpl));
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    /**
     * 先调用默认实现，再按顺序调用各插件
     *
     * @param call 对扩展点实例的调用
     * @return 各次调用的结果，按调用顺序，默认实现的在前
     */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size() + 1);
        results.add(call.apply(defaultImpl));
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
