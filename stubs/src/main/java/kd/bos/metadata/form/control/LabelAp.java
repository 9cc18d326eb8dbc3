// Stand-in for the host platform's design metadata of a label.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

/**
 * 标签的设计元数据：字号、字重、行高、前景色、悬浮提示。
 */
public class LabelAp extends ControlAp {

    private Integer fontSize;

    private String fontWeight;

    private String lineHeight;

    private String foreColor;

    private Tips ctlTips;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "fontSize", fontSize);
        putIfSet(control, "fontWeight", fontWeight);
        putIfSet(control, "lineHeight", lineHeight);
        putIfSet(control, "foreColor", foreColor);
        putIfSet(control, "ctlTips", ctlTips);
        return control;
    }
}
