package kd.swc.hsas.business.callistrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The cal-list rule's display text: one line per condition and one per connector, conditions in
 * the order of the expressions, value type "1" bracketed, other values quoted.
 */
class PayrollCalcJobsTest {

    @Test
    void ruleConditionsAreDescribedInExpressionOrder() {
        // Expression c9 has no condition, so only its connector "并且" is printed. "like" reads 包含
        // with a quoted value, because valueType "0" quotes. "==" reads 等于 with a bracketed value,
        // because valueType "1" brackets.
        String rule = "{\"conditionList\":["
            + "{\"name\":\"c1\",\"displayParam\":\"部门\",\"operators\":\"==\",\"displayValue\":\"研发\",\"valueType\":\"1\"},"
            + "{\"name\":\"c2\",\"displayParam\":\"工号\",\"operators\":\"like\",\"displayValue\":\"A1\",\"valueType\":\"0\"}],"
            + "\"conditionExpressList\":["
            + "{\"name\":\"c2\",\"leftBracket\":\"(\",\"logical\":\"or\"},"
            + "{\"name\":\"c9\",\"logical\":\"and\"},"
            + "{\"name\":\"c1\",\"rightBracket\":\")\",\"logical\":\"\"}]}";

        assertEquals("(【工号】包含 \"A1\" \n或者\n" + "并且\n" + "【部门】等于【研发】)\n\n",
            CalListRuleHelper.getParamValues(rule));
    }
}
