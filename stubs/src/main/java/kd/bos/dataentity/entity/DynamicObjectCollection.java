// Stand-in for the host platform's collection of dynamic entities (entry rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态实体集合：分录或多选基础资料的行，知道行的类型和所在的上级实体。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;

    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    /**
     * 行的类型；未给出时取第一行的类型。
     */
    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /**
     * 加入一个行类型的新行并返回它。
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
