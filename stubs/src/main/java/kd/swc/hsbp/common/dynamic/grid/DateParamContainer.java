// Replacement of the shared payroll base library's dynamic date column description.
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;

/**
 * 动态分录的日期列（不含时间）。
 */
public class DateParamContainer extends DateTimeParamContainer {

    @Override
    protected FieldProp createProperty() {
        DateProp prop = new DateProp();
        prop.setName(getKey());
        return prop;
    }
}
