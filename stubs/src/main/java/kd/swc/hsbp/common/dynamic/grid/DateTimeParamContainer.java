// Replacement of the shared payroll base library's dynamic date-time column description.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.Map;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;

/**
 * 动态分录的日期时间列：区间类型（regionType）。
 */
public class DateTimeParamContainer extends EntryParamContainer {

    private int regionType;

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    @Override
    protected FieldProp createProperty() {
        DateTimeProp prop = new DateTimeProp();
        prop.setName(getKey());
        return prop;
    }

    @Override
    protected Map<String, Object> getAttributes() {
        Map<String, Object> attributes = super.getAttributes();
        attributes.put("regionType", regionType);
        return attributes;
    }
}
