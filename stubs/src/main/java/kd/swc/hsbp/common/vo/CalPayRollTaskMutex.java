// Replacement of the shared payroll base library's payroll task lock holder.
package kd.swc.hsbp.common.vo;

/**
 * 核算任务上已被占用的锁：哪个实体的哪条数据，被哪个操作占用。
 */
public class CalPayRollTaskMutex {

    private final String entityNumber;

    private final String dataId;

    private final String operationKey;

    public CalPayRollTaskMutex(String entityNumber, String dataId, String operationKey) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.operationKey = operationKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDataId() {
        return dataId;
    }

    /**
     * 占用锁的操作标识，如 CalPersonOperationEnum 的 cal。
     */
    public String getOperationKey() {
        return operationKey;
    }
}
