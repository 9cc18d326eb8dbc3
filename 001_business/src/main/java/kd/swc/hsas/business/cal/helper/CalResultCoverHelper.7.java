package kd.swc.hsas.business.cal.helper;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果覆写工具类
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);


    /**
     * Writes the calculation record and then the matching calculation request. The id is read only
     * after saveOne and is passed to the request so the request points at this record. One
     * timestamp is used for start, create and modify time so they match exactly.
     */
    public static Long saveCalRecordData(Long calTaskId, int dataSize, Integer salaryItemCount) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", dataSize);
        calRecord.set("starttime", nowDate);
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "2");
        calRecordHelper.saveOne(calRecord);

        //保存大任务
        CalRequestHelper.saveCalRequest(calTaskId, dataSize, "uncal", CalRequestStatusEnum.DOING.getCode(),
                calRecord.getLong("id"), null);

        return calRecord.getLong("id");
    }

    /**
     * 回收个税计算资源
     *  @param preValidateKey  参数
     * @param countryId 区域id
     */
    public static void invokeTaxReleaseOpResource(String preValidateKey, String countryId) {
        Map<String, Object> request = new HashMap<>(2);
        request.put("preValidateKey", preValidateKey);
        request.put("country", countryId);
        try {
            // A failure of the tax service is only logged, not rethrown, so the caller goes on.
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "releaseOpResource",
                    new Object[]{request});
        } catch (Exception e) {
            logger.error("invokeTaxReleaseOpResource error", e);
        }

        // The release flag is cached per preValidateKey even when the service call above failed.
        ISWCAppCache appCache = SWCAppCache.get("SWC_TAX_RELEASE_" + preValidateKey);
        appCache.put("invokeTaxReleaseOpResource", Boolean.TRUE);
    }

    /**
     * Picks the value column that matches the item's data type. Any other data type gives null.
     */
    public static Object getItemCoverValue(DynamicObject obj) {
        Object value;
        long dataType = obj.getLong("salaryitem.datatype.id");
        // 数字类型
        if (1010L == dataType) {
            value = obj.getBigDecimal("numvalue");
        }
        // 金额类型
        else if (1020L == dataType) {
            value = obj.getBigDecimal("calamountvalue");
        }
        // 文本类型
        else if (1030L == dataType) {
            value = obj.getString("textvalue");
        }
        // 日期类型
        else if (1050L == dataType) {
            value = obj.getDate("datevalue");
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Sets every given item to null in every person's map, overwriting values already there. An
     * empty outer map leaves nothing to do.
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, List<Long> itemIds) {
        for (Map.Entry<Long, Map<Long, Object>> entry : itemResultMap.entrySet()) {
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }

    public static List<QFilter> getCalPersonFilters(List<Long> personIdList, Long taskId, String searchText) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter personFilter = new QFilter("id", "in", personIdList);
        // Without a data rule the filter "1 != 1" is added, which matches no row, so the query
        // returns nothing rather than every person.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The search text is matched anywhere in file number, name or employee number, with the
        // three ORed. For example "12" matches "A120".
        if (SWCStringUtils.isNotEmpty(searchText)) {
            QFilter filterLike = new QFilter("filenumber", "like", "%" + searchText + "%");
            filterLike.or("name", "like", "%" + searchText + "%");
            filterLike.or("empnumber", "like", "%" + searchText + "%");
            filterList.add(filterLike);
        }
        filterList.add(personFilter);

        return filterList;
    }

    /**
     * 获取所有合计项变更数据
     *
     * @param personPageId 当前人员所在页数id
     * @param taskId       主任务id
     * @return Map<String, Map < String, Object>>
     */
    public static Map<String, Map<String, Object>> getSumChangeData(String personPageId, long taskId) {
        // Merges the per-page maps into one map per person. When a person appears on more than one
        // page, the first entry met wins and later ones are ignored.
        Map<String, Map<String, Map<String, Object>>> sumChangeData = getSumChangeDataAllPage(personPageId, taskId);
        Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : sumChangeData.entrySet()) {
            for (Map.Entry<String, Map<String, Object>> valueEntry : entry.getValue().entrySet()) {
                String personIdStr = valueEntry.getKey();
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }

        return dataMap;
    }

    public static Map<String, String> getMemoChangeData(String personPageId, long taskId) {
        Map<String, Map<String, String>> memoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        Map<String, String> dataMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : memoChangeData.entrySet()) {
            for (Map.Entry<String, String> valueEntry : entry.getValue().entrySet()) {
                String personIdStr = valueEntry.getKey();
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }

        return dataMap;
    }

    public static Map<String, Map<String, Map<String, Object>>> getSumChangeDataAllPage(String personPageId, long taskId) {
        // Missing cache or missing key both give an empty map, never null. For task 100 and page
        // "p1" the key is "changeData_100_p1".
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, Map<String, Object>>> changeData = (Map<String, Map<String, Map<String, Object>>>) appCache.get(cacheKey, Map.class);

        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    public static Map<String, Map<String, String>> getMemoChangeDataAllPage(String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, String>> changeData = (Map<String, Map<String, String>>) appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    public static Map<String, Map<String, Object>> getProrationChangeDataAllPage(String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    /**
     * Unlike getSumChangeData, putAll lets a later page overwrite an earlier entry with the same
     * key.
     */
    public static Map<String, Object> getProrationChangeData(String personPageId, long taskId) {
        Map<String, Map<String, Object>> changeDataAllPage = getProrationChangeDataAllPage(personPageId, taskId);
        Map<String, Object> changeData = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : changeDataAllPage.entrySet()) {
            changeData.putAll(entry.getValue());
        }
        return changeData;
    }

    public static List<String> getWaitDeleteData(String personPageId, long taskId) {
        // The result of SWCAppCache.get is used directly here, with no null check as in the
        // methods above.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        List<String> personIdList = (List<String>) appCache.get(cacheKey, List.class);

        return personIdList == null ? new ArrayList<>(0) : personIdList;
    }

    /**
     * Pages are numbered from 1, in the map's key order. For example 25 ids with pageSize 10 give
     * pages 1, 2 and 3 holding 10, 10 and 5 ids. Page 4 returns null.
     */
    public static List<Long> getCurPagePersonIdList(Map<String, Map<String, String>> personSimpleDataMap, int pageSize, int pageIndex) {
        List<Long> personIdList = personSimpleDataMap.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toList());

        List<List<Long>> split = SWCListUtils.split(personIdList, pageSize);
        Map<Integer, List<Long>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }

        return personIdMap.get(pageIndex);
    }

    public static List<Map<String, String>> getCurPageProrationCoverDataList(List<Map<String, String>> prorationCoverDataList, int pageSize, int pageIndex) {
        List<List<Map<String, String>>> split = SWCListUtils.split(prorationCoverDataList, pageSize);
        Map<Integer, List<Map<String, String>>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }

        return personIdMap.get(pageIndex);
    }

    /**
     * Fills curPageProrationCoverDataList and returns the page index actually used, which may be
     * lower than the one asked for.
     */
    private static int getProrationResultCoverViewPersonDataMap(List<Map<String, String>> curPageProrationCoverDataList, Long taskId, String personPageId, int pageRows, Integer pageIndex, String searchText) {
        long st = System.currentTimeMillis();
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId);
        logger.info("getProrationCoverDataPersonIdList cost:{} ms", System.currentTimeMillis() - st);

        // 校验人员信息
        if (SWCListUtils.isEmpty(personIds)) {
            // With no cover data, a count of 0 is cached and page 1 is returned, leaving the
            // output list untouched.
            cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }

        st = System.currentTimeMillis();
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);
        logger.info("getMatchProrationCalPersonIdList cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Counts cover rows, not persons, so one person with several rows counts more than once.
        int count = helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});
        logger.info("countprorationcoverdata cost:{} ms", System.currentTimeMillis() - st);

        // 缓存已修改的数据条数
        cacheResultCoverDataCount(taskId, personPageId, count);
        st = System.currentTimeMillis();
        // When all rows fit on one page, page 1 is used. For example 8 rows with 10 per page.
        if (count < pageRows) {
            pageIndex = 1;
        }
        List<DynamicObject> prorationDataDyObjList = getProrationDataDyObjListByPageSize(validIdList, pageRows, pageIndex);
        logger.info("getProrationDataDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - st);
        // Steps back one page at a time until a page has data. Once the index reaches 0 or less it
        // settles on 1 and stops, so the list may still be empty.
        while (SWCListUtils.isEmpty(prorationDataDyObjList)) {
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex = pageIndex - 1;
            prorationDataDyObjList = getProrationDataDyObjListByPageSize(validIdList, pageRows, pageIndex);
        }
        Set<Long> personIdSet = prorationDataDyObjList.stream().map(single -> single.getLong("calperson")).collect(Collectors.toSet());
        // 人员
        List<DynamicObject> personDataList = getCalPersonDyObjList(new ArrayList<>(personIdSet), taskId, "");
        List<Map<String, String>> matchPersonDataList = assembleProrationDataList(personDataList, taskId, prorationDataDyObjList);
        curPageProrationCoverDataList.addAll(matchPersonDataList);
        return pageIndex;
    }

    public static int getProrationCoverDataCount(Long taskId, String searchText) {
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId);
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        return helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});

    }

    /**
     * Fills itemDataMap and matchPersonDataMap for the caller and returns the page index actually
     * shown. The count of matching persons is cached before paging.
     */
    public static int getResultCoverViewPersonDataMap(Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> matchPersonDataMap, Long taskId, String personPageId, int pageSize, int pageIndex, String searchText) {
        List<Long> personIds = getResultCoverDataPersonIdList(taskId);
        if (SWCListUtils.isEmpty(personIds)) {
            cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }
        int count = getCalPersonDyObjCount(personIds, taskId, searchText);
        // 缓存已修改的数据条数
        cacheResultCoverDataCount(taskId, personPageId, count);
        if (count < pageSize) {
            pageIndex = 1;
        }
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, searchText, pageSize, pageIndex);
        //当前页无数据时，逐页回退
        while (SWCListUtils.isEmpty(calPersonDyObjList)) {
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex = pageIndex - 1;
            calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, searchText, pageSize, pageIndex);
        }

        Map<String, Map<String, String>> personDataMap = assemblePersonDataMap(itemDataMap, calPersonDyObjList, taskId, personPageId);
        matchPersonDataMap.putAll(personDataMap);

        return pageIndex;
    }

    /**
     * 组装人员页面数据
     *
     * @param itemDataMap         缓存的数据 personId, itemId
     * @param calPersonDyObjList  人员数据
     * @param taskId              任务id
     * @param personPageId        人员页面标识
     * @return  组装的数据
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap, List<DynamicObject> calPersonDyObjList, Long taskId, String personPageId) {
        // Insertion order follows calPersonDyObjList, so the page keeps the query's order.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }

        List<Long> personIdList = calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            // A person with no declare status gets a null "locked" value.
            dataMap.put("locked", taxStatus);
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }

        //2. 组装合计项数据
        // 校验配置是否缓存
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Without cached salary-item settings, every person on the page is returned without the
        // item filter.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }

        List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
        // The result is written into the caller's itemDataMap, replacing any entry for the same
        // person, and is then used for filtering.
        Map<Long, Map<Long, Object>> itemDataMapTemp = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        itemDataMap.putAll(itemDataMapTemp);

        // 过滤数据
        return assembleSumItemDataMap(itemDataMap, calPersonSimpleDataMap);
    }

    /**
     * Persons missing from calPersonSimpleDataMap are skipped. Each row key is
     * person#item#start#end with dates as yyyy-MM-dd, for example person 11 and item 22 give
     * "11#22#<start>#<end>". Rows sharing a key merge into one map, so the last row's covervalue
     * wins.
     */
    private static Map<String, Map<String, String>> assembleProrationObjDataMap(Map<String, Map<String, String>> calPersonSimpleDataMap, List<DynamicObject> objects) {
        Map<String, Map<String, String>> prorationDataMap = Maps.newLinkedHashMapWithExpectedSize(objects.size());
        for (DynamicObject obj : objects) {
            String personId = obj.getString("calperson");
            Map<String, String> tempPersonMap = calPersonSimpleDataMap.get(personId);
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            StringBuilder rowsIdSb = new StringBuilder();
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            Map<String, String> personItemMap = prorationDataMap.computeIfAbsent(idStr, single -> new HashMap<>(16));
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            personItemMap.put("covervalue", obj.getString("covervalue"));
        }

        return prorationDataMap;
    }

    /**
     * Keeps only persons with item data that checkItemDataEmpty does not judge empty. The order of
     * calPersonSimpleDataMap is kept.
     */
    private static Map<String, Map<String, String>> assembleSumItemDataMap(Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> calPersonSimpleDataMap) {
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(entry.getKey()));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }

        return resultDataMap;
    }

    public static List<Long> getProrationCoverDataPersonIdList(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson", new QFilter[]{new QFilter("caltaskid", "=", taskId)});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }

        // A person with several cover rows appears once. Going through a Set does not keep query
        // order.
        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());

        return new ArrayList<>(personIdSet);
    }

    public static List<Long> getResultCoverDataPersonIdList(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson", new QFilter[]{new QFilter("caltask", "=", taskId)});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }

        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());

        return new ArrayList<>(personIdSet);
    }

    /**
     * Person data is built first because the proration rows take their name, number and status
     * from it.
     */
    public static List<Map<String, String>> assembleProrationDataList(List<DynamicObject> personDataList, Long taskId, List<DynamicObject> prorationDataList) {
        //1. 预先组装人员数据
        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);

        //2. 组装分摊项数据
        Map<String, Map<String, String>> prorationDataMap = assembleProrationObjDataMap(tempDataMap, prorationDataList);

        return prorationDataMap.values().stream().collect(Collectors.toList());
    }

}
