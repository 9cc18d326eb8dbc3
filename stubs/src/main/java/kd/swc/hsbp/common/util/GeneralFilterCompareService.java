// Replacement of the shared payroll base library's rule condition matcher.
package kd.swc.hsbp.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.vo.ConditionExpressInfo;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

/**
 * 按规则内容（{@link RuleConditionInfo} 的 JSON）判断一组字段值是否满足规则。
 * 条件的参数是字段值 Map 的键；比较值类型为 "1" 时比较值也是键，否则是常量，in / not in 的常量以逗号分隔。
 * 条件表达式按书写顺序求值，括号优先，and 先于 or。
 */
public class GeneralFilterCompareService {

    /**
     * 字段值是否满足规则；规则内容为空或没有条件时不满足。
     *
     * @param ruleContent 规则内容
     * @param values 字段值，按字段（参数）标识
     */
    public boolean isMatch(String ruleContent, Map<String, Object> values) {
        if (ruleContent == null || ruleContent.trim().isEmpty()) {
            return false;
        }
        RuleConditionInfo rule = JSON.parseObject(ruleContent, RuleConditionInfo.class);
        if (rule == null || rule.getConditionList() == null || rule.getConditionList().isEmpty()) {
            return false;
        }
        Map<String, ConditionInfo> conditions = new HashMap<>(16);
        for (ConditionInfo condition : rule.getConditionList()) {
            conditions.put(condition.getName(), condition);
        }
        List<ConditionExpressInfo> expressList = rule.getConditionExpressList();
        if (expressList == null || expressList.isEmpty()) {
            // 没有表达式时各条件都须满足
            for (ConditionInfo condition : rule.getConditionList()) {
                if (!matchCondition(condition, values)) {
                    return false;
                }
            }
            return true;
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < expressList.size(); i++) {
            ConditionExpressInfo express = expressList.get(i);
            addBrackets(tokens, express.getLeftBracket(), '(');
            ConditionInfo condition = conditions.get(express.getName());
            tokens.add(condition != null && matchCondition(condition, values));
            addBrackets(tokens, express.getRightBracket(), ')');
            if (i < expressList.size() - 1) {
                String logical = express.getLogical();
                tokens.add(logical != null && "or".equalsIgnoreCase(logical.trim()) ? "or" : "and");
            }
        }
        int[] position = {0};
        return parseOr(tokens, position);
    }

    private static void addBrackets(List<Object> tokens, String brackets, char bracket) {
        if (brackets == null) {
            return;
        }
        for (char c : brackets.toCharArray()) {
            if (c == bracket) {
                tokens.add(String.valueOf(bracket));
            }
        }
    }

    private static boolean parseOr(List<Object> tokens, int[] position) {
        boolean result = parseAnd(tokens, position);
        while (position[0] < tokens.size() && "or".equals(tokens.get(position[0]))) {
            position[0]++;
            boolean right = parseAnd(tokens, position);
            result = result || right;
        }
        return result;
    }

    private static boolean parseAnd(List<Object> tokens, int[] position) {
        boolean result = parseTerm(tokens, position);
        while (position[0] < tokens.size() && "and".equals(tokens.get(position[0]))) {
            position[0]++;
            boolean right = parseTerm(tokens, position);
            result = result && right;
        }
        return result;
    }

    private static boolean parseTerm(List<Object> tokens, int[] position) {
        Object token = tokens.get(position[0]++);
        if ("(".equals(token)) {
            boolean result = parseOr(tokens, position);
            if (position[0] < tokens.size() && ")".equals(tokens.get(position[0]))) {
                position[0]++;
            }
            return result;
        }
        return Boolean.TRUE.equals(token);
    }

    private static boolean matchCondition(ConditionInfo condition, Map<String, Object> values) {
        RuleOperatorEnum operator = RuleOperatorEnum.getEnum(condition.getOperators());
        if (operator == null) {
            return false;
        }
        Object actual = values == null ? null : values.get(condition.getParam());
        String actualText = actual == null ? "" : String.valueOf(actual);
        if (operator == RuleOperatorEnum.IS_NULL) {
            return actualText.isEmpty();
        }
        if (operator == RuleOperatorEnum.IS_NOT_NULL) {
            return !actualText.isEmpty();
        }
        Object expected = "1".equals(condition.getValueType()) && values != null
            ? values.get(condition.getValue()) : condition.getValue();
        String expectedText = expected == null ? "" : String.valueOf(expected);
        switch (operator) {
            case EQUAL:
                return compare(actual, expectedText) == 0;
            case NOT_EQUAL:
                return compare(actual, expectedText) != 0;
            case GREATER:
                return !actualText.isEmpty() && compare(actual, expectedText) > 0;
            case GREATER_EQUAL:
                return !actualText.isEmpty() && compare(actual, expectedText) >= 0;
            case LESS:
                return !actualText.isEmpty() && compare(actual, expectedText) < 0;
            case LESS_EQUAL:
                return !actualText.isEmpty() && compare(actual, expectedText) <= 0;
            case IN:
                return splitValues(expectedText).contains(actualText);
            case NOT_IN:
                return !splitValues(expectedText).contains(actualText);
            case LIKE:
                return actualText.contains(expectedText);
            case NOT_LIKE:
                return !actualText.contains(expectedText);
            case START_WITH:
                return actualText.startsWith(expectedText);
            case END_WITH:
                return actualText.endsWith(expectedText);
            default:
                return false;
        }
    }

    private static List<String> splitValues(String text) {
        List<String> result = new ArrayList<>();
        for (String value : Arrays.asList(text.split(","))) {
            result.add(value.trim());
        }
        return result;
    }

    /**
     * 日期按日期比较，两边都是数字时按数值比较，否则按文本比较。
     */
    private static int compare(Object actual, String expected) {
        if (actual instanceof Date) {
            try {
                Date expectedDate = SWCDateTimeUtils.parseDate(expected);
                if (expectedDate != null) {
                    return SWCDateTimeUtils.getDayDate((Date) actual).compareTo(SWCDateTimeUtils.getDayDate(expectedDate));
                }
            } catch (ParseException e) {
                // 比较值不是日期时按文本比较
            }
        }
        String actualText = actual == null ? "" : String.valueOf(actual);
        if (SWCNumberValidateUtils.isRealNumber(actualText) && SWCNumberValidateUtils.isRealNumber(expected)) {
            return new BigDecimal(actualText).compareTo(new BigDecimal(expected));
        }
        return actualText.compareTo(expected);
    }
}
