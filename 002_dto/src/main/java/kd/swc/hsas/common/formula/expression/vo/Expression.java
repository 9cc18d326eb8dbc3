package kd.swc.hsas.common.formula.expression.vo;

/**
 * 公式表达式树的节点。解析时按节点的种类（子类）处理。
 */
public abstract class Expression {
}
