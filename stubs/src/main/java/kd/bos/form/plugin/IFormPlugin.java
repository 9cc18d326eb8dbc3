// Stand-in for the host platform's form plug-in interface.
package kd.bos.form.plugin;

import java.util.EventObject;

/**
 * 表单插件：有名称（实现类名），在表单控制器注册监听时登记自己对控件的监听。
 */
public interface IFormPlugin {

    String getPluginName();

    void registerListener(EventObject e);
}
