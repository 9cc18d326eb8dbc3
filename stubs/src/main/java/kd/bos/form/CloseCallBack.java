// Stand-in for the host platform's callback run when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 子表单关闭回调：回调插件的类名与动作标识。
 */
public class CloseCallBack {

    private String className;

    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin.getPluginName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }
}
