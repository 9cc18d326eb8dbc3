/*
 * The five keywords of a conditional statement; ConditionExpression records which one its node
 * holds.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * 条件语句的关键字。名称是大写的关键字，也用作条件节点的唯一键。
 */
public enum ConditionEnum {

    IF("IF"),
    ELSEIF("ELSEIF"),
    THEN("THEN"),
    ELSE("ELSE"),
    ENDIF("ENDIF");

    private final String name;

    ConditionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
