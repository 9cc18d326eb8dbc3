/*
 * Reserved words of the formula language. The codes overlap with ConditionEnum for the conditional
 * keywords and with OperatorEnum for AND, OR, LIKE and EXIT.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * 公式关键字。编码是大写的关键字本身；公式文本中写法不区分大小写。
 */
public enum FormulaKeyEnum {

    IF("IF"),
    ELSEIF("ELSEIF"),
    ELSE("ELSE"),
    THEN("THEN"),
    ENDIF("ENDIF"),
    AND("AND"),
    OR("OR"),
    LIKE("LIKE"),
    RESULT("RESULT"),
    EXIT("EXIT"),
    NULL("NULL"),
    NUM("NUM"),
    TEXT("TEXT"),
    DATE("DATE");

    private final String code;

    FormulaKeyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
