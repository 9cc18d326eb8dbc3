/*
 * Maps template columns to entity fields and turns each data row into one JSON object per entity.
 * create reads the header row, whose usable cells look like "label # entity.field" or "label #
 * entity.field.prop", with a leading "*" marking a required column. It fills colInfoMaps with
 * entity to field to columns. pushData then walks the entities in that order for every data row.
 * It skips an entity when its parent's on/off field is not a yes-like value, and converts each
 * non-blank cell by the type of its property. Conversion and required-field problems come back as
 * message strings and are not thrown.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.salaryfile.TaxFileServiceHelper;

/**
 * 实体映射关系
 */
public class PersonImportEntityMapping {

    /**
     * 是/真/勾选/对/true/yes/ok
     */
    private Set<String> TRUE = new HashSet<>(Arrays.asList(ResManager.loadKDString("是", "PersonImportEntityMapping_0", "swc-hsas-business"),ResManager.loadKDString("真", "PersonImportEntityMapping_1", "swc-hsas-business"), ResManager.loadKDString("勾选", "PersonImportEntityMapping_2", "swc-hsas-business"),ResManager.loadKDString("对", "PersonImportEntityMapping_3", "swc-hsas-business"), "true", "yes", "ok"));

    // 多实体
    private Map<String, DynamicObjectType> multiEntityDyobjType;

    // 实体->字段ID->单元格列号集合
    private Map<String, Map<String, List<ColInfo>>> colInfoMaps = new LinkedHashMap<>(16);

    // 实体->实体是否开启导入的映射关系
    private Map<String, Map<String, String>> onOffMaps = new HashMap<>(16);

    // 实体下标索引
    private static final Integer ENTITY_INDEX = 0;

    // 字段ID下标索引
    private static final Integer FIELD_KEY_INDEX = 1;

    // 基础资料属性名下标，如：hsas_person.datafield.number 会拼接成number属性
    private static final Integer PROP_INDEX = 2;

    // 分隔符，两边带空格
    private static final String POUND_SIGN = " # ";

    /**
     * 生成实体映射关系
     *
     * @param importEntityRel 实体关系对象
     * @param rowData 实体行对应
     * @return 实体映射关系
     */
    public static PersonImportEntityMapping create(ImportEntityRel importEntityRel, Map<Integer, String> rowData) {
        // Builds a new mapping per header row; the instance then serves every data row through
        // pushData.
        PersonImportEntityMapping mapping = new PersonImportEntityMapping();
        mapping.multiEntityDyobjType = importEntityRel.getMultiEntityDyobjType();

        // 加载各实体的下拉字段选项
        for (Map.Entry<String, DynamicObjectType> entry : mapping.multiEntityDyobjType.entrySet()) {
            // Each entity type is cast to MainEntityType, so every value in the relation must be
            // one; the combo setup runs before any column is mapped.
            TaxFileServiceHelper.setComboItem(entry.getKey(), (MainEntityType) entry.getValue());
        }

        // Keys must exist before putColInfo runs, because columns naming an entity without a key
        // are dropped.
        mapping.setColInfoMapKey();
        // 加载实体是否开启的映射
        mapping.onOffMaps = importEntityRel.getOnOffMaps();
        Integer columnIndex;
        String fullName;
        String[] propertyName;
        // 遍历rowData
        for (Map.Entry<Integer, String> rowDataEntry : rowData.entrySet()) {
            columnIndex = rowDataEntry.getKey();
            fullName = rowDataEntry.getValue();
            // 判断属性列是合规的，即包含POUND_SIGN分隔符
            if (!StringUtils.isNotBlank(fullName) || !fullName.contains(POUND_SIGN)) {
                continue;
            }
            // 取分隔符后的属性全名，再按"."分割成实体ID和字段ID
            propertyName = fullName.split(POUND_SIGN);
            // Takes the part after the first " # ". For "*Name # hsas_person.name" this gives
            // ["hsas_person", "name"], and for "Org # hsas_person.org.number" it gives
            // ["hsas_person", "org", "number"].
            String[] propNameSplit = propertyName[FIELD_KEY_INDEX].split("\\.");
            putColInfo(mapping, propNameSplit, columnIndex, fullName);
        }
        return mapping;
    }

