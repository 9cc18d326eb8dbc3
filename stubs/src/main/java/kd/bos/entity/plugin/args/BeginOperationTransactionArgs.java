// Stand-in for the host platform's begin-transaction event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务开始时、操作自身的动作之前的参数。插件设 cancelOperation 时不做操作自身的动作（如保存），
 * 事务内后面的事件照常进行。
 */
public class BeginOperationTransactionArgs extends OperateEventArgs {

    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
