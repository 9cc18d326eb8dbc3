/*
 * Holds one read-only map from export field keys to the privacy property they are masked by,
 * filled once in the static block; the private constructor prevents instances.
 */
package kd.swc.hsas.common.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 薪资数据引出的常量。
 */
public final class SalaryFileExportConstants {

    /**
     * 需要脱敏的引出字段到其隐私属性（"实体.属性"）：核算人员（hsas_calperson）上的姓名与工号。
     */
    public static final Map<String, String> PRIVACY_MAP;

    static {
        Map<String, String> privacyMap = new HashMap<>(4);
        privacyMap.put("name", "hsas_calperson.name");
        privacyMap.put("empnumber", "hsas_calperson.empnumber");
        PRIVACY_MAP = Collections.unmodifiableMap(privacyMap);
    }

    private SalaryFileExportConstants() {
    }
}
