/*
 * A data-grade node: the grade reference node, its dimension arguments in call order, the result
 * name stored separately, and the grade info map. Arguments are appended through addParameter into
 * a final list, and the result and the info map are null until set.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 数据分级 BR[名称](维度, ..., 结果)：维度是参数，最后的结果名称另存为结果表达式。
 */
public class DataGradeExpression extends Expression {

    private final OriginalNode dataGrade;

    /** 分级结果信息：gradeNumber、id、resultValType、conditionList 等 */
    private Map<String, Object> dmInfoMap;

    private final List<Expression> parameter = new ArrayList<>(4);

    private Expression result;

    /**
     * Only the grade node is fixed here; the parameters and the result are filled in afterwards.
     */
    public DataGradeExpression(OriginalNode dataGrade) {
        this.dataGrade = dataGrade;
    }

    public OriginalNode getDataGrade() {
        return dataGrade;
    }

    public Map<String, Object> getDMInfoMap() {
        return dmInfoMap;
    }

    public void setDMInfoMap(Map<String, Object> dmInfoMap) {
        this.dmInfoMap = dmInfoMap;
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public Expression getResult() {
        return result;
    }

    public void setResult(Expression result) {
        this.result = result;
    }
}