    /**
     * 放入单元格信息
     * 
     * @param mapping 实体映射关系
     * @param propNameSplit 属性全名按"."分割后的数组
     * @param columnIndex 列号
     * @param fullName 字段名
     */
    private static void putColInfo(PersonImportEntityMapping mapping, String[] propNameSplit, Integer columnIndex,
        String fullName) {
        int fieldLength = propNameSplit.length;
        // The entity part is trimmed before lookup, so "hsas_person " still matches.
        String entityId = propNameSplit[ENTITY_INDEX].trim();
        // 通过实体ID获取动态对象类型
        DynamicObjectType dyobjType = mapping.multiEntityDyobjType.get(entityId);
        Map<String, List<ColInfo>> colInfoMap = mapping.colInfoMaps.get(entityId);

        // Columns for entities outside the relation are ignored silently.
        if (colInfoMap == null) {
            return;
        }
        // 属性(字段)分隔符位数>2
        if (fieldLength > 2) {
            // 基础资料类型
            ColInfo colInfo =
                getBaseDataColInfo(columnIndex, (fullName.startsWith("*")), dyobjType, propNameSplit);
            // The field key comes from the resolved property, not from the header text. Only
            // three-part names get a property in getBaseDataColInfo.
            String fieldId = colInfo.getProperty().getName();
            List<ColInfo> colInfos = colInfoMap.get(fieldId);
            // Several columns can feed one base data field, such as org.number and org.name, so
            // they are appended to one list.
            if (null == colInfos || colInfos.isEmpty()) {
                colInfos = new ArrayList<>(10);
                colInfos.add(colInfo);
                colInfoMap.put(fieldId, colInfos);
            } else {
                colInfos.add(colInfo);
            }
        }
        // 非基础资料实体
        else {
            String fieldId = propNameSplit[FIELD_KEY_INDEX];
            // A two-part name replaces any earlier column for the same field, so the last such
            // header column wins; the singleton list cannot be appended to.
            colInfoMap.put(fieldId, Collections.singletonList(
                new ColInfo(columnIndex, fullName.startsWith("*"), dyobjType.getProperty(fieldId))));
        }
    }

    /**
     * 获取基础资料的列信息，其entityId形如：hsas_profileinfo.org , hsas_profileinfo是实体，而org是字段ID
     * 
     * @param index 下标索引
     * @param mustInput 必录
     * @param dyobjType 动态对象类型
     * @param propNameSplit 属性名数组
     * @return 基础资料列信息
     */
    private static ColInfo getBaseDataColInfo(Integer index, boolean mustInput, DynamicObjectType dyobjType,
        String[] propNameSplit) {
        ColInfo colInfo = new ColInfo();
        colInfo.setIndex(index);
        colInfo.setMustInput(mustInput);
        int length = propNameSplit.length;
        // Only the "entity.field.prop" shape sets property and basedataId; other lengths leave
        // both null.
        if (3 == length) {
            colInfo.setProperty(dyobjType.getProperty(propNameSplit[FIELD_KEY_INDEX].trim()));
            colInfo.setBasedataId(propNameSplit[PROP_INDEX].trim());
        }
        return colInfo;
    }

    /**
     * 设置列对象信息的colInfo key
     */
    private void setColInfoMapKey() {
        // Entities keep the relation's key order. pushData depends on it, because validIsOn reads
        // the parent's JSON, which must already be in JSONData before its child is visited.
        for (String entityId : multiEntityDyobjType.keySet()) {
            colInfoMaps.put(entityId, new LinkedHashMap<>(16));
        }
    }

