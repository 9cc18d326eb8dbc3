// Stand-in for the host platform's base data model of a form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单数据模型：持有一个数据实体，按 {@link IDataModel} 的规则读写单据头、分录和子分录的值。
 * 写入基础资料字段的主键时，从数据存储读出所指的对象（找不到或主键为空时为 null）。
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private static final int HEAD_ROW = -1;

    private final DynamicObject dataEntity;

    /** 在单据头上用到过的分录，按用到的顺序。 */
    private final Set<String> knownEntries = new LinkedHashSet<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    private final List<ChangeData> pendingChanges = new ArrayList<>();

    private final Map<Class<?>, Object> services = new HashMap<>();

    private boolean initializing;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicObject target = target(key, HEAD_ROW);
        return target == null ? null : target.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return target(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryOf(key, false);
        int rowIndex = entryKey == null ? HEAD_ROW : getEntryCurrentRowIndex(entryKey);
        set(target(key, HEAD_ROW), key, value, rowIndex);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entryKey = entryOf(key, true);
        set(target(key, rowIndex), key, value, entryKey == null ? HEAD_ROW : rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entry(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entry(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return entry(entryKey).get(rowIndex);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer rowIndex = currentRows.get(entryKey);
        if (rowIndex != null) {
            return rowIndex;
        }
        return entry(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = entry(entryKey);
        rows.addNew();
        int rowIndex = rows.size() - 1;
        recordChange(entryKey, dataEntity, rowIndex, null, rows.get(rowIndex));
        return rowIndex;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rowIndexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowIndexes[i] = createNewEntryRow(entryKey);
        }
        return rowIndexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter) {
        int[] rowIndexes = batchCreateNewEntryRow(entryKey, tableValueSetter.getCount());
        DynamicObjectCollection rows = entry(entryKey);
        for (int i = 0; i < rowIndexes.length; i++) {
            DynamicObject row = rows.get(rowIndexes[i]);
            for (String field : tableValueSetter.getFieldNames()) {
                set(row, field, tableValueSetter.getValue(field, i), rowIndexes[i]);
            }
        }
        return rowIndexes;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = entry(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        // Rows are removed from the last one back, so the earlier indexes still point at their rows.
        for (int i = sorted.length - 1; i >= 0; i--) {
            DynamicObject removed = rows.remove(sorted[i]);
            recordChange(entryKey, dataEntity, sorted[i], removed, null);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = entry(entryKey);
        int[] all = new int[rows.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public List<ChangeData> getPendingChanges() {
        return pendingChanges;
    }

    @Override
    public void updateCache() {
        pendingChanges.clear();
    }

    /**
     * 服务：先找给本模型登记的，再找平台的。
     */
    @Override
    public <T> T getService(Class<T> serviceType) {
        Object service = services.get(serviceType);
        return service != null ? serviceType.cast(service) : ServiceFactory.getService(serviceType);
    }

    public <T> void putService(Class<T> serviceType, T service) {
        services.put(serviceType, service);
    }

    /**
     * 字段值所在的对象：单据头，或分录的 rowIndex 行（HEAD_ROW 时为当前行，无当前行时为 null）。
     */
    private DynamicObject target(String key, int rowIndex) {
        String entryKey = entryOf(key, rowIndex != HEAD_ROW);
        if (entryKey == null) {
            return dataEntity;
        }
        if (rowIndex == HEAD_ROW) {
            rowIndex = getEntryCurrentRowIndex(entryKey);
            return rowIndex < 0 ? null : entry(entryKey).get(rowIndex);
        }
        return entry(entryKey).get(rowIndex);
    }

    /**
     * 字段所在的分录；在单据头时为 null。先按元数据；未声明的字段，不给行号时单据头上有值即在单据头，
     * 否则看已用到的分录的行上有没有它；给出行号而仍找不到时，若只用到过一个分录即是它。
     */
    private String entryOf(String key, boolean rowGiven) {
        MainEntityType type = getDataEntityType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getProperty(key) != null) {
                return entity.getName();
            }
        }
        if (!rowGiven && dataEntity.containsProperty(key)) {
            return null;
        }
        for (String entryKey : knownEntries) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryKey)) {
                if (row.containsProperty(key)) {
                    return entryKey;
                }
            }
        }
        if (rowGiven && knownEntries.size() == 1) {
            return knownEntries.iterator().next();
        }
        return null;
    }

    /**
     * 分录的行集合：单据头上的分录；或子分录，取其上级分录当前行上的集合（上级无当前行时为一个空集合）。
     */
    private DynamicObjectCollection entry(String entryKey) {
        MainEntityType type = getDataEntityType();
        EntityType declared = type.getAllEntities().get(entryKey);
        if (declared != null && declared != type && declared.getParent() != type) {
            DynamicObject parentRow = currentRow(declared.getParent().getName());
            return parentRow == null ? new DynamicObjectCollection(declared, null)
                    : parentRow.getDynamicObjectCollection(entryKey);
        }
        if (declared == null) {
            // An undeclared sub-entry is found on the current row of a head entry whose row holds it.
            for (Map.Entry<String, Integer> current : currentRows.entrySet()) {
                String parentKey = current.getKey();
                if (parentKey.equals(entryKey) || !dataEntity.containsProperty(parentKey)) {
                    continue;
                }
                DynamicObjectCollection parentRows = dataEntity.getDynamicObjectCollection(parentKey);
                int rowIndex = current.getValue();
                if (rowIndex >= 0 && rowIndex < parentRows.size() && parentRows.get(rowIndex).containsProperty(entryKey)) {
                    return parentRows.get(rowIndex).getDynamicObjectCollection(entryKey);
                }
            }
        }
        knownEntries.add(entryKey);
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject currentRow(String entryKey) {
        DynamicObjectCollection rows = entry(entryKey);
        int rowIndex = getEntryCurrentRowIndex(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private void set(DynamicObject target, String key, Object value, int rowIndex) {
        Object oldValue = target.get(key);
        Object newValue = toPropertyValue(target.getDataEntityType(), key, value);
        target.set(key, newValue);
        recordChange(key, target, rowIndex, oldValue, newValue);
    }

    /**
     * 基础资料字段写入主键时换成所指的对象。
     */
    private static Object toPropertyValue(DynamicObjectType type, String key, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(key);
        if (!(property instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
    }

    private void recordChange(String key, DynamicObject target, int rowIndex, Object oldValue, Object newValue) {
        if (!initializing) {
            pendingChanges.add(new ChangeData(key, target, rowIndex, oldValue, newValue));
        }
    }
}
