// Stand-in for the host platform's rollback event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务中某一步抛出异常、事务已回滚后的参数。
 */
public class RollbackOperationArgs extends OperateEventArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /**
     * 回滚了的数据。
     */
    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
