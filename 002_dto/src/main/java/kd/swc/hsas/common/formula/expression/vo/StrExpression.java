/*
 * Wraps the node of a string constant, with the quotes included in its text; the node is final.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 字符串常量，节点文本带引号。
 */
public class StrExpression extends Expression {

    private final OriginalNode value;

    public StrExpression(OriginalNode value) {
        this.value = value;
    }

    public OriginalNode getValue() {
        return value;
    }
}
