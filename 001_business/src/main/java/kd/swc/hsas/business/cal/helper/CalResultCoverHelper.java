package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * This class keeps per-page grid edits of a payroll task's calculation result cover (sum or
 * proration) in the app cache. It also finds calculated persons who must be moved back, clears
 * stored cover data, and tracks import progress.
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 固定字段
     */

    private static String fixedField = "name,filenumber,empnumber";

         /**
     * 校验是否有已计算人员需要回退
     *
     * @param personPageId
     * @param taskId
     * @param coverType
     * @return
     */
    public static boolean checkHasCaledPerson(String personPageId, Long taskId, String coverType) {
        //缓存中的分摊算薪结果覆盖信息
        List<Map<String, String>> prorationPersonDataList = getCacheProrationCoverDataList(taskId, personPageId, false);
        //缓存中的算薪任务人员信息
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId,  false);
        //缓存中的薪酬项目信息
        Map<String, Map<String, String>> cacheSalaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        //缓存中的覆盖记录
        Map<String, Map<String, Object>> sumChangeData = getSumChangeData(personPageId, taskId);
        //缓存中的分摊覆盖信息
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
        //已删除的覆盖记录
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        // 各状态人员id列表
        Map<String, List<Long>> personIdListCalblockMap ;
        // Cover type "2" is the cumulative (sum) cover. Its deleted ids are person ids and must
        // parse as Long. Any other type is treated as a proration cover, where ids are composite
        // '#' keys.
        if(SWCStringUtils.equals("2", coverType)) {
            //累计覆盖
            List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            personIdListCalblockMap = getSumPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
        }else {
            //分摊覆盖
            personIdListCalblockMap = getProrationPersonIdListCalblockMap(waitDeleteIdList, prorationPersonDataList, prorationChangeData);
        }
        // 需要回退为待算的人员
        List<Long> backToUncalList = personIdListCalblockMap.get("0");
        // 需要回退为预核算的人员
        List<Long> backToPrecalList = personIdListCalblockMap.get("1");
        // The method reports true when at least one calculated person would have to be moved back
        // by either rule.
        if (SWCListUtils.isEmpty(backToPrecalList) && SWCListUtils.isEmpty(backToUncalList)) {
            return false;
        }
        return true;
    }

    /**
     * 当前页格子修改转换为修改数据缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param coverType
     * @param entryEntity
     */
    public static void updateModelToChangeData(int pageRows, String currentPageIndex, String coverType, DynamicObjectCollection entryEntity, Long taskId, String personPageId) {
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        // The task map must carry a "precision" that parses as an int. The differences are
        // compared at this number of decimal places.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        if (SWCStringUtils.equals("2", coverType)) {
            compareAndUpdateSumChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        } else {
            compareAndUpdateProrationChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        }
    }

    /**
     * 对比新旧数据,更新变动数据缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param precision        精度
     * @param taskId           算薪任务ID
     * @param personPageId     算薪任务人员分页ID
     * @param entryEntity      本次更新的数据
     */
    private static void compareAndUpdateSumChangeData(int pageRows, String currentPageIndex, int precision, Long taskId, String personPageId, DynamicObjectCollection entryEntity) {
        // 更新memo,覆盖的字段
        //原始覆盖金额
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr")).collect(Collectors.toList());
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        List<Long> itemIdList = salaryItemMap.keySet().stream().map(itemId -> Long.parseLong(itemId)).collect(Collectors.toList());
        List<Long> personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // The old values are read from the stored cover data for the persons and items on this
        // page. They are compared with the grid values so that only the differences are cached.
        Map<Long, Map<Long, Object>> itemDataMap = assembleSalaryItemDataMap(null, new HashMap<>(0), personIdList, itemIdList);
        //覆盖值
        Map<String, String> memoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Memos for the sum cover are keyed by person id. For the proration cover they are keyed
        // by the row's idstr.
        Map<Long, Map<Long, Object>> newItemDataMap = assembleNewSumItemDataMap(entryEntity, itemIdList, memoMap);
        Map<String, Map<String, Object>> newSumChangeData = getSumDiffData(precision, itemDataMap, newItemDataMap);
        updateSumChangeData(pageRows, currentPageIndex + "", newSumChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }


    /**
     * 对比新旧数据,更新变动数据缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param precision        精度
     * @param taskId           算薪任务ID
     * @param personPageId     算薪任务人员分页ID
     * @param entryEntity      本次更新的数据
     */
    private static void compareAndUpdateProrationChangeData(int pageRows, String currentPageIndex, int precision, Long taskId, String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr")).collect(Collectors.toList());
         //原始覆盖金额
        Map<String, Object> oldCoverDataMap = getOldProrationCoverDataMapByIdStr(idStrList);
        //覆盖值
        Map<String, String> memoMap = new HashMap<>(16);
        Map<String, Object> newItemDataMap = assembleNewProrationItemDataMap(entryEntity, memoMap);
        Map<String, Object> newProrationChangeData  = getProrationDiffData(precision, oldCoverDataMap, newItemDataMap);
        updateProrationChangeData(pageRows, currentPageIndex, newProrationChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }


    /**
     * 更新汇总覆盖数据缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param newSumChangeData
     * @param taskId
     * @param personPageId
     */
    public static void updateSumChangeData(int pageRows, String currentPageIndex, Map<String, Map<String, Object>> newSumChangeData, Long taskId, String personPageId) {
        // The full page map is read first, one page is replaced, and the whole map is written
        // back. The other pages keep the content they had when it was read.
        Map<String, Map<String, Map<String, Object>>> sumTotalChangeData = getSumChangeDataAllPage(personPageId, taskId);
        if (newSumChangeData.size() > pageRows) {
            // A change set larger than one page is spread over consecutive page indexes starting
            // at currentPageIndex. For example, 45 entries with pageRows 20 on page "3" fill pages
            // 3, 4 and 5. Each of those pages is replaced as a whole, and currentPageIndex must
            // parse as an int.
            List<Map<String, Map<String, Object>>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                sumTotalChangeData.put(index + "", list.get(i));
            }
        } else {
            sumTotalChangeData.put(currentPageIndex, newSumChangeData);
        }
        updateCacheChangeData(sumTotalChangeData, taskId, personPageId);
    }

    /**
     * 更新备注覆盖数据缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param newMemoChangeData
     * @param taskId
     * @param personPageId
     */
    public static void updateMemoChangeData(int pageRows, String currentPageIndex, Map<String, String> newMemoChangeData, Long taskId, String personPageId) {
        Map<String, Map<String, String>> totalMemoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        if (newMemoChangeData.size() > pageRows) {
            List<Map<String, String>> list = splitByChunkSize(newMemoChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                totalMemoChangeData.put(index + "", list.get(i));
            }
        } else {
            totalMemoChangeData.put(currentPageIndex, newMemoChangeData);
        }
        updateCacheMemoChangeData(totalMemoChangeData, taskId, personPageId);
    }

    /**
     * 更新分摊覆盖变动缓存
     *
     * @param pageRows
     * @param currentPageIndex
     * @param newSumChangeData
     * @param taskId
     * @param personPageId
     */
    public static void updateProrationChangeData(int pageRows, String currentPageIndex, Map<String, Object> newSumChangeData, Long taskId, String personPageId) {
        Map<String, Map<String, Object>> prorationChangeData = getProrationChangeDataAllPage(personPageId, taskId);
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Object>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                prorationChangeData.put(index + "", list.get(i));
            }
        } else {
            prorationChangeData.put(currentPageIndex, newSumChangeData);
        }
        updateCacheProrationChangeData(prorationChangeData, taskId, personPageId);
    }

    /**
     * 更新修改数据缓存
     *
     * @param changeData
     * @param taskId
     * @param personPageId
     */
    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData, Long taskId, String personPageId) {
        // All three kinds of change cache share one region per task. The key separates sum, memo
        // and proration data, and also the person page. The stored value is the whole page map,
        // replacing what was there before.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * 更新备注修改数据缓存
     *
     * @param changeData
     * @param taskId
     * @param personPageId
     */
    public static void updateCacheMemoChangeData(Map<String, Map<String, String>> changeData, Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * 更新分摊修改数据缓存
     *
     * @param changeData
     * @param taskId
     * @param personPageId
     */
    public static void updateCacheProrationChangeData(Map<String, Map<String, Object>> changeData, Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * map依指定容量切分为map的list
     *
     * @param map
     * @param chunkSize
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunk size below 1, gives an empty list that cannot be
        // modified.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // This is the ceiling of mapSize / chunkSize. For example, 25 entries with a chunk size of
        // 10 give 3 groups of 10, 10 and 5, taken in the map's iteration order.
        int groupSize = mapSize / chunkSize + (mapSize % chunkSize == 0 ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // When everything fits in one chunk, the list holds the caller's own map rather than a new
        // one.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }
        int count = 0;
        Map<K, V> subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                list.add(subMap);
                subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }
        }
        list.add(subMap);
        return list;
    }



    /**
     * 获取分摊类人员计薪状态
     *
     * @param waitDeleteIdList
     * @param prorationPersonDataList
     * @param prorationChangeData
     * @return
     */
    private static Map<String, List<Long>> getProrationPersonIdListCalblockMap(List<String> waitDeleteIdList, List<Map<String, String>> prorationPersonDataList, Map<String, Object> prorationChangeData) {
        // <回退类型, 人员id列表>
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        // <项目id, 计薪状态>
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        // <人员id, 计薪状态>
        Map<String, String> personStatusMap = new HashMap<>(16);
        // If a person or item appears more than once, the last row wins. An item with no calblock
        // adds null to the set, and null never matches "0".
        prorationPersonDataList.stream().forEach(dataMap -> {
            String personId = dataMap.get("personid");
            String itemId = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            String status = dataMap.get("calstatus");
            itemCalblockMap.put(itemId, calblock);
            personStatusMap.put(personId, status);
        });

        // 需要回退为待算的人员
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        // 需要回退为预核算的人员
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 已计算的计薪状态
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        // 已计算人员和对应项目计薪状态
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // 合并已删除与变动的覆盖记录
        waitDeleteIdList.addAll(prorationChangeData.keySet());
        // This loop adds the keys of the changed records to the caller's waitDeleteIdList, so that
        // list also holds the changed keys once the method returns. Each id is split on '#': the
        // first part is the person id and the second is the item id, so every id needs at least
        // two parts.
        for (String idStr : waitDeleteIdList) {
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            if (!caledStatusList.contains(calStatus)) {
                continue;
            }
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
            String itemId = split[1];
            String itemCalblock = itemCalblockMap.get(itemId);
            calblockSet.add(itemCalblock);
        }
        // 相关项目计薪状态含0的回退为待算，已全部核算且不含0的回退为预核算
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // A calblock of "0" on any affected item sends the person back to uncalculated. A
            // person who is fully calculated with no "0" goes back to pre-calculated. A partially
            // calculated person with no "0" lands in neither list.
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status) && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 获取汇总类人员计薪状态
     * 目的是获取需要回退的已计算人员
     *
     * @param cacheSalaryItemMap
     * @param sumChangeData
     * @param personSimpleDataMap
     * @return
     */
    private static Map<String, List<Long>> getSumPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap, Map<String, Map<String, Object>> sumChangeData, Map<String, Map<String, String>> personSimpleDataMap, List<Long> waitDeletePersonIdList) {
        // <项目id, 计薪状态>
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("itemid"), value -> value.get("calblock")));
        // <人员id, 计薪状态>
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("id"), value -> value.get("calstatus")));

        // <回退类型, 人员id列表>
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);

        // 需要回退为待算的人员
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        // 需要回退为预核算的人员
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 已计算的计薪状态
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        // 已删除且已计算的人员
        List<Long> needBackList = new ArrayList<>(10);
        // Only deleted persons who are already calculated (partially or fully) are checked against
        // the stored cover records.
        for (Long personId :  waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }
        // 已计算人员和对应项目计薪状态
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // The items these persons already have stored cover records for count toward the decision
        // just like the items changed in the cache.
        if (!SWCListUtils.isEmpty(needBackList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id", new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson, valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }
        // 汇总变动数据中已计算人员的项目计薪状态
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            if (!caledStatusList.contains(status)) {
                continue;
            }
            Map<String, Object> itemMap = entry.getValue();
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                // Each item key is assumed to carry a four-character prefix in front of the item
                // id, like the "key_" column names built in assembleNewSumItemDataMap.
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        // The same rule as for proration applies here: "0" means uncalculated, and fully
        // calculated without "0" means pre-calculated. A person can appear in at most one list.
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status) && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 清除人员对应的覆盖数据
     *
     * @param personIdList
     */
    public static void cleanPersonCoverData(List<Long> personIdList) {
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The same calperson filter is used for both the summary and the proration cover entities,
        // so both must have a calperson field.
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[]{filter});
        // 同步删除分摊覆盖信息
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 获取分摊项目数据中不在缓存覆盖数据内的人员ID
     *
     * @param taskId       算薪任务ID
     * @param personPageId 算薪任务人员分页ID
     * @return
     */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String personPageId) {
        Set<Long> validPersonIdSet = new HashSet<>(16);
        List<Map<String, String>> prorationCoverDataMap = getCacheProrationCoverDataList(taskId, personPageId, false);
        Set<String> idStrSet = prorationCoverDataMap.stream().map(single -> single.get("idstr")).collect(Collectors.toSet());
        // The task must exist and have a "calrulev" rule version, since both are dereferenced with
        // no null check.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), null, true, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return validPersonIdSet;
        }
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            String salaryItemId = dynamicObject.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            // The key is built as personId#itemId#startDate#endDate with dates in yyyy-MM-dd. It
            // must match the cached idstr exactly for the removeAll below to exclude rows that are
            // already cached.
            rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        // What remains are the proration rows that have no cached cover entry. Their person ids
        // are returned with duplicates collapsed.
        validIdStrSet.removeAll(idStrSet);
        if (validIdStrSet.size() == 0) {
            return validPersonIdSet;
        }
        for (String idStr : validIdStrSet) {
            String[] split = idStr.split("#");
            validPersonIdSet.add(Long.parseLong(split[0]));
        }
        return validPersonIdSet;
    }

    public static Map<Long, Map<Long, Object>> assembleNewSumItemDataMap(DynamicObjectCollection entryEntity, List<Long> itemIdList, Map<String, String> memoMap) {
        Map<Long, Map<Long, Object>> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            long personId = obj.getLong("personid");
            // Rows for the same person share one inner map, so a later row overwrites the item
            // values of an earlier one. Each item value is read from the "key_<itemId>" column.
            Map<Long, Object> itemDataMap = dataMap.computeIfAbsent(personId,
                    map -> Maps.newHashMapWithExpectedSize(itemIdList.size()));
            for (Long itemId : itemIdList) {
                String itemIdStr = "key_" + itemId;
                itemDataMap.put(itemId, obj.get(itemIdStr));
            }
            String memo = obj.getString("memo");
            // Empty memos are skipped, so clearing a memo in the grid leaves nothing for it in
            // memoMap.
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(personId + "", memo);
            }
        }
        return dataMap;
    }

    public static Map<String, Object> assembleNewProrationItemDataMap(DynamicObjectCollection entryEntity, Map<String, String> memoMap) {
        Map<String, Object> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            String idstr = obj.getString("idstr");
            Object coverValue = obj.get("value");
            // If two rows have the same idstr, the later row's value and memo win.
            dataMap.put(idstr, coverValue);
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(idstr, memo);
            }
        }
        return dataMap;
    }


    /**
     * 初始化浮动提示信息
     *
     * @param taskId
     * @param total
     */
    public static void initImportProgressMap(Long taskId, int total, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", taskId));
        Map<String, Integer> progressMap = new HashMap<>(3);
        // cacheKey is a format pattern, and the current user id is filled into it so that each
        // user tracks their own import progress.
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        progressMap.put("successcount", 0);
        progressMap.put("failcount", 0);
        progressMap.put("totalcount", total);
        // Both counters start at zero. The entry is written with a lifetime argument of 3600, the
        // same value used by the updates.
        appCache.put(curCacheKey, progressMap, 3600);
    }

    /**
     * 更新浮动提示缓存
     *
     * @param taskId
     * @param successCnt
     * @param failCnt
     */
    public static synchronized void updateImportProgress(Long taskId, int successCnt, int failCnt, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", taskId));
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        Map<String, Integer> progressMap = (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
        // When no entry exists, the counters restart from zero. Counts are added to what is
        // stored, not set.
        if (progressMap == null || progressMap.size() == 0) {
            progressMap = new HashMap<>(3);
        }
        Integer existSuccessCount = progressMap.get("successcount");
        if (existSuccessCount == null) {
            existSuccessCount = 0;
        }
        existSuccessCount += successCnt;
        Integer existFailCount = progressMap.get("failcount");
        if (existFailCount == null) {
            existFailCount = 0;
        }
        existFailCount += failCnt;
        progressMap.put("successcount", existSuccessCount);
        progressMap.put("failcount", existFailCount);
        logger.info("updateProgress,success:{},fail:{}", existSuccessCount, existFailCount);
        appCache.put(curCacheKey, progressMap, 3600);
        Integer totalCnt = progressMap.get("totalcount");
        // The percentage is (success + fail) / total, rounded down to two decimals and then
        // multiplied by 100. For example, 7 of 9 gives 0.77 and so 77. totalcount must be present
        // and non-zero.
        int percentage = new BigDecimal(String.valueOf(existSuccessCount + existFailCount)).divide(new BigDecimal(String.valueOf(totalCnt)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        updateImportFloatingProcess(percentage, taskId);
    }
}
