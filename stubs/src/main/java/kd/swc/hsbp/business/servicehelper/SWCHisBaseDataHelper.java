// Replacement of the shared payroll base library's history base data helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 按实体元数据列字段、在对象间复制字段值。
 */
public class SWCHisBaseDataHelper {

    private static final String PK = "id";

    private SWCHisBaseDataHelper() {
    }

    /**
     * 实体的全部字段，逗号分隔：表头字段名，分录字段写作 "分录.字段"（含分录的 id）。
     */
    public static String getSelectProperties(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            String prefix = entity.getValue() == type ? "" : entity.getKey() + '.';
            for (String field : entity.getValue().getFields().keySet()) {
                fields.add(prefix + field);
            }
        }
        return String.join(",", fields);
    }

    /**
     * 表头的单值字段名（基础资料字段在扁平查询中即其 id），不含分录与多选基础资料。
     */
    public static List<String> getEntityFieldsOnlyId(MainEntityType entityType, String entityName) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getFields().values()) {
            if (!(property instanceof MulBasedataProp)) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * 各级分录的标识。
     */
    public static List<String> getEntryEntitys(MainEntityType entityType) {
        List<String> entries = new ArrayList<>(entityType.getAllEntities().keySet());
        entries.remove(entityType.getName());
        return entries;
    }

    /**
     * 实体标识和各分录标识到其自己的字段名：表头含 "id"，分录不含 "id"（复制的行得到新主键）。
     */
    public static Map<String, List<String>> getEntityFieldsMap(MainEntityType entityType) {
        Map<String, List<String>> fieldsMap = new LinkedHashMap<>();
        for (Map.Entry<String, EntityType> entity : entityType.getAllEntities().entrySet()) {
            List<String> fields = new ArrayList<>(entity.getValue().getFields().keySet());
            if (entity.getValue() != entityType) {
                fields.remove(PK);
            }
            fieldsMap.put(entity.getKey(), fields);
        }
        return fieldsMap;
    }

    /**
     * 把 source 的字段值复制到 target：不复制主键和 ignoreFields；onlyFields 不为 null 时只复制其中的
     * 字段。分录（及多选基础资料）整体换成 source 各行的副本（行不带主键，保存时得到新主键）。
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
            Set<String> onlyFields) {
        for (String name : source.getStoredNames()) {
            if (PK.equals(name) || (ignoreFields != null && ignoreFields.contains(name))
                || (onlyFields != null && !onlyFields.contains(name))) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                    transferDynamicObject(row, copy, null, null);
                    rows.add(copy);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
