// Stand-in for the host platform's large text field property.
package kd.bos.entity.property;

/**
 * 大文本字段。
 */
public class LargeTextProp extends TextProp {
}
