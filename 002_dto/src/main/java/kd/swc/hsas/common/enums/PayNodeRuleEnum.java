/*
 * Holds the codes that a pay-node time rule is built from: the anchor field, the offset direction,
 * the day type and the calendar period. It also turns a code into the localized label used in the
 * rule description, and getDesc is the only lookup, scanning every constant by its code.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发薪节点时间规则中的取值（锚点字段、偏移方向、日期类型、工作日历的期间）及其在规则描述中的文字。
 */
public enum PayNodeRuleEnum {

    START_DATE("startdate", "核算周期开始日期", "PayNodeRuleEnum_0"),
    END_DATE("enddate", "核算周期结束日期", "PayNodeRuleEnum_1"),
    PAY_DATE("paydate", "支付日期", "PayNodeRuleEnum_2"),
    BEFORE("before", "向前", "PayNodeRuleEnum_3"),
    AFTER("after", "向后", "PayNodeRuleEnum_4"),
    WORK("work", "个工作日", "PayNodeRuleEnum_5"),
    NATURAL("natural", "个自然日", "PayNodeRuleEnum_6"),
    CURRENT_PERIOD("currentperiod", "核算周期当期", "PayNodeRuleEnum_7"),
    NEXT_PERIOD("nextperiod", "核算周期下一期", "PayNodeRuleEnum_8");

    private final String code;

    private final String desc;

    private final String resKey;

    PayNodeRuleEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值的文字，编码不区分大小写（锚点字段也写作 startDate）；未知或为空给空串。
     */
    public static String getDesc(String code) {
        // Linear scan; the codes are distinct, so at most one constant can match. For example,
        // 'startDate' and 'STARTDATE' both hit START_DATE, while null or an unknown code falls
        // through to the empty string.
        for (PayNodeRuleEnum rule : values()) {
            if (rule.code.equalsIgnoreCase(code)) {
                return ResManager.loadKDString(rule.desc, rule.resKey, "swc-hsas-common");
            }
        }
        return "";
    }
}
