/*
 * Wraps the node of a date constant; the node is fixed at construction and has no setter.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 日期常量（数据分级的日期型结果）。
 */
public class DateExpression extends Expression {

    private final OriginalNode value;

    public DateExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
