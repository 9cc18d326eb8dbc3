/*
 * Turns a JSON rule-condition string into a multi-line readable description. getParamValues parses
 * the string into a RuleConditionInfo and indexes its conditions by name. It then walks the
 * expression list in order. For each expression, appendConditionHtml writes one bracketed
 * condition line, and then a localized connector line follows. tranNullToEmpty makes sure empty
 * parts add nothing instead of text from a null value.
 */
package kd.swc.hsas.business.callistrule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionExpressInfo;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

public class CalListRuleHelper {
    /** 根据条件，获取展示的规则中文描述
     */
    public static String getParamValues(String conditions) {
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);

        List<ConditionInfo> conditionList = conditionInfo.getConditionList();// 获取规则中条件信息map
        // When two conditions share a name, the merge function keeps the first one; without it,
        // Collectors.toMap would throw IllegalStateException on the duplicate key.
        Map<String, ConditionInfo> conditionMap =
            conditionList.stream().collect(Collectors.toMap(ConditionInfo::getName, o -> o, (o1, o2) -> o1));

        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();

        StringBuilder sb = new StringBuilder();
        // Each expression adds its condition line (ending in '\n') and then a connector line, so
        // expressions A "and", B "" give "A-line\n并且\nB-line\n\n", with a blank last line.
        for (ConditionExpressInfo conditionExpressInfo : conditionExpressList) {
            // 保存条件项
            appendConditionHtml(conditionMap, sb, conditionExpressInfo);
            // 保存条件连接符号
            String logic = null;
            if (!SWCStringUtils.isEmpty(conditionExpressInfo.getLogical())) {
                // Only an exact lowercase "and" after trimming maps to 并且; any other non-empty
                // value, "AND" included, maps to 或者.
                if ("and".equals(conditionExpressInfo.getLogical().trim())) {
                    logic = ResManager.loadKDString("并且", "CalListRuleEdit_22", "swc-hsas-formplugin");
                } else {
                    logic = ResManager.loadKDString("或者", "CalListRuleEdit_23", "swc-hsas-formplugin");
                }
            }
            sb.append(tranNullToEmpty(logic));
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * 展示在页面上，条件项格式：左括号、参数名 、运算符、比较值、右括号
     */
    private static void appendConditionHtml(Map<String, ConditionInfo> conditionMap, StringBuilder sb,
        ConditionExpressInfo conditionExpressInfo) {
        String name = conditionExpressInfo.getName();
        ConditionInfo condition = conditionMap.get(name);
        // An expression whose name matches no condition writes nothing here, but getParamValues
        // still appends its connector line.
        if (condition == null) {
            return;
        }

        // 保存左括号
        sb.append(tranNullToEmpty(conditionExpressInfo.getLeftBracket()));
        // 保存第一个参数按钮
        sb.append('【').append(tranNullToEmpty(condition.getDisplayParam())).append('】');
        // 操作符
        sb.append(tranNullToEmpty(RuleOperatorEnum.getEnum(condition.getOperators()).getName()));
        // 比较值
        if (SWCStringUtils.equals(condition.getValueType(), "1")) {
            // A value type of "1" wraps the display value in 【】 like the parameter; any other type
            // wraps it in double quotes padded with a space on the outside.
            sb.append('【');
        } else {
            sb.append(" \"");
        }
        if (SWCStringUtils.isNotEmpty(condition.getDisplayValue())) {
            sb.append(condition.getDisplayValue());
        }
        if (SWCStringUtils.equals(condition.getValueType(), "1")) {
            sb.append('】');
        } else {
            sb.append("\" ");
        }
        // 保存右括号
        sb.append(tranNullToEmpty(conditionExpressInfo.getRightBracket()));
        sb.append('\n');
    }

    private static String tranNullToEmpty(String str) {
        // Whatever SWCStringUtils.isEmpty reports as empty, null included, becomes "", so it never
        // adds text to the builder.
        if (SWCStringUtils.isEmpty(str)) {
            str = "";
        }
        return str;
    }
}
