// Replacement of the shared payroll base library's dynamic decimal column description.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.Map;

import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;

/**
 * 动态分录的小数列：精度、小数位数、是否显示 0、是否允许为空、对齐。
 */
public class DecimalFieldParamContainer extends EntryParamContainer {

    private int precision;

    private int scale;

    private boolean zeroShow;

    private boolean enableNull;

    private String textAlign;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * 允许为空的小数列没有默认值 0。
     */
    @Override
    protected FieldProp createProperty() {
        DecimalProp prop = new DecimalProp();
        prop.setName(getKey());
        if (enableNull) {
            prop.setDefValue(null);
        }
        return prop;
    }

    @Override
    protected Map<String, Object> getAttributes() {
        Map<String, Object> attributes = super.getAttributes();
        attributes.put("precision", precision);
        attributes.put("scale", scale);
        attributes.put("zeroShow", zeroShow);
        attributes.put("enableNull", enableNull);
        if (textAlign != null) {
            attributes.put("textAlign", textAlign);
        }
        return attributes;
    }
}
