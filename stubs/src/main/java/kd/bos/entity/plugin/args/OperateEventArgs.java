// Stand-in for the host platform's operation event arguments (common part).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作事件参数的共同部分：操作编码和本步骤要处理的数据。插件用 setDataEntities 换掉数据时，
 * 操作后面的步骤处理换上的数据。
 */
public abstract class OperateEventArgs {

    private final String operationKey;

    private DynamicObject[] dataEntities;

    protected OperateEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
