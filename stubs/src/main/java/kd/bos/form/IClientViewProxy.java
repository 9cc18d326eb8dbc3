// Stand-in for the host platform's proxy of the form's client side.
package kd.bos.form;

import kd.bos.form.control.EntryState;

/**
 * 界面端代理：分录表格在界面上的状态，及对界面控件方法的调用。
 */
public interface IClientViewProxy {

    EntryState getEntryState(String entryKey);

    void invokeControlMethod(String key, String methodName, Object... args);
}
