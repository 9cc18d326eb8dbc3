// Stand-in for the host platform's field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 字段属性：在简单属性上加是否必录和默认值（都来自实体的元数据文件）。
 */
public class FieldProp extends DynamicProperty {

    private boolean mustInput;

    private Object defValue;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * 元数据中声明的默认值。
     */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object getDefaultValue() {
        return defValue;
    }
}
