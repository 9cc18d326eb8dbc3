// Stand-in for the host platform's date field property.
package kd.bos.entity.property;

/**
 * 日期字段（不含时间）。
 */
public class DateProp extends DateTimeProp {
}
