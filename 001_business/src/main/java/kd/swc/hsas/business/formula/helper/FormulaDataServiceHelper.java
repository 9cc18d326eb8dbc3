/*
 * Builds the catalog of functions and items that a formula editor can reference. It queries
 * function definitions, salary items, fetch items, business items with their properties, support
 * items, data grade results and accumulators, each limited to status C and enabled, and optionally
 * by country or area, calculation block and use-org permission. The results are grouped under
 * fixed category keys such as "funcKey" or "dmkey", each a name-to-attribute map, and cached in
 * the form's page cache or in an app cache. The lookup and editor-key methods read that cached
 * structure, and a separate path resolves a fetch item's unique code to its configured field
 * entry.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取相关数据的帮助类
 *
 */
public class FormulaDataServiceHelper {

    /**
     * 获取指定类型的项目或函数数据
     */
    public static List<Map<String, Object>> getFuncData(IFormView view, String itemName, DynamicObject formulaObj) {
        // Without a view there is no page cache to read or fill, so an empty list is returned and
        // nothing is queried.
        if(view == null){
            return new ArrayList<>();
        }
        // Loads the whole category map, from cache when present. itemName then picks one category,
        // for example "dmkey". An unknown key yields null, which mapToList turns into an empty
        // list.
        Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemAndFuncData(view, formulaObj);
        return mapToList(dataMap.get(itemName));
    }

    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj){
        // The cache is scoped to the page of this view, so each open form builds its own catalog
        // once and reuses it on later calls.
        SWCPageCache pageCache = new SWCPageCache(view);
        // The usetype is appended to the key so that a proration formula (usetype "1", key
        // "allItemAndFuncData1") caches separately from other use types. This matters because
        // proration leaves out salary items, support items and accumulators. With a null
        // formulaObj the key stays "allItemAndFuncData".
        String cacheKey = "allItemAndFuncData";
        if(formulaObj != null) {
            cacheKey += formulaObj.getString("usetype");
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get(cacheKey, Map.class);
        // An empty cached map counts as a miss, so the catalog is rebuilt rather than served
        // empty.
        if(null != dataMap && dataMap.size() > 0){
            return dataMap;
        }
        dataMap = new HashMap<>(16);
        //存储所有公式中引用到的项目，key 为uniqueCode
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        // Both maps are filled in place by the queries, and the catalog is cached only after it is
        // complete.
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap);
        pageCache.put(cacheKey, dataMap);
        // The unique-code-to-name map is stored under one fixed key whatever the usetype, so each
        // rebuild replaces the previous one.
        pageCache.put("uniqueCodeRelMap", uniqueCodeRelMap);
        return dataMap;
    }

    /**
     * Same build as getAllItemAndFuncData, but it needs no form view and caches in the app cache
     * named appKey under subKey. A non-empty entry already there is returned without querying.
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(DynamicObject formulaObj, String appKey, String subKey){
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        Map<String, Map<String, Map<String, Object>>> dataMap = appCache.get(subKey, Map.class);
        // As in the page-cache variant, an empty cached map is treated as absent and rebuilt.
        if(dataMap != null && dataMap.size() > 0){
            return dataMap;
        }
        dataMap = new HashMap<>(16);
        //存储所有公式中引用到的项目，key 为uniqueCode
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        // The relation map is filled here as a side effect of the queries but only dataMap is put
        // into the app cache.
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap);
        appCache.put(subKey, dataMap);
        return dataMap;
    }

    /**
     * 查询全量数据
     * @param formulaObj
     * @param dataMap
     * @param uniqueCodeRelMap
     */
    private static void dealItemAndFuncData(DynamicObject formulaObj, Map<String, Map<String, Map<String, Object>>> dataMap, Map<String, String> uniqueCodeRelMap) {
        //是否为折算公式
        boolean isProrationFormula = false;
        // These defaults apply when formulaObj is null: no country filter, no calculation block
        // filter, and org 0, which makes every downstream method skip its use-org permission
        // filter.
        QFilter countryQFilter = null;
        QFilter calBlockQFilter = null;
        DynamicObject salaryItemObj = null;
        long orgID = 0L;
        if(null != formulaObj) {
            long countryId = formulaObj.getLong("country.id");
            String areatype = formulaObj.getString("areatype");
            // The country and area type of the formula restrict every category except functions to
            // matching areas.
            countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);//构造国家地区过滤条件
            salaryItemObj = formulaObj.getDynamicObject("salaryitem");
            DynamicObject orgDyObj = formulaObj.getDynamicObject("createorg");
            if(orgDyObj != null) {
                // The primary key of the creating organisation is cast to Long, so orgID stays 0
                // when no organisation is set.
                orgID = (Long) orgDyObj.getPkValue();
            }
            if(null != salaryItemObj){
                String calBlock = salaryItemObj.getString("calblock");
                // getCalBlockFilter only returns a filter when calblock is "0". Any other value
                // leaves salary items unrestricted by block.
                calBlockQFilter = getCalBlockFilter(calBlock);
            }
            // usetype "1" marks a proration formula. This flag empties the salary item, support
            // item and accumulator categories and changes the function filter.
            if (SWCStringUtils.equals(formulaObj.getString("usetype"), "1")) {
                isProrationFormula = true;
            }
        }
        //调用其他业务项时,附带带出的属性集
        List<Map<String,Object>> bizItemPropList = new ArrayList<>(10);
        //自动生成的公式函数
        Map<String, Map<String, Object>> funcMap = getFuncList(isProrationFormula);
        //满足条件的薪酬项目
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(orgID, isProrationFormula, countryQFilter, calBlockQFilter, uniqueCodeRelMap);
        //满足条件的取数项目
        Map<String, Map<String, Object>> ftItemMap = getFTItemList(countryQFilter, uniqueCodeRelMap);
        //满足条件的业务项目
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(orgID, countryQFilter, bizItemPropList, uniqueCodeRelMap);
        //满足条件的支撑项目
        Map<String, Map<String, Object>> spItemMap = getSPItemList(orgID, isProrationFormula, countryQFilter, uniqueCodeRelMap);
        //满足条件的数据档案
        Map<String, Map<String, Object>> dmItemMap = getDMItemList(orgID, countryQFilter);
        //获取满足条件的累积器
        Map<String, Map<String, Object>> accMap = getAccDataMap(isProrationFormula, countryQFilter, uniqueCodeRelMap);

        // Each property gets the key business item name + "_@_" + property name; for example item
        // "Base" with property "Amount" gives "Base_@_Amount". Collectors.toMap throws
        // IllegalStateException if two rows produce the same key.
        Map<String, Map<String, Object>> bsItemPropMap = bizItemPropList.stream().collect(Collectors.toMap(obj -> obj.get("bizItemName") + "_@_" + obj.get("name"), obj -> obj));

        // These eight category keys are the names that getEditorKey, findFuncById,
        // findDataGradeById and the list helpers read back from the map.
        dataMap.put("funcKey", funcMap);
        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("spitemkey", spItemMap);
        dataMap.put("dmkey", dmItemMap);
        dataMap.put("ackey", accMap);
        dataMap.put("bspropitemkey", bsItemPropMap);
    }

    /**
     * 获取满足条件的累积器
     *
     * @param isProrationFormula
     * @param countryQFilter
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getAccDataMap(boolean isProrationFormula, QFilter countryQFilter, Map<String, String> uniqueCodeRelMap) {
        // Returns accumulators keyed by name, in number order. It also records each accumulator's
        // unique code against its name in uniqueCodeRelMap.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        //折算公式不查询累积器
        if (isProrationFormula) {
            return accMap;
        }
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String fields = "id,number,name,datatype.showtype,uniquecode";
        // The query is ordered by number, and the LinkedHashMap below keeps that order for the
        // editor lists.
        DynamicObjectCollection accDataList = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "number asc");
        Map<String, Object> tempMap = null;
        for(DynamicObject acc : accDataList){
            tempMap = new HashMap<>(5);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            // Entries are keyed by display name, so a later accumulator with the same name
            // replaces the earlier value, while the key keeps its first insertion position.
            accMap.put(acc.getString("name"), tempMap);
            uniqueCodeRelMap.put(acc.getString("uniquecode"), acc.getString("name"));
        }
        return accMap;
    }

    private static QFilter getCalBlockFilter(String calBlock){
        if (SWCStringUtils.equals("0", calBlock)) {
            return new QFilter("calblock", "=", calBlock);
        }
        return null;
    }

    /**
     * 查找自动生成的公式
     * @param isProrationFormula
     * @return
     */
    private static Map<String, Map<String, Object>> getFuncList(boolean isProrationFormula){
        // Returns enabled, status-C functions keyed by name, each with its type, data type, text
        // fields and parameter list.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter[] filters = null;
        //过滤出可用的自动生成公式
        if(isProrationFormula) {
            filters = new QFilter[2];
        }else{
            filters = new QFilter[3];
            filters[2] = new QFilter("functype.id", "!=", ProrationConstants.PRORATION_FUNC_TYPE_ID);
        }
        filters[0] = new QFilter("enable", "=", "1");
        filters[1] = new QFilter("status", "=", "C");
        String queryField = "id,name,uniquecode,define,functype.number,functype.name,funcdatatype,entryentity.paramdatatype,entryentity.paramname,entryentity.paramdesc,description,example";
        // The sort is by function type index, then type number, then the function's own index and
        // number. This groups functions by type in the editor.
        DynamicObject[] result = helper.query(queryField, filters, "functype.index asc,functype.number asc,index asc,number asc");
        Map<String, Map<String, Object>> funcMap = new LinkedHashMap<>(result.length);
        Map<String, Object> tempMap = null;
        for(DynamicObject func : result) {
            tempMap = new HashMap<>(12);
            tempMap.put("name", func.getString("name"));
            tempMap.put("id", func.getLong("id"));
            tempMap.put("uniquecode", func.getString("uniquecode"));
            //功能分类编号
            tempMap.put("functypeNumber", func.getString("functype.number"));
            tempMap.put("functypeName", func.getString("functype.name"));
            tempMap.put("funcdatatype", func.getString("funcdatatype"));
            tempMap.put("description", func.getString("description"));
            tempMap.put("define", func.getString("define"));
            tempMap.put("example", func.getString("example"));
            //获取函数入参
            tempMap.put("entryentity", getParameters(func.getDynamicObjectCollection("entryentity")));

            // Keyed by function name. findFuncById searches the values by uniquecode, not by this
            // key.
            funcMap.put(func.getString("name"), tempMap);
        }
        return funcMap;
    }

    private static List<Map<String, String>> getParameters(DynamicObjectCollection entryList){
        List<Map<String, String>> result = new ArrayList<>(10);
        // A null or empty entry collection gives an empty list, never null, so callers can iterate
        // without checks.
        if(entryList == null || entryList.size() == 0){
            return result;
        }
        Map<String, String> tempMap = null;
        for(DynamicObject entry : entryList){
            tempMap = new HashMap<>(3);
            tempMap.put("paramdatatype", entry.getString("paramdatatype"));
            tempMap.put("paramname", entry.getString("paramname"));
            tempMap.put("paramdesc", entry.getString("paramdesc"));
            result.add(tempMap);
        }
        return result;
    }

    /**
     * 查询薪酬项目
     * @param orgId
     * @param isProrationFormula
     * @param countryQFilter
     * @param calBlockQFilter
     * @param uniqueCodeRelMap
     */
    private static Map<String, Map<String, Object>> getSalaryItemList(Long orgId, boolean isProrationFormula, QFilter countryQFilter, QFilter calBlockQFilter, Map<String, String> uniqueCodeRelMap) {
        // Returns the salary items the formula may use, keyed by name. The query is filtered by
        // use-org permission, country and calculation block when each is present.
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);

        // Proration formulas get no salary items, and the relation map gets no salary item entries
        // either.
        if (isProrationFormula) {
            return salaryItemMap;
        }

        List<QFilter> qFilters = new ArrayList<>();
        // A positive org id means the formula has a creating organisation. In that case rows are
        // restricted to base data that this organisation may use, and a null filter from the
        // permission helper is simply not applied.
        if(orgId > 0) {
            //过滤出使用组织与权限匹配的数据
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
            if(null != useOrgQFilter) {
                qFilters.add(useOrgQFilter);
            }
        }
        if(null != countryQFilter) {
            qFilters.add(countryQFilter);
        }
        if(null != calBlockQFilter) {
            qFilters.add(calBlockQFilter);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String queryField = "id,number,name,salaryitemtype.number,salaryitemtype.name,uniquecode,datatype.showtype,salaryitemtype.index";
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));
        qFilters.add(filter);
        // Optional filters are collected in a list first, because the number of filters varies
        // from one to four.
        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);
        // The sort is by salary item type index and number first, then by the item's own index and
        // number, so items appear grouped by type.
        String orderBy = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";//薪酬项目类别升序 薪酬项目排序升序
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);
        Map<String, Object> tempMap = null;
        for(DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            // Same name-keyed layout as the other categories; the unique code is also mapped back
            // to the name for later lookup.
            salaryItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return salaryItemMap;
    }

    /**
     * 获取业务项目
     * @param orgId
     * @param countryQFilter
     * @param bizItemPropList
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getBSItemList(long orgId, QFilter countryQFilter, List<Map<String, Object>> bizItemPropList, Map<String, String> uniqueCodeRelMap) {
        // Returns the business items keyed by name. As it goes, it gathers every item's properties
        // into bizItemPropList and registers item and property unique codes in uniqueCodeRelMap.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype,isextprop,bizitemprop";
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));
        // The use-org permission filter is ANDed into the single filter here, unlike the
        // list-based approach for salary items. The result is the same.
        if (orgId > 0){
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
            if(null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if(null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[]{filter}, orderBy);
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for(DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            //获取业务属性
            tempPropList = getBsItemProp(item, uniqueCodeRelMap);
            bizItemPropList.addAll(tempPropList);
            tempMap.put("bizItemPropList", tempPropList);
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * Returns one map per property entry of the business item. Each map carries the parent item's
     * name and unique code so it can be traced back to the item.
     */
    private static List<Map<String, Object>> getBsItemProp(DynamicObject item, Map<String, String> uniqueCodeRelMap){
        List<Map<String, Object>> propList = new ArrayList<>(10);
        DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
        // An item with no property entries yields an empty list, and it adds nothing to the
        // relation map.
        if(entryList.size() == 0){
            return propList;
        }
        Map<String, Object> tempMap = null;
        for(DynamicObject entry : entryList){
            tempMap = new HashMap<>(8);
            tempMap.put("bizItemName", item.getString("name"));
            tempMap.put("name", entry.getString("bizitemprop.name"));
            tempMap.put("number", entry.getString("bizitemprop.number"));
            // Unlike the other categories, a property's datatype is the data type's id written as
            // a string, not its showtype.
            tempMap.put("datatype", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            tempMap.put("bizItemUiqueCode", item.getString("uniquecode"));
            tempMap.put("uniquecode", entry.getString("bizitemprop.propuniquecode"));
            propList.add(tempMap);
            // Property unique codes go into the same relation map as item codes, so one map
            // resolves both to names.
            uniqueCodeRelMap.put(entry.getString("bizitemprop.propuniquecode"), entry.getString("bizitemprop.name"));
        }
        return propList;
    }

    /**
     * 获取取数项目
     * @param countryQFilter
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getFTItemList(QFilter countryQFilter, Map<String, String> uniqueCodeRelMap){
        // Returns only fetch items that at least one enabled fetch configuration item points to,
        // keyed by name.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        //查询出的配置项
        SWCDataServiceHelper ftItemRelHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // The enabled fetch configuration items decide which fetch items are offered at all.
        DynamicObjectCollection fetchConfigItemData = ftItemRelHelper.queryOriginalCollection("fetchitem.id", new QFilter[]{new QFilter("enable", "=", "1")});
        // With no configured items there is nothing to show. Returning early also avoids building
        // an "in" filter over an empty id list.
        if (fetchConfigItemData.size() == 0) {

            return bsItemMap;
        }

        // Several configuration items may reference the same fetch item. Repeated ids in the "in"
        // list do not produce repeated rows.
        List<Long> fetchItemIdList = fetchConfigItemData.stream().map(obj -> obj.getLong("fetchitem.id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        String queryField = "id,number,name,fetchitemgroupid.number,fetchitemgroupid.name,uniquecode,datatype.showtype";
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("id", "in", fetchItemIdList));

        if(null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<String, Object> tempMap = null;
        for(DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * 获取支撑项目
     * @param orgId
     * @param isProrationFormula
     * @param countryQFilter
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getSPItemList(long orgId, boolean isProrationFormula, QFilter countryQFilter, Map<String, String> uniqueCodeRelMap) {
        // Returns support items keyed by name, filtered by country and use-org permission, and
        // empty for proration formulas.
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);

        if (isProrationFormula) {
            return spItemMap;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype";
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));

        if(null != countryQFilter) {
            filter.and(countryQFilter);
        }

        // As for salary items, the permission filter is only requested when the formula has a
        // creating organisation.
        if(orgId > 0) {
            //过滤出使用组织与权限匹配的数据
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_supportitem", orgId);
            if(null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<String, Object> tempMap = null;
        for(DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            spItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return spItemMap;
    }

    /**
     * 获取数据档案
     * @param orgId
     * @param countryQFilter
     * @return
     */
    private static Map<String, Map<String, Object>> getDMItemList(long orgId, QFilter countryQFilter){
        // Returns one entry per data grade result item, keyed gradeName + "_" + resultName. Each
        // entry carries the grade's full condition and result lists.
        Map<String, Map<String, Object>> dmItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        String queryField = "id,number,name,uniquecode,description,conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,"
                + "conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionvaltype.name,conditionentryidentify.conditionaccuracy,"
                + "conditionentryidentify.conditionlength,conditionentryidentify.conditioncurrency.name";
        //状态为C、使用状态为可用
        QFilter filter = new QFilter("status","=","C");
        filter.and(new QFilter("enable", "=", "1"));
        if(null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if(orgId > 0) {
            //过滤出使用组织与权限匹配的数据
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_datagrade", orgId);
            if(null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }

        // 只查询数据档案当前版本
        BaseDataHisHelper.addHisCurrFilter(filter);

        // The condition query returns one row per condition entry, sorted by grade index and then
        // entry sequence. This keeps each grade's conditions in their defined order.
        String orderBy = "index asc,conditionentryidentify.seq asc";
        DynamicObjectCollection conditionInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);

        queryField = "id,number,name,uniquecode,description,resultentryidentify.resultitemname,resultentryidentify.resultid,"
                + "resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.name,resultentryidentify.resultaccuracy,"
                + "resultentryidentify.resultlength,resultentryidentify.resultcurrency.name,resultentryidentify.resultdefaultval";
        orderBy = "index asc,resultentryidentify.seq asc";
        // A second query with the same filter returns one row per result entry, again in grade
        // order and then entry sequence.
        DynamicObjectCollection resultInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);

        Map<String, Object> tempMap = null;
        String conditionId = "conditionId";
        String conditionName = "conditionName";
        String conditionValType = "conditionValType";
        String conditionValTypeName = "conditionValTypeName";
        String conditionAccuracy = "conditionAccuracy";
        String conditionLength = "conditionLength";
        String conditionCurrency = "conditionCurrency";
        String resultId = "resultId";
        String resultName = "resultName";
        String resultValType = "resultValType";
        String resultValTypeName = "resultValTypeName";
        String resultAccuracy = "resultAccuracy";
        String resultLength = "resultLength";
        String resultCurrency = "resultCurrency";
        String resultDefaultVal = "resultDefaultVal";
        //先处理字段集合conditionInfo ,resultInfo，为了再次转换前台所需的格式
        Map<Long, Object> dmMap = new HashMap<>(16);
        // For each condition row: if the grade is already in dmMap, the condition is appended to
        // its list (creating the list if missing); otherwise a new grade map is created with this
        // first condition.
        for (DynamicObject obj : conditionInfo) {
            Long id = obj.getLong("id");
            Object idObj = dmMap.get(id);
            // A repeated grade id means an earlier row of the same grade was already seen, so only
            // the condition part of this row is used.
            if (idObj != null) {
                tempMap = (Map)idObj;
                Object conditionListObj = tempMap.get("conditionList");
                if (conditionListObj != null) {
                    List<Map<String, Object>> conditionList = (List)conditionListObj;
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put(conditionId, obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put(conditionName, obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put(conditionValType, obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put(conditionValTypeName, obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put(conditionAccuracy, obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put(conditionLength, obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put(conditionCurrency, obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                } else {
                    List<Map<String, Object>> conditionList = new ArrayList<>(10);
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put(conditionId, obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put(conditionName, obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put(conditionValType, obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put(conditionValTypeName, obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put(conditionAccuracy, obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put(conditionLength, obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put(conditionCurrency, obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                    tempMap.put("conditionList", conditionList);
                }
            } else {
                // First row of a grade: the header fields are copied once and a new condition list
                // is started.
                Map<String, Object> tempMap2 = new HashMap<>(16);
                tempMap2.put("id", obj.getLong("id"));
                tempMap2.put("number", obj.getString("number"));
                tempMap2.put("name", obj.getString("name"));
                tempMap2.put("uniquecode", obj.getString("uniquecode"));
                tempMap2.put("description", obj.getString("description"));
                List<Map<String, Object>> conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(10);
                conditionMap.put(conditionId, obj.getLong("conditionentryidentify.conditionid"));
                conditionMap.put(conditionName, obj.getString("conditionentryidentify.conditionitemname"));
                conditionMap.put(conditionValType, obj.getString("conditionentryidentify.conditionvaltype.number"));
                conditionMap.put(conditionValTypeName, obj.getString("conditionentryidentify.conditionvaltype.name"));
                conditionMap.put(conditionAccuracy, obj.getString("conditionentryidentify.conditionaccuracy"));
                conditionMap.put(conditionLength, obj.getString("conditionentryidentify.conditionlength"));
                conditionMap.put(conditionCurrency, obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionList.add(conditionMap);
                tempMap2.put("conditionList", conditionList);
                dmMap.put(id, tempMap2);
            }
        }

        for (DynamicObject obj : resultInfo) {
            Long id = obj.getLong("id");
            // A grade that had no condition rows gets a new map here, so it still appears, with a
            // resultList but no conditionList.
            Map<String, Object> tempMap2 = (Map)dmMap.getOrDefault(id, new HashMap<>(16));
            List<Map<String, Object>> resultList = (List)tempMap2.getOrDefault("resultList", new ArrayList<>(10));
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put(resultId, obj.getLong("resultentryidentify.resultid"));
            resultMap.put(resultName, obj.getString("resultentryidentify.resultitemname"));
            resultMap.put(resultValType, obj.getString("resultentryidentify.resultvaltype.number"));
            resultMap.put(resultValTypeName, obj.getString("resultentryidentify.resultvaltype.name"));
            resultMap.put(resultAccuracy, obj.getString("resultentryidentify.resultaccuracy"));
            resultMap.put(resultLength, obj.getString("resultentryidentify.resultlength"));
            resultMap.put(resultCurrency, obj.getString("resultentryidentify.resultcurrency.name"));
            resultMap.put(resultDefaultVal, obj.getString("resultentryidentify.resultdefaultval"));
            resultList.add(resultMap);
            // Header fields are rewritten on every result row. They carry the same grade values
            // each time, and this also fills them for grades first seen in this loop.
            tempMap2.put("id", obj.getLong("id"));
            tempMap2.put("number", obj.getString("number"));
            tempMap2.put("name", obj.getString("name"));
            tempMap2.put("uniquecode", obj.getString("uniquecode"));
            tempMap2.put("description", obj.getString("description"));
            tempMap2.put("resultList", resultList);
            dmMap.put(id, tempMap2);
        }
        //转换成需要的格式
        for (Map.Entry<Long, Object> entry : dmMap.entrySet()) {
            Map<String, Object> valueMap = (Map)entry.getValue();
            List<Map<String, Object>> resultList = (List)valueMap.get("resultList");
            for (Map<String, Object> resultMap : resultList) {

                String resultName2 = (String)resultMap.get(resultName);
                Long resultId2 = (Long)resultMap.get(resultId);

                Map<String, Object> map = new HashMap<>(16);
                map.put("conditionList", valueMap.get("conditionList"));
                map.put("resultList", resultList);

                // The unique code is "BR_" followed by the result id, e.g. result id 42 gives
                // "BR_42". "BR" is also the editor prefix for data grade items.
                map.put("uniquecode", "BR_" + resultId2);
                map.put("name", resultName2);
                String gradeName = (String)valueMap.get("name");
                map.put("gradeName", gradeName);
                String gradeNamber = (String)valueMap.get("number");
                map.put("gradeNumber", gradeNamber);
                map.put("gradeId", valueMap.get("id"));
                // The id combines grade number and result id, e.g. grade "DG001" with result 42
                // gives "DG001_42". findDataGradeById matches on this value.
                map.put("id", gradeNamber + "_" + resultId2);
                map.put("description", valueMap.get("description"));
                map.put(resultValType, resultMap.get(resultValType));
                // For example grade "Tax table" with result "Rate" gives the key "Tax table_Rate".
                // Results with the same name in one grade share a key, so the later one wins.
                dmItemMap.put(gradeName + "_" + resultName2, map);
            }
        }
        return dmItemMap;
    }

    /**
     * 通过uniquecode 查找公式函数
     */
    public static Map<String, Object> findFuncById(String nodeId,IFormView view){
        // Either argument being null gives null rather than an exception.
        if(nodeId == null || view == null){
            return null;
        }
        // No formula object is passed in here, so data already cached for a proration formula
        // (usetype "1") is used first; otherwise the key without a usetype suffix is used.
        Map<String, Map<String, Map<String, Object>>> prorationData = new SWCPageCache(view).get("allItemAndFuncData1", Map.class);
        List<Map<String, Object>> result = (prorationData != null && prorationData.size() > 0)
                ? mapToList(prorationData.get("funcKey")) : getFuncData(view, "funcKey", null);
        // Compares the node id with each function's uniquecode taken as a string, so a null
        // uniquecode becomes "null" and never matches a real id.
        List<Map<String, Object>> filterFuncs = result.stream()
                .filter(func -> nodeId.equals(String.valueOf(func.get("uniquecode"))))
                .collect(Collectors.toList());
        // Only the first match is returned. The list follows the function query order.
        if(filterFuncs != null && filterFuncs.size() > 0){
            return filterFuncs.get(0);
        }
        return null;
    }

    /**
     * 通过数据档案Id查找数据档案
     * @param id id为 number_id
     */
    public static Map<String, Object> findDataGradeById(String id, String parentNodeId, IFormView view){
        // Looks up a data grade result entry by its "number_resultId" id. parentNodeId, when it
        // equals a grade number, decides between several matches.
        if(id == null || view == null){
            return null;
        }
        // Passing a null formula object reads the catalog cached under the key without a usetype
        // suffix, building it if absent.
        List<Map<String, Object>> result = getFuncData(view, "dmkey", null);
        List<Map<String, Object>> filterDm = result.stream()
                .filter(func -> id.equals(String.valueOf(func.get("id"))))
                .collect(Collectors.toList());
        if(filterDm != null && filterDm.size() > 0){
            // When several entries share the id, the one whose gradeNumber equals parentNodeId is
            // preferred; otherwise the first match in catalog order is returned.
            for(Map<String, Object> filter : filterDm){
                String gradeNumber = (String)filter.get("gradeNumber");
                if(SWCStringUtils.equals(parentNodeId, gradeNumber)){
                    return filter;
                }
            }
            return filterDm.get(0);
        }
        return null;
    }


    /**
     * 获取指定类型下的项目或函数名称集合
     */
    public static Set<String> getItemOrFuncList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap){
        // Returns the names of one category, or an empty set if the category is missing or empty.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if(result == null || result.size() == 0){
            return new HashSet<>();
        }
        // The key set is a live view of the cached map, so removing from it would also remove
        // catalog entries.
        return result.keySet();
    }

    /**
     * 获取数据档案的key值，dmkey的key值取value值中的gradeName
     * @param itemName
     * @param dataMap
     * @return
     */
    public static Set<String> getDMList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap){
        // dmkey has one entry per result item, so its keys are "grade_result" pairs. This method
        // returns the distinct grade names from the values instead.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if(result == null || result.size() == 0){
            return new HashSet<>();
        }
        // The set removes duplicates: a grade with three results contributes its name once.
        Set<String> dmSet = new HashSet<>(16);
        for(Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> value = entry.getValue();
            dmSet.add((String)value.get("gradeName"));
        }
        return dmSet;
    }

    /**
     * 根据name的包涵条件，查找对应索引的itemMap
     */
    public static List<Map<String, Object>> findItemByName(String name, String itemName, Map<String, Map<String, Map<String, Object>>> dataMap){
        // Returns every entry of the category whose key contains name as a substring, e.g. "Tax"
        // matches "Income Tax". The match is case-sensitive.
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        // The category is read without a null check, so itemName must name a category that exists
        // in dataMap.
        for(Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            if(entry.getKey().contains(name)){
                filterItemsList.add(entry.getValue());
            }
        }
        return filterItemsList;
    }

    /**
     * 公式编辑器
     * 包括 条件控制、自动生成的公式、薪酬项目、支撑项目、其他业务项目、数据档案结果项
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formulaObj){
        // Callers may pass an already loaded catalog; if it is null or empty, the catalog is
        // loaded or built for this view and formula.
        if(dataMap == null || dataMap.size() == 0){
            dataMap = getAllItemAndFuncData(view, formulaObj);
        }

        // The result has three parts: "conditionKey" for control keywords and literals, "preKey"
        // for item prefixes, and "itemKey" for each prefixed item name.
        Map<String, Object> json = new HashMap<>();

        // condition
        Set<String> keyList = new HashSet<>(16);
        List<String> preKeyList = new ArrayList<>();
        List<String> itemKeyList = new ArrayList<>(10);

        // The keyword codes come from FormulaKeyEnum and are held in a set, so a repeated code
        // would appear only once.
        keyList.add(FormulaKeyEnum.IF.getCode());
        keyList.add(FormulaKeyEnum.ELSEIF.getCode());
        keyList.add(FormulaKeyEnum.ELSE.getCode());
        keyList.add(FormulaKeyEnum.THEN.getCode());
        keyList.add(FormulaKeyEnum.LIKE.getCode());
        keyList.add(FormulaKeyEnum.RESULT.getCode());
        keyList.add(FormulaKeyEnum.AND.getCode());
        keyList.add(FormulaKeyEnum.OR.getCode());
        keyList.add(FormulaKeyEnum.ENDIF.getCode());

        keyList.add(FormulaKeyEnum.NUM.getCode());
        keyList.add(FormulaKeyEnum.DATE.getCode());
        keyList.add(FormulaKeyEnum.TEXT.getCode());
        keyList.add(FormulaKeyEnum.EXIT.getCode());
        keyList.add(FormulaKeyEnum.NULL.getCode());

        json.put("conditionKey", keyList);

        // prekey
        preKeyList.add("SL");
        preKeyList.add("SP");
        preKeyList.add("FC");
        preKeyList.add("BS");
        preKeyList.add("BR");
        preKeyList.add("FT");
        preKeyList.add("AC");
        preKeyList.add(OperatorEnum.FULLSTOP.getAlias());
        json.put("preKey", preKeyList);

        // itemKey
        collectItemKey(itemKeyList, getItemOrFuncList("salaryitemkey", dataMap), "SL");
        collectItemKey(itemKeyList, getItemOrFuncList("spitemkey", dataMap), "SP");
        collectItemKey(itemKeyList, getItemOrFuncList("funcKey", dataMap), "FC");
        collectItemKey(itemKeyList, getItemOrFuncList("bsitemkey", dataMap), "BS");
        // Data grades are listed by grade name from getDMList, not by the per-result keys of
        // dmkey.
        collectItemKey(itemKeyList, getDMList("dmkey", dataMap), "BR");
        collectItemKey(itemKeyList, getItemOrFuncList("ftitemkey", dataMap), "FT");
        collectItemKey(itemKeyList, getItemOrFuncList("ackey", dataMap), "AC");

        // Business item properties are listed by property name alone under the full-stop alias, so
        // a property name shared by several items appears once.
        collectItemKey(itemKeyList, getBsPropNameSet(dataMap.get("bspropitemkey")), OperatorEnum.FULLSTOP.getAlias());

        json.put("itemKey", itemKeyList);
        return json;
    }

    /**
     * Collects the distinct property names from the "bspropitemkey" category; a missing or empty
     * category gives an empty set.
     */
    private static Set<String> getBsPropNameSet(Map<String, Map<String, Object>> bspItemMap) {
        if (bspItemMap == null || bspItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        return bspItemMap.values().stream().map(obj -> (String) obj.get("name")).collect(Collectors.toSet());
    }

    /**
     * 收集项目key值到 itemKeyList
     */
    private static void collectItemKey(List<String> itemKeyList, Set<String> keySet, String preKey) {
        // A null or empty set adds nothing to the list.
        if (CollectionUtils.isEmpty(keySet)) {
            return;
        }
        for(String key : keySet){
            // The key is built as prefix, '[', name, ']', e.g. "AC" and "Total" give "AC[Total]".
            StringBuilder sb = new StringBuilder();
            sb.append(preKey);
            sb.append('[');
            sb.append(key);
            sb.append(']');
            itemKeyList.add(sb.toString());
        }
    }

    /**
     * map转 list
     * @param dataMap map
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap){
        // Null or empty input gives a new empty list, so callers can always stream or iterate the
        // result.
        if(dataMap == null || dataMap.size() == 0){
            return new ArrayList<>();
        }
        // The values keep the map's iteration order, which for the LinkedHashMaps built here is
        // the query sort order.
        List<Map<String, Object>> result = new ArrayList<>(dataMap.size());
        for(Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()){
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * 根据取数项目的uniquecode查出供取数方案选择字段的数据
     * @param uniqueCode ：取数项目uniquecode
     * @return DynamicObjectCollection Object ：取数字段分录集合
     */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        // Resolution runs through four steps: fetch item by unique code, then its enabled fetch
        // configuration item, then the standard or custom configuration it points to, and finally
        // that configuration's field entries narrowed to the referenced one. Any missing step
        // returns null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode","=", uniqueCode);
        filter.and(new QFilter("enable", "=", "1"));
        // queryOne gives a single row. A missing or empty result ends the lookup with null.
        DynamicObject result = helper.queryOne("id", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(result)) {
            return null;
        } else {
            SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
            QFilter fetchConfigItemFilter = new QFilter("fetchitem", "=",result.getLong("id"));
            fetchConfigItemFilter.and(new QFilter("enable", "=","1"));
            String fetchConfigItemfield = "fetchconfig,fetchfieldentry,custfetchconfig,configtype";
            DynamicObject fetchConfigItemResult = fetchConfigItemHelper.queryOne(fetchConfigItemfield, new QFilter[]{fetchConfigItemFilter});
            if (ObjectUtils.isEmpty(fetchConfigItemResult)) {
                return null;
            } else {
                // This entry id is later used in selectFetchEntity to keep only the field row that
                // the configuration item refers to.
                long fetchFieldEntryId = fetchConfigItemResult.getLong("fetchfieldentry");
                String configType = fetchConfigItemResult.getString("configtype");
                // Config type "2" reads the custom configuration and its output parameter column;
                // type "0" reads the standard configuration and its field column. Any other type
                // returns null.
                if(SWCStringUtils.equals("2",configType)){
                    //自定义
                    long custFetchConfigId = fetchConfigItemResult.getLong("custfetchconfig.id");
                    String fetchConfigfield = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.outputparam";
                    return selectFetchEntity(custFetchConfigId, fetchFieldEntryId, fetchConfigfield,"hsbs_custfetchconfig");
                }else if(SWCStringUtils.equals("0",configType)){
                    long fetchConfigId = fetchConfigItemResult.getLong("fetchconfig.id");
                    String fetchConfigfield = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.field";
                    return selectFetchEntity(fetchConfigId, fetchFieldEntryId, fetchConfigfield,"hsbs_fetchconfig");
                }
                return null;
            }
        }
    }

    /**
     * Loads the enabled configuration with the given id from the named entity. It returns that
     * configuration's fetchfieldentry collection with every row removed except those whose id
     * equals fetchFieldEntryId.
     */
    private static DynamicObjectCollection selectFetchEntity(long id,long fetchFieldEntryId,String fetchConfigfield,String entity){
        QFilter fetchConfigFilter = new QFilter("id", "=",id);
        fetchConfigFilter.and(new QFilter("enable", "=","1"));
        SWCDataServiceHelper fetchConfigHelper = new SWCDataServiceHelper(entity);
        DynamicObject fetchConfigResult = fetchConfigHelper.queryOne(fetchConfigfield, new QFilter[]{fetchConfigFilter});
        // If the configuration is missing or disabled, null is returned instead of an empty
        // collection.
        if(ObjectUtils.isEmpty(fetchConfigResult)){
            return null;
        }else {
            DynamicObjectCollection fetchfieldentry = fetchConfigResult.getDynamicObjectCollection("fetchfieldentry");
            // Rows are removed through the iterator, which is the only way to drop elements from
            // the collection while looping over it without a ConcurrentModificationException.
            Iterator<DynamicObject> iterator = fetchfieldentry.iterator();
            while (iterator.hasNext()){
                DynamicObject dynamicObject = iterator.next();
                if(dynamicObject.getLong("id")!=fetchFieldEntryId){
                    iterator.remove();
                }
            }
            return fetchfieldentry ;
        }
    }

}
