// Replacement of the HR rule engine's rule-condition control.
package kd.bos.ext.hr.ruleengine.controls;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

/**
 * 规则条件控件：值为客户端提交的条件 JSON，含 conditionList（name、param、operators、value）
 * 和 conditionExpressList（name、leftBracket、rightBracket、logical）。
 */
public class RuleControl extends Control {

    private String value;

    public RuleControl(String key) {
        super(key);
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 校验条件：至少一个条件；每个条件有参数、已知的比较符，需要比较值时有值；表达式只引用已有条件，
     * 除最后一个外都有逻辑连接符，括号配对。
     *
     * @return 第一个不通过之处，或通过
     */
    public RuleValidateInfo validate() {
        JSONObject rule;
        try {
            rule = value == null || value.trim().isEmpty() ? null : JSONObject.parseObject(value);
        } catch (JSONException e) {
            return new RuleValidateInfo(false, "规则条件格式错误。");
        }
        JSONArray conditions = rule == null ? null : rule.getJSONArray("conditionList");
        if (conditions == null || conditions.isEmpty()) {
            return new RuleValidateInfo(false, "请设置规则条件。");
        }
        Set<String> names = new HashSet<>(conditions.size());
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String label = condition.getString("name");
            if (isEmpty(condition.getString("param"))) {
                return new RuleValidateInfo(false, "条件" + label + "未选择参数。");
            }
            RuleOperatorEnum operator = RuleOperatorEnum.getEnum(condition.getString("operators"));
            if (operator == null) {
                return new RuleValidateInfo(false, "条件" + label + "的比较符无效。");
            }
            if (operator.isNeedValue() && isEmpty(condition.getString("value"))) {
                return new RuleValidateInfo(false, "条件" + label + "未填写比较值。");
            }
            names.add(label);
        }
        JSONArray expresses = rule.getJSONArray("conditionExpressList");
        int depth = 0;
        for (int i = 0; expresses != null && i < expresses.size(); i++) {
            JSONObject express = expresses.getJSONObject(i);
            if (!names.contains(express.getString("name"))) {
                return new RuleValidateInfo(false, "条件表达式引用了不存在的条件" + express.getString("name") + "。");
            }
            depth += count(express.getString("leftBracket"), '(');
            depth -= count(express.getString("rightBracket"), ')');
            if (depth < 0) {
                return new RuleValidateInfo(false, "条件表达式的括号不匹配。");
            }
            if (i < expresses.size() - 1 && isEmpty(express.getString("logical"))) {
                return new RuleValidateInfo(false, "条件" + express.getString("name") + "后缺少逻辑连接符。");
            }
        }
        if (depth != 0) {
            return new RuleValidateInfo(false, "条件表达式的括号不匹配。");
        }
        return new RuleValidateInfo(true, null);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static int count(String text, char bracket) {
        int count = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == bracket) {
                count++;
            }
        }
        return count;
    }
}
