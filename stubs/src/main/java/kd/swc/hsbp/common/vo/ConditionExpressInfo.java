// Replacement of the shared payroll base library's rule condition expression.
package kd.swc.hsbp.common.vo;


/**
 * 规则条件表达式中的一项：按名称引用的条件、它前后的括号，以及与下一项的逻辑连接（and / or）。
 */
public class ConditionExpressInfo {

    private String name;

    private String leftBracket;

    private String rightBracket;

    private String logical;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
