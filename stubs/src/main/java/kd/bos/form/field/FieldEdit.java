// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * 字段编辑控件：控件标识即所编辑的字段；记录是否持有焦点。
 */
public class FieldEdit extends Control {

    private boolean focus;

    public FieldEdit(String key) {
        super(key);
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }
}
