// Replacement of the shared payroll base library's business data front-end system enum.
package kd.swc.hsbp.common.enums;

/**
 * 业务数据的前端系统（srcsystem），即推送数据的系统；名称见 {@link BizDataRecordSrcSystem}。
 */
public enum BizDataSrcSystemEnum {

    /** 考勤管理 */
    WTC("1");

    private final String code;

    BizDataSrcSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
