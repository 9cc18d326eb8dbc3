// Stand-in for the host platform's design metadata of a flex panel.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Style;

/**
 * 弹性面板的设计元数据：伸展比例、排列方向、样式。
 */
public class FlexPanelAp extends ContainerAp {

    private Integer grow;

    private String direction;

    private Style style;

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "grow", grow);
        putIfSet(control, "direction", direction);
        if (style != null && style.getMargin() != null) {
            putIfSet(control, "marginBottom", style.getMargin().getBottom());
        }
        return control;
    }
}
