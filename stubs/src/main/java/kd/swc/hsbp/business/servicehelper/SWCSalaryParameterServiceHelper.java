// Replacement of the shared payroll base library's salary parameter service helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 薪酬参数。参数值来自设置（系统属性）swc.salaryparam.&lt;参数标识&gt;，写成 JSON 对象，如
 * {@code -Dswc.salaryparam.salaryslip_encrypt={"encryptlevel":"1"}}。
 */
public class SWCSalaryParameterServiceHelper {

    private SWCSalaryParameterServiceHelper() {
    }

    /**
     * 参数的各项值；没有设置时为 null。
     */
    public static Map<String, Object> getSalaryParam(String paramKey) {
        String value = System.getProperty("swc.salaryparam." + paramKey);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return new HashMap<>(JSON.parseObject(value));
    }
}
