// Stand-in for the host platform's decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * 小数字段，默认值 0。
 */
public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefValue(BigDecimal.ZERO);
    }
}
