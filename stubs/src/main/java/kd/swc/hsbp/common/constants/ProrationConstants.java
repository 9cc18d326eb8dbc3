// Replacement of the shared payroll base library's proration constants.
package kd.swc.hsbp.common.constants;

/**
 * 分段常量。
 */
public final class ProrationConstants {

    /**
     * 分段函数所属函数类型的 id。
     */
    public static final Long PRORATION_FUNC_TYPE_ID = 1010L;

    private ProrationConstants() {
    }
}
