// Stand-in for the host platform's tip shown beside a field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

/**
 * 字段提示：级别、类型、字段标识、提示内容；success 为 true 时表示清除该字段的提示。
 */
public class FieldTip {

    /** 提示级别。 */
    public enum FieldTipsLevel {
        Info, Error
    }

    /** 提示类型。 */
    public enum FieldTipsTypes {
        scope, others
    }

    private FieldTipsLevel level;

    private FieldTipsTypes type;

    private String fieldKey;

    private String tip;

    private boolean success;

    private DeleteRule deleteRule;

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
