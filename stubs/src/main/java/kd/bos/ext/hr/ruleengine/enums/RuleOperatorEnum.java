// Replacement of the HR rule engine's condition operators.
package kd.bos.ext.hr.ruleengine.enums;

/**
 * 规则条件的比较符：编码和显示名称。名称中的 "..." 是比较值所在的位置。
 */
public enum RuleOperatorEnum {

    EQUAL("==", "等于", true),

    NOT_EQUAL("!=", "不等于", true),

    GREATER_THAN(">", "大于", true),

    GREATER_EQUAL(">=", "大于等于", true),

    LESS_THAN("<", "小于", true),

    LESS_EQUAL("<=", "小于等于", true),

    IN("in", "属于", true),

    NOT_IN("not in", "不属于", true),

    CONTAINS("like", "包含", true),

    NOT_CONTAINS("not like", "不包含", true),

    START_WITH("startwith", "以...开头", true),

    END_WITH("endwith", "以...结尾", true),

    IS_NULL("is null", "为空", false),

    IS_NOT_NULL("is not null", "不为空", false);

    private final String operator;

    private final String name;

    private final boolean needValue;

    RuleOperatorEnum(String operator, String name, boolean needValue) {
        this.operator = operator;
        this.name = name;
        this.needValue = needValue;
    }

    /**
     * 按编码取比较符
     *
     * @param operator 编码，如 "=="
     * @return 比较符；未知编码为 null
     */
    public static RuleOperatorEnum getEnum(String operator) {
        for (RuleOperatorEnum value : values()) {
            if (value.operator.equals(operator)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * 条件是否需要比较值（为空、不为空不需要）
     */
    public boolean isNeedValue() {
        return needValue;
    }
}
