// Stand-in for the host platform's inline style of an opened form.
package kd.bos.form;

/**
 * 打开窗口的内联样式：宽、高。
 */
public class StyleCss {

    private String width;

    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
