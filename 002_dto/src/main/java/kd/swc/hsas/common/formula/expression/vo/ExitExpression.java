/*
 * Wraps the node of an EXIT keyword; it is fixed at construction and the class has no other state.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * EXIT：写入当前结果并结束本次计算。
 */
public class ExitExpression extends Expression {

    private final OriginalNode value;

    public ExitExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
