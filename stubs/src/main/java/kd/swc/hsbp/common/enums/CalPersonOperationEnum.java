// Replacement of the shared payroll base library's calculation person operation enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核算任务上的操作：操作标识（也用作任务锁的操作名）与名称。
 */
public enum CalPersonOperationEnum {

    OP_CAL("cal", "计算", "CalPersonOperationEnum_0"),
    CANCEL_CAL("cancelcal", "终止计算", "CalPersonOperationEnum_1"),
    OP_CAL_RESULT_COVER("resultcover", "计算结果覆盖", "CalPersonOperationEnum_2"),
    OP_CREATESALARY("createsalary", "发布工资条", "CalPersonOperationEnum_3"),
    OP_DELCALPERSON("delcalperson", "删除核算人员", "CalPersonOperationEnum_4"),
    OP_AUTO_ADDCALPERSON("autoaddcalperson", "自动添加核算人员", "CalPersonOperationEnum_5");

    private final String operationKey;

    private final String operationName;

    private final String resKey;

    CalPersonOperationEnum(String operationKey, String operationName, String resKey) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.resKey = resKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return ResManager.loadKDString(operationName, resKey, "swc-hsbp-common");
    }
}