    /**
     * 将行数据push to JSONObject
     *
     * @param rowData 行数据
     * @param JSONData JSON数据
     * @param mainEntityId 主实体ID
     * @return 实体错误消息集合
     * @throws KDBizException 业务异常
     */
    public Set<String> pushData(Map<Integer, String> rowData, JSONObject JSONData, String mainEntityId)
        throws KDBizException {
        // 错误消息集合
        Set<String> logs = new HashSet<>();

        // 存储的是必录字段，但必录字段的单元格却为空
        List<ColInfo> isNeedInputEmptyList = Lists.newLinkedList();
        // Each entity gets its own JSON object, collected under its id in JSONData.
        for (Map.Entry<String, Map<String, List<ColInfo>>> entrySet : colInfoMaps.entrySet()) {
            // colInfoMaps 的key由多实体的Id组成
            String entityId = entrySet.getKey();
            // A switched-off entity adds no key to JSONData and reports no required-field errors.
            if (!validIsOn(entityId, JSONData)) {
                continue;
            }
            // entityJson 代表某实体下所有字段组成的JSONObject
            JSONObject entityJson = new JSONObject();
            // 每个实体下的字段集合
            isNeedInputEmptyList.addAll(pushFieldDatas(entrySet.getValue(), rowData, entityJson, logs));
            // 在JSONData中以实体ID作为key，而对应的JSONObject作为value
            if (!JSONData.containsKey(entityId)) {
                JSONData.put(entityId, entityJson);
            }
        }
        // 主实体数据且是否必录列为空，则报错
        if (!JSONData.getJSONObject(mainEntityId).isEmpty() && !CollectionUtils.isEmpty(isNeedInputEmptyList)) {
            StringBuilder message = new StringBuilder();
            for (ColInfo colInfo : isNeedInputEmptyList) {
                String localeValue = colInfo.getProperty().getDisplayName().getLocaleValue();
                // Each name is followed by "、"; the substring below drops the one-character
                // trailing separator. For "Name" and "Org" the message lists "Name、Org".
                message.append(localeValue).append(ResManager.loadKDString("、", "PersonImportEntityMapping_8", "swc-hsas-business"));
            }
            logs.add(ResManager.loadKDString("数据行或者分录行存在必录项未录入：{0}", "PersonImportEntityMapping_4", "swc-hsas-business", 
                message.substring(0, message.length() - 1)));
        }
        return logs;
    }

    /**
     * 判断实体是否开启导入
     * 
     * @param entityId 实体ID
     * @param JSONData json格式数据
     * @return 是否开启
     */
    private boolean validIsOn(String entityId, JSONObject JSONData) {
        // 实体ID:父实体ID，父实体ID:实体开启导入字段ID
        Map<String, String> onOffInfo = onOffMaps.get(entityId);
        // Entities without on/off info are always imported. Otherwise the map holds two entries:
        // entity to parent id, and parent id to the parent's switch field.
        if (onOffInfo != null) {
            // 父实体ID
            String parentEntityId = onOffInfo.get(entityId);
            // 实体开启导入字段ID
            String parentOnOffField = onOffInfo.get(parentEntityId);
            // 父实体JSON对象
            JSONObject parentObject = JSONData.getJSONObject(parentEntityId);
            // 父实体无数据
            if (parentObject.isEmpty()) {
                // The parent's object must be present in JSONData; an empty parent turns its child
                // off.
                return false;
            }
            // 实体开启导入字段内容
            String onOffField = parentObject.getString(parentOnOffField);

            // 未填写开启导入字段值则本分录无数据
            if (StringUtils.isEmpty(onOffField)) {
                return false;
            }

            // true = 是/真/勾选/对/true/yes/ok
            if (!TRUE.contains(onOffField.toLowerCase())) {
                return false;
            }

        }
        return true;
    }

    /**
     * 组装数据
     * 
     * @param colInfoMap 字段ID->列信息集合
     * @param rowData 行数据
     * @param entityJson 实体JSON数据
     * @param logs 错误消息
     * @return 必录但为空的列信息
     */
    private List<ColInfo> pushFieldDatas(Map<String, List<ColInfo>> colInfoMap, Map<Integer, String> rowData,
        JSONObject entityJson, Set<String> logs) {
        // Collects this entity's required-but-blank columns for pushData to report together.
        List<ColInfo> isNeedInputEmptyList = Lists.newLinkedList();
        Object val;
        // 每个实体下的字段集合
        for (Map.Entry<String, List<ColInfo>> colInfoEntrySet : colInfoMap.entrySet()) {
            // 每个字段下可能存在对应多个单元格索引
            for (ColInfo colInfo : colInfoEntrySet.getValue()) {
                val = rowData.get(colInfo.getIndex());
                // Blank cells are never converted or stored; for a required column they are only
                // recorded.
                if (StringUtils.isNotBlank(val)) {
                    pushFieldData(colInfoEntrySet.getKey(), entityJson, val, colInfo, logs);
                }
                // 必录字段为空
                else if (colInfo.isMustInput()) {
                    isNeedInputEmptyList.add(colInfo);
                }
            }
        }
        return isNeedInputEmptyList;
    }

