package kd.swc.hsas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.vo.OriginalNode;

class FormulaUtilsTest {

    @Test
    void operatorLookupNormalisesFullWidthAndKeywordCase() {
        assertEquals(OperatorEnum.LPARENTHESES, FormulaUtils.getOperatorEnum(operator("（")));
        assertEquals(OperatorEnum.COMMA, FormulaUtils.getOperatorEnum(operator("，")));
        assertEquals(OperatorEnum.AND, FormulaUtils.getOperatorEnum(operator("and")));
        assertEquals(OperatorEnum.UNEQUAL, FormulaUtils.getOperatorEnum(operator("!=")));
        assertNull(FormulaUtils.getOperatorEnum(operator("!")));
        assertTrue(FormulaUtils.isOperation("like"));
        assertFalse(FormulaUtils.isOperation("."));
        // AND/OR compile to Java's boolean operators; the others name runtime functions
        assertEquals("&&", OperatorEnum.AND.getCode());
    }

    @Test
    void multiplicationBindsTighterThanAdditionThanComparisonThanAnd() {
        assertTrue(FormulaUtils.compareOperatorPriority(operator("*"), operator("+")) > 0);
        assertTrue(FormulaUtils.compareOperatorPriority(operator("-"), operator(">=")) > 0);
        assertTrue(FormulaUtils.compareOperatorPriority(operator("="), operator("OR")) > 0);
        assertEquals(0, FormulaUtils.compareOperatorPriority(operator("+"), operator("-")));
    }

    @Test
    void itemNodesAreRecognisedByPrefixAndBrackets() {
        assertTrue(FormulaUtils.isSalaryItem("sl【基本工资】"));
        assertEquals("基本工资", FormulaUtils.subStringNodetext("sl【基本工资】"));
        assertTrue(FormulaUtils.isBSItem("BS[津贴].[天数]"));
        assertFalse(FormulaUtils.isSalaryItem("SL"));
        assertTrue(FormulaUtils.isString("“北京”"));
        assertTrue(FormulaUtils.isNumber(".5"));
        assertFalse(FormulaUtils.isNumber("1e5"));
        // VR[x] = ... assigns unless it follows a type keyword (a definition) or an operator
        assertTrue(FormulaUtils.isVRAssignmentKey("VR[x]", "=", null));
        assertFalse(FormulaUtils.isVRAssignmentKey("VR[x]", "=", "NUM"));
        assertFalse(FormulaUtils.isVRAssignmentKey("VR[x]", "=", "AND"));
    }

    private static OperatorExpression operator(String text) {
        OriginalNode node = new OriginalNode();
        node.setNodeText(text);
        return new OperatorExpression(node);
    }
}
