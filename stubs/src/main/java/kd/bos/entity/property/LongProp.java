// Stand-in for the host platform's long integer field property.
package kd.bos.entity.property;

/**
 * 长整数字段，默认值 0。
 */
public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefValue(0L);
    }
}
