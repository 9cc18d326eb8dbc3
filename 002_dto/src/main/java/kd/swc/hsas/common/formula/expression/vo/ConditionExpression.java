/*
 * Groups one condition keyword with the nodes that follow it and the nested conditional blocks
 * beneath it. The keyword node is fixed at construction, while the keyword constant, the working
 * node list and the RESULT flag are set afterwards.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 一个条件关键字（IF、ELSEIF、THEN、ELSE、ENDIF；无关键字的输出段为 null）及其后的节点，嵌套的条件语句作为子条件。
 */
public class ConditionExpression extends Expression {

    private final OriginalNode condition;

    private ConditionEnum conditionEnum;

    /** 关键字后、下一个同级关键字前的节点；嵌套的条件语句以占位节点代替 */
    private final List<OriginalNode> expressions = new ArrayList<>(10);

    /** 正在编译的一条语句的节点 */
    private List<OriginalNode> expressionNodes;

    /**
     * Replaceable through its setter, unlike expressions, which is final and only grows through
     * addExpression or the live list the getter returns.
     */
    private List<ConditionExpression> childConditionExpressionList = new ArrayList<>(4);

    /**
     * Boxed, with a FALSE default, so it reads false until set; however, setIsResult(null) would
     * leave getIsResult returning null.
     */
    private Boolean isResult = Boolean.FALSE;

    public ConditionExpression(OriginalNode condition) {
        this.condition = condition;
    }

    public OriginalNode getCondition() {
        return condition;
    }

    /**
     * Null until setConditionEnum is called; the constructor does not derive it from the condition
     * node.
     */
    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    public List<OriginalNode> getExpressions() {
        return expressions;
    }

    public void addExpression(OriginalNode node) {
        expressions.add(node);
    }

    public List<OriginalNode> getExpressionNodes() {
        return expressionNodes;
    }

    public void setExpressionNodes(List<OriginalNode> expressionNodes) {
        this.expressionNodes = expressionNodes;
    }

    public List<ConditionExpression> getChildConditionExpressionList() {
        return childConditionExpressionList;
    }

    public void setChildConditionExpressionList(List<ConditionExpression> childConditionExpressionList) {
        this.childConditionExpressionList = childConditionExpressionList;
    }

    /**
     * 是否 RESULT 语句。
     */
    public Boolean getIsResult() {
        return isResult;
    }

    public void setIsResult(Boolean isResult) {
        this.isResult = isResult;
    }
}
