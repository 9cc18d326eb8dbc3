// Stand-in for the host platform's main organisation field editor.
package kd.bos.form.field;

/**
 * 主业务组织字段编辑控件。
 */
public class MainOrgEdit extends BasedataEdit {

    public MainOrgEdit(String key) {
        super(key);
    }
}
