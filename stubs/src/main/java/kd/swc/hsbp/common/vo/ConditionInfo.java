// Replacement of the shared payroll base library's rule condition.
package kd.swc.hsbp.common.vo;


/**
 * 规则中的一个条件：参数（取值的字段）、运算符（见 RuleOperatorEnum）、比较值，以及它们的显示文本。valueType 为 "1" 时比较值是另一个参数，否则是常量。
 */
public class ConditionInfo {

    private String name;

    private String param;

    private String displayParam;

    private String operators;

    private String value;

    private String displayValue;

    private String valueType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
