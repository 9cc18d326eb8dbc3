package kd.swc.hsas.common.formula.expression.vo;

/**
 * 后缀表达式中一对括号闭合处的标记：处理到它时，给栈顶的结果代码加上括号。
 */
public class SpecialExpression extends Expression {
}
