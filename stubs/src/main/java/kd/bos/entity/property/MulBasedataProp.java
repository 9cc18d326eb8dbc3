// Stand-in for the host platform's multi-select base-data property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 多选基础资料：值是行的集合，每行的 "fbasedataid" 是所选的基础资料（"fbasedataid_id" 是其主键）。
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    private boolean mustInput;

    /**
     * 所选基础资料的实体标识。
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
