// Replacement of the shared payroll base library's payroll task lock holder.
package kd.swc.hsbp.common.vo;

/**
 * 核算任务上已被占用的锁：被哪个操作占用。
 */
public class CalPayRollTaskMutex {

    private final String operationKey;

    public CalPayRollTaskMutex(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * 占用锁的操作标识，如 CalPersonOperationEnum 的 cal。
     */
    public String getOperationKey() {
        return operationKey;
    }
}
