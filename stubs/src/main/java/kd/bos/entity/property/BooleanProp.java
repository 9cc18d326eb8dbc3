// Stand-in for the host platform's check box (boolean) field property.
package kd.bos.entity.property;

/**
 * 布尔字段，默认值 false。
 */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefValue(Boolean.FALSE);
    }
}
