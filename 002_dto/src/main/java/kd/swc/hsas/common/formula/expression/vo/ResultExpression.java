/*
 * The compiled form of a sub-expression, carrying its node kind, source text, generated code and
 * data type. Only the code can change after construction, so later steps can rewrite the code
 * while the type stays fixed.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 编译后的表达式：生成的代码与它的数据类型。赋值的结果还带着赋值目标（originalExp）。
 */
public class ResultExpression extends Expression {

    private final ExpressionNodeTypeEnum type;

    private final String value;

    private String code;

    private final DataTypeEnum dataType;

    private final Expression originalExp;

    /**
     * Shorthand for results that are not assignments: originalExp is null.
     */
    public ResultExpression(ExpressionNodeTypeEnum type, String value, String code, DataTypeEnum dataType) {
        this(type, value, code, dataType, null);
    }

    public ResultExpression(ExpressionNodeTypeEnum type, String value, String code, DataTypeEnum dataType,
        Expression originalExp) {
        this.type = type;
        this.value = value;
        this.code = code;
        this.dataType = dataType;
        this.originalExp = originalExp;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    /**
     * 公式中的原文（常量、函数调用）；项目取值时为 null。
     */
    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    /**
     * The only mutable field; the setter replaces the code text in place.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public Expression getOriginalExp() {
        return originalExp;
    }
}
