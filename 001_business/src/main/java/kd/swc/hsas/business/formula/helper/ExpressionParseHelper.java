/*
 * Turns a parsed salary formula expression into generated source text plus a result data type, and
 * throws KDBizException with a 1-based line and column when a formula is malformed or its types
 * clash. compile() dispatches on the expression subtype. A calculation is first rewritten into
 * postfix order by getCalStack, with functions and data grades compiled along the way. It is then
 * folded on a stack by compile(CalExpression), which sends each binary operator to a type-checking
 * builder. Two fields are shared by every call: formula, which supplies the owning item code for
 * salary item reads, and conditionNode, which decides whether "=" means assignment or comparison.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.expression.vo.FunExpression;
import kd.swc.hsas.common.formula.expression.vo.ItemExpression;
import kd.swc.hsas.common.formula.expression.vo.NullExpression;
import kd.swc.hsas.common.formula.expression.vo.NumExpression;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.expression.vo.ResultExpression;
import kd.swc.hsas.common.formula.expression.vo.SpecialExpression;
import kd.swc.hsas.common.formula.expression.vo.StrExpression;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬公式表达式解析编译对象
 */
public class ExpressionParseHelper {
    /**
     * Read only by getItemResultExpression, which takes from it the owning code passed as the
     * third argument of every getFieldValueAs* call.
     */
    private FormulaInfo formula;
    /**
     * Root expression compiled by the no-argument compile(); the overloads that take an argument
     * ignore it.
     */
    private Expression expression;
    /**
     * May be null. When it is null, or when its text is neither IF nor ELSEIF, an "=" compiles to
     * an assignment. It also supplies the error position when a calculation does not reduce to a
     * single result.
     */
    private OriginalNode conditionNode;//当前分析的表达式所属的关键字对象：IF、ELSEIF

    /**
     * Only stores the three references; no parsing or checking happens until compile is called.
     */
    public ExpressionParseHelper(FormulaInfo formula, Expression expression,
                                 OriginalNode conditionNode) {
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
    }

    /**
     * May return null when the root is of a subtype that the dispatching overload does not handle.
     */
    public ResultExpression compile() throws KDBizException {
        return compile(this.expression);
    }

    /**
     * A ResultExpression is returned as it is, so compiling an already compiled node again is
     * harmless. The stack evaluator relies on this because its stack mixes raw operands and
     * finished results. Any other subtype, such as OperatorExpression or SpecialExpression, yields
     * null.
     */
    public ResultExpression compile(Expression expression) throws KDBizException {
        if (expression instanceof CalExpression) {
            return compile((CalExpression) expression);
        }
        if (expression instanceof FunExpression) {
            return compile((FunExpression) expression);
        }
        if (expression instanceof ItemExpression) {
            return compile((ItemExpression) expression);
        }
        if (expression instanceof StrExpression) {
            return compile((StrExpression) expression);
        }
        if (expression instanceof NumExpression) {
            return compile((NumExpression) expression);
        }
        if (expression instanceof AssExpression) {
            return compile((AssExpression) expression);
        }
        if (expression instanceof ResultExpression) {
            return (ResultExpression) expression;
        }
        // 数据分级表达式
        if (expression instanceof DataGradeExpression) {
            return compile((DataGradeExpression) expression);
        }
        if (expression instanceof NullExpression) {
            return compile((NullExpression) expression);
        }
        return null;
    }

