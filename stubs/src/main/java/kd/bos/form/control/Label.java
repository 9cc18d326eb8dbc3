// Stand-in for the host platform's label control.
package kd.bos.form.control;

/**
 * 标签控件：显示一段文本。
 */
public class Label extends Control {

    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }
}
