// Stand-in for the host platform's arguments of the after-operation form event.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 表单操作执行后事件的参数：操作标识与操作结果。
 */
public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    private final transient OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
