/*
 * Wraps the node of a NULL keyword, fixed at construction; the class adds no other state.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * NULL，只能出现在 =、!= 的右侧。
 */
public class NullExpression extends Expression {

    private final OriginalNode value;

    public NullExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
