/*
 * Wraps the node of a single operator, bracket or comma, fixed at construction.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 运算符、括号或逗号。
 */
public class OperatorExpression extends Expression {

    private final OriginalNode operation;

    public OperatorExpression(OriginalNode operation) {
        this.operation = operation;
    }

    public OriginalNode getOperation() {
        return operation;
    }
}
