/*
 * Helps bulk migration templates turn payroll item references into parameter maps and look up
 * preset items. A static block fixes two lists of PresetItemEnum, one for the common-and-add write
 * type and one for historical data, and indexes each by item id. analyzeItemDatas buckets rows by
 * category code (SL, SP, BS, FT) and looks them up by unique code. analyzeMatchItem buckets rows
 * by item type "1" to "4" and looks them up by id. Each bucket is queried against its own item
 * entity through an overload of getItemParamMap, and the results are merged. Results from the
 * unique-code path are keyed by unique code, and results from the id path by "type-id".
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 批量迁移模版处理辅助类
 */
public class MigrationTemplateHelper {

    /**
     * Filled once in the static block; getPresetItemEnumList returns these list instances as they
     * are rather than copies.
     */
    private static List<PresetItemEnum> commonAndAddPresetItemEnumList;
    private static List<PresetItemEnum> hisDataPresetItemEnumList;

    /**
     * Keyed by PresetItemEnum.getItemId() so getPresetItemEnum can resolve an item id without
     * scanning the lists.
     */
    private static Map<Long, PresetItemEnum> commonAndAddPresetItemEnumMap;
    private static Map<Long, PresetItemEnum> hisDataPresetItemEnumMap;

    static {
        // 常用拓展(含预置)
        commonAndAddPresetItemEnumList = new ArrayList<>(4);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.CALTASK_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.NAME_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD);
        // 历史拓展
        hisDataPresetItemEnumList = new ArrayList<>(11);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYTIME);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.NAME);
        hisDataPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.ADMINORG);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMPGROUP);
        
        commonAndAddPresetItemEnumMap = new HashMap<>(commonAndAddPresetItemEnumList.size());
        hisDataPresetItemEnumMap = new HashMap<>(hisDataPresetItemEnumList.size());
        // If two enums in one list shared an item id, the later one would replace the earlier in
        // the map.
        for (PresetItemEnum presetItemEnum : commonAndAddPresetItemEnumList) {
            commonAndAddPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for (PresetItemEnum presetItemEnum : hisDataPresetItemEnumList) {
            hisDataPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }

    }

    /**
     * <p>解析公式项分录数据</p>
     *
     * @param itemDatas 公式项分录数据动态对象集合
     * @param existItemDataMap 解析前已添加的数据
     * @return Map<String, Map<String, Object>> 解析后的数据（itemParamMap）
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas,
        Map<Long, Map<String, Object>> existItemDataMap) {

        // One bucket per item category; each is later queried against its own entity.
        List<String> sLUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> sPUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> bSUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> fTUnicodeList = new ArrayList<>(itemDatas.size());

        for (DynamicObject itemData : itemDatas) {
            // Rows whose category is none of SL, SP, BS or FT are skipped and never appear in the
            // result.
            String itemCategory = itemData.getString("itemcategory");
            String uniCode = itemData.getString("itemunicodeid");
            if (SWCStringUtils.equals("SL", itemCategory)) {
                sLUnicodeList.add(uniCode);
            } else {
                if (SWCStringUtils.equals("SP", itemCategory)) {
                    sPUnicodeList.add(uniCode);
                } else {
                    if (SWCStringUtils.equals("BS", itemCategory)) {
                        bSUnicodeList.add(uniCode);
                    } else {
                        if (SWCStringUtils.equals("FT", itemCategory)) {
                            fTUnicodeList.add(uniCode);
                        }
                    }
                }
            }
        }

        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(itemDatas.size());

        // Item types "1" to "4" follow the itemType convention documented on getItemParamMap.
        // Results are keyed by unique code, so if two entities returned the same code, the later
        // putAll would overwrite the earlier entry.
        itemParamMap.putAll(getItemParamMap("uniquecode", sLUnicodeList, "1", "hsbs_salaryitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", sPUnicodeList, "2", "hsbs_supportitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", bSUnicodeList, "3", "hsbs_bizitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", fTUnicodeList, "4", "hsbs_fetchitem", existItemDataMap, null));

        return itemParamMap;
    }

    /**
     * <p>获取薪酬项目参数Map</p>
     *
     * @param key 薪酬项目的键，支持id|uniquecode等薪酬项目某一字段
     * @param keyList 薪酬项目的键集合，支持id|uniquecode等薪酬项目某一字段的集合
     * @param itemType 项目类型：1薪酬项目2支持项目3业务项目4取数项目
     * @param entityName 查询的实体标识
     * @param existItemDataMap 解析前已添加的数据
     * @param orgId 使用组织id，为空时不按组织过滤
     * @return Map<String, Map<String, Object>> 解析后的数据（Map<String, Object>）
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String key, List<String> keyList, String itemType,
        String entityName, Map<Long, Map<String, Object>> existItemDataMap, Long orgId) {
        // An empty or null key list returns an empty map without querying.
        if (CollectionUtils.isEmpty(keyList)) {
            return new HashMap<>(0);
        }
        if (existItemDataMap == null) {
            existItemDataMap = new HashMap<>(0);
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(keyList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter(key, "in", keyList);
        // Fetch items are filtered on enable only. All other entities also require status "C".
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")){
            filter.and(new QFilter("status", "=", "C"));
        }
        filter.and(new QFilter("enable", "=", "1"));
        
        // With a null orgId, no use-organisation permission filter is added.
        if (orgId != null) {
            QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            filter.and(useOrgFilter);
        }
        
        DynamicObjectCollection items = helper.queryOriginalCollection("id,number,uniquecode,datatype.id,name", new QFilter[] { filter });
        // Rows for keys absent or filtered out of the query are simply missing from the result.
        for (DynamicObject item : items) {
            Long itemId = item.getLong("id");
            Long dataTypeId = item.getLong("datatype.id");
            Map<String, Object> itemParam = new HashMap<>(6);
            // existItemDataMap is keyed by item id and only carries over matchcolumn and comment
            // from earlier parsing.
            Map<String, Object> existItemData = existItemDataMap.get(itemId);
            itemParam.put("id", itemId);
            itemParam.put("dataTypeId", dataTypeId);
            itemParam.put("itemType", itemType);
            itemParam.put("itemname", item.getString("name"));
            if (existItemData != null) {
                itemParam.put("matchcolumn", existItemData.get("matchcolumn"));
                itemParam.put("comment", existItemData.get("comment"));
            }
            // The result key is read back from the row by field name, so key needs to be one of
            // the selected fields.
            itemParamMap.put(item.getString(key), itemParam);
        }
        return itemParamMap;
    }

    /**
     * <p>解析项目匹配分录数据</p>
     *
     * @param entryDatas 存计薪项目的与表头映射关系数据
     * @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.Object>> 解析后的项目参数Map
     */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {

        // A null or empty collection returns an empty map without querying.
        if (CollectionUtils.isEmpty(entryDatas)) {
            return new HashMap<>(0);
        }
        List<Long> SLItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> SPItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> BSItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> FTItemIdList = new ArrayList<>(entryDatas.size());
        for (DynamicObject entry : entryDatas) {
            String itemType = entry.getString("itemtype");
            Long itemId = entry.getLong("itemid");
            // Rows whose itemtype is not "1" to "4" are skipped.
            if (SWCStringUtils.equals("1", itemType)) {
                SLItemIdList.add(itemId);
            } else {
                if (SWCStringUtils.equals("2", itemType)) {
                    SPItemIdList.add(itemId);
                } else {
                    if (SWCStringUtils.equals("3", itemType)) {
                        BSItemIdList.add(itemId);
                    } else {
                        if (SWCStringUtils.equals("4", itemType)) {
                            FTItemIdList.add(itemId);
                        }
                    }
                }
            }
        }

        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(entryDatas.size());

        // Filtering is turned off, so items are resolved by id even if disabled, not in status "C"
        // or outside any organisation. Keys carry the type prefix, so ids from different entities
        // do not collide when merged.
        itemParamMap.putAll(getItemParamMap(SLItemIdList, "1", "hsbs_salaryitem", null, false));
        itemParamMap.putAll(getItemParamMap(SPItemIdList, "2", "hsbs_supportitem", null, false));
        itemParamMap.putAll(getItemParamMap(BSItemIdList, "3", "hsbs_bizitem", null, false));
        itemParamMap.putAll(getItemParamMap(FTItemIdList, "4", "hsbs_fetchitem", null, false));

        return itemParamMap;
    }

    // 根据薪酬项目id获取薪酬项目参数集合
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType,
        String entityName, Long orgId) {
        // This overload always applies the status, enable and organisation filters.
        return getItemParamMap(itemIdList, itemType, entityName, orgId, true);
    }

    // 根据薪酬项目id获取薪酬项目参数集合
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType,
        String entityName, Long orgId, boolean filterUnSelectedData) {
        if (CollectionUtils.isEmpty(itemIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", itemIdList);
        String fields = "id,number,name,uniquecode";
        // Fetch items neither get the status filter nor have useorg.id selected, so their
        // parameters carry no org value.
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")){
            if (filterUnSelectedData) {
                filter.and(new QFilter("status", "=", "C"));
            }
            fields += ",useorg.id";
        }
        
        // orgId is ignored unless filtering is on.
        if (filterUnSelectedData) {
            filter.and(new QFilter("enable", "=", "1"));
            if (orgId != null) {
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
                filter.and(useOrgFilter);
            }
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[] { filter });
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(items.size());

        for (DynamicObject item : items) {
            Map<String, Object> itemParam = new HashMap<>(4);
            itemParam.put("itemnumber", item.getString("number"));
            itemParam.put("itemname", item.getString("name"));
            itemParam.put("uniquecode", item.getString("uniquecode"));
            if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")){
                itemParam.put("org", item.getLong("useorg.id"));
            }
            // The key joins type and id, e.g. a salary item with id 1001 becomes "1-1001".
            itemParamMap.put(itemType + '-' + item.getLong("id"), itemParam);
        }

        return itemParamMap;
    }

    public static PresetItemEnum getPresetItemEnum(Long itemId){
        // The common-and-add map is checked first, then the historical-data map; null if the id is
        // in neither.
        PresetItemEnum presetItemEnum = commonAndAddPresetItemEnumMap.get(itemId);
        return presetItemEnum == null ? hisDataPresetItemEnumMap.get(itemId) : presetItemEnum;
    }

    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType){
        // "0" selects the common-and-add list and "1" the historical-data list. Any other value,
        // including null, returns null.
        if (SWCStringUtils.equals(writeTaskType,"0")){
            return commonAndAddPresetItemEnumList;
        } else if(SWCStringUtils.equals(writeTaskType,"1")){
            return hisDataPresetItemEnumList;
        }
        return null;
    }
}