    /**
     * The chosen text goes unchanged into both the display value and the generated code, so any
     * quoting the generated code needs must already be part of the node text.
     */
    private ResultExpression compile(StrExpression strExpression) {
        OriginalNode node = strExpression.getValue();
        // 优先使用格式化后的节点文本
        String value = node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText();
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, value, DataTypeEnum.STRING);
    }

    private ResultExpression compile(NullExpression nullExpression) {
        // The display keeps the source text as written, while the code is always the literal null.
        // The NULL type is accepted later only by "=" and "!=".
        String value = nullExpression.getValue().getNodeText();
        return new ResultExpression(ExpressionNodeTypeEnum.NULL, value, "null",
                DataTypeEnum.NULL);
    }

    /**
     * Numeric text is wrapped as a quoted BigDecimal constructor argument, e.g. 12.5 becomes new
     * BigDecimal("12.5"). Text that FormulaUtils.isNumber rejects is placed unquoted, so new
     * BigDecimal(x) takes whatever x denotes in the generated code.
     */
    private ResultExpression compile(NumExpression numExpression) {
        String value = numExpression.getValue().getNodeText();
        String code = null;
        if (FormulaUtils.isNumber(value)) {
            code = String.format("new BigDecimal(\"%s\")", value);
        } else {
            code = String.format("new BigDecimal(%s)", value);
        }
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, value, code, DataTypeEnum.NUMBERIC);
    }

    /**
     * 变量赋值表达式解析编译
     *
     * @param assExpression
     * @return
     */
    private ResultExpression compile(AssExpression assExpression) {
        // The target code is its uniquecode with four spaces in front, and the type comes from the
        // datatype entry. The AssExpression itself is passed along so that an assignment built
        // later in getEqualOrUnEqualResultExpression can carry it through getOriginalExp. The
        // display value is left null.
        Map<String, Object> value = assExpression.getItemInfoMap();
        String uniqueCode = MapUtils.getString(value, "uniquecode");
        DataTypeEnum dataType = DataTypeEnum.getDataType(MapUtils.getString(value, "datatype"));
        // For an assignment "U = 1" the generated line becomes "    U = new BigDecimal("1")", and
        // the four spaces here become its indentation.
        String code = "    " + uniqueCode;
        return new ResultExpression(assExpression.getType(), null, code, dataType, assExpression);
    }

    /**
     * The item type code selects how the value is read in generated code. Any code other than the
     * four listed, including null, is treated as a salary item field read.
     */
    public ResultExpression compile(ItemExpression itemExpression) {
        // 根据项目类型生成不同的取值代码
        ResultExpression itemResultExpression = null;
        if ("SL".equals(itemExpression.getItemType())) {
            itemResultExpression = getSlItemResultExpression(itemExpression);
        } else if ("SP".equals(itemExpression.getItemType())
                || "VR".equals(itemExpression.getItemType())) {
            itemResultExpression = getSpOrVrItemResultExpression(itemExpression);
        } else if ("AC".equals(itemExpression.getItemType())) {
            itemResultExpression = getAccResultExpression(itemExpression);
        } else {//薪酬项目
            itemResultExpression = getItemResultExpression(itemExpression);
        }
        return itemResultExpression;
    }

    /**
     * 系统变量和全局变量结果表达式
     *
     * @param itemExpression
     * @return
     */
    private ResultExpression getSpOrVrItemResultExpression(ItemExpression itemExpression) {
        // The generated code is the bare uniquecode used as an identifier, with no accessor call,
        // and the type comes from the datatype entry.
        Map<String, Object> itemInfoMap = itemExpression.getItemInfoMap();
        DataTypeEnum dataType = DataTypeEnum.getDataType((String) itemInfoMap.get("datatype"));
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, null, (String) itemInfoMap.get("uniquecode"),
                dataType);
    }

    /**
     * Always reads through getAccValueAsBigDecimal, whatever datatype says, yet reports the type
     * from datatype. For uniquecode U the code is getAccValueAsBigDecimal("U").
     */
    private ResultExpression getAccResultExpression(ItemExpression itemExpression) {
        Map<String, Object> itemInfoMap = itemExpression.getItemInfoMap();
        DataTypeEnum dataType = DataTypeEnum.getDataType((String) itemInfoMap.get("datatype"));
        String uniqueCode = (String) itemInfoMap.get("uniquecode");
        String itemCode = String.format("getAccValueAsBigDecimal(\"%s\")", uniqueCode);
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, null, itemCode, dataType);
    }

    /**
     * 薪酬项目表达式
     *
     * @param itemExpression
     * @return
     */
    private ResultExpression getItemResultExpression(ItemExpression itemExpression) {
        // Builds a field read that names both the referenced item and the item whose formula is
        // being compiled. The accessor is chosen by the referenced item's data type.
        Map<String, Object> itemInfoMap = itemExpression.getItemInfoMap();
        String itemUniqueCode = null;
        // For a prorate item formula the formula's own id stands in as the owning code; otherwise
        // the owning salary item's uniquecode is used.
        if (formula.isProrateItemFormula()) {
            itemUniqueCode = formula.getId();
        } else {
            itemUniqueCode = formula.getSalaryItem().getUniquecode();
        }// 取被计算公式的薪酬项目（所属薪酬项目）

        OriginalNode node = itemExpression.getItem();
        DataTypeEnum itemType;
        String uniqueCode;
        // 业务数据项目支持
        if (node.isBsPropItemNode()) {// 解析的是业务数据项目，则数据类型从itemInfoMap取，uniqueCode格式进行修改
            String dataTypeId = (String) itemInfoMap.get("datatype");
            // Here datatype holds a numeric id rather than a type code. Long.parseLong throws
            // NumberFormatException if it is missing or not a number.
            itemType = DataTypeEnum.getDataTypeById(Long.parseLong(dataTypeId));
            // Joins the two codes with the literal separator "_@_"; for example B and U give
            // B_@_U. The map key must match "bizItemUiqueCode" exactly as spelled.
            uniqueCode = itemInfoMap.get("bizItemUiqueCode") + "_@_" + itemInfoMap.get("uniquecode");
        } else { // 原有逻辑
            itemType = DataTypeEnum.getDataType((String) itemInfoMap.get("datatype"));
            uniqueCode = (String) itemInfoMap.get("uniquecode");
        }

        String itemCode = null;
        DataTypeEnum dataType = null;
        // NUMBERIC maps to the BigDecimal accessor and DATE to the Date accessor. Every other
        // type, including BOOLEAN or an unrecognised code, falls back to the String accessor and
        // STRING type. For U owned by S the code is getFieldValueAsBigDecimal("U",sectionKey,"S"),
        // where sectionKey is a bare identifier that the generated code must have in scope.
        if (itemType == DataTypeEnum.NUMBERIC) {
            itemCode = String.format("getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\")", uniqueCode, itemUniqueCode);
            dataType = DataTypeEnum.NUMBERIC;
        } else if (itemType == DataTypeEnum.DATE) {
            itemCode = String.format("getFieldValueAsDate(\"%s\",sectionKey,\"%s\")", uniqueCode, itemUniqueCode);
            dataType = DataTypeEnum.DATE;
        } else {
            itemCode = String.format("getFieldValueAsString(\"%s\",sectionKey,\"%s\")", uniqueCode, itemUniqueCode);
            dataType = DataTypeEnum.STRING;
        }
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, null, itemCode, dataType);
    }

    private ResultExpression getSlItemResultExpression(ItemExpression itemExpression) {
        Map<String, Object> itemInfoMap = itemExpression.getItemInfoMap();
        // Unlike the other item kinds, the type is taken from showtype, not datatype, and the
        // generated call passes only the uniquecode, with neither sectionKey nor an owning code.
        DataTypeEnum itemType = DataTypeEnum.getDataType((String) itemInfoMap.get("showtype"));
        String uniqueCode = (String) itemInfoMap.get("uniquecode");
        String itemCode = null;
        DataTypeEnum dataType = null;
        // The same three-way mapping as field reads: NUMBERIC and DATE get typed accessors, and
        // anything else is read as a string.
        if (itemType == DataTypeEnum.NUMBERIC) {
            itemCode = String.format("getResultValueAsBigDecimal(\"%s\")", uniqueCode);
            dataType = DataTypeEnum.NUMBERIC;
        } else if (itemType == DataTypeEnum.DATE) {
            itemCode = String.format("getResultValueAsDate(\"%s\")", uniqueCode);
            dataType = DataTypeEnum.DATE;
        } else {
            itemCode = String.format("getResultValueAsString(\"%s\")", uniqueCode);
            dataType = DataTypeEnum.STRING;
        }
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, null, itemCode, dataType);
    }

    public ResultExpression compile(FunExpression funExpression) throws KDBizException {
        // Produces define(p1,p2,...), where each parameter is compiled recursively and checked by
        // position against the declared entryentity rows. The result type comes from funcdatatype.
        // For define MAX with two numeric literals the code is MAX(new BigDecimal("1"),new
        // BigDecimal("2")).
        OriginalNode funNode = funExpression.getFunction();
        ResultExpression paramResult = null;
        Map<String, Object> funcInfoMap = funExpression.getFuncInfoMap();
        // Rows are matched to actual parameters by index, so the declared list must have at least
        // as many rows as parameters supplied; paramList.get throws IndexOutOfBoundsException
        // otherwise. Only the parameters actually supplied are checked.
        List<Map<String, Object>> paramList = (List) funcInfoMap.get("entryentity");
        int index = 0;
        Map<String, Object> paramMap = null;
        DataTypeEnum paramDataType = null;
        String msg = null;
        StringBuilder funcCode = new StringBuilder();
        funcCode.append(funcInfoMap.get("define"));
        funcCode.append('(');
        for (Expression paramExp : funExpression.getParameter()) {
            // Nested functions, items and calculations inside a parameter are compiled here
            // through the dispatching overload, so type errors in a parameter surface before this
            // function's own check.
            paramResult = compile(paramExp);
            paramMap = paramList.get(index);
            paramDataType = DataTypeEnum.getDataType((String) paramMap.get("paramdatatype"));
            // The comparison is exact enum identity. A NULL literal fails unless the parameter is
            // declared NULL, and a DATE value never satisfies a NUMBERIC parameter.
            if (paramDataType != paramResult.getDataType()) {// 参数类型检查
                msg = ResManager.loadKDString(
                    "第{0}行，第{1}列，函数[{2}]的第{3}个参数不正确，函数[{4}]的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}。",
                    "ExpressionParseHelper_0", "swc-hsas-business", new Object[0]);
                // Line and end column are shifted to 1-based positions, and the function text and
                // 1-based parameter position each fill two placeholders of the message.
                throw new KDBizException(
                    MessageFormat.format(msg, funNode.getLineIndex() + 1, funNode.getEndColumnIndex() + 1,
                        funNode.getNodeText(), index + 1, funNode.getNodeText(), index + 1,
                        FormulaParseUtils.getDataTypeDesc(paramDataType),
                        FormulaParseUtils.getDataTypeDesc(paramResult.getDataType())));
            }
            // The comma goes only between parameters, so a function without parameters yields
            // define().
            if (index == 0) {
                funcCode.append(paramResult.getCode());
            } else {
                funcCode.append(',').append(paramResult.getCode());
            }
            index++;
        }
        funcCode.append(')');
        funNode.setKeyType(ExpressionNodeTypeEnum.FUN);// 参数检查通过后再标记节点类型
        // The same generated call text serves as both the display value and the code.
        ResultExpression resultExp =
            new ResultExpression(ExpressionNodeTypeEnum.RESULT, funcCode.toString(), funcCode.toString(),
                DataTypeEnum.getDataType((String) funcInfoMap.get("funcdatatype")));
        return resultExp;
    }

    /**
     * 数据分级表达式解析
     *
     * @param dmExpression
     * @return
     * @throws KDBizException
     */
    public ResultExpression compile(DataGradeExpression dmExpression) throws KDBizException {
        // Produces getDataGrade<Kind>Result("BR_<gradeNumber>","<resultId>",new Object[] {p1,p2}).
        // The kind and the result type follow resultValType: AMOUNT and DECIMAL give BigDecimal,
        // TEXT gives String, DATE gives Date. Parameters are type checked by position against
        // conditionList.
        OriginalNode dmNode = dmExpression.getDataGrade();
        ResultExpression paramResult = null;
        Map<String, Object> dmInfoMap = dmExpression.getDMInfoMap();
        List<Map<String, Object>> paramList = (List) dmInfoMap.get("conditionList");
        int index = 0;
        Map<String, Object> paramMap = null;
        DataTypeEnum paramDataType = null;
        String msg = null;
        final StringBuilder dmCode = new StringBuilder();
        String resultValType = (String) dmInfoMap.get("resultValType");
        // 根据数据类型选择运行时使用的方法
        if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.AMOUNT.getCode())
            || SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            // 数值、金额类型返回 BigDecimal
            dmCode.append("getDataGradeBigDecimalResult");
        } else if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.TEXT.getCode())) {
            // 文本型数据
            dmCode.append("getDataGradeStringResult");
        } else if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.DATE.getCode())) {
            // 日期型数据
            dmCode.append("getDataGradeDateResult");
        }
        dmCode.append('(');
        // The grade number follows a fixed BR_ prefix, so grade number G1 is emitted as "BR_G1".
        final String gradeNumber = (String) dmInfoMap.get("gradeNumber");
        // 传入 BR_分级编码
        dmCode.append('\"').append("BR").append('_').append(gradeNumber).append('\"');
        dmCode.append(',');
        // 传入结果ID
        String itemId = (String) dmInfoMap.get("id");
        if (itemId.indexOf("_")!=-1) {
            String resultId = itemId.substring(itemId.lastIndexOf("_") + 1);
            Long lResultId = Long.valueOf(resultId);
            dmCode.append('\"').append(lResultId).append('\"');
        }
        dmCode.append(',');
        dmCode.append("new Object[] {");
        // 拼装数据分级维度
        for (Expression paramExp : dmExpression.getParameter()) {
            paramResult = compile(paramExp);
            // Conditions are matched to parameters by index, as in the function case. The expected
            // type is found by turning the condition code into its description with
            // getDatagradeValType and then looking that description up with
            // DataTypeEnum.getDataType.
            paramMap = paramList.get(index);
            final String conditionValType = (String) paramMap.get("conditionValType");
            final String valTypeDesc = getDatagradeValType(conditionValType);
            paramDataType = DataTypeEnum.getDataType(valTypeDesc);
            // 参数类型检查
            if (paramDataType != paramResult.getDataType()) {
                // Uses the same message layout as the function parameter check, under its own
                // resource key.
                msg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的第{3}个参数不正确，数据分级[{4}]的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}。",
                    "ExpressionParseHelper_18", "swc-hsas-business", new Object[0]);
                throw new KDBizException(
                    MessageFormat.format(msg, dmNode.getLineIndex() + 1, dmNode.getEndColumnIndex() + 1,
                        dmNode.getNodeText(), index + 1, dmNode.getNodeText(), index + 1,
                        FormulaParseUtils.getDataTypeDesc(paramDataType),
                        FormulaParseUtils.getDataTypeDesc(paramResult.getDataType())));
            }
            if (index == 0) {
                dmCode.append(paramResult.getCode());
            } else {
                dmCode.append(',').append(paramResult.getCode());
            }
            index++;
        }
        // Closes the Object array first and then the call, so two dimensions give ...,new Object[]
        // {a,b}).
        dmCode.append('}');
        dmCode.append(')');
        // 修改表达式类型
        dmNode.setKeyType(ExpressionNodeTypeEnum.DM);
        // The result type is resolved by the same code-to-description route as the parameter
        // types.
        final String resultvalType = (String) dmInfoMap.get("resultValType");
        final String valTypeDesc = getDatagradeValType(resultvalType);
        final ResultExpression resultExp =
            new ResultExpression(ExpressionNodeTypeEnum.RESULT, dmCode.toString(), dmCode.toString(),
                DataTypeEnum.getDataType(valTypeDesc));
        return resultExp;
    }

    /**
     * Maps a data grade value type code to its description. A null or unrecognised code gives the
     * empty string.
     */
    private String getDatagradeValType(final String code) {
        String valTypeDesc = "";
        if (SWCStringUtils.equals(code, DataGradeValueTypeEnum.TEXT.getCode())) {
            valTypeDesc = DataGradeValueTypeEnum.TEXT.getDesc();
        } else if (SWCStringUtils.equals(code, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            valTypeDesc = DataGradeValueTypeEnum.DECIMAL.getDesc();
        } else if (SWCStringUtils.equals(code, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            valTypeDesc = DataGradeValueTypeEnum.AMOUNT.getDesc();
        } else if (SWCStringUtils.equals(code, DataGradeValueTypeEnum.DATE.getCode())) {
            valTypeDesc = DataGradeValueTypeEnum.DATE.getDesc();
        }
        return valTypeDesc;
    }

    public ResultExpression compile(CalExpression calExpression) throws KDBizException {
        // Postfix evaluation. For a + b * c, getCalStack yields a b c * + in the usual precedence.
        // b and c are folded by * first, then + folds a with that result, giving nested calls such
        // as P(a,M(b,c)), where P and M stand for the operator codes.
        Stack<Expression> calStack = getCalStack(calExpression.getParameter());
        Stack<Expression> resultStack = new Stack<Expression>();
        // 根据逆波兰表达式(后序遍历算法)处理(计算机处理计算表达式最合理的方式，适合机器)
        String errorMsg = null;
        // The stack is read by index from the bottom, which is the order getCalStack pushed in;
        // popping it would reverse the postfix sequence.
        int len = calStack.size();
        for (int i = 0; i < len; i++) {
            Expression exp = calStack.get(i);
            // Literals and null stay raw here and are compiled only when an operator or a
            // parenthesis marker pops them. Functions and data grades already arrive compiled from
            // getCalStack.
            if (exp instanceof StrExpression || exp instanceof NumExpression || exp instanceof ResultExpression
                || exp instanceof NullExpression) {
                resultStack.push(exp);
            } else if (exp instanceof ItemExpression) {
                ResultExpression resultExp = compile((ItemExpression) exp);
                resultStack.push(resultExp);
            } else if (exp instanceof OperatorExpression) {
                pushResultExpressionToStack(resultStack, exp, calExpression);
            } else if (exp instanceof AssExpression) {
                ResultExpression resultExp = compile((AssExpression) exp);
                resultStack.push(resultExp);
            } else if (exp instanceof SpecialExpression) {// 需要自动添加括号的
                // 对表达式的结果再处理一下，主要是自动添加括号
                ResultExpression result = compile(resultStack.pop());
                if (result != null) {
                    // Only the code is wrapped; the display value keeps its text. For a group
                    // whose code is X the code becomes (X).
                    result.setCode(String.format("(%s)", result.getCode()));
                    resultStack.push(result);
                }
            }
        }
        // Only the top of the stack is inspected. A bare literal that no operator or marker
        // compiled is still raw here and is reported as an error.
        Expression express = resultStack.pop();
        if (!(express instanceof ResultExpression)) {
            // Inside an IF or ELSEIF the error points at the keyword. Otherwise it points at the
            // first token and quotes the whole expression text.
            if (conditionNode != null) {
                // 第{0}行，第{1}列，关键字[{2}]后面的表达式维护不正确
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后面的表达式维护不正确。",
                    "ExpressionParseHelper_3", "swc-hsas-business", new Object[0]);
                throw new KDBizException(
                    MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                        conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
            }
            OriginalNode tempNode = FormulaUtils.getExpressionNode(calExpression.getParameter().get(0));
            // 第{0}行，第{1}列，结果表达式[{2}]维护不正确
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式[{2}]维护不正确。",
                "ExpressionParseHelper_8", "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1, tempNode.getStartColumnIndex() + 1,
                    buildErrorParam(calExpression.getParameter())));
        }
        return (ResultExpression) express;
    }

    /**
     * Concatenates the source texts of all tokens with no separator, so tokens a, +, b give a+b.
     */
    private String buildErrorParam(final List<Expression> expressionList) {
        final StringBuilder sb = new StringBuilder();
        OriginalNode tempNode = null;
        for (final Expression temp : expressionList) {
            tempNode = FormulaUtils.getExpressionNode(temp);
            sb.append(tempNode.getNodeText());
        }
        return sb.toString();
    }

    /**
     * Builds an assignment line reading getSPItemValue, where an empty string becomes
     * BigDecimal.ZERO, null or "" depending on the type code. For BIGDECIMAL and U: "
     * U=getSPItemValue("U") == ""? BigDecimal.ZERO:new BigDecimal(getSPItemValue("U"))". The DATE
     * template has one leading space instead of four.
     */
    private String getSPDefineCode(final String type, final String uniqueCode) {
        String typeStr = null;
        if (SWCStringUtils.equals(type, CalDataTypeEnum.BIGDECIMAL.getCode())) {
            typeStr =
                "    {0}=getSPItemValue(\"{1}\") == \"\"? BigDecimal.ZERO:new BigDecimal(getSPItemValue(\"{2}\"))";
        } else if (SWCStringUtils.equals(type, CalDataTypeEnum.DATE.getCode())) {
            typeStr = " {0}=getSPItemValue(\"{1}\") == \"\"? null: parseDate(getSPItemValue(\"{2}\"))";
        } else {
            typeStr = "    {0}=getSPItemValue(\"{1}\")==\"\"?\"\":getSPItemValue(\"{2}\")";
        }
        // All three placeholders receive the same code. The templates contain no single quotes,
        // which MessageFormat would otherwise treat as quoting.
        typeStr = MessageFormat.format(typeStr, uniqueCode, uniqueCode, uniqueCode);
        return typeStr;
    }

    /**
     * 计算表达式的操作符入栈操作
     *
     * @param resultStack
     * @param exp
     * @throws KDBizException
     */
    private void pushResultExpressionToStack(Stack<Expression> resultStack, Expression exp,
                                             CalExpression calExpression) throws KDBizException {
        String errorMsg = null;
        // Every operator is folded as binary, so two operands must be on the stack. A leading or
        // post-comparison sign works only because getCalStack inserts a 0 operand before it.
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum((OperatorExpression) exp);
        OriginalNode operNode = ((OperatorExpression) exp).getOperation();
        // The message depends on the operator. A left parenthesis reaches postfix only when it was
        // never closed and was flushed at the end. && and || need conditions on both sides. For
        // any other operator, "a +" gives postfix a + with one operand, which yields the
        // incomplete-right-side message.
        if (resultStack.size() < 2) {
            // 运算符两侧的表达式缺失，后缀逻辑处理缓存栈元素数量不足
            if (operatorEnum == OperatorEnum.LPARENTHESES) {// 为左括号(
                // 第{0}行，第{1}列，缺少与左括号[{2}]匹配的右括号[{3}]。
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号[{2}]匹配的右括号[{3}]。",
                    "ExpressionParseHelper_19", "swc-hsas-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                    operNode.getStartColumnIndex() + 1, OperatorEnum.LPARENTHESES.getAlias(),
                    OperatorEnum.RPARENTHESES.getAlias()));
            }
            if (operatorEnum == OperatorEnum.AND || operatorEnum == OperatorEnum.OR) {// &&或者||
                // 第{0}行，第{1}列，[{2}]两侧只能是判断表达式
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]两侧只能是判断表达式。",
                    "ExpressionParseHelper_20", "swc-hsas-business", new Object[0]);
                throw new KDBizException(
                    MessageFormat.format(errorMsg, operNode.getLineIndex() + 1, operNode.getStartColumnIndex() + 1,
                        operNode.getNodeText()));
            }
            // 第{0}行，第{1}列，[{2}]右侧表达式不完整
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]右侧表达式不完整。",
                "ExpressionParseHelper_21", "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(errorMsg, operNode.getLineIndex() + 1, operNode.getStartColumnIndex() + 1,
                    operNode.getNodeText()));
        }
        // 支持全角和半角的逗号分隔符
        if (SWCStringUtils.equals(operNode.getNodeText(), OperatorEnum.COMMA.getAlias())
            || "，".equals(operNode.getNodeText())) {// 逗号
            OriginalNode tempNode = FormulaUtils.getExpressionNode(calExpression.getParameter().get(0));
            // 第{0}行，第{1}列，结果表达式[{2}]维护不正确
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式[{2}]维护不正确。",
                "ExpressionParseHelper_8", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
                tempNode.getStartColumnIndex() + 1, buildErrorParam(calExpression.getParameter())));
        } else {// 四则运算或者关系运算
            // 弹出值
            Expression calExp2 = resultStack.pop();
            Expression calExp1 = resultStack.pop();
            String code = null;
            // Turns raw literals and items into results; entries that are already compiled pass
            // through unchanged.
            ResultExpression result1 = compile(calExp1);
            ResultExpression result2 = compile(calExp2);
            // 检查是否包含NULL数据类型
            ResultExpression resultExp = null;
            // Only the right operand is tested for NULL. A NULL on the left is caught instead by
            // each builder's type rules, for example the type mismatch check for "=".
            boolean hasNull = result2.getDataType() == DataTypeEnum.NULL;

            // NULL只能参与等于、不等于运算，其它运算报错
            if (!(operatorEnum == OperatorEnum.EQUAL || operatorEnum == OperatorEnum.UNEQUAL) && hasNull) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能进行=、!=比较。",
                    "ExpressionParseHelper_22", "swc-hsas-business", new Object[0]);
                throw new KDBizException(
                    MessageFormat.format(errorMsg, operNode.getLineIndex() + 1, operNode.getStartColumnIndex() + 1));
            }

            // 根据运算符生成不同的运算结果
            // 四则运算
            if (operatorEnum == OperatorEnum.PLUS || operatorEnum == OperatorEnum.SUBTRACT
                || operatorEnum == OperatorEnum.MULTIPLY || operatorEnum == OperatorEnum.DIVIDE) {
                // 四则运算返回值是计算类型
                resultExp = getCalResultExpression(operatorEnum, operNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.EQUAL || operatorEnum == OperatorEnum.UNEQUAL) {
                // == !=
                resultExp = getEqualOrUnEqualResultExpression(operatorEnum, operNode, result1, result2, hasNull);
            } else if (operatorEnum == OperatorEnum.GT || operatorEnum == OperatorEnum.GTOREQUAL
                || operatorEnum == OperatorEnum.LT || operatorEnum == OperatorEnum.LTOREQUAL) {
                // > < >= <=
                resultExp = getCompareResultExpression(operatorEnum, operNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.AND || operatorEnum == OperatorEnum.OR) {// &&|| 逻辑判断;
                // 生成最终的公式中的结果
                resultExp = getConditionResultExpression(operatorEnum, operNode, result1, result2);
            } else if (operatorEnum == OperatorEnum.LIKE) {
                // LIKE compiles to substring containment, left.indexOf(right) != -1. No wildcard
                // handling takes place in the generated code, and both sides must be STRING, with
                // the left side checked first.
                if (result1.getDataType() != DataTypeEnum.STRING) {
                    // 第{0}行，第{1}列，关键字[LIKE]左边表达式的返回值数据类型为{2}，而[LIKE]左右两边的表达式返回值的数据类型必须是文本。
                    errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，关键字[LIKE]左边表达式的返回值数据类型为{2}，而[LIKE]左右两边的表达式返回值的数据类型必须是文本。",
                        "ExpressionParseHelper_10", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                        operNode.getStartColumnIndex() + 1,
                        FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
                }
                if (result2.getDataType() != DataTypeEnum.STRING) {
                    // 第{0}行，第{1}列，关键字[LIKE]右边表达式的返回值数据类型为{2}，而[LIKE]左右两边的表达式返回值的数据类型必须是文本。
                    errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，关键字[LIKE]右边表达式的返回值数据类型为{2}，而[LIKE]左右两边的表达式返回值的数据类型必须是文本。",
                        "ExpressionParseHelper_11", "swc-hsas-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                        operNode.getStartColumnIndex() + 1,
                        FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
                }
                code = String.format("%s.indexOf(%s) != -1", result1.getCode(), result2.getCode());
                resultExp =
                    new ResultExpression(ExpressionNodeTypeEnum.BOOLEAN, code, code, DataTypeEnum.BOOLEAN);
            }
            resultStack.push(resultExp);
        }
    }

    /**
     * Both operands must be NUMBERIC, and the left one is checked first. The code has
     * function-call form, operatorCode(left,right), so operator precedence is carried by the
     * nesting rather than by infix text.
     */
    private ResultExpression getCalResultExpression(OperatorEnum operatorEnum, OriginalNode operNode,
        ResultExpression result1, ResultExpression result2) throws KDBizException {
        String errorMsg = null;
        DataTypeEnum dataType = null;
        if (result1.getDataType() != DataTypeEnum.NUMBERIC) {
            // 第{0}行，第{1}列，运算符[{2}]左边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值。
            errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，运算符[{2}]左边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值。",
                "ExpressionParseHelper_12", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                operNode.getStartColumnIndex() + 1, operNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
        }
        if (result2.getDataType() != DataTypeEnum.NUMBERIC) {
            // 第{0}行，第{1}列，运算符[{2}]右边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值。
            errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，运算符[{2}]右边表达式返回值的数据类型是{3}，而加、减、乘、除等运算符左右两边表达式返回值的数据类型必须是数值。",
                "ExpressionParseHelper_13", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                operNode.getStartColumnIndex() + 1, operNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
        }
        dataType = DataTypeEnum.NUMBERIC;
        String code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
        return new ResultExpression(ExpressionNodeTypeEnum.RESULT, code, code, dataType);
    }

    /**
     * Both sides must have the same type, except that a NULL right side is accepted with any left
     * type.
     */
    private ResultExpression getEqualOrUnEqualResultExpression(OperatorEnum operatorEnum, OriginalNode operNode,
        ResultExpression result1, ResultExpression result2, boolean hasNull)
        throws KDBizException {
        if (result1.getDataType() != result2.getDataType() && result2.getDataType() != DataTypeEnum.NULL) {
            // 第{0}行，第{1}列，运算符[{2}]左右两边的表达式返回值的数据类型不一致，左边表达式返回值的数据类型为{3}，右边表达式返回值的数据类型为{4}。
            String errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，运算符[{2}]左右两边的表达式返回值的数据类型不一致，左边表达式返回值的数据类型为{3}，右边表达式返回值的数据类型为{4}。",
                "ExpressionParseHelper_14", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                operNode.getStartColumnIndex() + 1, operNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(result1.getDataType()),
                FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
        }
        // = 不在IF/ELSEIF条件中时为赋值，其它情况做比较
        String code = null;
        // "=" is an assignment unless it sits directly under an IF or ELSEIF keyword, matched
        // case-insensitively. With no keyword, a left side "    U" and right side new
        // BigDecimal("1") give "    U = new BigDecimal("1")", typed as the left side and carrying
        // its original expression.
        if (operatorEnum == OperatorEnum.EQUAL && (conditionNode == null
            || !(FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNode.getNodeText())
                || FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNode.getNodeText())))) {
            // 赋值
            code = String.format("%s %s %s", result1.getCode(), "=", result2.getCode());
            return new ResultExpression(ExpressionNodeTypeEnum.ASS, code, code, result1.getDataType(),
                result1.getOriginalExp());
        } else {
            // Numeric comparisons get a third argument, false when the right side is NULL and true
            // otherwise. For a numeric x, x = null inside an IF gives code(x,null,false). Other
            // types get only the two operands.
            if (result1.getDataType() == DataTypeEnum.NUMBERIC) {
                code = String.format("%s(%s,%s,%s)", operatorEnum.getCode(), result1.getCode(),
                    result2.getCode(),
                    hasNull ? Boolean.FALSE.toString() : Boolean.TRUE.toString());
            } else {
                code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            }
            return new ResultExpression(ExpressionNodeTypeEnum.BOOLEAN, code, code, DataTypeEnum.BOOLEAN);
        }
    }

    /**
     * Both sides must be NUMBERIC or both DATE. When they are not, the message blames the right
     * side if the left is NUMBERIC or DATE, and the left side otherwise. DATE > NUMBERIC therefore
     * reports the right side, and STRING > NUMBERIC reports the left side.
     */
    private ResultExpression getCompareResultExpression(OperatorEnum operatorEnum, OriginalNode operNode,
        ResultExpression result1, ResultExpression result2)
        throws KDBizException {
        String code = null;
        String errorMsg = null;
        // 大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期。
        if ((result1.getDataType() == DataTypeEnum.NUMBERIC && result2.getDataType() == DataTypeEnum.NUMBERIC)
            || (result1.getDataType() == DataTypeEnum.DATE && result2.getDataType() == DataTypeEnum.DATE)) {
            code = String.format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());
            return new ResultExpression(ExpressionNodeTypeEnum.BOOLEAN, code, code, DataTypeEnum.BOOLEAN);
        } else if (result1.getDataType() == DataTypeEnum.NUMBERIC || result1.getDataType() == DataTypeEnum.DATE) {
            // 第{0}行，第{1}列，运算符号[{2}]右边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期。
            errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，运算符号[{2}]右边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期。",
                "ExpressionParseHelper_16", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                operNode.getStartColumnIndex() + 1, operNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(result2.getDataType())));
        } else {
            // 第{0}行，第{1}列，运算符号[{2}]左边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期。
            errorMsg = ResManager.loadKDString(
                "第{0}行，第{1}列，运算符号[{2}]左边表达式返回值的数据类型为{3}，不正确，大于、小于、大于等于和小于等于等运算符号左右两边的表达式返回值的数据类型必须是数值或日期。",
                "ExpressionParseHelper_15", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operNode.getLineIndex() + 1,
                operNode.getStartColumnIndex() + 1, operNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(result1.getDataType())));
        }
    }

    /**
     * Both sides must be BOOLEAN, and the left is checked first. The code is plain infix with no
     * spaces or added parentheses, left + operator code + right. Grouping in the output therefore
     * comes only from the markers for parentheses written in the source.
     */
    private ResultExpression getConditionResultExpression(OperatorEnum operatorEnum, OriginalNode operNode,
        ResultExpression result1, ResultExpression result2)
        throws KDBizException {
        String errorMsg = null;
        String code = null;
        if (result1.getDataType() != DataTypeEnum.BOOLEAN) {
            // 第{0}行，第{1}列，条件语句[{2}]左边表达式返回值的数据类型不是逻辑类型。
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]左边表达式返回值的数据类型不是逻辑类型。",
                "ExpressionParseHelper_5", "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(errorMsg, operNode.getLineIndex() + 1, operNode.getStartColumnIndex() + 1,
                    operNode.getNodeText()));
        }
        if (result2.getDataType() != DataTypeEnum.BOOLEAN) {
            // 第{0}行，第{1}列，条件语句[{2}]右边表达式返回值的数据类型不是逻辑类型。
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]右边表达式返回值的数据类型不是逻辑类型。",
                "ExpressionParseHelper_6", "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(errorMsg, operNode.getLineIndex() + 1, operNode.getStartColumnIndex() + 1,
                    operNode.getNodeText()));
        }
        code = String.format("%s%s%s", result1.getCode(), operatorEnum.getCode(), result2.getCode());
        return new ResultExpression(ExpressionNodeTypeEnum.BOOLEAN, code, code, DataTypeEnum.BOOLEAN);
    }

    /**
     * 生成逆波兰式,后缀表达式
     *
     * @param list
     * @return
     * @throws KDBizException
     */
    private Stack<Expression> getCalStack(final List<Expression> list) throws KDBizException {
        // Converts the infix token list to postfix in a shunting-yard style. Operands are output
        // directly, and functions and data grades are compiled and output as results. Parentheses
        // are resolved into a SpecialExpression marker. Operators are ranked in three tiers:
        // arithmetic by FormulaUtils.compareOperatorPriority, then comparisons, then && and ||.
        // The returned Stack is read bottom-first as a list.
        String errorMsg = null;
        OriginalNode nodeTemp = null;
        Stack<Expression> calStack = new Stack<Expression>();
        Stack<Expression> operatorStack = new Stack<Expression>();// 缓存运算符栈
        // Updated for every operator, function, data grade and plain operand, so each call
        // compares two consecutive tokens of that kind.
        Expression previousExp = null;// 为了支持括号内外表达式之间的检查
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Expression expression = list.get(i);
            if (!(expression instanceof StrExpression) && !(expression instanceof NumExpression)
                && !(expression instanceof ItemExpression) && !(expression instanceof AssExpression)
                && !(expression instanceof NullExpression)) {
                if (expression instanceof OperatorExpression) {// 为运算符
                    // The adjacency check runs before the token is handled, so an error points at
                    // the first bad pair.
                    previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                    OperatorExpression operExpression = (OperatorExpression) expression;
                    nodeTemp = operExpression.getOperation();
                    // A left parenthesis always goes onto the operator stack, whatever is on top
                    // of it.
                    if (isLParentheses(expression)) {
                        operatorStack.push(expression);
                    } else if (isRParentheses(expression)) {
                        // 当前为右括号)
                        if (operatorStack.isEmpty()) {
                            // 第{0}行，第{1}列，存在多余的右括号[{2}]。
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]。",
                                "ExpressionParseHelper_2", "swc-hsas-business", new Object[0]);
                            throw new KDBizException(
                                MessageFormat.format(errorMsg, nodeTemp.getLineIndex() + 1,
                                    nodeTemp.getStartColumnIndex() + 1, nodeTemp.getNodeText()));
                        }
                        // Operators are moved to the output until the matching left parenthesis,
                        // which is discarded. For a+b) the stack holds only +; the loop ends with
                        // + popped and the stack empty, and because + is not a left parenthesis
                        // the extra-parenthesis error follows.
                        Expression pop = operatorStack.pop();
                        while (!operatorStack.isEmpty() && !isLParentheses(pop)) {
                            calStack.push(pop);
                            pop = operatorStack.pop();
                        }
                        if (!isLParentheses(pop)) {
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]。",
                                "ExpressionParseHelper_2", "swc-hsas-business", new Object[0]);
                            throw new KDBizException(
                                MessageFormat.format(errorMsg, nodeTemp.getLineIndex() + 1,
                                    nodeTemp.getStartColumnIndex() + 1, nodeTemp.getNodeText()));
                        }
                        // For (a+b)*c the output becomes a b + marker c *, and evaluation gives
                        // M((P(a,b)),c), where P and M stand for the operator codes.
                        calStack.push(new SpecialExpression());// 放入一个特殊值，处理的时候自动添加()
                    } else {
                        // 得到运算符类型
                        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
                        // A sign is made binary by outputting a 0 operand first. This happens only
                        // when the sign is the first token or follows a left parenthesis or a
                        // comparison operator. For (-3) the output is 0 3 - marker, which
                        // evaluates to a parenthesised subtraction from zero.
                        if (operExpression.getOperation().getNodeText().equals(OperatorEnum.SUBTRACT.getAlias())
                            || operExpression.getOperation().getNodeText().equals(OperatorEnum.PLUS.getAlias())) {
                            // 负数或正数支持，先压入0
                            // 条件：当前为减或加，且为第一个表达式，或者前一个表达式为左括号或比较运算符
                            if (i == 0
                                || (list.get(i - 1) instanceof OperatorExpression && (isLParentheses(list.get(i - 1))
                                    || isSpecialOperator((OperatorExpression) list.get(i - 1))))) {
                                // The synthetic 0 reuses the sign's line and start column, so
                                // errors for it point at the sign.
                                OriginalNode thisNode = operExpression.getOperation();
                                OriginalNode zeroNode = new OriginalNode();
                                zeroNode.setLineIndex(thisNode.getLineIndex());
                                zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                                zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                                zeroNode.setNodeText("0");
                                zeroNode.setKeyType(ExpressionNodeTypeEnum.NUM);
                                calStack.push(new NumExpression(zeroNode));
                            }
                        }
                        // 取栈顶的运算符
                        Expression top = getTop(operatorStack);
                        // When the top is null or a left parenthesis, the operator is pushed
                        // directly.
                        if (!isLParentheses(top) && top != null) {
                            // Comparisons move every stacked operator to the output down to a left
                            // parenthesis or an && or ||, which is put back. For a+b>c the + is
                            // output before > is pushed, giving a b + c >, so arithmetic binds
                            // tighter than comparison.
                            if (isBooleanOperator(operatorEnum)) {
                                // 当前为比较运算符，从栈顶一直弹到左括号或&&、||
                                if (!operatorStack.isEmpty()) {
                                    Expression operator = operatorStack.pop();
                                    while (!operatorStack.isEmpty() && !isLParentheses(operator)
                                        && !isAndOrOperator((OperatorExpression) operator)) {
                                        calStack.push(operator);
                                        operator = operatorStack.pop();
                                    }
                                    if (isLParentheses(operator) || isAndOrOperator((OperatorExpression) operator)) {
                                        operatorStack.push(operator);
                                    } else {
                                        calStack.push(operator);
                                    }
                                }
                                operatorStack.push(expression);
                            } else if (isAndOrOperator(operExpression)) {
                                // 当前为&&或者||
                                if (!operatorStack.isEmpty()) {
                                    Expression operator = operatorStack.pop();
                                    while (!operatorStack.isEmpty() && !isLParentheses(operator)) {
                                        calStack.push(operator);
                                        operator = operatorStack.pop();
                                    }
                                    if (isLParentheses(operator)) {
                                        operatorStack.push(operator);
                                    } else {
                                        calStack.push(operator);
                                    }
                                }
                                operatorStack.push(expression);
                            } else {
                                // For the remaining operators, every operator above the nearest
                                // left parenthesis with equal or higher priority is moved to the
                                // output first, so operators of equal priority apply left to right.
                                while (top != null && !isLParentheses(top) && FormulaUtils.compareOperatorPriority(
                                    (OperatorExpression) top, (OperatorExpression) expression) >= 0) {// 优先级大于等于当前运算符，直接放到前面
                                    calStack.push(operatorStack.pop());
                                    top = getTop(operatorStack);
                                }
                                operatorStack.push(expression);// 进栈
                            }
                        } else {
                            operatorStack.push(expression);// 直接进栈,就是栈顶为左括号的情况，最后匹配左右括号的时候排除
                        }
                    }
                } else if (expression instanceof FunExpression) {// 为函数
                    // The function is compiled with this helper's own formula and conditionNode,
                    // and its result is treated as a single operand.
                    previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                    FunExpression funExp = (FunExpression) expression;
                    ResultExpression resultExp = compile(funExp);
                    calStack.push(resultExp);// 编译之后放入
                } else if (expression instanceof DataGradeExpression) {// 为数据分级表达式
                    previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                    DataGradeExpression funExp = (DataGradeExpression) expression;
                    ResultExpression resultExp = compile(funExp);
                    calStack.push(resultExp);// 编译之后放入
                }
            } else {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                calStack.push(expression);// 直接放入
            }
        }

        // Remaining operators are flushed in stack order. An unclosed left parenthesis ends up in
        // the output here and is rejected when the evaluator reaches it with fewer than two
        // operands.
        while (!operatorStack.isEmpty()) {
            Expression pop = operatorStack.pop();
            calStack.push(pop);
        }
        return calStack;
    }

    /**
     * Checks the operator's enum value as resolved by FormulaUtils, whereas isSpecialOperator
     * checks the same six comparisons by their exact alias text.
     */
    private boolean isBooleanOperator(OperatorEnum operatorEnum) {
        boolean flag = false;
        if (operatorEnum == OperatorEnum.EQUAL || operatorEnum == OperatorEnum.UNEQUAL
            || operatorEnum == OperatorEnum.GT || operatorEnum == OperatorEnum.LT
            || operatorEnum == OperatorEnum.GTOREQUAL || operatorEnum == OperatorEnum.LTOREQUAL) {
            flag = true;
        }
        return flag;
    }

    private boolean isAndOrOperator(OperatorExpression operExpression) {
        boolean flag = false;
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
        if (operatorEnum == OperatorEnum.AND || operatorEnum == OperatorEnum.OR) {
            flag = true;
        }
        return flag;
    }

    /**
     * 检查两个有括号的表达式之间是否存在运算符了
     *
     * @param previousExp
     * @param currentExp
     * @return
     * @throws KDBizException
     */
    private Expression checkTwoParenthesesHaveOperator(Expression previousExp, Expression currentExp)
        throws KDBizException {
        // With no previous token, the current one is accepted. The return value becomes the next
        // previousExp.
        if (previousExp == null) {
            return currentExp;
        }
        String msg = null;
        // Four adjacency rules are enforced in turn. )( is rejected with key 4, ")" followed by an
        // operand or function with key 7, an operand or function followed by "(" with key 7, and
        // an empty () with key 17. For example, (a)(b), (a)b, a(b) and () are each rejected.
        if (isRParentheses(previousExp) && isLParentheses(currentExp)) {
            OperatorExpression previous = (OperatorExpression) previousExp;
            OperatorExpression current = (OperatorExpression) currentExp;
            OriginalNode previousNode = previous.getOperation();
            OriginalNode currentNode = current.getOperation();
            // 第{0}行，第{1}列，右括号[{2}]与第{3}行第{4}列的左括号[{5}]之间没有操作符，需要通过运算符连接。
            msg = ResManager.loadKDString("第{0}行，第{1}列，右括号[{2}]与第{3}行第{4}列的左括号[{5}]之间没有操作符，需要通过运算符连接。",
                "ExpressionParseHelper_4", "swc-hsas-business", new Object[0]);
            throw new KDBizException(
                MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1,
                    currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        }

        if (isRParentheses(previousExp) && !(currentExp instanceof OperatorExpression)) {
            // 第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。
            msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。",
                "ExpressionParseHelper_7", "swc-hsas-business", new Object[0]);
            OriginalNode currentNode = FormulaUtils.getExpressionNode(currentExp);
            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode previousNode = opExp.getOperation();
            throw new KDBizException(
                MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1,
                    currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        }

        // Any non-operator before a left parenthesis is rejected here, including a compiled
        // function or data grade.
        if (isLParentheses(currentExp) && !(previousExp instanceof OperatorExpression)) {
            // 第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。
            msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。",
                "ExpressionParseHelper_7", "swc-hsas-business", new Object[0]);
            OriginalNode previousNode = FormulaUtils.getExpressionNode(previousExp);
            OperatorExpression opExp = (OperatorExpression) currentExp;
            OriginalNode currentNode = opExp.getOperation();
            throw new KDBizException(
                MessageFormat.format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1,
                    currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        }

        if (isLParentheses(previousExp) && isRParentheses(currentExp)) {
            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode node = opExp.getOperation();
            // 第{0}行，第{1}列，括号内必须维护值。
            msg = ResManager.loadKDString("第{0}行，第{1}列，括号内必须维护值。",
                "ExpressionParseHelper_17", "swc-hsas-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1));
        }
        return currentExp;
    }

    /**
     * Accepts both the ASCII alias and the full-width left parenthesis.
     */
    private boolean isLParentheses(Expression expression) {
        if (expression instanceof OperatorExpression) {
            OperatorExpression tempExp = (OperatorExpression) expression;
            OriginalNode operatorNode = tempExp.getOperation();
            if (OperatorEnum.LPARENTHESES.getAlias().equals(operatorNode.getNodeText())
                // 支持英文括号和中文括号
                || "（".equals(operatorNode.getNodeText())) {// 如果是左括号
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts both the ASCII alias and the full-width right parenthesis, mirroring isLParentheses.
     */
    private boolean isRParentheses(Expression expression) {
        if (expression instanceof OperatorExpression) {
            OperatorExpression tempExp = (OperatorExpression) expression;
            OriginalNode operatorNode = tempExp.getOperation();
            if (OperatorEnum.RPARENTHESES.getAlias().equals(operatorNode.getNodeText())
                || "）".equals(operatorNode.getNodeText())) {// 如果是右括号
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否特殊的操作符，负数
     *
     * @param expression
     * @return
     */
    private boolean isSpecialOperator(OperatorExpression expression) {
        // Used only to decide whether a following + or - is a sign. The node text must equal a
        // comparison alias exactly.
        OriginalNode node = expression.getOperation();
        if (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias())
            || SWCStringUtils.equals(node.getNodeText(), OperatorEnum.UNEQUAL.getAlias())
            || SWCStringUtils.equals(node.getNodeText(), OperatorEnum.GT.getAlias())
            || SWCStringUtils.equals(node.getNodeText(), OperatorEnum.LT.getAlias())
            || SWCStringUtils.equals(node.getNodeText(), OperatorEnum.GTOREQUAL.getAlias())
            || SWCStringUtils.equals(node.getNodeText(), OperatorEnum.LTOREQUAL.getAlias())) {
            return true;
        }
        return false;
    }

    private Expression getTop(Stack<Expression> stack) {
        // Returns null instead of throwing EmptyStackException; getCalStack treats null as "push
        // the operator directly".
        if (stack.isEmpty()) {
            return null;
        }
        // Stack extends Vector, so the last index is the top; this reads it without removing it.
        int top = stack.size() - 1;
        return stack.get(top);
    }

}
