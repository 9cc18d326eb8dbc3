/*
 * A function-call node made of the function reference, its arguments appended in call order
 * through addParameter, and the function info map, which is set once the function is resolved. The
 * reference and the argument list are final; funcInfoMap is null until set.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 函数调用 FC[名称](参数, ...)。
 */
public class FunExpression extends Expression {

    private final OriginalNode function;

    /** 函数信息：define（代码中的函数名）、funcdatatype、entryentity（参数定义）等 */
    private Map<String, Object> funcInfoMap;

    /**
     * Starts empty, so a call with no arguments leaves an empty list rather than null.
     */
    private final List<Expression> parameter = new ArrayList<>(4);

    public FunExpression(OriginalNode function) {
        this.function = function;
    }

    public OriginalNode getFunction() {
        return function;
    }

    public Map<String, Object> getFuncInfoMap() {
        return funcInfoMap;
    }

    public void setFuncInfoMap(Map<String, Object> funcInfoMap) {
        this.funcInfoMap = funcInfoMap;
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }
}
