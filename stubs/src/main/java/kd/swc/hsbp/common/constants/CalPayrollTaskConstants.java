// Replacement of the shared payroll base library's payroll task constants.
package kd.swc.hsbp.common.constants;

/**
 * 薪资核算任务常量。
 */
public final class CalPayrollTaskConstants {

    /**
     * 核算名单显示方案取自薪资核算组的核算场景分录。
     */
    public static final Long CAL_LIST_VIEW_IN_GROUP = 1L;

    /**
     * 核算名单显示方案取自薪资核算场景。
     */
    public static final Long CAL_LIST_VIEW_IN_SCENE = 2L;

    private CalPayrollTaskConstants() {
    }
}
