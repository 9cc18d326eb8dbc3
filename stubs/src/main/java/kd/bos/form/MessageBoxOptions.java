// Stand-in for the host platform's message box buttons option.
package kd.bos.form;

/**
 * 消息框的按钮组合。
 */
public enum MessageBoxOptions {

    OKCancel
}
