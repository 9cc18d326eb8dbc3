// Replacement of the shared payroll base library's payroll task state enum.
package kd.swc.hsbp.common.enums;

/**
 * 薪资核算任务的状态（taskstatus）。
 */
public enum CalPayrollTaskStateEnum {

    /** 新建，还没有核算人员 */
    CREATE("1"),
    /** 未核算，已有核算人员 */
    UNCAL("2"),
    /** 已审核 */
    AUDIT("3"),
    /** 已废弃 */
    DISUSED("4");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
