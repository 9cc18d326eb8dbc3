// Replacement of the shared payroll base library's salary slip release state enum.
package kd.swc.hsbp.common.enums;

/**
 * 工资条发布状态（salarystatus）。
 */
public enum ReleaseStateEnum {

    /** 未发布 */
    UNRELEASE("0"),
    /** 发布中 */
    RELEASEING("1"),
    /** 已发布 */
    RELEASED("2"),
    /** 发布失败 */
    RELEASEFAILED("3"),
    /** 已撤回 */
    RECOVERED("4"),
    /** 已失效 */
    INVALID("5");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
