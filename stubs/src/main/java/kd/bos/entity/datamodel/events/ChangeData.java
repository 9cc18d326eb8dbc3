// Stand-in for the host platform's record of a changed field value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次字段值变化：字段、所在实体（单据或分录行）及行号、旧值、新值。
 */
public class ChangeData {

    private final String propertyName;

    private final DynamicObject dataEntity;

    private final int rowIndex;

    private final Object oldValue;

    private final Object newValue;

    public ChangeData(String propertyName, DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.propertyName = propertyName;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * 分录行号；单据头字段为 -1。
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
