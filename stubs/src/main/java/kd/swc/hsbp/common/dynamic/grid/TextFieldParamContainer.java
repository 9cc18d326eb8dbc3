// Replacement of the shared payroll base library's dynamic text column description.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.Map;

import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

/**
 * 动态分录的文本列：最大长度、是否冻结。
 */
public class TextFieldParamContainer extends EntryParamContainer {

    private int maxLength;

    private boolean fixed;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    protected FieldProp createProperty() {
        TextProp prop = new TextProp();
        prop.setName(getKey());
        prop.setMaxLenth(maxLength);
        return prop;
    }

    @Override
    protected Map<String, Object> getAttributes() {
        Map<String, Object> attributes = super.getAttributes();
        attributes.put("maxLength", maxLength);
        attributes.put("fixed", fixed);
        return attributes;
    }
}
