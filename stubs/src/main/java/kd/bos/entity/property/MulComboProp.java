// Stand-in for the host platform's multi-select drop-down field property.
package kd.bos.entity.property;

/**
 * 多选下拉列表字段。
 */
public class MulComboProp extends ComboProp {
}
