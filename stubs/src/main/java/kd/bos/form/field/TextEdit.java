// Stand-in for the host platform's text field editor.
package kd.bos.form.field;

/**
 * 文本字段编辑控件。
 */
public class TextEdit extends FieldEdit {

    public TextEdit(String key) {
        super(key);
    }
}
