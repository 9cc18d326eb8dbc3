/*
 * Classifies the text of single formula tokens and resolves operators for the formula parser's
 * expression objects. Prefix checks look at the first two characters and the outer brackets,
 * keyword checks compare case-insensitively against FormulaKeyEnum codes, and operator checks look
 * up the upper-cased text in a map built once when the class loads. Both lookup maps are
 * unmodifiable after that, so the class holds no mutable state. getExpressionNode walks from a
 * compiled expression back to the token it came from, recursing through calculation and result
 * expressions.
 */
package kd.swc.hsas.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.ConditionExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.DateExpression;
import kd.swc.hsas.common.formula.expression.vo.ExitExpression;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.expression.vo.FunExpression;
import kd.swc.hsas.common.formula.expression.vo.ItemExpression;
import kd.swc.hsas.common.formula.expression.vo.NullExpression;
import kd.swc.hsas.common.formula.expression.vo.NumExpression;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.expression.vo.ResultExpression;
import kd.swc.hsas.common.formula.expression.vo.StrExpression;
import kd.swc.hsas.common.formula.vo.OriginalNode;

/**
 * 公式节点的识别与运算符查找。节点文本是分词结果：项目写作两位前缀加中括号，如 SL[基本工资]（前缀不区分大小写，
 * 中括号可为全角），字符串带引号，关键字不区分大小写。所有判断都可传 null，结果为 false。
 */
public final class FormulaUtils {

    /**
     * Optional sign, then digits with an optional fraction or a dot followed by digits: "12",
     * "-3.5", ".5" and "12." match, while "1e5", "." and "+" do not; matches() requires the whole
     * text to fit.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /** 运算符：公式写法（大写）到运算符，全角括号与逗号归到半角 */
    private static final Map<String, OperatorEnum> OPERATOR_MAP;

    private static final Map<String, ConditionEnum> CONDITION_MAP;

    static {
        // Only these operators get their own alias keys; the full-width variants are added below
        // under their own aliases but mapped to the half-width constants.
        OperatorEnum[] operators = {OperatorEnum.PLUS, OperatorEnum.SUBTRACT, OperatorEnum.MULTIPLY,
            OperatorEnum.DIVIDE, OperatorEnum.EQUAL, OperatorEnum.UNEQUAL, OperatorEnum.GT, OperatorEnum.LT,
            OperatorEnum.GTOREQUAL, OperatorEnum.LTOREQUAL, OperatorEnum.LIKE, OperatorEnum.AND, OperatorEnum.OR,
            OperatorEnum.LPARENTHESES, OperatorEnum.RPARENTHESES, OperatorEnum.COMMA};
        Map<String, OperatorEnum> operatorMap = new HashMap<>(32);
        for (OperatorEnum operator : operators) {
            operatorMap.put(operator.getAlias(), operator);
        }
        // Mapping full-width bracket and comma aliases to the half-width enums lets
        // getOperatorEnum and priority comparison treat "（" exactly like "(".
        operatorMap.put(OperatorEnum.LPARENTHESES_CN.getAlias(), OperatorEnum.LPARENTHESES);
        operatorMap.put(OperatorEnum.RPARENTHESES_CN.getAlias(), OperatorEnum.RPARENTHESES);
        operatorMap.put(OperatorEnum.COMMA_CN.getAlias(), OperatorEnum.COMMA);
        OPERATOR_MAP = Collections.unmodifiableMap(operatorMap);

        // Keyed by each condition's name; if two conditions shared a name, the later one in
        // values() would overwrite the earlier.
        Map<String, ConditionEnum> conditionMap = new HashMap<>(8);
        for (ConditionEnum condition : ConditionEnum.values()) {
            conditionMap.put(condition.getName(), condition);
        }
        CONDITION_MAP = Collections.unmodifiableMap(conditionMap);
    }

    private FormulaUtils() {
    }

    /**
     * 条件关键字（大写）到条件；调用方以大写的节点文本查找。
     */
    public static Map<String, ConditionEnum> getConditionMap() {
        return CONDITION_MAP;
    }

    /**
     * 无条件的语句、THEN 与 ELSE 之后是输出段（结果、赋值）；IF、ELSEIF、ENDIF 之后不是。
     */
    public static boolean isOutputCondition(ConditionEnum conditionEnum) {
        // Null stands for a statement with no preceding condition keyword, so it counts as output.
        return conditionEnum == null || conditionEnum == ConditionEnum.THEN || conditionEnum == ConditionEnum.ELSE;
    }

