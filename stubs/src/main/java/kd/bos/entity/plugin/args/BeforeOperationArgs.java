// Stand-in for the host platform's before-operation event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验之后、事务之前的参数。插件设 cancel 时操作到此为止，什么也不写，结果为不成功，提示为默认的
 * 取消提示。
 */
public class BeforeOperationArgs extends OperateEventArgs {

    private boolean cancel;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
