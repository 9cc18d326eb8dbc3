// Stand-in for the host platform's filter grid row.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 过滤表格的一行：左括号、字段、比较符、值、右括号，以及与下一行的逻辑关系。
 */
public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftBracket;

    private String fieldName;

    private String compareType;

    private List<FilterValue> value = new ArrayList<>();

    private String rightBracket;

    private String logic;

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
