// Replacement of the shared payroll base library's calculation result item kind enum.
package kd.swc.hsbp.common.enums;

/**
 * 计算结果中项目的种类。
 */
public enum CalResultItemEnum {
    /** 系统项目 */
    SYSITEM,
    /** 支持项目 */
    SUPPORTITEM
}
