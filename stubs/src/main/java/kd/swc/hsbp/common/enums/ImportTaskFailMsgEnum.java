// Replacement of the shared payroll base library's import task check failure enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 引入任务预处理的校验失败：失败信息编码（failmsg）与出错的要素（errorelement）。
 */
public enum ImportTaskFailMsgEnum {

    CALPERIODTYPE_NOT_EXIST("1", "期间类型", "ImportTaskFailMsgEnum_0"),
    PAYROLLGROUP_NOT_EXIST("2", "薪资核算组", "ImportTaskFailMsgEnum_1"),
    PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH("3", "薪资核算场景", "ImportTaskFailMsgEnum_2"),
    PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH("4", "薪资核算场景", "ImportTaskFailMsgEnum_2"),
    CALPERIOD_NOT_EXIST("5", "期间", "ImportTaskFailMsgEnum_3"),
    CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH("6", "期间", "ImportTaskFailMsgEnum_3"),
    CALTASK_HAS_MULTIPLE_OPTIONS("7", "核算任务", "ImportTaskFailMsgEnum_4");

    private final String code;

    private final String errorElement;

    private final String resKey;

    ImportTaskFailMsgEnum(String code, String errorElement, String resKey) {
        this.code = code;
        this.errorElement = errorElement;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getErrorElement() {
        return ResManager.loadKDString(errorElement, resKey, "swc-hsbp-common");
    }
}
