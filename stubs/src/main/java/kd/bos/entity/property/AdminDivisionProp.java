// Stand-in for the host platform's administrative division field property.
package kd.bos.entity.property;

/**
 * 行政区划字段：值是行政区划的标识。
 */
public class AdminDivisionProp extends FieldProp {
}
