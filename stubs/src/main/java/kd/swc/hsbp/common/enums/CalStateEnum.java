// Replacement of the shared payroll base library's calculation state enum.
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 核算人员的核算状态（calstatus）。常量按核算流程的先后声明：计算、个税、审核、审批。
 */
public enum CalStateEnum {

    /** 未核算 */
    UNCAL("1"),
    /** 核算中 */
    CALING("5"),
    /** 税前已算 */
    PRECAL_CALED("6"),
    /** 税前计算出错 */
    PRECAL_ERROR("8"),
    /** 推送个税出错 */
    PUSHTAX_ERROR("9"),
    /** 个税计算出错 */
    TAXCAL_ERROR("10"),
    /** 拉取个税出错 */
    PULLTAX_ERROR("16"),
    /** 个税已算 */
    TAX_CALED("7"),
    /** 税后计算出错 */
    AFTERCAL_ERROR("17"),
    /** 部分已算 */
    PARTIAL_CALED("4"),
    /** 全部已算 */
    ALL_CALED("2"),
    /** 终止计算中 */
    CANCELCALING("18"),
    /** 终止计算出错 */
    CANCELCAL_ERROR("19"),
    /** 已审核 */
    AUDIT("3"),
    /** 待审批 */
    WAIT_APPROVALED("11"),
    /** 审批中 */
    APPROVALING("12"),
    /** 审批不通过 */
    APPROVALED_NOT_PASS("14"),
    /** 已审批 */
    APPROVAL("15"),
    /** 审批通过 */
    APPROVALED("13");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 给定状态及流程上在它之后的各状态的编码，如 AUDIT 给出已审核与各审批状态。
     */
    public static List<String> getCalStateCodesAfter(CalStateEnum state) {
        List<String> codes = new ArrayList<>();
        for (CalStateEnum value : values()) {
            if (value.ordinal() >= state.ordinal()) {
                codes.add(value.code);
            }
        }
        return codes;
    }
}
