// Stand-in for the host platform's extended data entity (a data entity as a validator sees it).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验器看到的数据：被操作的数据实体及其在本次操作数据中的序号。
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * 在传给操作的数据中的序号（从 0 起）。
     */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