    public static boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isExitKey(String nodeText) {
        return FormulaKeyEnum.EXIT.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isNullKey(String nodeText) {
        return FormulaKeyEnum.NULL.getCode().equalsIgnoreCase(nodeText);
    }

    /**
     * 定义临时变量的数据类型关键字 NUM、TEXT、DATE。
     */
    public static boolean isTempVariableDataType(String nodeText) {
        return FormulaKeyEnum.NUM.getCode().equalsIgnoreCase(nodeText)
            || FormulaKeyEnum.TEXT.getCode().equalsIgnoreCase(nodeText)
            || FormulaKeyEnum.DATE.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isSalaryItem(String nodeText) {
        return isPrefixItem(nodeText, "SL");
    }

    /**
     * 业务项目，也包括业务项目的属性 BS[项目].[属性]。
     */
    public static boolean isBSItem(String nodeText) {
        return isPrefixItem(nodeText, "BS");
    }

    public static boolean isFTItem(String nodeText) {
        return isPrefixItem(nodeText, "FT");
    }

    public static boolean isSPItem(String nodeText) {
        return isPrefixItem(nodeText, "SP");
    }

    public static boolean isVRItem(String nodeText) {
        return isPrefixItem(nodeText, "VR");
    }

    public static boolean isAcc(String nodeText) {
        return isPrefixItem(nodeText, "AC");
    }

    public static boolean isFunction(String nodeText) {
        return isPrefixItem(nodeText, "FC");
    }

    public static boolean isDataGrade(String nodeText) {
        return isPrefixItem(nodeText, "BR");
    }

    private static boolean isPrefixItem(String nodeText, String prefix) {
        // Four characters is the shortest shape that can pass, a prefix, an opening bracket and a
        // closing bracket, so "SL[]" with an empty name is accepted; the prefix compare ignores
        // case, so "sl[x]" matches.
        if (nodeText == null || nodeText.length() < 4 || !nodeText.regionMatches(true, 0, prefix, 0, 2)) {
            return false;
        }
        char left = nodeText.charAt(2);
        char right = nodeText.charAt(nodeText.length() - 1);
        // Only the third and last characters are checked, so mixed brackets such as "SL[x】" pass,
        // and "BS[a].[b]" passes because it ends in "]".
        return (left == '[' || left == '【') && (right == ']' || right == '】');
    }

    /**
     * 给支持项目赋值：SP[x] 后紧跟 "="。
     */
    public static boolean isSPAssignmentKey(String nodeText, String nextNodeText) {
        // The next token must equal the "=" alias exactly; a full-width or padded "=" does not
        // count.
        return isSPItem(nodeText) && OperatorEnum.EQUAL.getAlias().equals(nextNodeText);
    }

    /**
     * 给临时变量赋值：VR[x] 后紧跟 "="，且前面不是运算符或数据类型关键字（那是比较或变量定义）。
     */
    public static boolean isVRAssignmentKey(String nodeText, String nextNodeText, String preNodeText) {
        if (!isVRItem(nodeText) || !OperatorEnum.EQUAL.getAlias().equals(nextNodeText)) {
            return false;
        }
        // With no previous token the VR item starts the statement, so it is an assignment; a
        // previous "(", ">" or "AND" makes it part of an expression, and NUM, TEXT or DATE makes
        // it a declaration, both returning false.
        return preNodeText == null || preNodeText.isEmpty()
            || !isOperation(preNodeText) && !isTempVariableDataType(preNodeText);
    }

    /**
     * 双引号（或中文引号）括起的字符串。
     */
    public static boolean isString(String nodeText) {
        if (nodeText == null || nodeText.length() < 2) {
            return false;
        }
        char first = nodeText.charAt(0);
        char last = nodeText.charAt(nodeText.length() - 1);
        // Opening and closing quotes are checked independently, so "“abc\"" passes; "\"\"" (two
        // characters) is accepted as an empty string, while a lone quote fails the length check.
        return (first == '"' || first == '“') && (last == '"' || last == '”');
    }

    /**
     * 十进制数字，如 12、-3.5、.5；不接受指数写法。
     */
    public static boolean isNumber(String nodeText) {
        return nodeText != null && NUMBER_PATTERN.matcher(nodeText).matches();
    }

    /**
     * 运算符、括号、逗号（含全角）以及 AND、OR、LIKE。
     */
    public static boolean isOperation(String nodeText) {
        // Upper-casing lets "and" or "Or" match their upper-case aliases; symbols are unaffected
        // by the case change.
        return nodeText != null && OPERATOR_MAP.containsKey(nodeText.toUpperCase());
    }

    /**
     * 运算符表达式的运算符；全角括号与逗号给半角的运算符，不是运算符时给 null。
     */
    public static OperatorEnum getOperatorEnum(OperatorExpression expression) {
        // The expression and its operation node must be non-null; only the node text may be null.
        String nodeText = expression.getOperation().getNodeText();
        return nodeText == null ? null : OPERATOR_MAP.get(nodeText.toUpperCase());
    }

    /**
     * 比较两个运算符的优先级：前者高为正，相同为 0，前者低为负。
     */
    public static int compareOperatorPriority(OperatorExpression first, OperatorExpression second) {
        // Only the sign matters: Integer.compare gives -1, 0 or 1, not the difference of the
        // priorities.
        return Integer.compare(getPriority(first), getPriority(second));
    }

    private static int getPriority(OperatorExpression expression) {
        OperatorEnum operator = getOperatorEnum(expression);
        // Non-operator text gets priority 0, so it compares below any operator whose priority is
        // positive.
        return operator == null ? 0 : operator.getPriority();
    }

    /**
     * 中括号里的名称：SL[基本工资] 给 "基本工资"；没有中括号时原样给回。
     */
    public static String subStringNodetext(String nodeText) {
        if (nodeText == null) {
            return null;
        }
        // Takes the first opening bracket of either width and the last closing bracket, so
        // "BS[a].[b]" yields "a].[b", the text between the outermost brackets.
        int start = indexOfAny(nodeText, '[', '【');
        int end = Math.max(nodeText.lastIndexOf(']'), nodeText.lastIndexOf('】'));
        // Covers no opening bracket and a closing bracket that comes before it, as in "]x[";
        // "SL[]" passes this check and yields "".
        if (start < 0 || end <= start) {
            return nodeText;
        }
        return nodeText.substring(start + 1, end);
    }

    private static int indexOfAny(String text, char first, char second) {
        int firstIndex = text.indexOf(first);
        int secondIndex = text.indexOf(second);
        // Returns -1 only when neither character occurs; otherwise the earlier of the positions
        // found.
        if (firstIndex < 0) {
            return secondIndex;
        }
        return secondIndex < 0 ? firstIndex : Math.min(firstIndex, secondIndex);
    }

    /**
     * 表达式所在的公式节点，用于报错时给出行列与原文。计算表达式给第一个参数的节点，条件给关键字节点，编译结果给
     * 它来源的节点；来源不明的编译结果给一个以其原文（或代码）为文本的节点。
     */
    public static OriginalNode getExpressionNode(Expression expression) {
        // Each branch returns the token the expression keeps; the first matching instanceof
        // decides, so the order of the checks matters if one class extends another.
        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getOperation();
        } else if (expression instanceof ItemExpression) {
            return ((ItemExpression) expression).getItem();
        } else if (expression instanceof AssExpression) {
            return ((AssExpression) expression).getItem();
        } else if (expression instanceof FunExpression) {
            return ((FunExpression) expression).getFunction();
        } else if (expression instanceof DataGradeExpression) {
            return ((DataGradeExpression) expression).getDataGrade();
        } else if (expression instanceof StrExpression) {
            return ((StrExpression) expression).getValue();
        } else if (expression instanceof NumExpression) {
            return ((NumExpression) expression).getValue();
        } else if (expression instanceof NullExpression) {
            return ((NullExpression) expression).getValue();
        } else if (expression instanceof DateExpression) {
            return ((DateExpression) expression).getValue();
        } else if (expression instanceof ExitExpression) {
            return ((ExitExpression) expression).getValue();
        } else if (expression instanceof ConditionExpression) {
            return ((ConditionExpression) expression).getCondition();
        } else if (expression instanceof CalExpression && !((CalExpression) expression).getParameter().isEmpty()) {
            return getExpressionNode(((CalExpression) expression).getParameter().get(0));
        } else if (expression instanceof ResultExpression) {
            ResultExpression result = (ResultExpression) expression;
            // The original expression is preferred so errors point at real source text and
            // position.
            if (result.getOriginalExp() != null) {
                return getExpressionNode(result.getOriginalExp());
            }
            // The synthetic node carries only text, taken from the value, or the code when the
            // value is null; it has no position.
            OriginalNode node = new OriginalNode();
            node.setNodeText(result.getValue() == null ? result.getCode() : result.getValue());
            return node;
        }
        // Reached for any expression type not listed above.
        throw new IllegalArgumentException("No formula node for " + expression);
    }
}
