// Stand-in for the host platform's date-time field property.
package kd.bos.entity.property;

import java.util.Date;

/**
 * 日期时间字段。
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
