/*
 * Parses a tokenised payroll formula carried by a FormulaInfo, checks its syntax and item
 * references, and renders it as executable script text that is stored back on the same
 * FormulaInfo. parse runs four phases in order: it drops comment tokens, groups the rest by
 * IF/THEN/ELSEIF/ELSE/ENDIF into ConditionExpression segments (a nested segment is replaced by a
 * placeholder token in its parent), checks keyword order and where EXIT and NULL may appear, and
 * then generates code. Code generation turns each segment into Expression objects through
 * transferExp and getExpression, compiles them with ExpressionParseHelper, and wraps the result in
 * a loop over item sections. Along the way every token gets a uniqueKey, and every referenced item
 * code is registered on the FormulaInfo. The spAndVrItemInfoMap field carries support-item and
 * variable data types from token parsing to the declarations emitted at the end; it is never
 * cleared, so one instance keeps its entries across parse calls.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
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
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 公式解析帮助类。
 *
 */
public class FormulaParseHelper {

	/**
	 * Separator appended after each generated statement in the script text.
	 */
	private static final char NEWLINE = '\n';
	/**
	 * Keys of the two-entry map that getParamExp returns: the parsed argument under
	 * EXPRESSIONFLAG, and under ENDINDEX the index of the argument's last token.
	 */
	private static final String ENDINDEX = "endIndex";
	private static final String EXPRESSIONFLAG = "expression";
	/**
	 * Prefix of synthetic tokens that stand in for nested condition segments inside a parent
	 * segment. The suffix is the nested segment's position in the parent's child list, so the
	 * first keyword child is CONDITION_EXP_PLACEHOLDER_0.
	 */
	private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";
	/**
	 * Prefix for the codes given to temporary variables. Each code is numbered by how many
	 * variables are already registered, so the first declared variable gets vrItem_0 and the next
	 * vrItem_1.
	 */
	private static final String VRITEM_NAME = "vrItem_";
	/**
	 * Resource project passed to ResManager.loadKDString for every localized error message in this
	 * class.
	 */
	private static final String SYSTEMTYPE = "swc-hsas-business";
	/**
	 * Prefix of the result variable name for prorate-item formulas; the full name is this prefix
	 * followed by the formula id.
	 */
	public static final String PRE_VAR_NAME = "formula_";
	/**
	 * Maps support-item and temporary-variable unique codes to their data type text. It is filled
	 * while tokens are parsed and read by addSPItemOrVRItemCode to emit typed declarations. It
	 * lives on the instance and is never cleared, so entries from earlier parse calls on the same
	 * instance remain.
	 */
	private Map<String, String> spAndVrItemInfoMap = new HashMap<>(16);

	/**
	 * 公式解析。
	 *
	 *
	 */
	public FormulaInfo parse(FormulaInfo formula) throws KDBizException {
		// Comment tokens are removed before grouping. A formula that is empty or made only of
		// comments fails at this step.
		List<OriginalNode> nodeList = filterCommentNode(formula.getOriginalNodes());
		// Passing true marks the outermost level, so trailing plain statements are kept and an
		// ENDIF does not end the scan.
		List<ConditionExpression> conditionExpList = getConditionExpressionList(nodeList, true);
		// Keyword structure is checked on the whole segment tree before any code is generated.
		// Structural errors are therefore reported ahead of item, argument and type errors.
		checkCondition(conditionExpList);
		// Generates the script and stores it as the formula's execute code; the same FormulaInfo
		// instance is then returned.
		parseAndBuildExecuteExp(formula, conditionExpList);
		return formula;
	}

