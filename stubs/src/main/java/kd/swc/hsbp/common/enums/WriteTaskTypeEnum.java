// Replacement of the shared payroll base library's import task type enum.
package kd.swc.hsbp.common.enums;

/**
 * 引入任务的类型。
 */
public enum WriteTaskTypeEnum {

    /** 普通引入 */
    COMMON("1"),
    /** 历史数据引入 */
    HISDATAIMPORT("2");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
