/*
 * Checks the payroll formula language. FormulaSplitHelper turns formula text into tokens or
 * statements, and FormulaParseHelper resolves the SL[...] and FC[...] names in a FormulaInfo
 * against its item-and-function data map, then compiles the formula to Java-like execute code. The
 * parse helper builds that map by hand, while the editor test saves real salary items and
 * functions, loads them with FormulaDataServiceHelper, and builds the selection trees from the
 * same map. Before parsing, the split nodes have to be set with setOriginalNodes and the data map
 * with setItemAndFuncData.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

class FormulaJobsTest {

    /**
     * Name of the salary item that the test data map resolves to the unique code SL_BASE.
     */
    private static final String BASE = "基本工资";

    @Test
    void formulaTextIsParsedAndCompiledToExecuteCode() throws Exception {
        FormulaInfo formula = parse("NUM VR[x] = SL[基本工资] * 2\n"
            + "IF SL[基本工资] > 100 AND VR[x] != NULL THEN\n"
            + "  RESULT = 10 - VR[x] * 3 + FC[取整](SL[基本工资])\n"
            + "ELSEIF SL[基本工资] = 0 THEN\n"
            + "  EXIT\n"
            + "ELSE\n"
            + "  RESULT = (1 + 2) * 3 // 兜底\n"
            + "ENDIF", DataTypeEnum.NUMBERIC);

        String code = formula.getExecuteCode();
        // A declared VR variable becomes a local named vrItem_0 that starts as null and is then
        // assigned its value.
        assertTrue(code.contains("BigDecimal vrItem_0 = null;"), code);
        assertTrue(code.contains("vrItem_0 = MULTIPLY(getResultValueAsBigDecimal(\"SL_BASE\"),new BigDecimal(\"2\"));"), code);
        // AND compiles to && and "!= NULL" to UNEQUAL(..., false); the "=" comparison in the
        // ELSEIF compiles to EQUAL(..., true).
        assertTrue(code.contains("if(GT(getResultValueAsBigDecimal(\"SL_BASE\"),new BigDecimal(\"100\"))"
            + "&&UNEQUAL(vrItem_0,null,false))"), code);
        // 10 - x * 3 + f: subtraction first, then the addition (left to right), multiplication binds tighter
        assertTrue(code.contains("SL_PAY = PLUS(SUBTRACT(new BigDecimal(\"10\"),MULTIPLY(vrItem_0,new BigDecimal(\"3\"))),"
            + "round(getResultValueAsBigDecimal(\"SL_BASE\")));"), code);
        assertTrue(code.contains("else if(EQUAL(getResultValueAsBigDecimal(\"SL_BASE\"),new BigDecimal(\"0\"),true))"), code);
        // EXIT stores the current result and leaves the section with continue.
        assertTrue(code.contains("addResultValue(\"SL.PAY\",SL_PAY,sectionKey);\n\t \t continue;"), code);
        assertTrue(code.contains("SL_PAY = MULTIPLY((PLUS(new BigDecimal(\"1\"),new BigDecimal(\"2\"))),new BigDecimal(\"3\"));"), code);
        // The result item keeps its dotted code "SL.PAY" in the result calls, while the local
        // variable uses SL_PAY.
        assertTrue(code.endsWith("sumItemResultValue(\"SL.PAY\");"), code);
        // Two RESULT statements count as 2; the comment after "// " contributes nothing to the
        // code.
        assertEquals(2, formula.getResultCount());
        assertEquals(Collections.singleton("SL_BASE"), formula.getSlUniqueCodeSet());
        assertEquals(Collections.singleton("FC_ROUND"), formula.getFcUniqueCodeSet());
        // Function nodes are keyed by unique code, so FC[取整] gets the key FC[FC_ROUND].
        assertEquals("FC[FC_ROUND]", formula.getOriginalNodes().stream()
            .filter(node -> node.getNodeText().startsWith("FC")).findFirst().get().getUniqueKey());
    }

    @Test
    void arithmeticBindsTighterThanAComparisonOnEitherSide() throws Exception {
        String code = parse("if sl【基本工资】 - 1 >= 100 or 100 <= （sl【基本工资】 + 1） * 2 - 1 then\n"
            + "  RESULT = 1\n"
            + "endif", DataTypeEnum.NUMBERIC).getExecuteCode();
        // keywords and prefixes in any case, full-width brackets
        assertTrue(code.contains("if(GTOREQUAL(SUBTRACT(getResultValueAsBigDecimal(\"SL_BASE\"),new BigDecimal(\"1\")),"
            + "new BigDecimal(\"100\"))||LTOREQUAL(new BigDecimal(\"100\"),SUBTRACT(MULTIPLY((PLUS("
            + "getResultValueAsBigDecimal(\"SL_BASE\"),new BigDecimal(\"1\"))),new BigDecimal(\"2\")),"
            + "new BigDecimal(\"1\"))))"), code);
    }

    @Test
    void invalidFormulasAreRejectedWithTheirPosition() {
        assertEquals("第1行，第1列，[IF]缺少与之匹配的[ENDIF]。",
            assertThrows(KDBizException.class, () -> parse("IF SL[基本工资] > 1 THEN\nRESULT = 1",
                DataTypeEnum.NUMBERIC)).getMessage());
        // Column 10 is where the expression starts, since "RESULT = " takes 9 characters.
        assertEquals("第1行，第10列，结果表达式返回值的数据类型与薪酬项目[应发工资]的数据类型不匹配，薪酬项目的数据类型为数值，"
                + "而结果表达式返回值的数据类型为文本。",
            assertThrows(KDBizException.class, () -> parse("RESULT = \"a\"", DataTypeEnum.NUMBERIC)).getMessage());
        // A formula may not read the salary item it computes; 应发工资 is both the result item and the
        // item named here.
        assertEquals("第1行，第10列，薪酬项目[应发工资]维护错误，不能使用公式基本信息中的薪酬项目。",
            assertThrows(KDBizException.class, () -> parse("RESULT = SL[应发工资] + 1", DataTypeEnum.NUMBERIC))
                .getMessage());
        // 取整 is defined with one num parameter in the parse helper data, so two arguments are
        // refused.
        assertEquals("第1行，第10列，函数[FC[取整]]的参数有1个，维护了2个，不正确。",
            assertThrows(KDBizException.class, () -> parse("RESULT = FC[取整](1, 2)", DataTypeEnum.NUMBERIC))
                .getMessage());
        assertEquals("公式至少需要一个[RESULT]语句。",
            assertThrows(KDBizException.class, () -> parse("NUM VR[a] = 1", DataTypeEnum.NUMBERIC)).getMessage());
    }

    @Test
    void formulaTextIsSplitIntoTokensAndStatements() throws Exception {
        List<OriginalNode> nodes = new FormulaSplitHelper().getOriginalNodes(
            "if sl【基本工资】>=1 and BS[津贴].【天数】 != “北” then // 注释\n  result = fc[取整]（1，2）");
        // Keywords and prefixes come out upper-case, full-width brackets, parentheses and quotes
        // become ASCII, and a trailing comment is kept as a token.
        assertEquals(Arrays.asList("IF", "SL[基本工资]", ">=", "1", "AND", "BS[津贴].[天数]", "!=", "\"北\"", "THEN",
                "// 注释", "RESULT", "=", "FC[取整]", "(", "1", ",", "2", ")"),
            nodes.stream().map(OriginalNode::getFormatNodeText).collect(Collectors.toList()));
        OriginalNode property = nodes.get(5);
        assertTrue(property.isBsPropItemNode());
        assertTrue(nodes.get(9).isCommontNode());
        // Line and column indexes are 0-based: "result" is on the second line, after two spaces of
        // indent.
        assertEquals(1, nodes.get(10).getLineIndex());
        assertEquals(2, nodes.get(10).getStartColumnIndex());
        assertEquals("第1行，第12列，中括号内不能为空。", assertThrows(Exception.class,
            () -> new FormulaSplitHelper().getOriginalNodeByLine("RESULT = SL[] + 1", 0)).getMessage());

        List<OriginalNode> statements = new FormulaSplitHelper().getOriginalNodesWithComment(
            "IF SL[a] > 1 THEN\n  RESULT = 1 // 一\nELSE\n  RESULT = 2\nENDIF");
        // THEN is split from the IF condition, which keeps its trailing space, and a trailing
        // comment stays inside its statement.
        assertEquals(Arrays.asList("IF SL[a] > 1 ", "THEN", "RESULT = 1 // 一", "ELSE", "RESULT = 2", "ENDIF"),
            statements.stream().map(OriginalNode::getNodeText).collect(Collectors.toList()));
    }

    @Test
    void aLineCommentIsKeptAsACommentStatement() throws Exception {
        List<OriginalNode> statements = new FormulaSplitHelper().getOriginalNodesWithComment("// 说明\nRESULT = 1");
        assertEquals(Arrays.asList("// 说明", "RESULT = 1"),
            statements.stream().map(OriginalNode::getNodeText).collect(Collectors.toList()));
        assertTrue(statements.get(0).isCommontNode());
    }

    @Test
    void editorLoadsItemsAndFunctionsIntoTreesAndKeys() throws Exception {
        // Three items are saved, one disabled, under two item types, together with one function
        // that takes a single num parameter.
        SWCDataServiceHelper items = new SWCDataServiceHelper("hsbs_salaryitem");
        items.saveOne(salaryItem(items, 731_001L, "SI01", "岗位工资731", "SL_POST", "T731A", "固定项"));
        items.saveOne(salaryItem(items, 731_002L, "SI02", "绩效工资731", "SL_PERF", "T731B", "浮动项"));
        DynamicObject disabled = salaryItem(items, 731_003L, "SI03", "停用项731", "SL_OFF", "T731A", "固定项");
        disabled.set("enable", "0");
        items.saveOne(disabled);
        SWCDataServiceHelper funcs = new SWCDataServiceHelper("hsbs_funcdefine");
        DynamicObject func = funcs.generateEmptyDynamicObject();
        func.set("id", 731_010L);
        func.set("name", "四舍五入");
        func.set("uniquecode", "FC_ROUND2");
        func.set("define", "round2");
        func.set("funcdatatype", "num");
        func.set("enable", "1");
        func.set("status", "C");
        func.set("functype", baseData("hsbs_functype", 731_011L, "MATH", "数学函数"));
        func.getDynamicObjectCollection("entryentity").addNew().set("paramdatatype", "num");
        funcs.saveOne(func);

        DynamicObject formulaObj = new DynamicObject(new DynamicObjectType("hsas_formula"));
        formulaObj.set("usetype", "0");
        formulaObj.set("areatype", "1");
        FormView view = new FormView(new FormShowParameter(), null);
        Map<String, Map<String, Map<String, Object>>> dataMap =
            FormulaDataServiceHelper.getAllItemAndFuncData(view, formulaObj);

        // Items are keyed by name, and the disabled item is left out.
        assertTrue(dataMap.get("salaryitemkey").keySet().containsAll(Arrays.asList("岗位工资731", "绩效工资731")));
        assertFalse(dataMap.get("salaryitemkey").containsKey("停用项731"));
        List<TreeNode> tree = FormulaItemOrFuncTreeHelper.loadSLItemChildNode("731", true, dataMap);
        TreeNode root = tree.get(0);
        assertEquals("SL", root.getId());
        // Type nodes are identified as "<type number>_@_SL" and leaf nodes by the item's unique
        // code.
        assertEquals(Arrays.asList("T731A_@_SL", "T731B_@_SL"),
            root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("SL_POST", root.getChildren().get(0).getChildren().get(0).getId());
        // Only the leaves whose ids are in the checked set come back.
        assertEquals(Collections.singletonList("SL_PERF"), FormulaItemOrFuncTreeHelper
            .getCheckTreeNodeList(tree, Collections.singleton("SL_PERF")).stream().map(TreeNode::getId)
            .collect(Collectors.toList()));
        // Finds the function by the part "四舍" of its name; the first child of the root is its type
        // node and the leaf below that is the function.
        TreeNode funcRoot = FormulaItemOrFuncTreeHelper.queryFuncDefineList("四舍", false, dataMap).get(0);
        assertEquals("FC_ROUND2", funcRoot.getChildren().get(0).getChildren().get(0).getId());
        // The editor's completion keys take the form "SL[name]" and "FC[name]".
        List<String> itemKeys = (List<String>) FormulaDataServiceHelper.getEditorKey(view, null, formulaObj).get("itemKey");
        assertTrue(itemKeys.containsAll(Arrays.asList("SL[岗位工资731]", "FC[四舍五入]")), itemKeys.toString());

        // the data the editor loaded (here from the page cache) is what the parser resolves names against
        FormulaInfo formula = formula("RESULT = FC[四舍五入](SL[岗位工资731])", DataTypeEnum.NUMBERIC);
        formula.setItemAndFuncData(FormulaDataServiceHelper.getAllItemAndFuncData(view, formulaObj));
        new FormulaParseHelper().parse(formula);
        assertTrue(formula.getExecuteCode().contains("SL_PAY = round2(getResultValueAsBigDecimal(\"SL_POST\"));"),
            formula.getExecuteCode());
    }

    /**
     * The item type id follows the type number, so both items of T731A share one type record.
     */
    private static DynamicObject salaryItem(SWCDataServiceHelper helper, long id, String number, String name,
        String uniqueCode, String typeNumber, String typeName) {
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("id", id);
        item.set("number", number);
        item.set("name", name);
        item.set("uniquecode", uniqueCode);
        item.set("status", "C");
        item.set("enable", "1");
        item.set("areatype", "1");
        item.set("salaryitemtype", baseData("hsbs_salaryitemtype", "T731A".equals(typeNumber) ? 731_021L : 731_022L,
            typeNumber, typeName));
        item.set("datatype", baseData("hsbs_datatype", 1010L, "1010", "数值"));
        item.getDynamicObject("datatype").set("showtype", "num");
        return item;
    }

    private static DynamicObject baseData(String entity, long id, String number, String name) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }

    /**
     * The data map has two keys: "salaryitemkey" maps item names to their unique code and
     * showtype, and "funcKey" maps function names to their definition. 应发工资 is in the map so that
     * the check against using the result item can fire.
     */
    private static FormulaInfo parse(String text, DataTypeEnum type) throws Exception {
        FormulaInfo formula = formula(text, type);
        Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
        Map<String, Map<String, Object>> salaryItems = new HashMap<>();
        salaryItems.put(BASE, info("uniquecode", "SL_BASE", "showtype", "num"));
        salaryItems.put("应发工资", info("uniquecode", "SL.PAY", "showtype", "num"));
        data.put("salaryitemkey", salaryItems);
        Map<String, Object> round = info("uniquecode", "FC_ROUND", "define", "round", "funcdatatype", "num");
        round.put("entryentity", Collections.singletonList(info("paramdatatype", "num")));
        data.put("funcKey", Collections.singletonMap("取整", round));
        formula.setItemAndFuncData(data);
        return new FormulaParseHelper().parse(formula);
    }

    /**
     * Every formula computes 应发工资 (SL.PAY) of the given type, and its nodes come straight from
     * splitting the text.
     */
    private static FormulaInfo formula(String text, DataTypeEnum type) throws Exception {
        FormulaInfo formula = new FormulaInfo();
        formula.setId("731");
        formula.setName("应发公式");
        SalaryItem item = new SalaryItem();
        item.setName("应发工资");
        item.setUniquecode("SL.PAY");
        item.setType(type);
        formula.setSalaryItem(item);
        formula.setOriginalNodes(new FormulaSplitHelper().getOriginalNodes(text));
        return formula;
    }

    /**
     * Pairs the arguments as key, value, key, value into a new map.
     */
    private static Map<String, Object> info(String... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
