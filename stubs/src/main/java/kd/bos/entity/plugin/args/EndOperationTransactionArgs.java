// Stand-in for the host platform's end-of-transaction event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务内、操作自身的动作之后的参数。
 */
public class EndOperationTransactionArgs extends OperateEventArgs {

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
