/*
 * Wraps the node of a numeric constant; the node is final and has no setter.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 数字常量。
 */
public class NumExpression extends Expression {

    private final OriginalNode value;

    public NumExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
