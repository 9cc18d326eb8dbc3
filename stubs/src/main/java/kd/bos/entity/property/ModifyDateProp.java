// Stand-in for the host platform's modification time field property.
package kd.bos.entity.property;

/**
 * 修改时间字段。
 */
public class ModifyDateProp extends DateTimeProp {
}
