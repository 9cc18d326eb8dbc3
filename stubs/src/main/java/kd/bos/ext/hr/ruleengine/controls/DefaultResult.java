// Replacement of the HR rule engine's default-result control.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

/**
 * 策略的默认结果控件：值为客户端提交的结果 JSON（{"resultList":[{param, operators, value, ...}]}）。
 */
public class DefaultResult extends Control {

    private String value;

    public DefaultResult(String key) {
        super(key);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
