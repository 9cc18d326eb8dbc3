// Stand-in for the host platform's proxy of the form's client side.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryState;

/**
 * 界面端代理：保存各分录表格的界面状态，记下对界面控件方法的调用（控件标识、方法名、参数）。
 */
public class ClientViewProxy implements IClientViewProxy {

    private final Map<String, EntryState> entryStates = new HashMap<>();

    private final List<Object[]> controlMethodCalls = new ArrayList<>();

    @Override
    public EntryState getEntryState(String entryKey) {
        return entryStates.computeIfAbsent(entryKey, key -> new EntryState());
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // Only recorded; the platform sends it on.
        controlMethodCalls.add(new Object[] {key, methodName, args});
    }

    public List<Object[]> getControlMethodCalls() {
        return controlMethodCalls;
    }
}