    /**
     * 转成JSON数据，当前实体的所有字段拼接成JSON
     *
     * @param fieldId 字段ID
     * @param JSONdata JSON数据
     * @param val 字段值
     * @param colInfo 列信息
     * @param logs 错误消息
     */
    private void pushFieldData(String fieldId, JSONObject JSONdata, Object val, ColInfo colInfo, Set<String> logs) {
        // The property's type decides the conversion; with no type matched, the raw cell text is
        // stored.
        IDataEntityProperty dataEntityProp = colInfo.getProperty();

        // 基础资料和多基础资料
        if (dataEntityProp instanceof BasedataProp || dataEntityProp instanceof MulBasedataProp) {
            resolveeBaseData(fieldId, JSONdata, val, colInfo);
        }
        // 数值
        else if (dataEntityProp instanceof DecimalProp) {
            resolveBigDecimal(fieldId, JSONdata, val, dataEntityProp, logs);
        }
        // 行政区域 AdminDivisionProp
        else if (dataEntityProp instanceof AdminDivisionProp) {
            resolveAdminDivision(fieldId, JSONdata, val, logs);
        }
        // 布尔值
        else if (dataEntityProp instanceof BooleanProp) {
            // Any text not in the yes-like set becomes false, for example "否" or "n".
            val = TRUE.contains(((String)val).toLowerCase());
            if (!JSONdata.containsKey(fieldId)) {
                JSONdata.put(fieldId, val);
            }
        }
        // 下拉字段
        else if (dataEntityProp instanceof ComboProp) {
            resolveCombo(fieldId, JSONdata, val, dataEntityProp, logs);
        }
        // 其他字段
        else {
            // When two columns map to the same field, the first stored value is kept.
            if (!JSONdata.containsKey(fieldId)) {
                JSONdata.put(fieldId, val);
            }
        }
    }

    /**
     * 基础资料数据
     * 
     * @param fieldId 字段ID
     * @param JSONdata JSON数据
     * @param val 字段值
     * @param colInfo 列信息
     */
    private void resolveeBaseData(String fieldId, JSONObject JSONdata, Object val, ColInfo colInfo) {
        // 基础资料第二级属性
        JSONObject basedataJson = JSONdata.getJSONObject(fieldId);
        // All columns of one base data field share one nested object. "org.number" then "org.name"
        // gives {"importprop":"number","number":...,"name":...}, where importprop records the
        // property of the first column seen.
        if (null != basedataJson) {
            basedataJson.put(colInfo.getBasedataId(), val);
        } else {
            basedataJson = new JSONObject();
            basedataJson.put("importprop", colInfo.getBasedataId());
            // 通过基础资料特定的fieldId封装
            basedataJson.put(colInfo.getBasedataId(), val);
            JSONdata.put(fieldId, basedataJson);
        }
    }

    /**
     * 解析为数值
     * 
     * @param fieldId 字段ID
     * @param JSONdata JSON数据
     * @param val 字段值
     * @param dataEntityProp 字段属性
     * @param logs 错误消息
     */
    private void resolveBigDecimal(String fieldId, JSONObject JSONdata, Object val,
        IDataEntityProperty dataEntityProp, Set<String> logs) {
        try {
            // Plain numeric text such as "12.50" parses. Text like "1,000" or "12a" throws
            // NumberFormatException and leaves the field unset, with a message added instead.
            val = new BigDecimal((String)val);
            if (!JSONdata.containsKey(fieldId)) {
                JSONdata.put(fieldId, val);
            }
        } catch (NumberFormatException e) {
            logs.add(ResManager.loadKDString("数值字段 {0} 格式异常：{1}", "PersonImportEntityMapping_5", "swc-hsas-business", 
                dataEntityProp.getDisplayName(), val));
        }
    }

    /**
     * 行政区域
     * 
     * @param fieldId 字段ID
     * @param JSONdata JSON数据
     * @param val 字段值
     * @param logs 错误消息
     */
    private void resolveAdminDivision(String fieldId, JSONObject JSONdata, Object val, Set<String> logs) {
        // The value must use "/" between levels; "A/B/C" is looked up as "A_B_C". Text without a
        // slash, or with no matching division, is reported as missing.
        if(((String)val).contains("/")) {
            Object adminId = ORMUtil.getAdminDivisionByName(((String)val).replace('/', '_'));
            if (StringUtils.isNotBlank(adminId)) {
                val = adminId;
                if (!JSONdata.containsKey(fieldId)) {
                    JSONdata.put(fieldId, val);
                }
            } else {
                logs.add(String.format(ResManager.loadKDString("行政区划“%s”不存在", "PersonImportEntityMapping_7", "swc-hsas-business", new Object[0]), val));
            }
        } else {
            logs.add(String.format(ResManager.loadKDString("行政区划“%s”不存在", "PersonImportEntityMapping_7", "swc-hsas-business", new Object[0]), val));
        }
    }

