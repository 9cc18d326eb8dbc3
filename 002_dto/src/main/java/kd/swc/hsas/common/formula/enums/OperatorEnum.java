/*
 * Several constants share a name or a code, so a lookup by either field is not unique:
 * LPARENTHESES and LPARENTHESES_CN both have '(' as name and code, and only alias tells them
 * apart.
 */
package kd.swc.hsas.common.formula.enums;

/**
 * 公式运算符与分隔符。alias 是公式文本中的写法（分词按它比较），name 是规范写法（全角括号、逗号的规范写法是半角，
 * 关键字是大写），code 是编译后代码中的写法：四则运算与比较是运行时的同名函数，AND、OR 是 Java 的 &amp;&amp;、||。
 * priority 越大结合越紧：乘除 &gt; 加减 &gt; 比较与 LIKE &gt; AND、OR &gt; 括号与逗号。
 */
public enum OperatorEnum {

    /**
     * Example: in 1 + 2 * 3, the * has priority 4 against 3 for +, so it binds first. In a > 1 AND
     * b < 2, both comparisons (priority 2) bind before AND (priority 1).
     */
    PLUS("PLUS", "+", "+", 3),
    SUBTRACT("SUBTRACT", "-", "-", 3),
    MULTIPLY("MULTIPLY", "*", "*", 4),
    DIVIDE("DIVIDE", "/", "/", 4),
    EQUAL("EQUAL", "=", "=", 2),
    UNEQUAL("UNEQUAL", "!=", "!=", 2),
    GT("GT", ">", ">", 2),
    LT("LT", "<", "<", 2),
    GTOREQUAL("GTOREQUAL", ">=", ">=", 2),
    LTOREQUAL("LTOREQUAL", "<=", "<=", 2),
    LIKE("LIKE", "LIKE", "LIKE", 2),
    AND("&&", "AND", "AND", 1),
    OR("||", "OR", "OR", 1),
    LPARENTHESES("(", "(", "(", 0),
    RPARENTHESES(")", ")", ")", 0),
    COMMA(",", ",", ",", 0),
    LPARENTHESES_CN("(", "（", "(", 0),
    RPARENTHESES_CN(")", "）", ")", 0),
    COMMA_CN(",", "，", ",", 0),
    QUOT("\"", "\"", "\"", 0),
    LBRACKET("[", "[", "[", 0),
    RBRACKET("]", "]", "]", 0),
    FULLSTOP(".", ".", ".", 0),
    /**
     * EMPTY (a single space), QUOT, the brackets, the full stop and EXIT all sit at priority 0
     * alongside the parentheses and commas.
     */
    EMPTY(" ", " ", " ", 0),
    EXIT("EXIT", "EXIT", "EXIT", 0);

    private final String code;

    private final String alias;

    private final String name;

    private final int priority;

    OperatorEnum(String code, String alias, String name, int priority) {
        this.code = code;
        this.alias = alias;
        this.name = name;
        this.priority = priority;
    }

    public String getCode() {
        return code;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }
}
