// Stand-in for the host platform's style of a control.
package kd.bos.metadata.form;

/**
 * 控件样式：外边距。
 */
public class Style {

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
