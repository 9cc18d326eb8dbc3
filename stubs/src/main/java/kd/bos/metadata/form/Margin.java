// Stand-in for the host platform's margin of a control style.
package kd.bos.metadata.form;

/**
 * 外边距。
 */
public class Margin {

    private String bottom;

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
