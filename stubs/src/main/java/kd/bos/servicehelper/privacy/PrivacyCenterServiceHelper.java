// Stand-in for the host platform's privacy centre; which fields are masked is a setting.
package kd.bos.servicehelper.privacy;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 隐私中心：系统属性 kd.privacy.fields 列出要脱敏的字段（"实体.属性"，逗号分隔，或 "all"）；
 * 未设置时不脱敏。脱敏保留首尾各一个字符，其余换成 *。
 */
public class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    /**
     * 字段值在给定场景下的脱敏值；字段不需脱敏或值为空时原样返回。
     */
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
            DynamicObject dataEntity, Object value) {
        // lang, scene and dataEntity are ignored, so one setting masks a field in every scene,
        // whereas the platform's result depends on the scene.
        if (property == null || value == null || !isPrivacyField(property)) {
            return value;
        }
        String text = String.valueOf(value);
        if (text.length() <= 2) {
            return text.replaceAll(".", "*");
        }
        char[] mask = new char[text.length() - 2];
        Arrays.fill(mask, '*');
        return text.charAt(0) + new String(mask) + text.charAt(text.length() - 1);
    }

    private static boolean isPrivacyField(IDataEntityProperty property) {
        String setting = System.getProperty("kd.privacy.fields", "").trim();
        if ("all".equalsIgnoreCase(setting)) {
            return true;
        }
        String field = (property.getParent() == null ? "" : property.getParent().getName()) + '.' + property.getName();
        for (String item : setting.split(",")) {
            if (item.trim().equals(field)) {
                return true;
            }
        }
        return false;
    }
}
