// Stand-in for the host platform's operation initialisation event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作开始时（校验之前）的参数。
 */
public class InitOperationArgs extends OperateEventArgs {

    public InitOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
