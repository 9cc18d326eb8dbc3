package kd.swc.hsas.business.cal.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers for the result-cover pages. Cached data lives in an app cache named per task
 * ("calResultCover_" plus the task id), and every key inside it also carries the task id and page
 * id, so two pages on the same task never share entries.
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 组装按薪资项目拆分原始数据列表
     *
     * @param personIdList
     * @param taskId
     * @param searchText
     * @param personPageId
     * @return
     */
    public static List<Map<String, String>> assembleProrationDataList(List<Long> personIdList, Long taskId, String searchText, String personPageId) {
        // 从缓存获取拆分重算数据
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, personPageId);
        // Read back as a raw List; the stored value is the List of string maps put below.
        List dataList = appCache.get(cacheKey, List.class);
        // 缓存中是否有查询过同样的searchText
        String cacheViewSearchText = getCacheViewSearchText(taskId, personPageId);
        // A cached list is reused only when it was built for the same search text as the last
        // view. A different search text rebuilds the list and overwrites both cache entries.
        if (dataList != null && SWCStringUtils.equals(searchText, cacheViewSearchText)) {
            return dataList;
        }
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjList(personIdList, taskId, searchText);
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return new ArrayList<>(0);
        }
        List<Long> idList = calPersonDyObjList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        List<DynamicObject> prorationItemDataList = getProrationItemDataList(calRuleHisObj.getLong("id"), idList, false, taskId);
        List<Map<String, String>> list = assembleProrationItemCoverDataList(taskId, prorationItemDataList, true);
        appCache.put(cacheKey, list);

        // 记录查询searchText
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        appCache.put(searchCacheKey, searchText);
        return list;
    }

    /**
     * 从缓存获取总数
     *
     * @param taskId
     * @return
     */
    private static int getCacheResultCoverDataCount(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        // A missing count reads as 0, the same as a stored zero.
        return count == null ? 0 : count;
    }

    /**
     * 从缓存中获取上次查看时的searchText
     *
     * @param taskId
     * @param personPageId
     * @return
     */
    private static String getCacheViewSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        // Callers reach this only after confirming the task cache exists. A missing entry reads as
        // "", the same as an empty search.
        String searchText = appCache.get(searchCacheKey, String.class);
        return searchText == null ? "" : searchText;
    }

    /**
     * 缓存结果总数
     *
     * @param taskId
     * @param count
     */
    private static void cacheResultCoverDataCount(Long taskId, String personPageId, int count) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, count);
    }

    /**
     * 清除结果总数的缓存数据
     *
     * @param taskId
     */
    public static void removeResultCoverDataCountCache(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    /**
     * 获取查询排序字符串
     *
     * @param taskId
     * @param fieldSb
     * @return
     */
    private static String getOrderByStr(Long taskId, StringBuilder fieldSb) {
        StringBuilder orderBySb = new StringBuilder();
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        List<String> sortKeyList = new ArrayList<>(sortColumnMap.values());
        for (String sortKey : sortKeyList) {
            // Each sort value must look like "column|direction"; a value without '|' fails on
            // split[1].
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            if (SWCStringUtils.isEmpty(column)) {
                continue;
            }
            // Sort columns are also added to the select list so they are loaded with the rows.
            fieldSb.append(',').append(column);
            // Any direction other than exactly "asc" sorts descending.
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // Drops the trailing comma. For example, "name|asc" and "empnumber|desc" give fields
            // ",name,empnumber" and order "name asc,empnumber desc". With no usable column the
            // order string stays "".
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }
        return orderByStr;
    }

    /**
     * 组装查看汇总数据
     *
     * @param personIdList
     * @param taskId
     * @param searchText
     * @param personPageId
     * @return
     */
    public static Map<String, Map<String, String>> assembleSumPersonDataMapForView(List<Long> personIdList, Long taskId, String searchText, String personPageId) {
        long st = System.currentTimeMillis();
        logger.info("getCalPersonDyObjList size:{}", personIdList.size());
        // 人员原始数据
        List<DynamicObject> personDataList = getCalPersonDyObjList(personIdList, taskId, searchText);
        logger.info("getCalPersonDyObjList cost:{} ms", (System.currentTimeMillis() - st));
        if (SWCListUtils.isEmpty(personDataList)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
        // No persons are excluded here; only personIdList limits the cover data.
        Map<Long, Map<Long, Object>> itemDataMap = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        Map<String, Map<String, String>> resultDataMap = assembleSumItemDataMap(itemDataMap, tempDataMap);
        return resultDataMap;
    }

    /**
     * 根据查询条件查询总数
     *
     * @param personIdList
     * @param taskId
     * @param searchText
     * @return
     */
    public static int getCalPersonDyObjCount(List<Long> personIdList, Long taskId, String searchText) {
        // An empty id list returns 0 without running a count query.
        if (SWCListUtils.isEmpty(personIdList)) {
            return 0;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        return helper.count(calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));
    }

    /**
     * 获取满足条件的核算人员Id集合
     *
     * @param personIdList
     * @param taskId
     * @param searchText
     * @return
     */
    public static List<Long> getMatchProrationCalPersonIdList(List<Long> personIdList, Long taskId, String searchText) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id",
                calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));

        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取当前页码拆分覆盖数据集合
     *
     * @param personIdList
     * @return
     */
    private static List<DynamicObject> getProrationDataDyObjListByPageSize(List<Long> personIdList, int pageSize, int pageIndex) {
        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource,modifytime";
        QFilter filter = new QFilter("calperson", "in", personIdList);
        DynamicObject[] prorationDataObjs
                = BusinessDataServiceHelper.load("hsas_proratecoverdata", fields, new QFilter[] {filter},
                "modifytime desc", pageIndex - 1, pageSize);
        if (prorationDataObjs == null || prorationDataObjs.length == 0) {
            return new ArrayList<>(0);
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers may add or
        // remove rows.
        return new ArrayList<>(Arrays.asList(prorationDataObjs));
    }

    /**
     * 获取当前页码核算人员集合
     *
     * @param personIdList
     * @param taskId
     * @param searchText
     * @param pageSize
     * @param pageIndex
     * @return
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> personIdList, Long taskId, String searchText,
                                                                       int pageSize, int pageIndex) {
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        StringBuilder fields = new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
        // 排序
        String orderByStr = getOrderByStr(taskId, fields);
        QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
        DynamicObject[] personObjs
                = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), filters,
                orderByStr, pageIndex - 1, pageSize);

        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Same filters and ordering as the paged variant, but loads every matching row.
     */
    private static List<DynamicObject> getCalPersonDyObjList(List<Long> personIdList, Long taskId,
                                                             String searchText) {
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        StringBuilder fields = new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
        // 排序
        String orderByStr = getOrderByStr(taskId, fields);
        QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
        DynamicObject[] personObjs
                = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), filters,
                orderByStr);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * 从缓存中取出简单的人员数据 key为核算人员Id
     * @param taskId
     * @return
     */
    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String personPageId, boolean isView) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // 直接返回空
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        Map<String, Map<String, String>> personSimpleDataMap = appCache.get(cacheKey, Map.class);
        try {
            logger.info("personSimpleDataMap:{}", SWCJSONUtils.toString(personSimpleDataMap));
        } catch (IOException exception) {
            logger.error("json parse error", exception);
        }
        if (personSimpleDataMap == null) {
            return new HashMap<>(0);
        }
        // In view mode, a person is kept only when they have cover data and checkItemDataEmpty
        // does not report it as empty. Persons returned by getWaitDeleteData are passed to the
        // cover lookup as exclusions.
        if (isView) {
            // 查看汇总数据时缓存数据需要处理
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
            // 获取待删除的核算人员id
            List<String> waitDeleteData = getWaitDeleteData(personPageId, taskId);
            List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
            Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
            // Left empty so the cover lookup is not narrowed to particular persons.
            List<Long> personIdList = new ArrayList<>(0);
            Map<Long, Map<Long, Object>> coverDataMap = assembleCoverResultMap(waitDeleteData, personIdList, itemIds);
            for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
                // Cache keys are calperson ids as decimal strings; a non-numeric key throws
                // NumberFormatException.
                Map<Long, Object> dataMap = coverDataMap.get(Long.parseLong(entry.getKey()));
                if (dataMap == null || dataMap.size() == 0) {
                    continue;
                }
                boolean isEmpty = checkItemDataEmpty(dataMap);
                if (isEmpty) {
                    continue;
                }
                personDataMap.put(entry.getKey(), entry.getValue());
            }
            return personDataMap;
        }
        return personSimpleDataMap;
    }

    /**
     * 缓存核算人员简单Map
     * @param personMap key为核算人员id
     * @param taskId
     */
    public static void updateSumCachePersonDataMap(Map<String, Map<String, String>> personMap, Long taskId, String personPageId) {

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personMap);
    }

    /**
     * 缓存核算人员简单List
     * @param personDataList
     * @param taskId
     */
    public static void updateProrationCachePersonDataMap(List<Map<String, String>> personDataList, Long taskId,
                                                         String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personDataList);
    }

    public static int getRowCount(IPageCache pageCache, Long taskId, String personPageId,
                                  String coverType, boolean isView) {
        // 直接从缓存中获取
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, isView);
        List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(taskId, personPageId, isView);
        String searchText = getCacheSearchText(taskId, personPageId);

        int rowCount;
        // Cover type "2" counts the summary map; any other type counts the proration list after
        // search matching.
        if (SWCStringUtils.equals("2", coverType)) {
            // 缓存中无法获取时为0，哪怕有查询条件，也不做进一步筛选
            if (personSimpleDataMap.size() == 0) {
                // Returns before the page cache is written, so any earlier "rowCount" value stays
                // there.
                return 0;
            }
            if (SWCStringUtils.isNotEmpty(searchText)) {
                // 重新匹配缓存数据
                personSimpleDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
            }
            rowCount = personSimpleDataMap.size();
        } else {
            List<Map<String, String>> matchProrationPersonDataList
                    = getMatchProrationPersonDataList(prorationCoverDataList, searchText);
            rowCount = matchProrationPersonDataList.size();
        }

        // The page cache holds strings, so the count is stored as text.
        pageCache.put("rowCount", rowCount + "");
        return rowCount;
    }

    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long calTaskId, String pageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, pageId);
        Map<String, Map<String, String>> salaryItemMap = appCache.get(cacheKey, Map.class);
        return salaryItemMap;
    }

    /**
     * Depth-first search that descends into Containers. The first control whose key matches wins,
     * and null means no match at any depth.
     */
    public static Control findControl(List<Control> controls, String key) {
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }
            if (control instanceof Container) {
                Control subResult = findControl(((Container) control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at the top-level list, not inside Containers. Returns -1 when the key is absent.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;
        for (int i = 0; i < controls.size(); i++) {
            String target = controls.get(i).getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns 0 to size-1, for example {0, 1, 2} for three rows; an empty collection gives an
     * empty array.
     */
    public static int[] getRowIndex(DynamicObjectCollection rows) {
        int[] rowIndexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            rowIndexes[i] = i;
        }
        return rowIndexes;
    }

    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        // A LinkedHashMap keeps the items in rule entry order. If an item id repeats, the later
        // name replaces the earlier one but keeps the first position.
        Map<String, Object> salaryItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        // 仅保存允许结果覆盖的薪资项目
        for (DynamicObject item : calRuleItemEntry) {
            // Only items whose allowresultcover is exactly "1" and that have a salary item id are
            // kept.
            if (SWCStringUtils.equals("1", item.getString("allowresultcover"))
                    && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                salaryItemMap.put(item.getString("salaryitem.id"), item.getString("salaryitem.name"));
            }
        }
        return salaryItemMap;
    }

    /**
     * 获取有效的核算人员 id
     *
     * @param taskId
     * @param personIdList
     * @return
     */
    public static List<Long> getValidPersonIdList(long taskId, List<Long> personIdList) {
        List<QFilter> filterList = new ArrayList<>(10);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 数据权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP");

        QFilter filter = new QFilter("caltask.id", "=", taskId);

        // Without a data-rule filter, the always-false condition "1 != 1" makes the query return
        // no rows, so the result is empty.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);

        logger.info("CalResultCoverHelper.getValidPersonIdList_filter:{}", filterList.toString());

        DynamicObjectCollection dynamicObjects =
                helper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));

        // On an empty query result, a new empty list is returned and the caller's list is left
        // untouched.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Long> idList = dynamicObjects.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());

        // Filters the caller's list in place and returns that same list, so it must be modifiable.
        // Each contains check is a linear scan of idList.
        Iterator<Long> iterator = personIdList.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            if (!idList.contains(id)) {
                iterator.remove();
            }
        }
        return personIdList;
    }

    public static Map<String, String> assembleTaskInfo(Long calTaskId) {
        Map<String, String> taskInfoMap = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);

        taskInfoMap.put("taskName", taskInfo.getString("name"));
        taskInfoMap.put("taskNumber", taskInfo.getString("number"));
        taskInfoMap.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        taskInfoMap.put("payrollScene", taskInfo.getString("payrollscene.name"));
        taskInfoMap.put("taskType", taskInfo.getString("tasktype"));
        // Only the year and month are kept, as six digits in yyyyMM form.
        taskInfoMap.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        taskInfoMap.put("calCount", taskInfo.getString("calcount"));
        taskInfoMap.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        return taskInfoMap;
    }

    /**
     * check核算人员计算状态是否是已计算或部分已计算，如是，回退计算
     *
     * @param personIdList
     * @param taskId
     */
    public static void checkAndCalBack(List<Long> personIdList, Long taskId) {
        DynamicObjectCollection calPersonData = getCalPersonData(personIdList, "2DXPSF5JTISP");
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        // 需要回退的核算人员id
        List<Long> needCalbackPersonIds = new ArrayList<>(10);

        // Only fully or partially calculated persons are rolled back; every other status is left
        // as it is.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode());
        for (DynamicObject person : calPersonData) {
            long personId = person.getLong("id");
            String calStatus = person.getString("calstatus");
            if (caledStatusList.contains(calStatus)) {
                needCalbackPersonIds.add(personId);
            }
        }
        // doCalBack runs only when at least one person needs rolling back.
        if (needCalbackPersonIds.size() > 0) {
            logger.info("doCalBack personIdList.size:{}", needCalbackPersonIds.size());
            doCalBack(taskId, needCalbackPersonIds);
        }
    }

    /**
     * 获取有效的核算人员薪酬核算结果id
     *
     * @param validPersonIdList
     * @return
     */
    public static List<Long> getCalResultIdByPersonId(List<Long> validPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Yields one calresultid per calperson row found. Ids with no matching row are dropped,
        // and the order follows the query rather than the input list.
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,calresultid",
                new QFilter[] {new QFilter("id", "in", validPersonIdList)});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("calresultid")).collect(Collectors.toList());
    }

}
