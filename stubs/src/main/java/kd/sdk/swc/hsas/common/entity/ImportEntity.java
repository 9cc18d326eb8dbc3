// Replacement of the payroll SDK's import entity description.
package kd.sdk.swc.hsas.common.entity;

/**
 * 导入实体：实体编码、所属应用、导入的字段。辅助实体还记录父实体、指向父实体的字段，以及父实体上
 * 决定本实体是否导入的开关字段（可为空，表示总是导入）。
 */
public class ImportEntity {

    private final String entityId;

    private final String appId;

    private final String[] fieldKey;

    private final String parentEntityId;

    private final String parentFieldId;

    private final String onOffFieldId;

    /**
     * 主实体
     *
     * @param entityId 实体编码
     * @param appId 应用ID
     * @param fieldKey 导入字段
     */
    public ImportEntity(String entityId, String appId, String[] fieldKey) {
        this(entityId, appId, fieldKey, null, null, null);
    }

    /**
     * 辅助实体
     *
     * @param entityId 实体编码
     * @param appId 应用ID
     * @param fieldKey 导入字段
     * @param parentEntityId 父实体编码
     * @param parentFieldId 本实体上指向父实体的字段
     * @param onOffFieldId 父实体上的开启导入字段，为空时本实体总是导入
     */
    public ImportEntity(String entityId, String appId, String[] fieldKey, String parentEntityId,
            String parentFieldId, String onOffFieldId) {
        this.entityId = entityId;
        this.appId = appId;
        this.fieldKey = fieldKey == null ? new String[0] : fieldKey;
        this.parentEntityId = parentEntityId;
        this.parentFieldId = parentFieldId;
        this.onOffFieldId = onOffFieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getFieldKey() {
        return fieldKey;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getParentFieldId() {
        return parentFieldId;
    }

    public String getOnOffFieldId() {
        return onOffFieldId;
    }
}
