// Stand-in for the host platform's time-of-day field property.
package kd.bos.entity.property;

/**
 * 时间字段：值是一天中的秒数。
 */
public class TimeProp extends FieldProp {

    public TimeProp() {
        setPropertyType(Integer.class);
    }
}
