// Stand-in for the host platform's drop-down (combo) field property.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 下拉列表字段：值是所选项的值，可选项来自元数据（也可以在运行时设置）。
 */
public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems;

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
