// Stand-in for the host platform's reference check of delete: refuses data that stored data of another entity refers to.
package kd.bos.service.operation;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.EntityStore;

/**
 * 删除前的引用检查：其他实体存储中的数据经声明的基础资料字段（含多选基础资料、分录中的字段）引用了
 * 要删除的数据时，该数据不删除，每条一个提示。操作参数 "ignorerefentityids"（逗号分隔的实体标识）
 * 中的实体的引用不计。
 */
class RefCheckValidator extends AbstractValidator {

    /** 不检查其引用的实体标识（逗号分隔）的操作参数。 */
    static final String IGNORE_REF_ENTITIES = "ignorerefentityids";

    @Override
    public void validate() {
        Set<String> ignored = new HashSet<>();
        String option = getOption().getVariableValue(IGNORE_REF_ENTITIES);
        if (option != null) {
            for (String name : option.split(",")) {
                ignored.add(name.trim());
            }
        }
        for (ExtendedDataEntity row : getDataEntities()) {
            Object pk = EntityStore.key(row.getDataEntity().getPkValue());
            String referrer = referrer(pk, ignored);
            if (referrer != null) {
                addErrorMessage(row, String.format("数据 %s 已被“%s”引用，不能删除。", pk, referrer));
            }
        }
    }

    /**
     * 引用了该数据的第一个实体的显示名（没有时为其标识）；没有引用时为 null。
     */
    private String referrer(Object pk, Set<String> ignored) {
        for (String entity : EntityStore.entityNames()) {
            if (entity.equals(getEntityKey()) || ignored.contains(entity)) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (DynamicObject stored : EntityStore.list(entity)) {
                if (refersTo(stored, type, pk)) {
                    return type.getDisplayName() == null ? entity : type.getDisplayName();
                }
            }
        }
        return null;
    }

    private boolean refersTo(DynamicObject obj, DynamicObjectType type, Object pk) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp
                && getEntityKey().equals(((BasedataProp) property).getBaseEntityId())) {
                Object value = obj.get(name);
                if (!EntityStore.isEmptyId(value) && pk.equals(EntityStore.key(value))) {
                    return true;
                }
            } else if (property instanceof MulBasedataProp
                && getEntityKey().equals(((MulBasedataProp) property).getBaseEntityId())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    Object value = row.get("fbasedataid");
                    if (!EntityStore.isEmptyId(value) && pk.equals(EntityStore.key(value))) {
                        return true;
                    }
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    if (refersTo(row, rowType, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
