// Replacement of the shared payroll base library's result field type enum.
package kd.swc.hsbp.common.enums;

/**
 * 结果值字段的类型；小写的名称加 "value" 即存值的字段，如 numvalue。
 */
public enum SWCFieldType {
    TEXT, NUM, DATE
}
