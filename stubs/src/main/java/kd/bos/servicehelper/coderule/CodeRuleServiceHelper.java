// Stand-in for the host platform's code rule service: numbers from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则服务：系统属性 kd.coderule.entities 列出有编码规则的实体（逗号分隔，或 "all"，默认 "all"）。
 * 规则的前缀为实体标识的大写加 "-"，流水号 6 位，按实体各自从 1 计数。
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * 实体的编码规则；实体没有编码规则时为 null。
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        // dataEntity and orgId are ignored, so every organisation and record gets the same rule,
        // whereas the platform picks the rule configured for that organisation.
        String setting = System.getProperty("kd.coderule.entities", "all").trim();
        boolean hasRule = "all".equalsIgnoreCase(setting);
        for (String item : setting.split(",")) {
            hasRule |= item.trim().equals(entityNumber);
        }
        return hasRule ? new CodeRuleInfo(entityNumber, entityNumber.toUpperCase(Locale.ROOT) + '-', 6) : null;
    }

    /**
     * 按规则取下一个编号。
     */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        long next = COUNTERS.computeIfAbsent(codeRule.getBizObjectId(), key -> new AtomicLong()).incrementAndGet();
        return codeRule.getPrefix() + String.format("%0" + codeRule.getSerialLength() + "d", next);
    }
}