	/**
	 * filter commont node
	 *
	 * @param nodeList 结点
	 * @return List<OriginalNode>
	 */
	private List<OriginalNode> filterCommentNode(List<OriginalNode> nodeList) {
		// Comment tokens take their own text as unique key and are left out of the result. All
		// other tokens are copied in their original order.
		List<OriginalNode> list = new ArrayList<>(nodeList.size());
		boolean isAllCommentNode = true;
		for (OriginalNode node : nodeList) {
			if (node.isCommontNode()) {
				node.setUniqueKey(node.getNodeText());
			} else {
				list.add(node);
				isAllCommentNode = false;
			}
		}
		// This flag stays true for an empty input list as well, so an empty formula is rejected
		// with the same message.
		if (isAllCommentNode) {
			throw new KDBizException(
					ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseHelper_16", SYSTEMTYPE, new Object[] {}));
		}
		return list;
	}

	/**
	 * Get condition expression list.
	 *
	 * @param nodeList    the node list
	 * @param isOutermost the is outermost
	 * @return the condition expression list
	 */
	private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodeList, boolean isOutermost) {
		// complex counts the IF blocks opened in this call and not yet closed by ENDIF. A value of
		// 0 means the scan is at the level where this call started.
		int complex = 0;
		// 条件关键字表达式
		List<ConditionExpression> expressionList = new ArrayList<>(10);
		Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
		// The current segment. A null condition means it collects plain statements that are not
		// headed by a keyword.
		ConditionExpression conditionExpression = new ConditionExpression(null);
		// Remembers the last IF seen, used only to place the missing-ENDIF error.
		OriginalNode ifConditionNode = null;
		int index = 0;
		while (index < nodeList.size()) {
			OriginalNode node = nodeList.get(index);
			ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText().toUpperCase());
			if (null != conditionEnum) {
				// 条件关键字写在上一个表达式后
				if (ConditionEnum.ENDIF == conditionEnum) {
					// 如果当前条件表达式输出子表达式不为空，添加到条件表达式集合尾部，如果没有子表达式直接重新调整当前条件表达式
					if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
							&& Objects.isNull(conditionExpression.getCondition())) {
						// A pending plain segment is flushed only when it holds tokens and has no
						// keyword. Keyword segments were already added to the list when they were
						// created, so they are not added again here.
						expressionList.add(conditionExpression);
					}
					// 如果不是最外层表达式，遇到第一个ENDIF结束循环
					if (complex != 0 || isOutermost) {
						// 因为ENDIF是最后一个输出子表达式，所以需要将他标记为一个单独的表达式来保存
						conditionExpression = new ConditionExpression(node);
						conditionExpression.setConditionEnum(conditionEnum);
						expressionList.add(conditionExpression);
						// 为下一次生成条件表达式重新进行调整
						conditionExpression = new ConditionExpression(null);
						complex--;
						index++;
						continue;
					} else {
						break;
					}
				} else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
					if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
							&& Objects.isNull(conditionExpression.getCondition())) {
						expressionList.add(conditionExpression);
					}
					// 非最外层遇到同级的THEN/ELSE时结束
					if (complex != 0 || isOutermost) {
						// 递归生成子表达式
						List<OriginalNode> childNodes = nodeList.stream().skip(index + 1)
								.collect(Collectors.toList());
						// THEN and ELSE own every token up to the next keyword at the same level.
						// The rest of the list is therefore parsed by a recursive non-outermost
						// call, which stops at the first ENDIF, THEN, ELSE or ELSEIF found at its
						// own depth 0.
						conditionExpression = new ConditionExpression(node);
						conditionExpression.setConditionEnum(conditionEnum);
						List<ConditionExpression> childConditions = getConditionExpressionList(childNodes, false);
						// Skips what the recursive call consumed: every statement token of the
						// returned segments and their stored children, plus one per keyword at the
						// returned level, plus one for this THEN or ELSE. Example: for THEN a IF b
						// THEN c ENDIF d followed by ELSE, the child call returns a, IF(b),
						// THEN(c), ENDIF and d. That is 4 tokens plus 3 keywords plus 1, which is
						// 8, so index lands on ELSE.
						index += getExpressionNodesCount(childConditions)
								+ getCurrentConditionExpressionNodesCount(childConditions) + 1;
						// 真正有效的子表达式
						conditionExpression.setChildConditionExpressionList(
								getActualChildAndSetExpressions(conditionExpression, childConditions));
						// The stored segment holds the THEN/ELSE node, its own tokens mixed with
						// placeholder tokens, and only its keyword children. Segments are added in
						// source order, which later code generation relies on.
						expressionList.add(conditionExpression);
						continue;
					} else {
						break;
					}
				} else {
					if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
							&& Objects.isNull(conditionExpression.getCondition())) {
						expressionList.add(conditionExpression);
					}
					// Only IF raises the depth; ELSEIF stays at the current depth.
					if (ConditionEnum.IF == conditionEnum) {
						ifConditionNode = node;
						complex++;
					}
					// 非最外层遇到同级的ELSEIF时结束
					if (ConditionEnum.ELSEIF == conditionEnum && !isOutermost && complex == 0) {
						// Inside a THEN or ELSE body, an ELSEIF at depth 0 belongs to the
						// enclosing IF. It ends the body and is left for the caller.
						break;
					}
					// IF and ELSEIF segments collect the condition tokens that follow, up to the
					// next keyword.
					conditionExpression = new ConditionExpression(node);
					conditionExpression.setConditionEnum(conditionEnum);
					expressionList.add(conditionExpression);
				}
			} else {
				// A non-keyword token joins the current segment, whether that segment is plain or
				// headed by IF or ELSEIF.
				conditionExpression.addExpression(node);
			}
			// 结果关键字表达式
			if (FormulaUtils.isResultKey(node.getNodeText())) {
				// Marks the current segment as producing a result as soon as a RESULT token
				// appears in it.
				conditionExpression.setIsResult(Boolean.TRUE);
			}
			index++;
		}
		// An unclosed IF is reported at the position of the last IF seen in this call, using
		// one-based line and column.
		if (complex != 0 && ifConditionNode != null) {
			String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[IF]缺少与之匹配的[ENDIF]。",
					"FormulaParseHelper_49", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, ifConditionNode.getLineIndex() + 1,
					ifConditionNode.getStartColumnIndex() + 1));
		}
		// Only the outermost call keeps tokens that follow the last keyword. A nested call returns
		// without a trailing plain segment once its tokens run out.
		if (isOutermost && !CollectionUtils.isEmpty(conditionExpression.getExpressions())) {
			expressionList.add(conditionExpression);
		}
		return expressionList;
	}

	/**
	 * Counts every statement token in the segments, descending into the stored child lists. The
	 * caller uses this count to skip what a recursive grouping call consumed. A null or empty list
	 * gives 0.
	 */
	private int getExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		int count = conditionExpressionList.stream()
				.filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressionList()))
				.mapToInt(exp -> getExpressionNodesCount(exp.getChildConditionExpressionList())).sum();
		count += conditionExpressionList.stream().mapToInt(exp -> exp.getExpressions().size()).sum();
		return count;
	}

	/**
	 * Counts the segments at this level that carry a keyword node, one per keyword token. Keywords
	 * inside deeper child lists are not counted here.
	 */
	private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		return (int) conditionExpressionList.stream().filter(exp -> Objects.nonNull(exp.getCondition())).count();
	}

	/**
	 * Moves the tokens of plain children into the parent and puts a numbered placeholder in the
	 * parent for each keyword child. The returned list keeps only the keyword children, so
	 * placeholder N refers to element N of it. Example: children a, IF, THEN, ENDIF, d give parent
	 * tokens a, PH_0, PH_1, PH_2, d, and the child list IF, THEN, ENDIF.
	 */
	private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression parentConditionExp,
			List<ConditionExpression> childConditionExpressions) {
		if (CollectionUtils.isEmpty(childConditionExpressions)) {
			return childConditionExpressions;
		}
		int index = 0;
		for (ConditionExpression childExp : childConditionExpressions) {
			if (Objects.isNull(childExp.getCondition())) {
				childExp.getExpressions().forEach(parentConditionExp::addExpression);
			} else {
				OriginalNode node = new OriginalNode();
				node.setNodeText(CONDITION_EXP_PLACEHOLDER + index);
				parentConditionExp.addExpression(node);
				index++;
			}
		}
		return childConditionExpressions.stream().filter(child -> Objects.nonNull(child.getCondition()))
				.collect(Collectors.toList());
	}

	/**
	 * Get expression list.
	 *
	 * @param conditionExpression the condition expression
	 * @param nodeList            the node list
	 * @param formula             the formula
	 * @return the expression
	 * @throws KDBizException the kd biz exception
	 */
	private List<Expression> getExpression(ConditionExpression conditionExpression, List<OriginalNode> nodeList,
										   FormulaInfo formula) throws KDBizException {
		// Turns one statement's tokens into Expression objects. Tokens gather into runs in
		// expressionList. An assignment target or a variable data type closes the current run, and
		// a placeholder adds its nested segment as a run of its own. Each run finally becomes
		// either a single Expression or a CalExpression over the run, and previousType rejects
		// operands that follow each other directly.
		List<Expression> expList = new ArrayList<>(10);
		List<List<Expression>> expressionLists = new ArrayList<>(10);
		// 用来表达形如 =A*B 这种表达式的数据
		List<Expression> expressionList = new ArrayList<>(10);
		ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
		int index = 0;
		int length = nodeList.size();
		// Holds the class of the last token handled, otherType, assType or operatorType, for the
		// adjacency checks.
		String previousType = null;
		String errorMsg = null;
		Map<String, Object> tempResultMap = null;
		// The most recent variable data-type token. A VR token directly after it is the variable
		// being declared.
		OriginalNode tempDataTypeNode = null;
		while (index < length) {
			OriginalNode node = nodeList.get(index);
			String nextNodeText = null;
			String preNodeText = null;
			// The texts of the neighbouring tokens feed the SP and VR assignment tests, which
			// depend on what comes before and after a token.
			if (index + 1 < length) {
				nextNodeText = nodeList.get(index + 1).getNodeText();
			}
			if (index > 0) {
				preNodeText = nodeList.get(index - 1).getNodeText();
			}
			if (FormulaUtils.isFunction(node.getNodeText())) {
				// Functions are found in the formula's function map under the text returned by
				// subStringNodetext; an unknown function fails with its position.
				tempResultMap = formula.getFcMap().get(FormulaUtils.subStringNodetext(node.getNodeText()));
				if (null == tempResultMap) {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
							"FormulaParseHelper_31", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, FormulaUtils.subStringNodetext(node.getNodeText())));
				}
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				formula.addFcUniqueCode((String) tempResultMap.get("uniquecode"));
				node.setUniqueKey("FC[" + tempResultMap.get("uniquecode") + "]");
				FunExpression expression = new FunExpression(node);
				expression.setFuncInfoMap(tempResultMap);
				// Parses the whole parenthesized argument list and returns the index of the
				// closing parenthesis, so the scan resumes after the complete call.
				int tmpEndIndex = getFunctionExpression(expression, nodeList, index, formula);
				expressionList.add(expression);
				index = tmpEndIndex + 1;
			} else if (FormulaUtils.isExitKey(node.getNodeText())) {
				ExitExpression expression = new ExitExpression(node);
				expressionList.add(expression);
				node.setUniqueKey(FormulaKeyEnum.EXIT.getCode());
				index++;
			} else if (FormulaUtils.isDataGrade(node.getNodeText())) {
				String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
				// The data-grade entry is keyed by the grade name plus the last argument of the
				// call, so the lookup first scans ahead to find that argument. The registered code
				// is BR_ plus the entry's gradeNumber.
				tempResultMap = getDataGradeMap(index, nodeList, formula.getDmMap(), gradeName);
				if (null == tempResultMap) {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
							"FormulaParseHelper_41", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, FormulaUtils.subStringNodetext(node.getNodeText())));
				}
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
				DataGradeExpression expression = new DataGradeExpression(node);
				expression.setDMInfoMap(tempResultMap);
				node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");
				int tmpEndIndex = getDataGradeExpression(expression, nodeList, index, formula,
						gradeName);
				expressionList.add(expression);
				index = tmpEndIndex + 1;
			} else if (FormulaUtils.isSalaryItem(node.getNodeText())) {
				checkItemAndAddItemExpression(node, "SL", formula, expressionList);
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				index++;
			} else if (FormulaUtils.isFTItem(node.getNodeText())) {
				checkItemAndAddItemExpression(node, "FT", formula, expressionList);
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				index++;
			} else if (FormulaUtils.isBSItem(node.getNodeText())) {
				checkItemAndAddItemExpression(node, "BS", formula, expressionList);
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				index++;
			} else if (FormulaUtils.isOutputCondition(conditionEnum)
					&& FormulaUtils.isSPAssignmentKey(node.getNodeText(), nextNodeText)) {
				// An SP assignment target starts a new statement, so the tokens gathered before it
				// become a run of their own. They are copied first because expressionList is
				// cleared and then reused for the assignment.
				if (expressionList.size() > 0) {
					List<Expression> tempExpList = new ArrayList<>(expressionList);
					expressionLists.add(tempExpList);
					expressionList.clear();
				}
				// Passing false builds an AssExpression, the assignment target, rather than a read
				// of the item.
				checkAssItemAndAddAssExpression(node, formula, expressionList, false);
				previousType = checkIsSameExpressType(previousType, "assType", node);
				addSpItemInfoToMap(node, formula);
				index++;
			} else if (FormulaUtils.isSPItem(node.getNodeText())) {
				// A support item in any other position is read as an ItemExpression.
				checkAssItemAndAddAssExpression(node, formula, expressionList, true);
				previousType = checkIsSameExpressType(previousType, "assType", node);
				addSpItemInfoToMap(node, formula);
				index++;
			} else if (FormulaUtils.isAcc(node.getNodeText())) {
				checkItemAndAddItemExpression(node, "AC", formula, expressionList);
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				index++;
			} else if (FormulaUtils.isString(node.getNodeText())) {
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				expressionList.add(new StrExpression(node));
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				index++;
			} else if (FormulaUtils.isOperation(node.getNodeText())) {
				previousType = checkIsSameExpressType(previousType, "operatorType", node);
				expressionList.add(new OperatorExpression(node));
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				index++;
			} else if (FormulaUtils.isNumber(node.getNodeText())) {
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				expressionList.add(new NumExpression(node));
				node.setUniqueKey(node.getNodeText());
				index++;
			} else if (FormulaUtils.isNullKey(node.getNodeText())) {
				previousType = checkIsSameExpressType(previousType, "otherType", node);
				expressionList.add(new NullExpression(node));
				node.setUniqueKey(FormulaKeyEnum.NULL.getCode());
				index++;
			} else if (isChildConditionKey(node.getNodeText())) {
				List<ConditionExpression> childConditionExpressionList = conditionExpression.getChildConditionExpressionList();
				// The number after the placeholder prefix indexes the child list built by
				// getActualChildAndSetExpressions. A number beyond the end of that list fails the
				// parse.
				int tempIndex = Integer.parseInt(node.getNodeText().replace(CONDITION_EXP_PLACEHOLDER, ""));
				if (childConditionExpressionList.size() <= tempIndex) {
					errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。", "FormulaParseHelper_29", SYSTEMTYPE,
							new Object[] {});
					throw new KDBizException(errorMsg);
				}
				List<Expression> childConditionKeyList = new ArrayList<>(1);
				childConditionKeyList.add(childConditionExpressionList.get(tempIndex));
				// The nested segment becomes a one-element run, so it is emitted as-is and is
				// never wrapped in a CalExpression.
				expressionLists.add(childConditionKeyList);
				index++;
			} else if (FormulaUtils.isTempVariableDataType(node.getNodeText())) {
				// Declarations are allowed only in plain segments; inside any keyword segment this
				// call throws.
				checkTempVariable(node, conditionExpression.getConditionEnum());
				if (expressionList.size() > 0) {
					// 转换定义变量之前的表达式集合
					List<Expression> tempVariableExpList = new ArrayList<>();
					tempVariableExpList.addAll(expressionList);
					expressionLists.add(tempVariableExpList);
					// 清除上一次的表达式，需要将定义变量之后的表达式保存到这个集合一起解析
					expressionList.clear();
				}
				// The data-type token produces no expression of its own; it only marks the next VR
				// token as the variable being declared.
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				tempDataTypeNode = node;
				index++;
			} else if (FormulaUtils.isOutputCondition(conditionEnum)
					&& FormulaUtils.isVRAssignmentKey(node.getNodeText(), nextNodeText, preNodeText)) {
				if (expressionList.size() > 0) {
					List<Expression> tempVariableExpList = new ArrayList<>();
					tempVariableExpList.addAll(expressionList);
					expressionLists.add(tempVariableExpList);
					// 清除上一次的表达式，需要将定义变量之后的表达式保存到这个集合一起解析
					expressionList.clear();
				}
				checkVrItemAndAddExpression(node, formula, expressionList, false);
				previousType = checkIsSameExpressType(previousType, "assType", node);
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				index++;
			} else if (FormulaUtils.isVRItem(node.getNodeText())) {
				// Registers the variable when a data-type token is pending and this VR token
				// either starts the statement or directly follows a data-type token.
				checkVrItemAndAddItemData(tempDataTypeNode, node, formula, preNodeText);
				// The VR token becomes an assignment target only when the token just before it is
				// the remembered data-type token; otherwise it is read as an ItemExpression.
				checkVrItemAndAddExpression(node, formula, expressionList,
						tempDataTypeNode == null || nodeList.get(index - 1) != tempDataTypeNode);
				previousType = checkIsSameExpressType(previousType, "assType", node);
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				index++;
			} else {
				// RESULT inside an IF or ELSEIF condition gets its own message; any other
				// unmatched token is reported as an undefined keyword.
				if (!FormulaUtils.isOutputCondition(conditionEnum) && FormulaUtils.isResultKey(node.getNodeText())) {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]位置不对，条件关键字后面不能是结果表达式。",
							"FormulaParseHelper_4", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。",
						"FormulaParseHelper_0", SYSTEMTYPE, new Object[] {});
				throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, node.getNodeText()));
			}
			// Flushes the last run once the scan reaches the end. Runs closed earlier were added
			// when an assignment, a declaration or a placeholder began.
			if (index == length && expressionList.size() > 0) {
				expressionLists.add(expressionList);
			}
		}
		Expression expression = null;
		// A run of one expression is used directly, and a longer run becomes a CalExpression that
		// keeps the run's order. Example: the right side a + 1 is one run of three tokens and
		// gives one CalExpression.
		for (List<Expression> tempExpressionList : expressionLists) {
			if (tempExpressionList.size() == 1) {
				expression = tempExpressionList.get(0);
			} else {
				CalExpression calExp = new CalExpression();
				calExp.setParameter(tempExpressionList);
				expression = calExp;
			}
			expList.add(expression);
		}
		return expList;
	}

	// 条件语句中不能定义变量
	private void checkTempVariable(OriginalNode node, ConditionEnum conditionEnum) {
		// A null condition means a plain segment, where declarations are allowed; any keyword
		// segment throws below.
		if (conditionEnum == null) {
			return;
		}
		String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，定义变量数据类型[{2}]位置不对，不能在条件语句中定义变量，定义变量语句只能放在公式开头。",
				"FormulaParseHelper_50", SYSTEMTYPE, new Object[] {});
		throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
				node.getStartColumnIndex() + 1, node.getNodeText()));
	}

	private void checkVrItemAndAddItemData(OriginalNode tempDataTypeNode, OriginalNode node, FormulaInfo formula,
										   String preNodeText) {
		// Without a pending data-type token there is nothing to declare, so a VR token here is
		// only a use of a variable declared earlier.
		if (tempDataTypeNode == null) {
			return;
		}
		if (SWCStringUtils.isEmpty(preNodeText) || FormulaUtils.isTempVariableDataType(preNodeText)) {
			String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
			// A name already in the variable map is a second declaration and fails with the name
			// and its position.
			if (formula.getVrItemMap().containsKey(nodeText)) {
				String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，临时变量[{2}]重复，同一个公式中定义的变量名称不能相同。",
						"FormulaParseHelper_43", SYSTEMTYPE, new Object[] {});
				throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, nodeText));
			}
			Map<String, Object> vrDataMap = new HashMap<>(3);
			// The code is built from the size of the set before the new code is added, so codes
			// run vrItem_0, vrItem_1 and so on in declaration order.
			String uniqueCode = VRITEM_NAME + formula.getVrUniqueCodeSet().size();
			vrDataMap.put("uniquecode", uniqueCode);
			vrDataMap.put("name", nodeText);
			vrDataMap.put("datatype", tempDataTypeNode.getNodeText());
			formula.addVrUniqueCode(uniqueCode);
			formula.addVRItemDataToMap(nodeText, vrDataMap);
			// Records the declared data type so that addSPItemOrVRItemCode can emit a typed
			// declaration for this code.
			spAndVrItemInfoMap.put(uniqueCode, tempDataTypeNode.getNodeText());
		}
	}

	private void checkVrItemAndAddExpression(OriginalNode node, FormulaInfo formula, List<Expression> expressionList,
											 boolean isResult) {
		// Looks the variable up by its stripped name; an undeclared variable fails. With isResult
		// true the variable is read through an ItemExpression; with false it becomes an
		// AssExpression of type ASS, the assignment target.
		String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
		Map<String, Object> tempResultMap = getResultMapByItemType("VR", formula, nodeText);
		if (null == tempResultMap) {
			throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("VR"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}
		if (isResult) {
			ItemExpression vrExpression = new ItemExpression(node);
			vrExpression.setItemType("VR");
			vrExpression.setItemInfoMap(tempResultMap);
			expressionList.add(vrExpression);
		} else {
			AssExpression assExpression = new AssExpression(ExpressionNodeTypeEnum.ASS, node);
			assExpression.setItemInfoMap(tempResultMap);
			assExpression.setItemType("VR");
			expressionList.add(assExpression);
		}
	}

	private void addSpItemInfoToMap(OriginalNode node, FormulaInfo formula) {
		// Records the support item's data type under its unique code. MapUtils.getString gives
		// null for a missing map or key, and addSPItemOrVRItemCode skips codes that have no type.
		String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
		Map<String, Object> itemInfoMap = formula.getSpItemMap().get(nodeText);
		String uniqueCode = MapUtils.getString(itemInfoMap, "uniquecode");
		String dataTypeStr = MapUtils.getString(itemInfoMap, "datatype");
		spAndVrItemInfoMap.put(uniqueCode, dataTypeStr);
	}

	private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula,
												 List<Expression> expressionList, boolean isResult) throws KDBizException {
		// Checks an SP token and sets its unique key to SP[code]. It is then added either as a
		// read or as an assignment target, and its code goes into the formula's SP set, which
		// later drives the variable declarations.
		String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
		Map<String, Object> tempResultMap = getResultMapByItemType("SP", formula, nodeText);
		if (null == tempResultMap) {
			throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("SP"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}
		node.setUniqueKey("SP[" + tempResultMap.get("uniquecode") + "]");
		if (isResult) {
			ItemExpression spExpression = new ItemExpression(node);
			spExpression.setItemInfoMap(tempResultMap);
			spExpression.setItemType("SP");
			expressionList.add(spExpression);
		} else {
			AssExpression assExpression = new AssExpression(node);
			assExpression.setItemInfoMap(tempResultMap);
			assExpression.setItemType("SP");
			expressionList.add(assExpression);
		}
		addUniqueCodeByItemType(tempResultMap, "SP", formula);
	}

	private void checkItemAndAddItemExpression(OriginalNode node, String itemType, FormulaInfo formula,
											   List<Expression> expressionList) throws KDBizException {
		// Handles SL, FT, BS, AC, SP and VR tokens. A business-property token is split at the dot:
		// the first part names the item, and the second part, with its first and last characters
		// removed, names the property. The pair is then looked up under item name, _@_ and
		// property name.
		String bsPropItemName = null;
		String bsPropName = null;
		String nodeText;
		Map<String, Object> tempResultMap;
		if (node.isBsPropItemNode()) {
			String[] itemArr = node.getNodeText().split("\\.");
			nodeText = FormulaUtils.subStringNodetext(itemArr[0]);
			bsPropName = itemArr[1].substring(1, itemArr[1].length() - 1);
			bsPropItemName = nodeText + "_@_" + bsPropName;
		} else {
			nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
		}
		tempResultMap = getResultMapByItemType(itemType, formula, nodeText);
		if (null == tempResultMap) {
			throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg(itemType), node.getLineIndex() + 1,
					node.getStartColumnIndex() + 1, nodeText));
		}
		if (node.isBsPropItemNode()) {
			// For property tokens the base-item lookup only proves the item exists. The map is
			// then replaced by the property entry, whose bizItemUiqueCode and uniquecode build the
			// unique key and are registered.
			tempResultMap = getResultMapByItemType("bspropitemkey", formula, bsPropItemName);
			if (null == tempResultMap) {
				throw new KDBizException(MessageFormat.format(
						ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]的属性[{3}]不存在。", "FormulaParseHelper_66",
								SYSTEMTYPE, new Object[] {}),
						node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText, bsPropName));
			}
		}
		// A normal formula may not read its own salary item by name; prorate-item formulas are
		// exempt from this rule.
		if (!formula.isProrateItemFormula() && "SL".equals(itemType)
				&& (SWCStringUtils.equals(nodeText, formula.getSalaryItem().getName()))) {
			String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]维护错误，不能使用公式基本信息中的薪酬项目。",
					"FormulaParseHelper_27", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
					node.getStartColumnIndex() + 1, nodeText));
		}
		// VR tokens keep their text as unique key. Other tokens get type[code], and property
		// tokens get type[itemCode], then the full-stop alias, then [propertyCode].
		if ("VR".equalsIgnoreCase(itemType)) {
			node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
		} else {
			if (node.isBsPropItemNode()) {
				node.setUniqueKey(itemType + "[" + tempResultMap.get("bizItemUiqueCode") + "]"
						+ OperatorEnum.FULLSTOP.getAlias() + "[" + tempResultMap.get("uniquecode") + "]");
			} else {
				node.setUniqueKey(itemType + "[" + tempResultMap.get("uniquecode") + "]");
			}
		}
		ItemExpression itemExpression = new ItemExpression(node);
		itemExpression.setItemInfoMap(tempResultMap);
		itemExpression.setItemType(itemType);
		expressionList.add(itemExpression);
		// Property tokens register both the business item code and the property code through the
		// bspropitemkey case.
		if (node.isBsPropItemNode()) {
			addUniqueCodeByItemType(tempResultMap, "bspropitemkey", formula);
		} else {
			addUniqueCodeByItemType(tempResultMap, itemType, formula);
		}
	}

	/**
	 * Returns the not-found message for an item type. Any other type, including bspropitemkey,
	 * gives null, so callers only pass the six listed types.
	 */
	private String getItemIsNotExistMsg(String itemType) {
		String errorMsg = null;
		switch (itemType) {
			case "SL":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]不存在。",
						"FormulaParseHelper_32", SYSTEMTYPE, new Object[] {});
				break;
			case "BS":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]不存在。",
						"FormulaParseHelper_34", SYSTEMTYPE, new Object[] {});
				break;
			case "SP":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，支持项目[{2}]不存在。",
						"FormulaParseHelper_36", SYSTEMTYPE, new Object[] {});
				break;
			case "AC":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，累加器[{2}]不存在。",
						"FormulaParseHelper_54", SYSTEMTYPE, new Object[] {});
				break;
			case "VR":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，临时变量[{2}]未定义。",
						"FormulaParseHelper_40", SYSTEMTYPE, new Object[] {});
				break;
			case "FT":
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，取数项目[{2}]未定义。",
						"FormulaParseHelper_47", SYSTEMTYPE, new Object[] {});
				break;

			default:
				break;
		}
		return errorMsg;
	}

	/**
	 * Adds the entry's uniquecode to the formula's code set for the item type. bspropitemkey adds
	 * both the item code and the property code, while VR and unknown types add nothing.
	 */
	private void addUniqueCodeByItemType(Map<String, Object> resultMap, String itemType, FormulaInfo formula) {
		switch (itemType) {
			case "BS":
				formula.addBsUniqueCode((String) resultMap.get("uniquecode"));
				break;
			case "SL":
				formula.addSlUniqueCode((String) resultMap.get("uniquecode"));
				break;
			case "SP":
				formula.addSpUniqueCode((String) resultMap.get("uniquecode"));
				break;
			case "AC":
				formula.addAcUniqueCode((String) resultMap.get("uniquecode"));
				break;
			case "FT":
				formula.addFtUniqueCode((String) resultMap.get("uniquecode"));
				break;
			case "bspropitemkey":
				formula.addBsUniqueCode((String) resultMap.get("bizItemUiqueCode"));
				formula.addBspUniqueCode((String) resultMap.get("uniquecode"));
				break;
			default:
				break;
		}
	}

	/**
	 * Finds the metadata entry for a stripped item name in the formula map for the given type. An
	 * unknown type or a missing name gives null, which callers turn into a not-found error.
	 */
	private Map<String, Object> getResultMapByItemType(String itemType, FormulaInfo formula, String nodeText) {
		Map<String, Object> resultMap = null;
		switch (itemType) {
			case "SL":
				resultMap = formula.getSlItemMap().get(nodeText);
				break;
			case "BS":
				resultMap = formula.getBsItemMap().get(nodeText);
				break;
			case "SP":
				resultMap = formula.getSpItemMap().get(nodeText);
				break;
			case "AC":
				resultMap = formula.getAcMap().get(nodeText);
				break;
			case "VR":
				resultMap = formula.getVrItemMap().get(nodeText);
				break;
			case "FT":
				resultMap = formula.getFtMap().get(nodeText);
				break;
			case "bspropitemkey":
				resultMap = formula.getBsPropItemMap().get(nodeText);
				break;
			default:
				break;
		}
		return resultMap;
	}

	private String checkIsSameExpressType(String previousType, String currentType, OriginalNode node)
			throws KDBizException {
		// Returns currentType as the new previous type unless two operands of the same class
		// follow each other. otherType after otherType, or assType after assType, throws, while
		// two operators in a row and any change of class pass. Example: a 1 fails at the 1, but a
		// + 1 passes.
		if (previousType == null) {
			return currentType;
		}
		if (!SWCStringUtils.equals(previousType, currentType) || SWCStringUtils.equals("operatorType", previousType)) {
			return currentType;
		}
		String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]维护不正确，项目、函数、字符串、数字、NULL等关键字不能连续出现，中间必须有运算符号、条件关键字。",
				"FormulaParseHelper_14", SYSTEMTYPE, new Object[] {});
		throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
				node.getNodeText()));
	}

	private Map<String, Object> getDataGradeMap(int index, List<OriginalNode> nodes,
												Map<String, Map<String, Object>> dmMap, String gradeName) {
		// Finds the data-grade entry from the call's last argument. It scans forward for the
		// closing parenthesis at depth one whose token two places back is a comma. The token
		// between them is the last argument, and the key is the grade name, an underscore and that
		// token's text. Example: G ( x , v ) stops at the ) with the comma two back, so the key is
		// the grade name plus _v. An empty map, or no such parenthesis, returns null.
		if (CollectionUtils.isEmpty(dmMap)) {
			return null;
		}
		int size = nodes.size();
		OriginalNode resultNode = null;
		int leftParentCount = 0;
		index++;
		while (index < size) {
			OriginalNode currentNode = nodes.get(index);
			if (OperatorEnum.LPARENTHESES.getAlias().equals(currentNode.getNodeText())
					|| OperatorEnum.LPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
				leftParentCount++;
			} else if (OperatorEnum.RPARENTHESES.getAlias().equals(currentNode.getNodeText())
					|| OperatorEnum.RPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
				// index >= 2 protects the look-back, and leftParentCount == 1 limits the match to
				// the call's own closing parenthesis.
				if (index >= 2 && leftParentCount == 1) {
					OriginalNode beforeNode = nodes.get(index - 2);
					if (OperatorEnum.COMMA.getAlias().equals(beforeNode.getNodeText())
							|| OperatorEnum.COMMA_CN.getAlias().equals(beforeNode.getNodeText())) {
						resultNode = nodes.get(index - 1);
						break;
					}
				}
				leftParentCount--;
			}
			index++;
		}
		if (resultNode == null) {
			return null;
		}
		return dmMap.get(gradeName + "_" + resultNode.getNodeText());
	}

	/**
	 * Get function expression.
	 *
	 * @param expression the expression
	 * @param nodes      the node list
	 * @param index      the index
	 * @param formula    the formula
	 * @return the end index of the function expression
	 * @throws KDBizException the kd biz exception
	 */
	private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodes, int index,
									  FormulaInfo formula) throws KDBizException {
		// Requires an opening parenthesis, ASCII or full-width, right after the function token and
		// gives it the ASCII key. The first argument must start right after it and every later one
		// after a comma; getParamExp parses each one and reports where it ended. The loop stops at
		// a closing parenthesis, whose index is returned after the argument count is checked.
		// Example: FC ( 1 , ( 2 + 3 ) ) gives a NumExpression and a five-part CalExpression.
		OriginalNode function = nodes.get(index);
		index++;
		int endIndex = 0;
		String errorMsg = null;
		OriginalNode firstNode = nodes.get(index);
		Map<String, Object> temResultMap = null;
		if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
				&& !"（".equals(firstNode.getNodeText())) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。",
					"FormulaParseHelper_3", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
					firstNode.getStartColumnIndex() + 1, function.getNodeText()));
		} else {
			firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
		}
		// i starts after the opening parenthesis. The loop only visits separators, because
		// getParamExp consumes each argument as a whole.
		int i = index + 1;
		int len = nodes.size();
		while (i < len) {
			OriginalNode node = nodes.get(i);
			if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText()) || "）".equals(node.getNodeText())) {
				node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
				break;
			} else if (OperatorEnum.COMMA.getAlias().equals(node.getNodeText()) || "，".equals(node.getNodeText())) {
				node.setUniqueKey(OperatorEnum.COMMA.getAlias());
				temResultMap = getParamExp(nodes, i + 1, formula, function);
				expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
				endIndex = (int) temResultMap.get(ENDINDEX);
				i = endIndex + 1;
			} else {
				// Only the first argument may begin without a comma before it.
				if (i == index + 1) {
					temResultMap = getParamExp(nodes, i, formula, function);
					expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
					endIndex = (int) temResultMap.get(ENDINDEX);
					i = endIndex + 1;
				} else {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
							"FormulaParseHelper_1", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
							function.getStartColumnIndex() + 1, function.getNodeText(), node.getNodeText()));
				}
			}
		}
		// Running out of tokens without reaching a closing parenthesis is reported as a missing
		// right parenthesis at the function token.
		if (i < len) {
			OriginalNode lastNode = nodes.get(i);
			if (OperatorEnum.RPARENTHESES.getAlias().equals(lastNode.getNodeText()) || "）".equals(lastNode.getNodeText())) {
				endIndex = i;
			} else {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
						"FormulaParseHelper_2", SYSTEMTYPE, new Object[] {});
				throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
						function.getStartColumnIndex() + 1, function.getNodeText()));
			}
		} else {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
					"FormulaParseHelper_2", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
					function.getStartColumnIndex() + 1, function.getNodeText()));
		}
		// The argument count must equal the size of the function's entryentity list, so a function
		// with no declared parameters takes empty parentheses.
		checkFuncParams(expression, formula);
		return endIndex;
	}

	/**
	 * Get data grade expression.
	 *
	 * @param expression the expression
	 * @param nodes      the node list
	 * @param index      the index
	 * @param formula    the formula
	 * @param gradeName  the data grade name
	 * @return the end index of the data grade expression
	 * @throws KDBizException the kd biz exception
	 */
	private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodes, int index,
									   FormulaInfo formula, String gradeName) throws KDBizException {
		// Parses a data-grade call the same way as a function call, with one difference. After a
		// comma, if the next token is a known value of this grade (key: grade name, underscore,
		// token text) and the token after it closes the call, that token becomes the result
		// expression rather than a parameter. The parameters are then checked against the grade's
		// condition count.
		OriginalNode datagrade = nodes.get(index);
		index++;
		int endIndex = 0;
		String errorMsg = null;
		OriginalNode firstNode = nodes.get(index);
		Map<String, Object> temResultMap = null;
		if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
				&& !"（".equals(firstNode.getNodeText())) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少括号。",
					"FormulaParseHelper_42", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
					firstNode.getStartColumnIndex() + 1, datagrade.getNodeText()));
		} else {
			firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
		}
		int i = index + 1;
		int len = nodes.size();
		while (i < len) {
			OriginalNode node = nodes.get(i);
			if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias()) || "）".equals(node.getNodeText())) {
				node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
				break;
			} else if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias()) || "，".equals(node.getNodeText())) {
				node.setUniqueKey(OperatorEnum.COMMA.getAlias());
				OriginalNode nextNode = nodes.get(i + 1);
				String nextNodeText = nextNode.getNodeText();
				OriginalNode rightLessNode = null;
				if (i + 2 < nodes.size()) {
					rightLessNode = nodes.get(i + 2);
				}
				Map<String, Map<String, Object>> allDmInfoMap = formula.getDmMap();
				// Uses the same grade name plus underscore plus token key form as getDataGradeMap.
				Map<String, Object> resultMap = allDmInfoMap.get(gradeName + "_" + nextNodeText);
				if (resultMap != null && resultMap.size() > 0 && null != rightLessNode
						&& (rightLessNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
						|| "）".equals(rightLessNode.getNodeText()))) {
					nextNode.setUniqueKey(nextNode.getNodeText());
					rightLessNode.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
					// The grade's resultValType picks the expression class: TEXT gives a string,
					// AMOUNT or DECIMAL a number, and DATE a date. Any other type leaves the
					// result unset.
					String resultValType = (String) resultMap.get("resultValType");
					if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getCode(), resultValType)) {
						StrExpression strExpression = new StrExpression(nextNode);
						expression.setResult(strExpression);
					} else if (SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getCode(), resultValType)) {
						NumExpression numExpression = new NumExpression(nextNode);
						expression.setResult(numExpression);
					} else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getCode(), resultValType)) {
						NumExpression numExpression = new NumExpression(nextNode);
						expression.setResult(numExpression);
					} else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getCode(), resultValType)) {
						DateExpression dateExpression = new DateExpression(nextNode);
						expression.setResult(dateExpression);
					}
					// Skips the value token so that i lands on the closing parenthesis, which ends
					// the loop on the next pass.
					i = i + 2;
				} else {
					temResultMap = getParamExp(nodes, i + 1, formula, datagrade);
					expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
					endIndex = (int) temResultMap.get(ENDINDEX);
					i = endIndex + 1;
				}
			} else {
				if (i == index + 1) {
					temResultMap = getParamExp(nodes, i, formula, datagrade);
					expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
					endIndex = (int) temResultMap.get(ENDINDEX);
					i = endIndex + 1;
				} else {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
							"FormulaParseHelper_1", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
							datagrade.getStartColumnIndex() + 1, datagrade.getNodeText(), node.getNodeText()));
				}
			}
		}
		if (i < len) {
			OriginalNode lastNode = nodes.get(i);
			if (lastNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
					|| OperatorEnum.RPARENTHESES_CN.getAlias().equals(lastNode.getNodeText())) {
				endIndex = i;
			} else {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
						"FormulaParseHelper_2", SYSTEMTYPE, new Object[] {});
				throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
						datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
			}
		} else {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
					"FormulaParseHelper_2", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
					datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
		}
		// The result value is not a parameter, so only the remaining arguments are compared with
		// the grade's condition count.
		checkDataGradeParams(expression, formula);
		return endIndex;
	}

	/**
	 * Check function params.
	 *
	 * @param expression the expression
	 * @param formula    the formula
	 * @throws KDBizException the kd biz exception
	 */
	private void checkFuncParams(FunExpression expression, FormulaInfo formula) throws KDBizException {
		// Compares the parsed arguments with the function's entryentity list from fcMap. The
		// message shows the expected count before the count actually written.
		OriginalNode funcNode = expression.getFunction();
		List<Expression> parameters = expression.getParameter();
		Map<String, Map<String, Object>> fcMap = formula.getFcMap();
		Map<String, Object> funcMap = fcMap.get(FormulaUtils.subStringNodetext(funcNode.getNodeText()));
		List<Map<String, Object>> paramMap = (List<Map<String, Object>>) funcMap.get("entryentity");
		String errorMsg = null;
		if (parameters.size() != paramMap.size()) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数有{3}个，维护了{4}个，不正确。",
					"FormulaParseHelper_17", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
					funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), paramMap.size(), parameters.size()));
		}
	}

	/**
	 * Check datagrade params.
	 *
	 * @param expression the expression
	 * @param formula    the formula
	 * @throws KDBizException the kd biz exception
	 */
	private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula) throws KDBizException {
		// Compares the parameter count with getDataGradeConditionCount. A grade with no matching
		// entry, or no conditions, expects zero parameters.
		OriginalNode datagradeNode = expression.getDataGrade();
		List<Expression> parameters = expression.getParameter();
		Map<String, Map<String, Object>> dmMap = formula.getDmMap();
		String errorMsg = null;
		int conditionCount = getDataGradeConditionCount(dmMap,
				FormulaUtils.subStringNodetext(datagradeNode.getNodeText()));
		if (parameters.size() != conditionCount) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数有{3}个，维护了{4}个，不正确。",
					"FormulaParseHelper_46", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, datagradeNode.getLineIndex() + 1,
					datagradeNode.getStartColumnIndex() + 1, datagradeNode.getNodeText(), conditionCount,
					parameters.size()));
		}
	}

	private int getDataGradeConditionCount(Map<String, Map<String, Object>> dmMap, String nodeName) {
		// Returns the conditionList size of the first entry whose gradeName matches. Entries with
		// a missing or empty list are passed over, and the search goes on.
		for (Map.Entry<String, Map<String, Object>> entry : dmMap.entrySet()) {
			Map<String, Object> resultMap = entry.getValue();
			String gradeName = (String) resultMap.get("gradeName");
			if (SWCStringUtils.equals(nodeName, gradeName)) {
				List<Map<String, Object>> conditionList = (List<Map<String, Object>>) resultMap
						.get("conditionList");
				if (conditionList != null && conditionList.size() > 0) {
					return conditionList.size();
				}
			}
		}
		return 0;
	}

	/**
	 * Get param expression.
	 *
	 * @param nodes    the node list
	 * @param index    the index
	 * @param formula  the formula
	 * @param function the function
	 * @return the expression and its end index
	 * @throws KDBizException the kd biz exception
	 */
	private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index, FormulaInfo formula,
											OriginalNode function) throws KDBizException {
		// Parses one argument, starting at index, up to a closing parenthesis or comma at the
		// starting depth. Inner parentheses are counted in lpress and rpress and kept as operator
		// expressions. The result map holds the argument, either a single expression or a
		// CalExpression over all its parts, and the index of its last token. Example: starting at
		// ( 2 + 3 ) ), the inner ) is taken at depth one and the outer one ends the scan, giving
		// five parts.
		List<Expression> subExpList = new ArrayList<>(nodes.size());
		int endIndex = 0;
		int lpress = 0;
		int rpress = 0;
		int i = index;
		// 左括号(）存在位置
		List<OriginalNode> lParenyhesesList = new ArrayList<>(10);
		String errorMsg = null;
		Map<String, Object> tempResultMap = null;
		int len = nodes.size();
		String previousType = null;
		while (i < len) {
			OriginalNode node = nodes.get(i);
			// The terminator is not consumed and i stays on it. endIndex is therefore i - 1, and
			// the caller resumes at the terminator.
			if (lpress == rpress && (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
					|| OperatorEnum.COMMA.getAlias().equals(node.getNodeText()) || "）".equals(node.getNodeText())
					|| "，".equals(node.getNodeText()))) {
				node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
				break;
			}
			if (OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText()) || "（".equals(node.getNodeText())) {
				node.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
				lParenyhesesList.add(node);
				subExpList.add(new OperatorExpression(node));
				lpress++;
				i++;
			} else if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
					|| "）".equals(node.getNodeText())) {

				node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
				subExpList.add(new OperatorExpression(node));
				rpress++;
				i++;
			} else {
				if (FormulaUtils.isFunction(node.getNodeText())) {
					tempResultMap = formula.getFcMap().get(FormulaUtils.subStringNodetext(node.getNodeText()));
					if (null == tempResultMap) {
						errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
								"FormulaParseHelper_31", SYSTEMTYPE, new Object[] {});
						throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
								node.getStartColumnIndex() + 1, FormulaUtils.subStringNodetext(node.getNodeText())));
					}
					// Adjacency inside arguments uses checkParamsExpressionType, which also
					// rejects two operators in a row. Data-grade, SP and VR tokens below use
					// checkIsSameExpressType instead.
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					FunExpression expression = new FunExpression(node);
					expression.setFuncInfoMap(tempResultMap);
					// A nested function call is parsed recursively, and the scan continues after
					// its closing parenthesis.
					int tmpEndIndex = getFunctionExpression(expression, nodes, i, formula);
					subExpList.add(expression);
					formula.addFcUniqueCode((String) tempResultMap.get("uniquecode"));
					node.setUniqueKey("FC[" + tempResultMap.get("uniquecode") + "]");
					i = tmpEndIndex + 1;
				} else if (FormulaUtils.isDataGrade(node.getNodeText())) {
					String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
					tempResultMap = getDataGradeMap(i, nodes, formula.getDmMap(), gradeName);
					if (null == tempResultMap) {
						errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
								"FormulaParseHelper_41", SYSTEMTYPE, new Object[] {});
						throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
								node.getStartColumnIndex() + 1, FormulaUtils.subStringNodetext(node.getNodeText())));
					}
					previousType = checkIsSameExpressType(previousType, "otherType", node);
					formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
					node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");
					DataGradeExpression expression = new DataGradeExpression(node);
					expression.setDMInfoMap(tempResultMap);
					int tmpEndIndex = getDataGradeExpression(expression, nodes, i, formula, gradeName);
					subExpList.add(expression);
					i = tmpEndIndex + 1;
				} else if (FormulaUtils.isSalaryItem(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "SL", formula, subExpList);
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					i++;
				} else if (FormulaUtils.isFTItem(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "FT", formula, subExpList);
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					i++;
				} else if (FormulaUtils.isBSItem(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "BS", formula, subExpList);
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					i++;
				} else if (FormulaUtils.isAcc(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "AC", formula, subExpList);
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					i++;
				} else if (FormulaUtils.isSPItem(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "SP", formula, subExpList);
					previousType = checkIsSameExpressType(previousType, "otherType", node);
					addSpItemInfoToMap(node, formula);
					i++;
				} else if (FormulaUtils.isVRItem(node.getNodeText())) {
					checkItemAndAddItemExpression(node, "VR", formula, subExpList);
					previousType = checkIsSameExpressType(previousType, "otherType", node);
					i++;
				} else if (FormulaUtils.isString(node.getNodeText())) {
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
					subExpList.add(new StrExpression(node));
					i++;
				} else if (FormulaUtils.isOperation(node.getNodeText())) {
					previousType = checkParamsExpressionType(previousType, "operatorType", node, function);
					OperatorExpression expression = new OperatorExpression(node);
					subExpList.add(expression);
					node.setUniqueKey(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
					i++;
				} else if (FormulaUtils.isNumber(node.getNodeText())) {
					previousType = checkParamsExpressionType(previousType, "otherType", node, function);
					NumExpression expression = new NumExpression(node);
					subExpList.add(expression);
					node.setUniqueKey(node.getNodeText());
					i++;
				} else {
					errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。",
							"FormulaParseHelper_0", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
			}
		}
		// Running out of tokens with a parenthesis still open leaves lpress above rpress. The
		// error then points at the first opening parenthesis of this argument.
		if (lpress > rpress) {
			OriginalNode node = lParenyhesesList.get(0);
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号[{2}]。",
					"FormulaParseHelper_30", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
					node.getStartColumnIndex() + 1, node.getNodeText()));
		} else if (lpress < rpress) {
			OriginalNode node = lParenyhesesList.get(lParenyhesesList.size() - 1);
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号[{2}]。",
					"FormulaParseHelper_30", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
					node.getStartColumnIndex() + 1, node.getNodeText()));
		}
		endIndex = i - 1;
		Map<String, Object> resultMap = new HashMap<>(2);
		// An empty argument, as in 1 , ) where a comma is followed directly by the closing
		// parenthesis, produces no parts and fails.
		if (subExpList.size() == 0) {
			String expressionType = getErrorConditionExpressionType(nodes, i);
			if (SWCStringUtils.equals(expressionType, "BR")) {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数填写不正确。",
						"FormulaParseHelper_53", SYSTEMTYPE, new Object[] {});
			} else {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数填写不正确。",
						"FormulaParseHelper_11", SYSTEMTYPE, new Object[] {});
			}
			throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
					function.getStartColumnIndex() + 1, function.getNodeText()));
		}
		if (subExpList.size() == 1) {
			resultMap.put(EXPRESSIONFLAG, subExpList.get(0));
		} else {
			CalExpression calExp = new CalExpression();
			calExp.setParameter(subExpList);
			resultMap.put(EXPRESSIONFLAG, calExp);
		}
		resultMap.put(ENDINDEX, endIndex);
		return resultMap;
	}

	/**
	 * Walks back from index to the nearest token whose text starts with BR or FC and reports that
	 * kind; FC is the default when neither is found.
	 */
	private String getErrorConditionExpressionType(List<OriginalNode> nodes, int index) {
		while (index >= 0) {
			OriginalNode node = nodes.get(index);
			if (node.getNodeText().startsWith("BR")) {
				return "BR";
			} else if (node.getNodeText().startsWith("FC")) {
				return "FC";
			}
			index--;
		}
		return "FC";
	}

	private String checkParamsExpressionType(String previousType, String currentType, OriginalNode node,
											 OriginalNode funcNode) throws KDBizException {
		// Works like checkIsSameExpressType, but any repeat of the same class fails, so two
		// operators in a row inside an argument are rejected too. The message depends on whether
		// the repeat was two operands or two operators.
		if (SWCStringUtils.isEmpty(previousType)) {
			return currentType;
		} else if (!SWCStringUtils.equals(previousType, currentType)) {
			return currentType;
		} else {
			String errorMsg = null;
			if (SWCStringUtils.equals(currentType, "otherType")) {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数[{3}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
						"FormulaParseHelper_23", SYSTEMTYPE, new Object[] {});
			} else {
				errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的运算符号[{3}]维护不正确，运算符号关键字不能连续出现。",
						"FormulaParseHelper_24", SYSTEMTYPE, new Object[] {});
			}
			throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
					funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), node.getNodeText()));
		}
	}

	/**
	 * 解析公式生成执行代码
	 *
	 * @param formula
	 * @param conditionExpList
	 * @throws KDBizException
	 */
	private void parseAndBuildExecuteExp(FormulaInfo formula, List<ConditionExpression> conditionExpList)
			throws KDBizException {
		// Builds the script in two buffers. returnCode holds the skip guard, the result variable
		// declaration and the SP and VR declarations. resultCode holds the loop over item sections
		// with each segment's code. returnCode comes first in the final text, followed by
		// resultCode.
		SalaryItem item = formula.getSalaryItem();
		StringBuilder resultCode = new StringBuilder();
		StringBuilder returnCode = new StringBuilder();
		DataTypeEnum type = item.getType();
		String typeStr = getDefineType(type);
		String itemUniqueCode = null;
		String resultItemName = null;
		// Prorate formulas name the result variable after the formula id. Other formulas use the
		// item's unique code with dots and hyphens turned into underscores, so a.b-c becomes
		// a_b_c.
		if (formula.isProrateItemFormula()) {
			itemUniqueCode = formula.getId();
			resultItemName = PRE_VAR_NAME + formula.getId();
		} else {
			itemUniqueCode = item.getUniquecode();
			resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
		}
		returnCode.append("    ");
		// The generated guard returns early when isNotNeedHandled reports the item code.
		returnCode.append(String.format("if(isNotNeedHandled(\"%s\")) {", itemUniqueCode)).append(NEWLINE);
		returnCode.append("    " + "    " + "return;").append(NEWLINE);
		returnCode.append("    " + "}").append(NEWLINE);
		returnCode.append("    " + String.format(typeStr, resultItemName)).append(NEWLINE);
		returnCode.append("    " + String.format("setSalaryItemUniqueCode(\"%s\");", itemUniqueCode)).append(NEWLINE);

		resultCode.append("    ");
		resultCode.append(String.format("List itemSectionList =  getItemSectionList(\"%s\");", itemUniqueCode))
				.append(NEWLINE);
		resultCode.append("    " + "String sectionKey = null;").append(NEWLINE);
		resultCode.append("    " + "for(int index=0;index<itemSectionList.size();index++) {").append(NEWLINE);
		resultCode.append("    " + "    " + "sectionKey = (String)itemSectionList.get(index);").append(NEWLINE);
		resultCode.append("    " + "    " + "setCurrentSectionKey(sectionKey);").append(NEWLINE);
		// The result variable is reset at the start of each section, so a section in which no
		// RESULT statement runs yields null.
		resultCode.append("    " + "    " + resultItemName + " = null;").append(NEWLINE);
		// 获取执行代码
		ConditionEnum preConditionEnum = null;
		// Segments are rendered in source order. The IF, THEN, ELSEIF and ELSE fragments join into
		// if/else blocks only when they stay in this order.
		for (ConditionExpression conditionExpression : conditionExpList) {
			getResultExpression(formula, resultCode, itemUniqueCode, resultItemName, conditionExpression,
					preConditionEnum);
			preConditionEnum = conditionExpression.getConditionEnum();
		}
		// transferExp increments the result count while segments are rendered, so this check has
		// to follow the loop.
		validatorResultExp(formula.getResultCount());
		resultCode.append(NEWLINE);
		// After the segments, each section stores its value. EXIT paths store their value earlier
		// and continue with the next section.
		resultCode.append("    " + "    "
				+ String.format("addResultValue(\"%s\",%s,sectionKey);\n", itemUniqueCode, resultItemName));
		resultCode.append("    " + "}\n");
		resultCode.append("    " + String.format("sumItemResultValue(\"%s\");", itemUniqueCode));
		// SP and VR declarations go into returnCode after the guard, so they come before the
		// section loop and are visible inside it.
		addSPItemOrVRItemCode(formula.getSpUniqueCodeSet(), returnCode, "SP");
		addSPItemOrVRItemCode(formula.getVrUniqueCodeSet(), returnCode, "VR");
		returnCode.append(resultCode);
		formula.setExecuteCode(returnCode.toString());
	}

	/**
	 * Emits a typed declaration initialized to null for each code with a recorded data type. SP
	 * codes also get an assignment that loads the value through getSPItemValue. Codes without a
	 * recorded type are skipped.
	 */
	private void addSPItemOrVRItemCode(Set<String> uniqueCodeSet, StringBuilder returnCode, String itemType) {
		if (uniqueCodeSet == null || uniqueCodeSet.size() == 0) {
			return;
		}
		for (String uniqueCode : uniqueCodeSet) {
			String dataTypeStr = spAndVrItemInfoMap.get(uniqueCode);
			if (dataTypeStr == null) {
				continue;
			}
			DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
			returnCode.append("    " + String.format(getDefineType(dataType), uniqueCode)).append(NEWLINE);
			if (SWCStringUtils.equals(itemType, "SP")) {
				// The template has three placeholders, the variable and the key used twice, and
				// all of them take the unique code.
				String expCode = String.format(getSPItemDefineCode(dataType), uniqueCode, uniqueCode, uniqueCode);
				returnCode.append(expCode).append(NEWLINE);
			}
		}
	}

	/**
	 * A resultCount below 1 means no RESULT statement was seen in any segment.
	 */
	private void validatorResultExp(int resultCount) {
		if (resultCount < 1) {
			String errorMsg = ResManager.loadKDString("公式至少需要一个[RESULT]语句。", "FormulaParseHelper_38",
					SYSTEMTYPE, new Object[] {});
			throw new KDBizException(errorMsg);
		}
	}

	/**
	 * 为赋值语句补全结尾，支持项目另外追加：<br>
	 * &nbsp;&nbsp;&nbsp;addSPItemValue(uniquecode,uniquecode);<br>
	 *
	 * @param resultExp the result expression
	 */
	private void getAssItemMap(ResultExpression resultExp) {
		// Ends the assignment code with a semicolon and newline. For a support item it also
		// appends addSPItemValue, with the code as key and the variable of the same name as value.
		AssExpression exp = (AssExpression) resultExp.getOriginalExp();
		resultExp.setCode(resultExp.getCode() + ";\n");
		if (!"SP".equals(exp.getItemType())) {
			return;
		}
		Map<String, Object> iteminfoMap = exp.getItemInfoMap();
		String uniqueCode = MapUtils.getString(iteminfoMap, "uniquecode");
		resultExp
				.setCode(resultExp.getCode() + String.format("    addSPItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
	}

	/**
	 * 获取支持项目定义的类型。
	 *
	 * @param type
	 * @return
	 */
	private String getSPItemDefineCode(DataTypeEnum type) {
		// NUMBERIC values are read as a BigDecimal built from the stored value, DATE values
		// through parseDate, and any other type as stored. A missing value stays null.
		String typeStr = null;
		if (type == DataTypeEnum.NUMBERIC) {
			typeStr = "    %s=getSPItemValue(\"%s\") == null? null:new BigDecimal(getSPItemValue(\"%s\"));";
		} else if (type == DataTypeEnum.DATE) {
			typeStr = "    %s=getSPItemValue(\"%s\") == null? null: parseDate(getSPItemValue(\"%s\"));";
		} else {
			typeStr = "    %s=getSPItemValue(\"%s\")== null? null:getSPItemValue(\"%s\");";
		}
		return typeStr;
	}

	/**
	 * 公式类型。
	 *
	 * @param type
	 * @return
	 */
	private String getDefineType(DataTypeEnum type) {
		// Declaration template chosen by data type: BigDecimal for NUMBERIC, Date for DATE, String
		// otherwise.
		String typeStr;
		if (type == DataTypeEnum.NUMBERIC) {
			typeStr = "BigDecimal %s = null;";
		} else if (type == DataTypeEnum.DATE) {
			typeStr = "Date %s = null;";
		} else {
			typeStr = "String %s = null;";
		}
		return typeStr;
	}

	/**
	 * Check condition.
	 *
	 * @param conditionExpList the condition expression
	 * @throws KDBizException the kd biz exception
	 */
	private void checkCondition(List<ConditionExpression> conditionExpList) throws KDBizException {
		// IF层次
		int complex = 0;
		// Checks one level of segments and recurses into each keyword segment's child list. It
		// checks the keyword sequence, that the level's last segment is ENDIF and its first
		// keyword is IF, that IF and ENDIF counts balance, and where EXIT and NULL may appear.
		// previousNode is the last keyword at this level and firstConditionNode the first.
		OriginalNode previousNode = null;
		OriginalNode firstConditionNode = null;
		for (int index = 0; index < conditionExpList.size(); index++) {
			ConditionExpression conditionExp = conditionExpList.get(index);
			OriginalNode condition = conditionExp.getCondition();
			List<OriginalNode> expressionList = conditionExp.getExpressions();
			if (condition == null) {
				// 校验无条件语句，是否先写单独结果语句
				OriginalNode firstNode = expressionList.get(0);
				if (conditionExpList.size() == 1 && index == 0 && expressionList.size() < 3) {
					if (FormulaUtils.isResultKey(firstNode.getNodeText())) {
						return;
					} else {
						String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，表达式不完整，需要完整的结果语句。",
								"FormulaParseHelper_15", SYSTEMTYPE, new Object[] {});
						throw new KDBizException(MessageFormat.format(errorMsg, 1, 1));
					}
				} else {
					// Plain segments may not contain NULL or EXIT anywhere; both belong only
					// inside keyword segments.
					if (FormulaUtils.isNullKey(firstNode.getNodeText())) {
						String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能参与判断表达式。",
								"FormulaParseHelper_60", SYSTEMTYPE, new Object[] {});
						throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
								firstNode.getStartColumnIndex() + 1));
					}
					for (OriginalNode originalNode : expressionList) {
						if (FormulaUtils.isExitKey(originalNode.getNodeText())) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[EXIT]不可放在条件语句之外。",
									"FormulaParseHelper_57", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
									originalNode.getStartColumnIndex() + 1));
						}
						if (FormulaUtils.isNullKey(originalNode.getNodeText())) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能参与判断表达式。",
									"FormulaParseHelper_60", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
									originalNode.getStartColumnIndex() + 1));
						}
					}
				}
			} else {
				if (firstConditionNode == null) {
					firstConditionNode = condition;
				}
				String conditionNodeText = condition.getNodeText();
				// 全局最后一个条件关键字必须是ENDIF
				if (index == conditionExpList.size() - 1
						&& !(FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText))) {
					// The last segment of every level, nested child lists included, must be an
					// ENDIF.
					String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以[{2}]作为最后一个条件关键字。",
							"FormulaParseHelper_19", SYSTEMTYPE, new Object[] {});
					throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
							condition.getStartColumnIndex() + 1, condition.getNodeText()));
				}
				// 校验条件语句匹对
				previousNode = checkConditionIsMatch(previousNode, condition);
				// Child lists are checked recursively, each with its own depth counter and
				// first/last rules.
				if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressionList())) {
					// 校验子表达式
					checkCondition(conditionExp.getChildConditionExpressionList());
				}
				// complex is IF count minus ENDIF count at this level only; it must end at 0.
				if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)) {
					complex++;
				}
				if (FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)) {
					complex--;
				}
				// 校验条件输出结果中[EXIT]和[NULL]的位置
				OriginalNode tempNode = null;
				for (int j = 0; j < expressionList.size(); j++) {
					OriginalNode node = expressionList.get(j);
					String nodeText = node.getNodeText();
					// EXIT is allowed only after THEN or ELSE and must be the last token of its
					// segment.
					if (FormulaUtils.isExitKey(nodeText)) {
						// [IF][ElseIf]中[EXIT]不参与判断条件需要独占输出
						if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)
								|| FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNodeText)
								|| FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)) {
							String errorMsg = ResManager.loadKDString(
									"第{0}行，第{1}列，条件语句中[EXIT]只能放在条件关键字[THEN]/[ELSE]之后。",
									"FormulaParseHelper_58", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
									node.getStartColumnIndex() + 1));
						}
						if (j + 1 < expressionList.size()) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，在条件语句的一个输出区段中[EXIT]后不能再接其他内容。",
									"FormulaParseHelper_59", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
									node.getStartColumnIndex() + 1));
						}
					} else if (FormulaUtils.isNullKey(nodeText)) {
						// [ELSE][ENDIF][THEN]之后不能出现[NULL]
						if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(conditionNodeText)
								|| FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)
								|| FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(conditionNodeText)) {
							// NULL may not appear in THEN, ELSE or ENDIF segments. In IF and
							// ELSEIF conditions it must directly follow = or !=, and the next
							// token that is not a parenthesis, if there is one, must be AND or OR.
							// Example: a = NULL AND b passes, but a = NULL + 1 fails.
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能参与判断表达式。",
									"FormulaParseHelper_60", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
									node.getStartColumnIndex() + 1));
						}
						String lastNodeText = tempNode == null ? null : tempNode.getNodeText();
						// NULL只能在=、!=右侧
						if (SWCStringUtils.isEmpty(lastNodeText)
								|| (!OperatorEnum.EQUAL.getAlias().equals(lastNodeText)
								&& !OperatorEnum.UNEQUAL.getAlias().equals(lastNodeText))) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能放在=、!=右侧。",
									"FormulaParseHelper_61", SYSTEMTYPE, new Object[] {});
							throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
									node.getStartColumnIndex() + 1));
						}
						if (j + 1 < expressionList.size()) {
							OriginalNode nextExpressionNode = null;
							for (int tempIndex = j + 1; tempIndex < expressionList.size(); tempIndex++) {
								OriginalNode tempNode1 = expressionList.get(tempIndex);
								if (!SWCStringUtils.equals("(", tempNode1.getNodeText())
										&& !"（".equals(tempNode1.getNodeText())
										&& !SWCStringUtils.equals(")", tempNode1.getNodeText())
										&& !"）".equals(tempNode1.getNodeText())) {
									nextExpressionNode = tempNode1;
									break;
								}
							}
							// NULL只能单独参与判断，后面只能接AND/OR
							if (nextExpressionNode != null && !FormulaKeyEnum.AND.getCode()
									.equalsIgnoreCase(nextExpressionNode.getNodeText())
									&& !FormulaKeyEnum.OR.getCode()
									.equalsIgnoreCase(nextExpressionNode.getNodeText())) {
								String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能单独参与判断，不可在判断表达式中进行其他计算。",
										"FormulaParseHelper_62", SYSTEMTYPE, new Object[] {});
								throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
										node.getStartColumnIndex() + 1));
							}
						}
					}
					// tempNode trails the loop by one token so that the NULL rule can see the
					// token before it.
					tempNode = node;
				}
			}
		}
		// The first keyword at each level must be IF.
		if (firstConditionNode != null && !FormulaKeyEnum.IF.getCode().equalsIgnoreCase(firstConditionNode.getNodeText())) {
			String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，判断语句只能以[IF]开始。",
					"FormulaParseHelper_9", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1,
					firstConditionNode.getStartColumnIndex() + 1));
		}
		// IF/THEN/ELSEIF/ENDIF关键字解析完毕后如果不对称需要告诉用户提示
		if (complex != 0) {
			// A positive count reports missing ENDIFs and a negative one extra ENDIFs, each shown
			// as an absolute number.
			String errorMsg;
			if (complex > 0)
				errorMsg = ResManager.loadKDString("该公式的ENDIF关键字缺少了{0}个,请检查。",
						"FormulaParseHelper_7", SYSTEMTYPE, new Object[] {});
			else
				errorMsg = ResManager.loadKDString("该公式的ENDIF关键字多余了{0}个,请检查。",
						"FormulaParseHelper_8", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
		}
	}

	/**
	 * Check condition is match.
	 *
	 * @param previousNode the previous node
	 * @param condition    the condition
	 * @return the original node
	 * @throws KDBizException the kd biz exception
	 */
	private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition)
			throws KDBizException {
		// 判断上一个条件关键字与当前条件关键字是否匹配
		if (previousNode == null) {
			// The first keyword of a level has nothing to pair with and simply becomes the
			// previous node.
			return condition;
		}
		String errorMsg = null;
		// Allowed sequences: IF and ELSEIF must be followed by THEN, THEN may not follow THEN,
		// ELSE may be followed only by ENDIF or IF, and THEN may not follow ENDIF. The current
		// keyword is returned as the next previous node.
		if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& !(FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText()))) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]，[{3}]后面的条件关键字必须是[{4}]。",
					"FormulaParseHelper_22", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.IF.getCode(),
					FormulaKeyEnum.THEN.getCode()));
		}
		if (FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]，[{3}]后面的条件关键字可以是[{4}]、[{5}]、[{6}]、[{7}]。",
					"FormulaParseHelper_25", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.THEN.getCode(),
					FormulaKeyEnum.ELSEIF.getCode(), FormulaKeyEnum.ELSE.getCode(), FormulaKeyEnum.ENDIF.getCode(),
					FormulaKeyEnum.IF.getCode()));
		}
		if (FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& !(FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText()))) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]，[{3}]后面的条件关键字必须是[{4}]。",
					"FormulaParseHelper_26", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ELSEIF.getCode(),
					FormulaKeyEnum.THEN.getCode()));
		}
		if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(condition.getNodeText())) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]缺少与之匹配的IF/ELSEIF。",
					"FormulaParseHelper_51", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText()));
		}
		if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& (!(FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(condition.getNodeText())) && !(FormulaKeyEnum.IF.getCode().equalsIgnoreCase(condition.getNodeText())))) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]，[{3}]后面的条件关键字必须是[{4}]、[{5}]。",
					"FormulaParseHelper_18", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ELSE.getCode(),
					FormulaKeyEnum.ENDIF.getCode(), FormulaKeyEnum.IF.getCode()));
		}
		if (FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(previousNode.getNodeText())
				&& condition != null
				&& FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
			errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]，[{3}]后面的条件关键字必须是[{4}]、[{5}]、[{6}]、[{7}]或者为空。",
					"FormulaParseHelper_28", SYSTEMTYPE, new Object[] {});
			throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
					condition.getStartColumnIndex() + 1, condition.getNodeText(), FormulaKeyEnum.ENDIF.getCode(),
					FormulaKeyEnum.IF.getCode(), FormulaKeyEnum.ELSEIF.getCode(), FormulaKeyEnum.ELSE.getCode(),
					FormulaKeyEnum.ENDIF.getCode()));
		}
		return condition;
	}

	/**
	 * Transfer exp.
	 *
	 * @param conditionExpression the condition expression
	 * @param formula             the formula
	 * @return the list
	 * @throws KDBizException the kd biz exception
	 */
	private List<Expression> transferExp(ConditionExpression conditionExpression, FormulaInfo formula) throws KDBizException {
		// Checks the statement shape of one segment and converts it into expressions. IF and
		// ELSEIF segments are parsed whole as a single condition. Plain, THEN and ELSE segments
		// are split into statements, each one is checked and parsed, key types and unique keys are
		// set, and RESULT statements are counted on the formula.
		OriginalNode conditionNode = conditionExpression.getCondition();
		ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
		List<OriginalNode> expressionList = conditionExpression.getExpressions();
		if (conditionEnum != null && expressionList.size() == 0) {
			String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]后面没有表达式。",
					"FormulaParseHelper_21", SYSTEMTYPE, new Object[]{});
			throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
					conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
		}
		int expressionSize = expressionList.size();
		// Only the last token is tested for EXIT; checkCondition rejects EXIT in any other
		// position.
		boolean hasExit = FormulaUtils.isExitKey(expressionList.get(expressionSize - 1).getNodeText());
		// A single token other than EXIT is incomplete; EXIT alone passes.
		if (expressionSize == 1 && !hasExit) {
			// 只有结果关键字，需要带条件(EXIT)
			OriginalNode node = expressionList.get(0);
			String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
					"FormulaParseHelper_13", SYSTEMTYPE, new Object[]{});
			throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
					node.getStartColumnIndex() + 1, node.getNodeText()));
		} else if (expressionSize == 2 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())) {
			// Two tokens are rejected unless they declare a variable. With EXIT last, the first
			// token is left standing alone.
			OriginalNode node = expressionList.get(0);
			OriginalNode node1 = expressionList.get(1);
			if (hasExit) {
				String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整",
						"FormulaParseHelper_13", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, node.getNodeText()));
			} else {
				// 缺少判断逻辑
				String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2} {3}]不完整",
						"FormulaParseHelper_12", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, node.getNodeText(), node1.getNodeText()));
			}
		} else if (conditionEnum != null && conditionEnum != ConditionEnum.ELSE
				&& conditionEnum != ConditionEnum.THEN) {
			// 判断条件直接解析为表达式
			return getExpression(conditionExpression, expressionList, formula);
		} else {
			// Three tokens ending in EXIT leave a two-token statement before EXIT, which is
			// incomplete unless it is a declaration.
			if (hasExit && expressionList.size() == 3 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())) {
				// 则在条件语句中不是独占，需要报错
				OriginalNode node = expressionList.get(0);
				OriginalNode node1 = expressionList.get(1);
				String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2} {3}]不完整。",
						"FormulaParseHelper_12", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, node.getNodeText(), node1.getNodeText()));
			}
		}
		// 按结果、赋值、变量定义、子条件和EXIT关键字拆分语句
		List<List<OriginalNode>> originalNodeList = new ArrayList<>(10);
		// Collects the statement currently being split off.
		List<OriginalNode> newOriginalNodes = new ArrayList<>(16);
		int len = expressionList.size();
		for (int index = 0; index < len; index++) {
			OriginalNode node = expressionList.get(index);
			String nextNodeText = null;
			String preNodeText = null;
			if ((index + 1) < len) {
				nextNodeText = expressionList.get(index + 1).getNodeText();
			}
			if (index > 0) {
				preNodeText = expressionList.get(index - 1).getNodeText();
			}
			String nodeText = node.getNodeText();
			// A new statement begins at RESULT, a placeholder, a data type, an assignment target
			// or EXIT, and the statement gathered so far is closed. isSPAssignment treats an SP
			// item not preceded by an operator as a start, so an SP assignment after another
			// statement splits off while a + SP stays together.
			if ((FormulaUtils.isResultKey(nodeText) || isChildConditionKey(nodeText) || FormulaUtils.isTempVariableDataType(nodeText))
					|| FormulaUtils.isSPAssignmentKey(nodeText, nextNodeText) || FormulaUtils.isVRAssignmentKey(nodeText, nextNodeText, preNodeText)
					|| isSPAssignment(nodeText, preNodeText) || FormulaUtils.isExitKey(nodeText)) {
				if (newOriginalNodes.size() > 0) {
					originalNodeList.add(newOriginalNodes);
				}
				newOriginalNodes = new ArrayList<>(10);
			}
			// Outside IF and ELSEIF conditions, = means assignment only, so the token before it
			// must be RESULT, an SP item or a VR item.
			if (SWCStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) && !FormulaUtils.isResultKey(preNodeText)
					&& !FormulaUtils.isSPItem(preNodeText) && !FormulaUtils.isVRItem(preNodeText)) {
				// (RESULT/VR = ) 或者 (SP = ) 除外
				String msg = ResManager.loadKDString("第{0}行，第{1}列，结果或赋值表达式不正确，[=]前必须是RESULT、支持项目或变量。",
						"FormulaParseHelper_45", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1));
			}
			newOriginalNodes.add(node);
		}
		if (newOriginalNodes.size() > 0) {
			originalNodeList.add(newOriginalNodes);
		}
		List<Expression> expList = new ArrayList<>(10);
		for (List<OriginalNode> nodeList : originalNodeList) {
			OriginalNode node = nodeList.get(0);
			OriginalNode node1 = null;
			String nodeText1 = null;
			if (nodeList.size() >= 2) {
				node1 = nodeList.get(1);
				nodeText1 = node1.getNodeText();
			}
			// A RESULT statement needs at least three tokens with = second. The first two are
			// dropped so that only the right side is parsed, e.g. RESULT = a + 1 becomes a + 1,
			// and the formula's result count goes up.
			if (FormulaUtils.isResultKey(node.getNodeText())) {
				if (nodeList.size() < 3) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
							"FormulaParseHelper_13", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				} else if (node1 != null && !OperatorEnum.EQUAL.getAlias().equals(nodeText1)) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句[{2} {3}]不正确，请修改为[{4} =]。",
							"FormulaParseHelper_20", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
							node1.getStartColumnIndex() + 1, node.getNodeText(),
							node1.getNodeText(), FormulaKeyEnum.RESULT.getCode()));
				}
				nodeList = getNewExpressionList(nodeList);
				conditionExpression.setExpressionNodes(nodeList);
				conditionExpression.setIsResult(Boolean.TRUE);
				node.setKeyType(ExpressionNodeTypeEnum.RESULT);
				node.setUniqueKey(FormulaKeyEnum.RESULT.getCode());
				if (node1 != null) {
					node1.setUniqueKey(node1.getNodeText());
				}
				formula.addResultCount();
			} else if (FormulaUtils.isSPAssignmentKey(node.getNodeText(), nodeText1)) {
				// An SP assignment needs the target, = and at least one value token; the whole
				// statement, target included, is parsed.
				if (nodeList.size() < 3) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
							"FormulaParseHelper_13", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				conditionExpression.setExpressionNodes(nodeList);
				conditionExpression.setIsResult(Boolean.FALSE);
				node.setKeyType(ExpressionNodeTypeEnum.ASS);
				node.setUniqueKey(node.getNodeText());
			} else if (FormulaUtils.isTempVariableDataType(node.getNodeText())) {
				// A declaration with two tokens only declares (DEFINE), and one with four or more
				// declares and assigns (ASS). Three tokens (type, VR, =) are rejected, as is a
				// second token that is not VR or a third token other than =.
				if (conditionEnum != null) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，变量[{2}]不能在条件语句中定义。",
							"FormulaParseHelper_44", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				if (nodeList.size() < 2 || node1 == null || nodeList.size() == 3) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
							"FormulaParseHelper_37", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				if (!FormulaUtils.isVRItem(nodeText1) || (nodeList.size() >= 3
						&& !SWCStringUtils.equals(OperatorEnum.EQUAL.getAlias(), nodeList.get(2).getNodeText()))) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
							"FormulaParseHelper_37", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
							node1.getStartColumnIndex() + 1, node1.getNodeText()));
				}
				conditionExpression.setExpressionNodes(nodeList);
				conditionExpression.setIsResult(Boolean.FALSE);
				if (node1 != null) {
					// The DEFINE key type makes getResultJavaCode emit nothing for the statement;
					// the variable itself is declared by addSPItemOrVRItemCode.
					if (nodeList.size() == 2) {
						node1.setKeyType(ExpressionNodeTypeEnum.DEFINE);
					} else {
						node1.setKeyType(ExpressionNodeTypeEnum.ASS);
					}
					node1.setUniqueKey(node1.getNodeText());
				}
			} else if (FormulaUtils.isVRAssignmentKey(node.getNodeText(), nodeText1, null)) {
				if (nodeList.size() < 3) {
					String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
							"FormulaParseHelper_13", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				conditionExpression.setExpressionNodes(nodeList);
				conditionExpression.setIsResult(Boolean.FALSE);
				node.setKeyType(ExpressionNodeTypeEnum.ASS);
				node.setUniqueKey(node.getNodeText());
			} else if (FormulaUtils.isExitKey(node.getNodeText())) {
				// An EXIT statement keeps only its key type; getResultExpression renders it as
				// storing the value and moving to the next section.
				conditionExpression.setExpressionNodes(nodeList);
				conditionExpression.setIsResult(Boolean.FALSE);
				node.setKeyType(ExpressionNodeTypeEnum.EXIT);
				node.setUniqueKey(OperatorEnum.EXIT.getName());
			} else if (!isChildConditionKey(node.getNodeText())) {
				// Any other statement start that is not a placeholder is invalid, and the message
				// lists the statement's tokens.
				String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不正确，赋值语句样式：RESULT/支持项目/临时变量 = A*B-C。",
						"FormulaParseHelper_5", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
						node.getStartColumnIndex() + 1, buildErrorMsg(nodeList)));
			}
			// Each statement's expressions are appended in statement order.
			expList.addAll(getExpression(conditionExpression, nodeList, formula));
		}
		return expList;
	}

	/**
	 * Joins the token texts, each followed by a space, so a, +, b gives "a + b " with a trailing
	 * space.
	 */
	private String buildErrorMsg(List<OriginalNode> nodeList) {
		StringBuilder msg = new StringBuilder();
		for (OriginalNode node : nodeList) {
			msg.append(node.getNodeText()).append(' ');
		}
		return msg.toString();
	}

	/**
	 * True for an SP item token whose previous token is absent, empty or not an operator.
	 */
	private boolean isSPAssignment(String nodeText, String preNodeText) {
		if (!SWCStringUtils.isEmpty(preNodeText) && FormulaUtils.isOperation(preNodeText)) {
			return false;
		}
		if (!FormulaUtils.isSPItem(nodeText)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a copy without the first two tokens, the RESULT keyword and =; a list of two or
	 * fewer tokens gives an empty list.
	 */
	private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
		List<OriginalNode> newExpressionList = new ArrayList<>(expressionList.size());
		int i = 0;
		for (OriginalNode node : expressionList) {
			if (i == 0 || i == 1) {
				i++;
			} else {
				newExpressionList.add(node);
			}
		}
		return newExpressionList;
	}

	/**
	 * Matches a segment's ASCII and full-width parentheses with a stack before parsing. An
	 * unmatched closing parenthesis is reported at its own position; leftover opening ones are
	 * reported at the most recent unclosed one.
	 */
	private void checkParentheses(ConditionExpression conditionExpression) {
		List<OriginalNode> expressionList = conditionExpression.getExpressions();
		if (SWCListUtils.isEmpty(expressionList)) {
			return;
		}
		Stack<OriginalNode> leftParenthesesStack = new Stack<>();
		for (OriginalNode node : expressionList) {
			if (OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText()) || "（".equals(node.getNodeText())) {
				leftParenthesesStack.push(node);
			}
			if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText()) || "）".equals(node.getNodeText())) {
				if (leftParenthesesStack.isEmpty()) {
					String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]。",
							"ExpressionParseHelper_2", SYSTEMTYPE, new Object[]{});
					throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
							node.getStartColumnIndex() + 1, node.getNodeText()));
				}
				leftParenthesesStack.pop();
			}
		}
		if (!leftParenthesesStack.isEmpty()) {
			OriginalNode tempNode = leftParenthesesStack.pop();
			String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号[(]匹配的右括号[)]。",
					"FormulaParseHelper_52", SYSTEMTYPE, new Object[]{});
			throw new KDBizException(MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
					tempNode.getStartColumnIndex() + 1));
		}
	}

	/**
	 * Gets the result expression.
	 *
	 * @param formula             the formula
	 * @param resultCode          the result code
	 * @param itemUniqueCode      the item unique code
	 * @param resultItemName      the result item name
	 * @param conditionExpression the condition expression
	 */
	private void getResultExpression(FormulaInfo formula, StringBuilder resultCode, String itemUniqueCode,
									 String resultItemName, ConditionExpression conditionExpression,
									 ConditionEnum preConditionEnum) {
		// Renders one segment into resultCode. ENDIF emits nothing, because THEN and ELSE blocks
		// close their own braces. Other segments are checked for parentheses, converted by
		// transferExp and rendered statement by statement into codeStr. Nested segments recurse
		// into the same codeStr, so their blocks end up inside this one.
		OriginalNode condition = conditionExpression.getCondition();
		ConditionEnum condictionEnm = conditionExpression.getConditionEnum();
		if (condition != null) {
			condition.setKeyType(ExpressionNodeTypeEnum.CONDITION);
			if (condictionEnm == ConditionEnum.ENDIF) {
				condition.setUniqueKey(ConditionEnum.ENDIF.getName());
				return;
			}
		}
		checkParentheses(conditionExpression);
		StringBuilder codeStr = new StringBuilder();
		List<Expression> expressions = this.transferExp(conditionExpression, formula);
		ConditionEnum preChildConditionEnum = preConditionEnum;
		// IF ASS EXIT 组合表达式处理
		for (Iterator<Expression> iterator = expressions.iterator(); iterator.hasNext(); ) {
			Expression expression = iterator.next();
			if (expression instanceof ConditionExpression) {
				getResultExpression(formula, codeStr, itemUniqueCode, resultItemName,
						(ConditionExpression) expression, preChildConditionEnum);
				preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
			} else {
				// EXIT stores the section's current result and emits continue, which moves the
				// generated section loop on to the next section.
				if (expression instanceof ExitExpression) {
					if (codeStr.length() == 0) {
						codeStr.append(NEWLINE);
					}
					codeStr.append(String.format("\t \t addResultValue(\"%s\",%s,sectionKey);\n",
							itemUniqueCode, resultItemName));
					codeStr.append("\t \t continue;");
				} else {
					getResultJavaCode(formula, resultItemName, condition, condictionEnm, codeStr, expression);
				}
			}
		}

		// Wrapping: plain code is indented, IF opens a new line with if(...), ELSEIF adds else
		// if(...), THEN adds a braced block, and ELSE adds an else block. Example: IF c THEN
		// RESULT = 1 ENDIF renders as if(c) followed by a braced block that assigns the result
		// variable.
		if (null == condictionEnm && codeStr.length() > 0) {
			resultCode.append(String.format("\t%s \n", codeStr));
		} else if (null == condition) {
			return;
		} else {
			// 获取语句执行代码
			if (condictionEnm == ConditionEnum.IF) {
				resultCode.append(String.format("\n    if(%s)", codeStr));
				condition.setUniqueKey(ConditionEnum.IF.getName());

			} else if (condictionEnm == ConditionEnum.ELSEIF) {
				resultCode.append(String.format("    else if(%s)", codeStr));
				condition.setUniqueKey(ConditionEnum.ELSEIF.getName());

			} else if (condictionEnm == ConditionEnum.ELSE) {
				resultCode.append(String.format("    else{\n\t %s\n    }", codeStr)).append(NEWLINE);
				condition.setUniqueKey(ConditionEnum.ELSE.getName());

			} else if (condictionEnm == ConditionEnum.THEN) {
				resultCode.append(String.format("{\n\t %s\n    }", codeStr)).append(NEWLINE);
				condition.setUniqueKey(ConditionEnum.THEN.getName());
			}
		}
	}

	/**
	 * 获取表达式
	 *
	 * @param formula
	 * @param resultItemName
	 * @param condition
	 * @param condictionEnm
	 * @param codeStr
	 * @param expression
	 */
	private void getResultJavaCode(FormulaInfo formula, String resultItemName, OriginalNode condition,
								   ConditionEnum condictionEnm, StringBuilder codeStr, Expression expression) {
		// 获取代码
		ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, expression, condition);
		// Compiles the expression with ExpressionParseHelper, which is built from the formula, the
		// expression and the keyword node. The result is then type-checked against its context
		// before code is appended to codeStr.
		ResultExpression resultExp = calExpHelper.compile();
		SalaryItem item = formula.getSalaryItem();
		// In plain, THEN and ELSE segments, non-assignment results must match the target type:
		// NUMBERIC for prorate formulas, the salary item's type otherwise. The error points at the
		// keyword node when there is one, else at the expression's own node.
		if (condictionEnm == null || condictionEnm == ConditionEnum.ELSE || condictionEnm == ConditionEnum.THEN) {
			// A null compile result in an output segment is reported as an operator written right
			// after =, reading the expression as an OperatorExpression.
			if (resultExp == null) {
				OperatorExpression opExp = (OperatorExpression) expression;
				String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句中[{2} = {3}]维护不正确,\"{4} =\"后面不能是运算符。",
						"FormulaParseHelper_17", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(errorMsg, opExp.getOperation().getLineIndex() + 1,
						opExp.getOperation().getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getCode(),
						opExp.getOperation().getNodeText(), FormulaKeyEnum.RESULT.getCode()));
			}
			if (resultExp.getType() != ExpressionNodeTypeEnum.ASS) {
				if (formula.isProrateItemFormula()) {
					if (resultExp.getDataType() != DataTypeEnum.NUMBERIC) {
						if (condition != null) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后的结果表达式返回值的数据类型与公式[{3}]的数据类型不匹配，公式的数据类型为数值，"
											+ "而结果表达式返回值的数据类型为{4}。",
									"FormulaParseHelper_64", SYSTEMTYPE, new Object[]{});
							throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
									condition.getStartColumnIndex() + 1, condition.getNodeText(), formula.getName(),
									FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
						} else {
							OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与公式[{2}]的数据类型不匹配，公式的数据类型为数值，"
											+ "而结果表达式返回值的数据类型为{3}。",
									"FormulaParseHelper_65", SYSTEMTYPE, new Object[]{});
							throw new KDBizException(MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
									tempNode.getStartColumnIndex() + 1, formula.getName(),
									FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
						}
					}
				} else {
					if (item.getType() != resultExp.getDataType()) {
						if (condition != null) {
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后的结果表达语句返回值的数据类型与薪酬项目[{3}]的数据类型不匹配，薪酬项目的数据类型为{4}，"
											+ "而结果表达语句返回值的数据类型为{5}。",
									"FormulaParseHelper_55", SYSTEMTYPE, new Object[]{});
							throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
									condition.getStartColumnIndex() + 1, condition.getNodeText(), item.getName(),
									FormulaParseUtils.getDataTypeDesc(item.getType()),
									FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
						} else {
							OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
							String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与薪酬项目[{2}]的数据类型不匹配，薪酬项目的数据类型为{3}，"
											+ "而结果表达式返回值的数据类型为{4}。",
									"FormulaParseHelper_56", SYSTEMTYPE, new Object[]{});
							throw new KDBizException(MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
									tempNode.getStartColumnIndex() + 1, item.getName(),
									FormulaParseUtils.getDataTypeDesc(item.getType()),
									FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
						}
					}
				}
			}
		} else {
			// IF and ELSEIF conditions must compile to BOOLEAN; an assignment there is also
			// compared with the salary item's type.
			if (resultExp.getDataType() != DataTypeEnum.BOOLEAN) {
				String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后面必须是判断表达式。",
						"FormulaParseHelper_63", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
						condition.getStartColumnIndex() + 1, condition.getNodeText()));
			} else if (resultExp.getType() == ExpressionNodeTypeEnum.ASS
					&& item.getType() != resultExp.getDataType()) {
				String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符[=]两边表达式返回值的数据类型必须一致。",
						"FormulaParseHelper_21", SYSTEMTYPE, new Object[]{});
				throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
						condition.getStartColumnIndex() + 1));
			}
		}
		// An assignment whose target carries the DEFINE key type produces no code; other
		// assignments are ended, and support items are also stored, by getAssItemMap.
		AssExpression exp = (AssExpression) resultExp.getOriginalExp();
		if (resultExp.getType() == ExpressionNodeTypeEnum.ASS && (exp != null
				&& exp.getItem().getKeyType() == ExpressionNodeTypeEnum.DEFINE)) {
			// 初始化变量不需要输出判断语句
		} else {
			if ((resultExp.getType() == ExpressionNodeTypeEnum.ASS)) {
				this.getAssItemMap(resultExp);
			}
			// RESULT in a plain, THEN or ELSE segment is assigned to the result variable.
			// Conditions and assignments are appended exactly as compiled.
			if ((resultExp.getType() == ExpressionNodeTypeEnum.RESULT) && (condictionEnm != ConditionEnum.IF
					&& condictionEnm != ConditionEnum.ELSEIF)) {
				codeStr.append(
						String.format("\t %s = %s;", resultItemName, resultExp.getCode()));
			} else {
				codeStr.append(resultExp.getCode());
			}
		}
	}

	/**
	 * True for the placeholder tokens made by getActualChildAndSetExpressions; null or empty text
	 * gives false.
	 */
	private boolean isChildConditionKey(String nodeText) {
		return SWCStringUtils.isNotEmpty(nodeText) && nodeText.contains(CONDITION_EXP_PLACEHOLDER);
	}

}
