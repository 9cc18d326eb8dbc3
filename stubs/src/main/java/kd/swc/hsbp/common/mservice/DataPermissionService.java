// Replacement of the HR common service's data permission service (hrcs IHRCSDataPermissionService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 数据权限服务（hrcs）：用户在某实体上的数据规则。规则取自设置（系统属性）
 * {@code swc.datarule.<实体编码>=<字段>:<值1>,<值2>,...}，即只能访问该字段取这些值的数据，如
 * {@code swc.datarule.hsas_salaryfile=org.id:100001,100002}；数字值按长整型比较。
 * 没有设置的实体没有数据规则，给 null（不限制）。
 */
public class DataPermissionService {

    private static final String SETTING_PREFIX = "swc.datarule.";

    public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> params) {
        String setting = System.getProperty(SETTING_PREFIX + entityNumber);
        if (setting == null || setting.indexOf(':') <= 0) {
            return null;
        }
        String field = setting.substring(0, setting.indexOf(':')).trim();
        List<Object> values = new ArrayList<>();
        for (String value : setting.substring(setting.indexOf(':') + 1).split(",")) {
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed.matches("-?\\d+") ? (Object) Long.valueOf(trimmed) : trimmed);
            }
        }
        return new QFilter(field, "in", values);
    }
}
