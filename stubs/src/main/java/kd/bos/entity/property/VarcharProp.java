// Stand-in for the host platform's variable-length character field property.
package kd.bos.entity.property;

/**
 * 变长字符字段。
 */
public class VarcharProp extends FieldProp {

    public VarcharProp() {
        setPropertyType(String.class);
    }
}
