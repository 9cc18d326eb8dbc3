// Stand-in for the host platform's creation time field property.
package kd.bos.entity.property;

/**
 * 创建时间字段。
 */
public class CreateDateProp extends DateTimeProp {
}