    /**
     * 下拉值字段
     * 
     * @param fieldId 字段ID
     * @param JSONdata JSON数据
     * @param val 字段值
     * @param dataEntityProp 字段属性
     * @param logs 错误消息
     */
    private void resolveCombo(String fieldId, JSONObject JSONdata, Object val, IDataEntityProperty dataEntityProp,
        Set<String> logs) {
        List<ValueMapItem> items = ((ComboProp)dataEntityProp).getComboItems();
        // A combo with no options stores nothing and reports nothing.
        if (items != null && !items.isEmpty()) {
            List<String> values = new ArrayList<>(10);
            assembleComboVal(val, dataEntityProp, items, values, logs);
            // Matched option values are stored comma-joined, so a multi-select keeps all of them
            // in one string.
            val = String.join(",", values);
            if (!JSONdata.containsKey(fieldId)) {
                JSONdata.put(fieldId, val);
            }
        }
    }

    /**
     * 组装下拉字段的值，兼容多选
     * 
     * @param val 字段值
     * @param dataEntityProp 字段属性
     * @param items 下拉选项
     * @param values 匹配到的下拉值
     * @param logs 错误消息
     */
    private void assembleComboVal(Object val, IDataEntityProperty dataEntityProp, List<ValueMapItem> items,
        List<String> values, Set<String> logs) {
        // A multi-select cell is split on ",", and every option whose name appears among the
        // pieces is matched, in option order rather than cell order. A single-select cell must
        // equal one option name exactly, and the first match stops the loop.
        List<String> cellValueSplit = Arrays.asList(((String)val).split(","));
        boolean isMulCombo = dataEntityProp instanceof MulComboProp;
        int valueSize = values.size();
        for (ValueMapItem item : items) {
            if ((isMulCombo && !cellValueSplit.contains(item.getName().toString()))
                || (!isMulCombo && !item.getName().toString().equals(val))) {
                continue;
            }

            values.add(item.getValue());
            if (!isMulCombo) {
                break;
            }
        }
        // An error is logged only when no option matched at all; unmatched pieces of a
        // multi-select cell are dropped without a message.
        if (valueSize == values.size()) {
            logs.add(MessageFormat.format(ResManager.loadKDString("{0}匹配不到下拉选项：{1}", "PersonImportEntityMapping_9", "swc-hsas-business", new Object[0]), dataEntityProp.getDisplayName().getLocaleValue(),
                val.toString()));
        }
    }

    /**
     * 判断实体是否都为空
     * 
     * @return 是否都为空
     */
    public boolean isEntityEmpty() {
        // Lists are created holding at least one column, so this returns true only when the header
        // mapped no column to any entity.
        for (Map.Entry<String, Map<String, List<ColInfo>>> entrySet : colInfoMaps.entrySet()) {
            Map<String, List<ColInfo>> colInfoMap = entrySet.getValue();
            for (Map.Entry<String, List<ColInfo>> entry : colInfoMap.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Describes one template column: its cell index, whether it is required, the target property,
     * and for base data the sub-property read from the third name part.
     */
    public static class ColInfo {

        // 单元格列号
        private int index;
        // 是否必录，模板必录字段前会带 *
        private boolean mustInput;
        // 属性对象
        private IDataEntityProperty property;
        // 分录属性
        private IDataEntityProperty entryentityProperty;
        // 基础资料属性
        private String basedataId;

        public ColInfo() {
        }

        public ColInfo(int index, boolean mustInput, IDataEntityProperty property) {
            super();
            this.index = index;
            this.mustInput = mustInput;
            this.property = property;
        }

        public ColInfo(int index, boolean mustInput, IDataEntityProperty property,
            IDataEntityProperty entryentityProperty) {
            super();
            this.index = index;
            this.mustInput = mustInput;
            this.property = property;
            this.entryentityProperty = entryentityProperty;
        }

        public ColInfo(int index, boolean mustInput, IDataEntityProperty property,
            IDataEntityProperty entryentityProperty, String basedataId) {
            super();
            this.index = index;
            this.mustInput = mustInput;
            this.property = property;
            this.entryentityProperty = entryentityProperty;
            this.basedataId = basedataId;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getEntryentityProperty() {
            return entryentityProperty;
        }

        public void setEntryentityProperty(IDataEntityProperty entryentityProperty) {
            this.entryentityProperty = entryentityProperty;
        }

        public String getBasedataId() {
            return basedataId;
        }

        public void setBasedataId(String basedataId) {
            this.basedataId = basedataId;
        }

    }

}
