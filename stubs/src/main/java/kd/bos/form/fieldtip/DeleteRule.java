// Stand-in for the host platform's rule that removes a field tip.
package kd.bos.form.fieldtip;

import java.util.List;

/**
 * 字段提示的清除规则：哪种动作（如 "isChange"）发生在哪些字段上时清除提示。
 */
public class DeleteRule {

    private String action;

    private List<String> fields;

    public void setAction(String action) {
        this.action = action;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
