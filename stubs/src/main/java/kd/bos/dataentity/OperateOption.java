// Stand-in for the host platform's operation option (named variables passed to an operation).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作参数：调用方按名称传给操作的变量，操作插件和校验器读取，也可改写后交给后续步骤。
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>(16);

    /**
     * 新建一个没有变量的操作参数。
     */
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * 变量值；没有该变量时为 null。
     */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /**
     * 变量值；没有该变量时为给定的默认值。
     */
    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    /**
     * 有该变量时把值放进 value 并返回 true。
     */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /**
     * 全部变量（可写的，即本参数自身的变量表）。
     */
    public Map<String, String> getVariables() {
        return variables;
    }
}
