// Stand-in for the host platform's after-operation event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务提交之后的参数。
 */
public class AfterOperationArgs extends OperateEventArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
