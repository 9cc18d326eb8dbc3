package kd.swc.hsbp.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GeneralFilterCompareServiceTest {

    /** (公司 == A or 公司 == B) and 职级 >= 5 */
    private static final String RULE = "{\"conditionList\":["
        + "{\"name\":\"c1\",\"param\":\"company\",\"operators\":\"==\",\"value\":\"A\"},"
        + "{\"name\":\"c2\",\"param\":\"company\",\"operators\":\"==\",\"value\":\"B\"},"
        + "{\"name\":\"c3\",\"param\":\"level\",\"operators\":\">=\",\"value\":\"5\"}],"
        + "\"conditionExpressList\":["
        + "{\"name\":\"c1\",\"leftBracket\":\"(\",\"logical\":\"or\"},"
        + "{\"name\":\"c2\",\"rightBracket\":\")\",\"logical\":\"and\"},"
        + "{\"name\":\"c3\"}]}";

    @Test
    void bracketsGroupOrBeforeAndAndNumbersCompareAsNumbers() {
        GeneralFilterCompareService service = new GeneralFilterCompareService();
        assertTrue(service.isMatch(RULE, values("B", 12)));
        assertFalse(service.isMatch(RULE, values("A", 3)));
        assertFalse(service.isMatch(RULE, values("C", 9)));
        assertFalse(service.isMatch("", values("A", 9)));
    }

    private static Map<String, Object> values(String company, int level) {
        Map<String, Object> values = new HashMap<>();
        values.put("company", company);
        values.put("level", level);
        return values;
    }
}
