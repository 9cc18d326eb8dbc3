// Replacement of the shared payroll base library's rule operator enum.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 规则条件的运算符：规则内容中的写法与显示名称。名称中的 "..." 是比较值的位置。
 */
public enum RuleOperatorEnum {

    EQUAL("==", "等于", "RuleOperatorEnum_0"),
    NOT_EQUAL("!=", "不等于", "RuleOperatorEnum_1"),
    GREATER(">", "大于", "RuleOperatorEnum_2"),
    GREATER_EQUAL(">=", "大于等于", "RuleOperatorEnum_3"),
    LESS("<", "小于", "RuleOperatorEnum_4"),
    LESS_EQUAL("<=", "小于等于", "RuleOperatorEnum_5"),
    IN("in", "在...之中", "RuleOperatorEnum_6"),
    NOT_IN("not in", "不在...之中", "RuleOperatorEnum_7"),
    LIKE("like", "包含", "RuleOperatorEnum_8"),
    NOT_LIKE("not like", "不包含", "RuleOperatorEnum_9"),
    START_WITH("startwith", "以...开头", "RuleOperatorEnum_10"),
    END_WITH("endwith", "以...结尾", "RuleOperatorEnum_11"),
    IS_NULL("is null", "为空", "RuleOperatorEnum_12"),
    IS_NOT_NULL("is not null", "不为空", "RuleOperatorEnum_13");

    private final String operator;

    private final String name;

    private final String resKey;

    RuleOperatorEnum(String operator, String name, String resKey) {
        this.operator = operator;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "swc-hsbp-common");
    }

    /**
     * 写法对应的运算符（忽略大小写与两端空白）；未知写法与 null 给 null。
     */
    public static RuleOperatorEnum getEnum(String operator) {
        if (operator == null) {
            return null;
        }
        String trimmed = operator.trim();
        for (RuleOperatorEnum value : values()) {
            if (value.operator.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
