// Replacement of the payroll SDK's import entity relation.
package kd.sdk.swc.hsas.common.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 导入实体关系：一个主实体和若干辅助实体（按加入顺序，父实体在前）。
 */
public class ImportEntityRel {

    private final ImportEntity mainEntity;

    private final List<ImportEntity> otherEntities;

    /** 实体编码 -> 保存该实体所用的操作 */
    private final Map<String, String> entityOpRel;

    public ImportEntityRel(ImportEntity mainEntity, List<ImportEntity> otherEntities) {
        this(mainEntity, otherEntities, null);
    }

    /**
     * @param entityOpRel 实体编码 -> 保存该实体所用的操作；没有操作的实体只组装不保存
     */
    public ImportEntityRel(ImportEntity mainEntity, List<ImportEntity> otherEntities, Map<String, String> entityOpRel) {
        this.mainEntity = mainEntity;
        this.otherEntities = otherEntities == null ? new ArrayList<>(0) : new ArrayList<>(otherEntities);
        this.entityOpRel = entityOpRel == null ? new HashMap<>(0) : new HashMap<>(entityOpRel);
    }

    /**
     * 实体编码 -> 保存该实体所用的操作
     */
    public Map<String, String> getEntityOpRel() {
        return Collections.unmodifiableMap(entityOpRel);
    }

    /**
     * 全部实体的编码，顺序同 {@link #getAllEntity()}
     */
    public List<String> getMultiEntityIds() {
        return new ArrayList<>(getAllEntity().keySet());
    }

    public ImportEntity getMainEntity() {
        return mainEntity;
    }

    public List<ImportEntity> getOtherEntities() {
        return Collections.unmodifiableList(otherEntities);
    }

    /**
     * 全部实体：实体编码 -> 实体，主实体在前，其后辅助实体按加入顺序
     */
    public Map<String, ImportEntity> getAllEntity() {
        Map<String, ImportEntity> all = new LinkedHashMap<>(otherEntities.size() + 1);
        all.put(mainEntity.getEntityId(), mainEntity);
        for (ImportEntity other : otherEntities) {
            all.put(other.getEntityId(), other);
        }
        return all;
    }

    /**
     * 各实体的类型（实体元数据），顺序同 {@link #getAllEntity()}
     */
    public Map<String, DynamicObjectType> getMultiEntityDyobjType() {
        Map<String, DynamicObjectType> types = new LinkedHashMap<>(otherEntities.size() + 1);
        for (String entityId : getAllEntity().keySet()) {
            types.put(entityId, EntityMetadataCache.getDataEntityType(entityId));
        }
        return types;
    }

    /**
     * 有开关字段的辅助实体：实体编码 -> {实体编码: 父实体编码, 父实体编码: 父实体上的开关字段}
     */
    public Map<String, Map<String, String>> getOnOffMaps() {
        Map<String, Map<String, String>> onOffMaps = new HashMap<>(16);
        for (ImportEntity other : otherEntities) {
            if (other.getOnOffFieldId() == null || other.getOnOffFieldId().isEmpty()) {
                continue;
            }
            Map<String, String> onOffInfo = new HashMap<>(2);
            onOffInfo.put(other.getEntityId(), other.getParentEntityId());
            onOffInfo.put(other.getParentEntityId(), other.getOnOffFieldId());
            onOffMaps.put(other.getEntityId(), onOffInfo);
        }
        return onOffMaps;
    }
}
