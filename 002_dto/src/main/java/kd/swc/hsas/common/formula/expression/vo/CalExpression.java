/*
 * A calculation node whose list of operands and operators starts empty with room for ten;
 * setParameter replaces the whole list instead of copying it.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 由多个表达式（操作数与运算符，按书写顺序）组成的计算表达式。
 */
public class CalExpression extends Expression {

    private List<Expression> parameter = new ArrayList<>(10);

    public List<Expression> getParameter() {
        return parameter;
    }

    public void setParameter(List<Expression> parameter) {
        this.parameter = parameter;
    }
}
