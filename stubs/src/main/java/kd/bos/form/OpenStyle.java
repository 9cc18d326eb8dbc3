// Stand-in for the host platform's open style of a form.
package kd.bos.form;

/**
 * 表单的打开样式：打开方式、目标容器、内联样式。
 */
public class OpenStyle {

    private ShowType showType;

    private String targetKey;

    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
