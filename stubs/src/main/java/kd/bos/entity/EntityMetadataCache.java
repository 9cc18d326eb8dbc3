// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;

/**
 * 实体元数据缓存：按实体标识给出实体类型，读取一次后缓存。
 * <p>
 * 实体的定义是类路径上的资源文件 {@code metadata/<实体标识>.json}（放在用到它的模块的
 * {@code src/main/resources/metadata/} 下）。没有文件的实体得到一个只有名称和长整型主键 "id" 的类型，
 * 其对象照样可以创建、读写任意属性。文件格式：
 * <pre>
 * {
 *   "name": "hsas_example",            实体标识（与文件名相同）
 *   "caption": "示例",                  显示名
 *   "fields": [                          字段，按顺序
 *     {"key": "number", "type": "text", "caption": "编码", "mustInput": true, "maxLength": 50},
 *     {"key": "amount", "type": "decimal", "default": 0},
 *     {"key": "status", "type": "combo", "items": [{"value": "A", "caption": "暂存"}]},
 *     {"key": "org", "type": "basedata", "entity": "bos_org"},
 *     {"key": "entryentity", "type": "entry", "caption": "分录", "fields": [ ...同上... ]}
 *   ]
 * }
 * </pre>
 * 字段类型 type：text、varchar、largetext、multilangtext、long、integer、decimal、boolean、date、
 * datetime、time、combo、mulcombo（带 items）、basedata、mulbasedata（带 entity，所指实体）、
 * creator、modifier（指向 bos_user）、createdate、modifydate、admindivision、entry（带 fields）。
 * 每个字段还可有 caption、mustInput、readOnly、default。主键 "id" 自动存在。
 * 查询实体另写 {@code "kind": "query"} 和 {@code "selectFields": [{"alias": "...", "caption": "..."}]}。
 * 表单布局上字段以外的控件写在同一文件的 "controls" 中，由表单视图读取（见 kd.bos.mvc.form.FormView）。
 */
public class EntityMetadataCache {

    private static final String USER_ENTITY = "bos_user";

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * 实体标识对应的实体类型。
     */
    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::load);
    }

    /**
     * 实体或表单的定义文件 {@code metadata/<标识>.json}；没有时为 null。
     */
    public static JSONObject getDefinition(String name) {
        String resource = "metadata/" + name + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? null : JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static MainEntityType load(String entityName) {
        String resource = "metadata/" + entityName + ".json";
        JSONObject json = getDefinition(entityName);
        if (json == null) {
            return new MainEntityType(entityName);
        }
        MainEntityType type;
        if ("query".equals(json.getString("kind"))) {
            QueryEntityType queryType = new QueryEntityType(entityName);
            JSONArray selectFields = json.getJSONArray("selectFields");
            for (int i = 0; selectFields != null && i < selectFields.size(); i++) {
                JSONObject field = selectFields.getJSONObject(i);
                queryType.getSelectFields().add(
                        new QuerySelectField(field.getString("alias"), field.getString("caption")));
            }
            type = queryType;
        } else {
            type = new MainEntityType(entityName);
        }
        type.setDisplayName(json.getString("caption"));
        addFields(type, json.getJSONArray("fields"), resource);
        return type;
    }

    private static void addFields(DynamicObjectType owner, JSONArray fields, String resource) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = createProperty(owner, field, resource);
            property.setName(field.getString("key"));
            if (field.containsKey("caption")) {
                property.setDisplayName(new LocaleString(field.getString("caption")));
            }
            property.setReadOnly(field.getBooleanValue("readOnly"));
            if (property instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) property;
                fieldProp.setMustInput(field.getBooleanValue("mustInput"));
                if (field.containsKey("default")) {
                    fieldProp.setDefValue(fieldProp.convertValue(field.get("default")));
                }
            } else if (property instanceof MulBasedataProp) {
                ((MulBasedataProp) property).setMustInput(field.getBooleanValue("mustInput"));
            }
            owner.registerSimpleProperty(property);
        }
    }

    private static DynamicProperty createProperty(DynamicObjectType owner, JSONObject field, String resource) {
        String type = field.getString("type");
        String key = field.getString("key");
        switch (type == null ? "" : type) {
            case "text":
                TextProp textProp = new TextProp();
                textProp.setMaxLenth(field.getIntValue("maxLength"));
                return textProp;
            case "varchar":
                return new VarcharProp();
            case "largetext":
                return new LargeTextProp();
            case "multilangtext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "integer":
                FieldProp intProp = new FieldProp(key, Integer.class);
                intProp.setDefValue(0);
                return intProp;
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "createdate":
                return new CreateDateProp();
            case "modifydate":
                return new ModifyDateProp();
            case "admindivision":
                return new AdminDivisionProp();
            case "combo":
                return withItems(new ComboProp(), field);
            case "mulcombo":
                return withItems(new MulComboProp(), field);
            case "basedata":
                return withEntity(new BasedataProp(), field.getString("entity"));
            case "creator":
                return withEntity(new CreaterProp(), USER_ENTITY);
            case "modifier":
                return withEntity(new ModifierProp(), USER_ENTITY);
            case "mulbasedata":
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.setParent(owner);
                BasedataProp rowBasedata = withEntity(new BasedataProp(), field.getString("entity"));
                rowBasedata.setName("fbasedataid");
                rowType.registerSimpleProperty(rowBasedata);
                MulBasedataProp mulProp = new MulBasedataProp();
                mulProp.setDynamicCollectionItemPropertyType(rowType);
                mulProp.setBaseEntityId(field.getString("entity"));
                return mulProp;
            case "entry":
                EntryType entryType = new EntryType(key);
                entryType.setParent(owner);
                entryType.setDisplayName(field.getString("caption"));
                addFields(entryType, field.getJSONArray("fields"), resource);
                return new EntryProp(key, entryType);
            default:
                throw new IllegalArgumentException(resource + ": field " + key + " has unknown type " + type);
        }
    }

    private static ComboProp withItems(ComboProp prop, JSONObject field) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONArray array = field.getJSONArray("items");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("caption"))));
        }
        prop.setComboItems(items);
        return prop;
    }

    private static BasedataProp withEntity(BasedataProp prop, String entity) {
        prop.setBaseEntityId(entity);
        return prop;
    }
}
