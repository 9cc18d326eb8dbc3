// Stand-in for the host platform's listener of a confirm box answer.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 确认框回调：回调标识与接收回答的插件（未给出时由视图的插件接收）。
 */
public class ConfirmCallBackListener {

    private String callBackId;

    private IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }
}
