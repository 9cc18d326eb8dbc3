/*
 * Supports the calculation result cover pages of one payroll task, in two modes: cover type "2"
 * edits whole-person item values, and the other mode edits single proration segments identified by
 * person#item#start#end strings. Grid edits go from updateModelToChangeData through a diff against
 * the values stored in the database, and the result lands in page-indexed change and memo maps in
 * the task's app cache. loadGridData and getPageData later read those maps back, together with
 * cached person, salary item and proration rows, to rebuild one grid page and lock cells that
 * already hold stored data. The person, item and proration caches must be filled before a page is
 * loaded or checked, because most readers build on them. Other methods delete stored cover rows,
 * check calculation and tax declaration states, track per-user import progress, and trigger a
 * cancel-calculation call for persons whose results must be rolled back.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * This class keeps per-page grid edits of a payroll task's calculation result cover (sum or
 * proration) in the app cache. It also finds calculated persons who must be moved back, clears
 * stored cover data, and tracks import progress.
 * 核算结果覆盖辅助类
 * 计算结果覆写工具类
 *
 * Helpers for calculation result cover data: progress and import status checks, diff computation,
 * proration cover record lookup and deletion, entry control building, and grid data loading.
 *
 * Static helpers that build string-keyed row maps for the proration cover and calculation result
 * cover views of one payroll calculation task. Each method queries its data through
 * SWCDataServiceHelper on every call and keeps no cache of its own.
 *
 * Helpers for the result-cover pages. Cached data lives in an app cache named per task
 * ("calResultCover_" plus the task id), and every key inside it also carries the task id and page
 * id, so two pages on the same task never share entries.
 */
public class CalResultCoverHelper {

    /**
     * Shared class logger; several methods also use it to log elapsed milliseconds around slow
     * queries, so the cost of each step shows up in the logs.
     */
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
        // Cover type "2" is the sum cover, where each wait-delete entry is a bare person id and
        // must be parsed to Long. Every other cover type takes the proration branch, which
        // receives the raw idstr strings and splits out the person and item parts itself.
        if(SWCStringUtils.equals("2", coverType)) {
            //累计覆盖
            List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            // Both builders always put key "0" (persons who must return to uncalculated) and key
            // "1" (persons who must return to pre-calculated), each with a possibly empty list.
            // The two gets below therefore never return null.
            personIdListCalblockMap = getSumPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
        }else {
            //分摊覆盖
            personIdListCalblockMap = getProrationPersonIdListCalblockMap(waitDeleteIdList, prorationPersonDataList, prorationChangeData);
        }
        // 需要回退为待算的人员
        List<Long> backToUncalList = personIdListCalblockMap.get("0");
        // 需要回退为预核算的人员
        List<Long> backToPrecalList = personIdListCalblockMap.get("1");
        // The result is true as soon as either list names a person, meaning a pending edit or
        // deletion touches an item of an already calculated person. If both lists are empty, no
        // calculated result is affected.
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
        // An empty or null page gives nothing to compare, so both the value cache and the memo
        // cache for this page are left exactly as they were.
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        // Rounding in the diff uses the task currency's amount precision. getTaskCurrencyPrecision
        // returns an empty map for an unknown task, and the text "null" then fails
        // Integer.parseInt with a NumberFormatException.
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        // The sum branch compares whole rows of item columns keyed by person id. The proration
        // branch compares one value per idstr segment. Each branch rebuilds only the slice of the
        // caches that belongs to the current page.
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
        // The cached salary item map is keyed by item id strings, and these keys decide which
        // "key_"+item id columns are read from every grid row and compared against stored data.
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        List<Long> itemIdList = salaryItemMap.keySet().stream().map(itemId -> Long.parseLong(itemId)).collect(Collectors.toList());
        // In the sum grid the hidden idstr column holds only the person id, so it parses directly
        // to a long with no splitting.
        List<Long> personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // The null wait-delete list and the empty change map mean the old values are exactly what
        // the database holds, not earlier unsaved edits. Every person receives an entry whose
        // items start as null, so a person with no stored cover row still has something to compare
        // against.
        Map<Long, Map<Long, Object>> itemDataMap = assembleSalaryItemDataMap(null, new HashMap<>(0), personIdList, itemIdList);
        //覆盖值
        Map<String, String> memoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // memoMap is filled as a side effect with non-empty memos keyed by person id string. A
        // cleared memo therefore leaves no entry at all.
        Map<Long, Map<Long, Object>> newItemDataMap = assembleNewSumItemDataMap(entryEntity, itemIdList, memoMap);
        // Only differing cells survive, in the shape person id string -> "key_"+item id -> new
        // value. This is the same key shape that assembleItemDataMap and
        // getSumPersonIdListCalblockMap later strip with substring(4).
        Map<String, Map<String, Object>> newSumChangeData = getSumDiffData(precision, itemDataMap, newItemDataMap);
        // The page's previous change entry is replaced outright. A cell edited back to its stored
        // value therefore disappears from the cache.
        updateSumChangeData(pageRows, currentPageIndex + "", newSumChangeData, taskId, personPageId);
        // Memos are cached under their own key but use the same page index. A row whose only edit
        // is its memo is therefore still kept.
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
        // Each proration row's hidden idstr has the form personId#itemId#yyyy-MM-dd#yyyy-MM-dd and
        // names exactly one proration segment, for example 101#7#2024-01-01#2024-01-15.
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr")).collect(Collectors.toList());
         //原始覆盖金额
        Map<String, Object> oldCoverDataMap = getOldProrationCoverDataMapByIdStr(idStrList);
        //覆盖值
        Map<String, String> memoMap = new HashMap<>(16);
        // Reads each row's value cell keyed by idstr in grid order. Non-empty memos are collected
        // into memoMap under the same idstr.
        Map<String, Object> newItemDataMap = assembleNewProrationItemDataMap(entryEntity, memoMap);
        // Both sides are rounded to the task precision before comparing, so stored "12.345" and a
        // typed 12.35 at precision 2 count as unchanged.
        Map<String, Object> newProrationChangeData  = getProrationDiffData(precision, oldCoverDataMap, newItemDataMap);
        // The proration change map is a flat idstr -> value map per page index, unlike the nested
        // person -> item map of the sum cover.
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
        // The cached value maps each page index string to that page's person -> item changes. It
        // is read first so that edits made on other pages are kept when this page is rewritten.
        Map<String, Map<String, Map<String, Object>>> sumTotalChangeData = getSumChangeDataAllPage(personPageId, taskId);
        // An update with more rows than one page is spread over consecutive page slots starting at
        // the current index. For example, 25 changes with pageRows 10 and current page "3" fill
        // slots "3", "4" and "5" with 10, 10 and 5 entries.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Map<String, Object>>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                sumTotalChangeData.put(index + "", list.get(i));
            }
        } else {
            // A normal page-sized update simply replaces the slot of the current page, even when
            // the new map is empty.
            sumTotalChangeData.put(currentPageIndex, newSumChangeData);
        }
        // The whole multi-page map is written back under the single changeData key, replacing what
        // was stored there before.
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
        // The memo cache uses the same page-slot layout as the value cache, with slot -> idstr or
        // person id -> memo text.
        Map<String, Map<String, String>> totalMemoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        // Oversized memo maps are split across consecutive page slots the same way as oversized
        // value maps.
        if (newMemoChangeData.size() > pageRows) {
            List<Map<String, String>> list = splitByChunkSize(newMemoChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                totalMemoChangeData.put(index + "", list.get(i));
            }
        } else {
            totalMemoChangeData.put(currentPageIndex, newMemoChangeData);
        }
        // The complete memo map for all pages is written back under the memoChangeData key.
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
        // The proration change cache maps page index strings to idstr -> new value maps.
        // getProrationChangeData later flattens them.
        Map<String, Map<String, Object>> prorationChangeData = getProrationChangeDataAllPage(personPageId, taskId);
        // An oversized update is split into chunks of pageRows entries, and the chunks go to slots
        // counting up from the current page.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Object>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                prorationChangeData.put(index + "", list.get(i));
            }
        } else {
            prorationChangeData.put(currentPageIndex, newSumChangeData);
        }
        // The write replaces the whole cached proration change map for this task and page id.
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
        // All three cache writers share the region name "calResultCover_" plus the task id. The %s
        // and %d patterns both print the Long id in decimal, so region and key carry the same
        // digits.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // The key contains both the task id and the person page id, so each page's edit session
        // keeps its own map in the shared task region.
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
        // Memo edits are stored under their own key in the same region as the value changes.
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
        // Proration value changes are stored under their own key beside the sum changes, so the
        // two cover types do not overwrite each other.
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
        // A null map, an empty map or a chunk size below 1 returns Collections.emptyList(), which
        // is immutable, so callers must not add to the result.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // Ceiling division, used only to size the list: 25 entries with chunk size 10 give 2 + 1 =
        // 3 groups.
        int groupSize = mapSize / chunkSize + (mapSize % chunkSize == 0 ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // When everything fits in one chunk, the original map itself is the only element, not a
        // copy.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }
        int count = 0;
        Map<K, V> subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
        // Entries fill the current sub-map until it holds chunkSize of them. The next entry then
        // starts a fresh map with count reset to 1. Source iteration order is kept, so a
        // LinkedHashMap of 25 entries with chunk 10 yields sizes 10, 10 and 5 in insertion order.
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
        // The last chunk is added after the loop. It always holds at least one entry, because this
        // point is reached only with more entries than chunkSize.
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
        // Two lookups are built from the cached proration rows: item id -> calblock and person id
        // -> calculation status. When a person or item appears on several rows, the last row read
        // wins.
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
        // Each entry is an idstr from either the deletion list or the proration change map; keys
        // of the change map were appended to the deletion list just above. Part 0 is the person id
        // and part 1 is the item id.
        for (String idStr : waitDeleteIdList) {
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            // Only persons in a partially or fully calculated state can need a rollback. A person
            // who is missing from the cached rows has a null status and is skipped as well.
            if (!caledStatusList.contains(calStatus)) {
                continue;
            }
            // One set of calblock values is collected per calculated person, gathered over all of
            // that person's touched segments.
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
            String itemId = split[1];
            String itemCalblock = itemCalblockMap.get(itemId);
            // An item missing from the lookup adds null to the set, and null never matches the "0"
            // checks below.
            calblockSet.add(itemCalblock);
        }
        // 相关项目计薪状态含0的回退为待算，已全部核算且不含0的回退为预核算
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // Touching any item whose calblock is "0" sends the person back to uncalculated,
            // whatever the person's current calculated state is.
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            // Only fully calculated persons whose touched items avoid calblock "0" go back to
            // pre-calculated. For example, {"1"} with ALL_CALED lands in list "1", and {"0","1"}
            // lands in list "0". A partially calculated person with only "1" items lands in
            // neither list.
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status) && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        // Key "1" holds the pre-calculation rollbacks and key "0" the uncalculated rollbacks. This
        // is the contract that checkHasCaledPerson reads.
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
        // A deleted person only matters when currently partially or fully calculated, because
        // uncalculated results have nothing to roll back.
        for (Long personId :  waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }
        // 已计算人员和对应项目计薪状态
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // Deleting a sum cover removes every stored item of that person, so the stored cover rows
        // decide which items, and therefore which calblocks, are affected.
        if (!SWCListUtils.isEmpty(needBackList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id", new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    // Stored rows of the same person add to one shared set, so a person with rows
                    // for items in blocks 0 and 1 gets {"0","1"}.
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson, valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    // Items that are not in the cached salary item map yield a null calblock,
                    // which matches neither rollback rule.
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
                // Change keys are "key_"+item id, so substring(4) recovers the id. For example
                // "key_123" gives "123".
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        // The same two rules as in the proration branch apply. Any "0" block means rollback to
        // uncalculated. ALL_CALED without a "0" block means rollback to pre-calculated.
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
        // An empty or null list returns before any delete runs.
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        // Every sum cover row of the listed persons is removed, for all tasks and items, because
        // the filter names only the persons.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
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
        // This is the page's cached proration rows after the reader has merged in stored and
        // unsaved cover values. Only their idstr values are used here.
        List<Map<String, String>> prorationCoverDataMap = getCacheProrationCoverDataList(taskId, personPageId, false);
        Set<String> idStrSet = prorationCoverDataMap.stream().map(single -> single.get("idstr")).collect(Collectors.toSet());
        // The task's calculation rule version decides which salary items allow result cover, and
        // only their proration segments are considered.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // With selectAll true, the person list argument is ignored and every person of the task
        // that the user may access is used.
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), null, true, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return validPersonIdSet;
        }
        Set<String> validIdStrSet = new HashSet<>(16);
        // Builds the same person#item#start#end key that the cache uses, with dates formatted
        // yyyy-MM-dd, so that the set difference below compares like with like.
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            String salaryItemId = dynamicObject.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        // What remains are proration segments of the task that this page's cache does not contain.
        validIdStrSet.removeAll(idStrSet);
        if (validIdStrSet.size() == 0) {
            return validPersonIdSet;
        }
        // Only the person part of each remaining key is kept, and duplicates collapse in the set.
        // For example, two uncached segments of person 101 give {101}.
        for (String idStr : validIdStrSet) {
            String[] split = idStr.split("#");
            validPersonIdSet.add(Long.parseLong(split[0]));
        }
        return validPersonIdSet;
    }

    /**
     * Turns grid rows into person id -> item id -> cell value, reading the "key_"+item id column
     * for every listed item, so a blank cell yields null. Rows that share a person id reuse one
     * inner map, so later rows overwrite earlier cells. Non-empty memos are written to memoMap
     * under the person id string.
     */
    public static Map<Long, Map<Long, Object>> assembleNewSumItemDataMap(DynamicObjectCollection entryEntity, List<Long> itemIdList, Map<String, String> memoMap) {
        Map<Long, Map<Long, Object>> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            long personId = obj.getLong("personid");
            Map<Long, Object> itemDataMap = dataMap.computeIfAbsent(personId,
                    map -> Maps.newHashMapWithExpectedSize(itemIdList.size()));
            for (Long itemId : itemIdList) {
                String itemIdStr = "key_" + itemId;
                itemDataMap.put(itemId, obj.get(itemIdStr));
            }
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(personId + "", memo);
            }
        }
        return dataMap;
    }

    /**
     * Maps each row's idstr to its raw value cell, in grid order. A duplicate idstr keeps the last
     * row's value. Non-empty memos go into memoMap under the same idstr.
     */
    public static Map<String, Object> assembleNewProrationItemDataMap(DynamicObjectCollection entryEntity, Map<String, String> memoMap) {
        Map<String, Object> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            String idstr = obj.getString("idstr");
            Object coverValue = obj.get("value");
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
        // Progress lives in a region named per task. cacheKey is a format pattern whose one
        // placeholder receives the current user id, so "resultcoverimport_%s" becomes a per-user
        // key and two users importing into one task do not share counters.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", taskId));
        Map<String, Integer> progressMap = new HashMap<>(3);
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        progressMap.put("successcount", 0);
        progressMap.put("failcount", 0);
        progressMap.put("totalcount", total);
        // Counters start at zero against the expected total. The same timeout argument of 3600 is
        // used again by updateImportProgress when it rewrites the entry.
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
        // The method is static synchronized, so calls within one JVM perform the read, add and
        // write below one at a time.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", taskId));
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        Map<String, Integer> progressMap = (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
        // A missing or empty progress map makes the counts restart from zero here.
        if (progressMap == null || progressMap.size() == 0) {
            progressMap = new HashMap<>(3);
        }
        Integer existSuccessCount = progressMap.get("successcount");
        if (existSuccessCount == null) {
            existSuccessCount = 0;
        }
        // Adds this batch's counts to the running totals, treating an absent counter as zero.
        existSuccessCount += successCnt;
        Integer existFailCount = progressMap.get("failcount");
        if (existFailCount == null) {
            existFailCount = 0;
        }
        existFailCount += failCnt;
        progressMap.put("successcount", existSuccessCount);
        progressMap.put("failcount", existFailCount);
        logger.info("updateProgress,success:{},fail:{}", existSuccessCount, existFailCount);
        // The updated counts are written back before the percentage is computed.
        appCache.put(curCacheKey, progressMap, 3600);
        Integer totalCnt = progressMap.get("totalcount");
        // The percentage is truncated, not rounded. The ratio is divided to two decimals with
        // ROUND_DOWN and then scaled by 100, so 7 done out of 30 gives 0.23 and then 23.
        int percentage = new BigDecimal(String.valueOf(existSuccessCount + existFailCount)).divide(new BigDecimal(String.valueOf(totalCnt)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        // The figure goes to the background task whose id was stored for this task, if there is
        // one.
        updateImportFloatingProcess(percentage, taskId);
    }

    /**
     * 更加后台任务id回调进度
     *
     * @param percentage
     * @param taskId
     */
    public static void updateImportFloatingProcess(int percentage, Long taskId) {
        // The background task id is read from a separate region named per task. Without a stored
        // id no progress is fed back.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT,"resultcoverimport_bggroud_taskid_%s", taskId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }
    }

    /**
     * 获取导入对应进度
     *
     * @param taskId
     * @param cacheKey 导入类型
     * @return
     */
    public static Map<String, Integer> getImportProgressMap(Long taskId, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"cache_swc_result_progress_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, cacheKey, userId);
        // Reads the per-user progress map written by initImportProgressMap and
        // updateImportProgress for the same pattern.
        return (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
    }

    /**
     * 检查是否存在计算中的任务
     *
     * @param taskId
     * @return
     */
    public static boolean checkHasDoingTask(Long taskId) {
        // Looks for calculation records of this task that are still marked running.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask", "=", taskId);
        // Status "1" is the same value that saveCalRecordData writes when a cancel-calculation run
        // starts, so such a run blocks here until its record's status changes.
        filter.and("calstatus", "=", "1");
        int count = helper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 检查是否存在导入的任务
     *
     * @param taskId
     * @return true表示存在未完成的任务
     */
    public static boolean checkHasImporting(Long taskId) {
        // Checks both import kinds for the current user, result cover import first and then
        // proration cover import. Either one still running returns true.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"cache_swc_result_progress_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        String cacheKey = "resultcoverimport_%s";
        String curCacheKey = String.format(Locale.ROOT, cacheKey, userId);
        if (checkImporting(appCache, curCacheKey)) {
            return true;
        }
        cacheKey = "prorationcoverimport_%s";
        curCacheKey = String.format(Locale.ROOT, cacheKey, userId);
        if (checkImporting(appCache, curCacheKey)) {
            return true;
        }
        return false;
    }

    /**
     * An import counts as running while successes plus failures differ from the total. No progress
     * map at all means there is no import.
     */
    private static boolean checkImporting(ISWCAppCache appCache, String curCacheKey) {
        Map<String, Integer> progressMap;
        progressMap = (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
        if (progressMap != null) {
            Integer totalCnt = progressMap.get("totalcount");
            Integer successCount = progressMap.get("successcount");
            Integer failCount = progressMap.get("failcount");
            if (totalCnt != (successCount + failCount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算列表差异
     *
     * @param precision
     * @param itemDataMap
     * @param newItemDataMap
     * @return
     */
    public static Map<String, Map<String, Object>> getSumDiffData(int precision, Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<Long, Object>> newItemDataMap) {
        // Output order follows the new grid data, with person id string -> "key_"+item id -> new
        // value.
        Map<String, Map<String, Object>> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<Long, Map<Long, Object>> entry : newItemDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, Object> newItemMap = entry.getValue();
            // New rows for persons who are absent from the stored map are skipped completely.
            if (!itemDataMap.containsKey(personId)) {
                continue;
            }
            Map<Long, Object> existItemMap = itemDataMap.get(personId);
            for (Map.Entry<Long, Object> dataEntry : newItemMap.entrySet()) {
                Long itemId = dataEntry.getKey();
                String itemIdStr = "key_" + itemId;
                Object newValue = dataEntry.getValue();
                Object existValue = existItemMap.get(itemId);
                // Values that are equal, or empty on both sides according to
                // SWCObjectUtils.isEmpty, are treated as no change.
                boolean check = SWCObjectUtils.equals(newValue, existValue) || (SWCObjectUtils.isEmpty(newValue) && SWCObjectUtils.isEmpty(existValue));
                if (check) {
                    continue;
                }
                // Decimal cells are compared after rounding both sides HALF_UP to the currency
                // precision, so at precision 2 a typed 10.004 and a stored 10.00 count as equal.
                if (newValue instanceof BigDecimal) {
                    BigDecimal nvalue = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    BigDecimal evalue = existValue == null ? BigDecimal.ZERO : new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    // A value that rounds to zero against a stored null still counts as a change,
                    // so an explicit zero can be recorded as a cover value.
                    boolean flag = nvalue.compareTo(evalue) != 0 || (nvalue.compareTo(BigDecimal.ZERO) == 0 && existValue == null);
                    if (flag) {
                        Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                        dataMap.put(itemIdStr, newValue);
                    }
                } else {
                    Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                    dataMap.put(itemIdStr, newValue);
                }
            }
        }
        return changeDataMap;
    }

    /**
     * 获取项目级数据中的原来值
     *
     * @param idList
     * @return
     */
    public static Map<String, Object> getOldProrationCoverDataMapByIdStr(List<String> idList) {
        // Old values are keyed by idstr and read as strings from covervalue.
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        // The filter only narrows by the sets of persons and items. It can therefore also return
        // other date segments and other person-item pairs, which the exact idstr match below
        // removes.
        QFilter filter = getProrationQFilterByIdstrList(idList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // Only exact idstr matches are kept. List.contains scans the list, so the cost grows
            // with rows × ids.
            if (idList.contains(idSb.toString())) {
                // The value stays a string here; getProrationDiffData parses it into a BigDecimal.
                oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
            }
        }
        return oldCoverDataMap;
    }

    /**
     * 获取项目级数据中的原来值
     *
     * @param idList
     * @return
     */
    public static Map<String, Object> getOldProrationCoverDataMap(List<Long> idList) {
        // Unlike the idstr variant, this returns every stored segment of the given persons, with
        // no further matching.
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        QFilter filter = new QFilter("calperson", "in", idList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // Segments with equal person, item and dates overwrite each other, and the last row
            // read wins.
            oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
        }
        return oldCoverDataMap;
    }

    /**
     * 根据idstr构建查询过滤器
     *
     * @param idList
     * @return
     */
    public static QFilter getProrationQFilterByIdstrList(List<String> idList) {
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);
        for (String idstr : idList) {
            // Only parts 0 and 1 are used. The dates are left out of the filter, so callers must
            // match full idstrs after querying.
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            // Empty parts are skipped. For example "#5#2024-01-01#2024-01-31" contributes only
            // item 5 and no person.
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        // Person and item conditions are combined with AND, so a row must match both sets.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        return filter;
    }

    /**
     * 获取项目级覆算的差异
     *
     * @param precision      字段精度
     * @param oldCoverDataMap
     * @param newItemDataMap 新项目数据
     * @return
     */
    public static Map<String, Object> getProrationDiffData(int precision, Map<String, Object> oldCoverDataMap, Map<String, Object> newItemDataMap) {
        // Output keeps the grid order of idstrs, each mapped to its new raw value.
        Map<String, Object> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<String, Object> entry : newItemDataMap.entrySet()) {
            String idstr = entry.getKey();
            Object newValue = entry.getValue();
            Object existValue = oldCoverDataMap.get(idstr);
            // Reference equality only catches both-null or same-object cases. Equal values held in
            // different objects fall through to the decimal comparison.
            if (newValue == existValue) {
                continue;
            }
            // With both sides present, the comparison is made at the task precision. For example
            // "12.345" and "12.35" at precision 2 both round to 12.35 and are dropped.
            if (newValue != null && existValue != null) {
                BigDecimal nvalue = new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                BigDecimal evalue = new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                if (nvalue.compareTo(evalue) != 0) {
                    changeDataMap.put(idstr, newValue);
                }
                continue;
            }
            // Exactly one side is null here, meaning a newly entered value or a cleared one. A
            // cleared value is recorded as a null change.
            changeDataMap.put(idstr, newValue);
        }
        return changeDataMap;
    }

    /**
     * 检查人员数据的状态，是否允许项目级覆算
     * @param taskId
     * @param idStrList
     * @param coverType
     * @param permItemId
     * @return
     */
    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId) {
        List<String> validIdStrList = new ArrayList<>(10);
        List<Long> personIdList = Lists.newArrayListWithCapacity(idStrList.size());

        // Turning tax calculation on widens the calculation states that checkValidCalPersonList
        // accepts, adding the tax push, calculation and pull error states.
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

        // id#id项目级覆算 id集覆算
        if (SWCStringUtils.equals("1", coverType)) {
            for (String idStr : idStrList) {
                String[] split = idStr.split("#");
                personIdList.add(Long.parseLong(split[0]));
            }
        } else {
            personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        }
        // Persons outside the current user's data permission for permItemId are not returned, so
        // they drop out here.
        DynamicObject[] calPersonData = getCalPersonData(personIdList,taskId,false,permItemId);
        // Removes persons whose state is not allowed and persons whose tax declaration is locked.
        List<DynamicObject> validCalPersonList = checkValidCalPersonList(taskId,taxCalEnable,calPersonData);
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return validIdStrList;
        }


        // The sum cover returns the surviving person ids as strings.
        if (SWCStringUtils.equals("2", coverType)) {
            for (DynamicObject dynamicObject : validCalPersonList) {
                validIdStrList.add(dynamicObject.getString("id"));
            }
        } else {
            // 项目级覆算只保留有效人员对应的数据
            for (DynamicObject dynamicObject : validCalPersonList) {
                for (String idStr : idStrList) {
                    if (!idStr.contains(dynamicObject.getString("id")) ) {
                        continue;
                    }
                    validIdStrList.add(idStr);
                }
            }
        }
        return validIdStrList;
    }

    /***
     * 组装已经计算过的人员id
     * @param taskId taskid
     * @param idList idlist
     * @param coverType covertype
     * @return 已经计算过的人员id
     */
    public static Map<String,List<Long>> assembleNeedCalBackPersonId(Long taskId, List<String> idList, String coverType) {
        List<Long> caledIdList = new ArrayList<>(10);
        // id#id 项目级覆算 id集覆算
        Set<Long> idSet = new HashSet<>(idList.size());
        // Sum ids are person ids. Proration idstrs contribute their first part, and repeated
        // persons collapse in the set.
        if (SWCStringUtils.equals("2", coverType)) {
            idSet = idList.stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
        } else {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                idSet.add(Long.parseLong(split[0]));
            }
        }
        // Uses a fixed permission item, so only persons the current user may access are examined.
        DynamicObject[] calPersonData = getCalPersonData(new ArrayList(idSet), taskId, false, "2DXPSF5JTISP");
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (DynamicObject obj : calPersonData) {
            String calstatus = obj.getString("calstatus");
            // Only partially or fully calculated persons are collected for rollback.
            if (caledStatusList.contains(calstatus)) {
                caledIdList.add(obj.getLong("id"));
            }
        }

        // The map holds only key "0", the uncalculated rollback key that checkHasCaledPerson
        // reads.
        Map<String, List<Long>> map = Maps.newHashMapWithExpectedSize(1);
        map.put("0", caledIdList);

        return map;
    }

    /**
     * 根据idstr删除项目级数据
     *
     * @param idList
     */
    public static void deleteProrationCoverDataByKeys(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // This is a coarse filter by the sets of persons and items. The loop below narrows the
        // result down to exact segments.
        QFilter filter = getProrationQFilterByIdstrList(idList);
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id,startdate,enddate", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }
        List<Long> dataIdList = new ArrayList<>(10);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // A stored segment is kept for deletion only when its full person#item#start#end key
            // is in the list.
            if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
        }
        // Rows are deleted by primary key, so only the exactly matched segments disappear.
        filter = new QFilter("id", "in", dataIdList);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Removes all stored sum cover rows of the given persons, for every item. Each id string must
     * parse as a long.
     */
    public static void deleteSumCoverDataByIds(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> personIdList = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 创建包含动态列的AP对象
     *
     * @param precision
     * @param entityMetadata
     * @param salaryItemMap
     * @param coverType
     * @param isView
     * @return
     */
    public static EntryAp createEntryAp(int precision, EntityMetadata entityMetadata, Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        // The column descriptors are built with the entity metadata so that the layout matches the
        // properties that registerProp registers for the same cover type and view flag.
        List<EntryParamContainer> params = createEntryBuildParam(precision, entityMetadata, salaryItemMap, coverType, isView);
        // Uses the entry key "entryentity", the same key that getPageData targets when it locks
        // cells.
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setShowSeq(true);
        entryAp.setShowGridConfig(true);
        entryAp.setSplitPage(true);
        // Enables checkboxes, multi-select, sequence numbers, grid config and split paging, and
        // then attaches all the columns.
        return EntryParamContainerBaseHelper.createControlAp(entryAp, params);
    }

    /**
     * 注册动态列属性
     *
     * @param entryType
     * @param salaryItemMap
     * @param coverType
     * @param taskId
     * @param isView
     */
    public static void registerProp(EntryType entryType, Map<String, Map<String, String>> salaryItemMap, String coverType, Long taskId, boolean isView) {
        // The same task currency precision is used here as when the control was built, so the
        // amount columns get matching scales.
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // Passes null metadata, because only the property definitions are needed here. The column
        // set must stay in step with createEntryAp.
        List<EntryParamContainer> params = createEntryBuildParam(Integer.parseInt(taskMap.get("precision") + ""), null, salaryItemMap, coverType, isView);
        EntryParamContainerBaseHelper.registProp(params, entryType);
    }

    /**
     * 加载分录
     *
     * @param model
     * @param pageIndex
     * @param pageRows
     * @param pageCache
     * @param entryKey
     * @param clientViewProxy
     * @param isView
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey, IClientViewProxy clientViewProxy, boolean isView) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntities = model.getEntryEntity(entryKey);
        // Rows are cleared and rebuilt on every load, so nothing from the previous page remains.
        entryEntities.clear();
        // The page cache must already hold taskId, personPageId and coverType. A missing taskId
        // makes parseLong fail.
        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");

        Map<String, Object> taskCurrencyPrecision = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        int precision = Integer.parseInt(taskCurrencyPrecision.get("precision") + "");

        // The last search text cached for this page filters the rows.
        String searchText = getCacheSearchText(taskId,personPageId);
        // getPageData may move back to an earlier page when the requested one is empty, so the
        // page it returns, not pageIndex, drives the offsets below.
        int newPageIndex = getPageData(clientViewProxy, precision, searchText, isView, pageRows, entryEntities, pageIndex, taskId, personPageId, coverType);
        int rowCount;
        // In view mode the row total is the count that getPageData cached while querying. In edit
        // mode the total is recomputed from the cached rows and the search text.
        if (isView) {
            rowCount = getCacheResultCoverDataCount(taskId, personPageId);
        } else {
            rowCount = getRowCount(pageCache,taskId, personPageId, coverType, isView);
        }
        logger.info("rowCount:{}",rowCount);
        // The grid pages on the server side. Page 3 with 20 rows per page starts at absolute row
        // 40.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        // Stores the page actually shown, so the next edit is saved into that page's slot.
        pageCache.put("currentPageIndex", newPageIndex + "");
        // The total, start index and page size tell the grid which slice the loaded rows stand
        // for.
        dataEntity.getDataEntityState().setEntryRowCount(entryKey, rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey, startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRows);
    }

    /**
     * Fills entryEntities with one page of rows for the cover type and returns the page actually
     * shown. A request beyond the data steps back page by page, and an empty result returns 1. It
     * also caches the row-index-to-id map and locks the cells that already hold stored data.
     */
    public static int getPageData(IClientViewProxy clientService, int precision, String searchText, boolean isView,
        int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long taskId, String personPageId,
        String coverType) {
        // Collects, per column key, the absolute row indexes of cells that already have stored
        // data of the other cover type. These cells are locked after the rows are filled.
        Map<String, List<Integer>> lockCellMap = new HashMap<>(16);
        // Maps absolute row index to idstr or person id. It is cached so later grid actions can
        // find the record behind a row.
        Map<String, String> rowsIdMap = new HashMap<>(16);
        // Pending deletions blank the values of the affected proration rows.
        List<String> waitDeletePersonIdList = getWaitDeleteData(personPageId, taskId);
        // Sort settings are held as column|direction strings. The proration branches add keys "6"
        // and "7" for item name and start date.
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        long start = System.currentTimeMillis();
        if (SWCStringUtils.equals("1", coverType)) {
            // 分段覆盖结果
            List<Map<String, String>> curPageProrationCoverDataList = Lists.newArrayListWithExpectedSize(pageRows);
            if (isView) {
                // View mode reads stored proration cover rows from the database page by page
                // instead of reading the page cache.
                logger.info("getProrationResultCoverViewPersonDataMap begin");
                pageIndex =
                    getProrationResultCoverViewPersonDataMap(curPageProrationCoverDataList, taskId, personPageId,
                        pageRows, pageIndex, searchText);
                logger.info("getProrationResultCoverViewPersonDataMap end cost:{} ms",
                    System.currentTimeMillis() - start);

                // When the view has nothing to show, the method returns page 1 without locking
                // cells or caching row ids.
                if (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                // 排序
                sortColumnMap.put("6", "itemname|asc");
                // Proration rows are ordered by item name and segment start date in addition to
                // the task's person sort columns.
                sortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(sortColumnMap, curPageProrationCoverDataList);
                // View rows carry no memo and lock nothing, hence the null memo map and the empty
                // existing-data map.
                addProrationCoverEntryData(null, true, waitDeletePersonIdList, rowsIdMap, pageRows, pageIndex, precision,
                    entryEntities, curPageProrationCoverDataList, new HashMap<>(0), lockCellMap);
            } else {
                // Edit mode reads the page's cached rows, already merged with stored and unsaved
                // values.
                List<Map<String, String>> prorationCoverDataList =
                    getCacheProrationCoverDataList(taskId, personPageId, false);
                List<Map<String, String>> matchProrationPersonDataList =
                    getMatchProrationPersonDataList(prorationCoverDataList, searchText);
                // No rows match the search, so page 1 is reported.
                if (matchProrationPersonDataList.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                // 排序
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(sortColumnMap, matchProrationPersonDataList);

                // When fewer rows match than fit on one page, everything is shown on page 1,
                // whatever page was requested.
                if (matchProrationPersonDataList.size() < pageRows) {
                    // 当前页以下，取当前所有数据
                    pageIndex = 1;
                    curPageProrationCoverDataList.addAll(matchProrationPersonDataList);
                } else {
                    // 第二页以上
                    curPageProrationCoverDataList =
                        getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    // Steps back one page at a time until rows appear. For example, after
                    // deletions shrink the data, a request for page 5 may end on page 4.
                    while (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                        // 当前页没数据，自动减一页
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        curPageProrationCoverDataList =
                            getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    }
                }

                Set<Long> personIdSet = new HashSet<>(16);
                Set<Long> itemIdSet = new HashSet<>(16);
                for (Map<String, String> singleData : curPageProrationCoverDataList) {
                    personIdSet.add(Long.valueOf(singleData.get("personid")));
                    itemIdSet.add(Long.valueOf(singleData.get("itemid")));
                }
                // Passing "2" checks the sum cover table, so a proration value cell is locked when
                // the same person and item already have a sum cover row.
                Map<Long, Set<Long>> existPersonItemMap =
                    assembleExistPersonItemMap(new ArrayList<>(personIdSet), new ArrayList<>(itemIdSet), "2");
                // Unsaved memos are merged across pages and looked up by idstr when the rows are
                // filled.
                Map<String, String> memoChangeData = getMemoChangeData(personPageId, taskId);
                // 添加到视图
                addProrationCoverEntryData(memoChangeData, false, waitDeletePersonIdList, rowsIdMap, pageRows, pageIndex,
                    precision, entryEntities, curPageProrationCoverDataList, existPersonItemMap, lockCellMap);
            }
        } else if (SWCStringUtils.equals("2", coverType)) {
            // 合计覆盖结果
            // 构造列
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
            // 构造数据
            Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
            // View mode queries persons with stored sum cover data page by page and fills
            // itemDataMap with their stored values.
            if (isView) {
                Map<String, Map<String, String>> matchPersonDataMap =
                    Maps.newLinkedHashMapWithExpectedSize(pageRows);
                logger.info("getSumResultCoverViewPersonDataMap begin");
                pageIndex = getResultCoverViewPersonDataMap(itemDataMap, matchPersonDataMap, taskId, personPageId,
                    pageRows, pageIndex, searchText);
                logger.info("getSumResultCoverViewPersonDataMap end cost:{} ms", System.currentTimeMillis() - start);

                // No person on the page has non-empty stored values, so page 1 is reported.
                if (matchPersonDataMap.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }
                // Person ids keep the order of the matched map, which follows the database sort.
                List<Long> personIdList = matchPersonDataMap.keySet().stream().map(single -> {
                    return Long.parseLong(single);
                }).collect(Collectors.toList());
                // 添加到视图
                addSumCoverEntryData(null, rowsIdMap, precision, isView, pageRows, entryEntities, pageIndex,
                    salaryItemMap, matchPersonDataMap, personIdList, itemDataMap, lockCellMap, new HashMap<>(0));
            } else {
                // 人员数据
                Map<String, Map<String, String>> personSimpleDataMap =
                    getCachePersonSimpleDataMap(taskId, personPageId, isView);
                // Reorders the cached persons through a database query by the sort columns.
                // Persons no longer found in the database drop out.
                personSimpleDataMap = sortSumPersonData(sortColumnMap, personSimpleDataMap);
                Map<String, Map<String, String>> matchPersonDataMap =
                    getMatchSumPersonDataMap(personSimpleDataMap, searchText);
                List<Long> personIdList;
                if (matchPersonDataMap.size() == 0) {
                    // 当前页没数据，直接返回
                    return 1;
                }

                // When fewer persons match than fit on one page, all of them are shown on page 1.
                if (matchPersonDataMap.size() < pageRows) {
                    // 当前页以下，取当前所有数据
                    pageIndex = 1;
                    personIdList = matchPersonDataMap.keySet().stream()
                        .map(personId -> Long.valueOf(personId)).collect(Collectors.toList());
                } else {
                    // 第二页以上
                    personIdList = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    // Steps back a page at a time while the requested page holds no persons.
                    while (SWCListUtils.isEmpty(personIdList)) {
                        // 当前页没数据，自动减一页
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        personIdList = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    }
                }
                List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> {
                    return Long.valueOf(id);
                }).collect(Collectors.toList());
                // Unsaved edits from all pages are merged over the stored values, so revisiting a
                // page shows them.
                Map<String, Map<String, Object>> changeData = getSumChangeData(personPageId, taskId);
                Map<String, String> memoChangeData = getMemoChangeData(personPageId, taskId);
                // Persons pending deletion start with all-null items, and unsaved edits are then
                // laid over the stored values.
                itemDataMap = assembleSalaryItemDataMap(waitDeletePersonIdList, changeData, personIdList, itemIds);
                // Passing "1" checks the proration cover table, so a sum cell is locked when the
                // person and item already have proration cover rows.
                Map<Long, Set<Long>> existPersonItemMap =
                    assembleExistPersonItemMap(personIdList, itemIds, "1");
                // 添加到视图
                addSumCoverEntryData(memoChangeData, rowsIdMap, precision, isView, pageRows, entryEntities, pageIndex,
                    salaryItemMap, matchPersonDataMap, personIdList, itemDataMap, lockCellMap, existPersonItemMap);
            }
        }
        // Replaces the cached row map with this page's rows only.
        cacheRowsIdMap(taskId, personPageId, rowsIdMap);
        if (!lockCellMap.isEmpty()) {
            Map<String, int[]> lastLockCellMap = new HashMap<>(16);
            for (Map.Entry<String, List<Integer>> salaryItemNumberEntry : lockCellMap.entrySet()) {
                String salaryItemNumber = salaryItemNumberEntry.getKey();
                // Row indexes are sorted ascending before they are handed to the grid lock.
                int[] cellRowList =
                    salaryItemNumberEntry.getValue().stream().sorted().mapToInt(Integer::intValue).toArray();
                lastLockCellMap.put(salaryItemNumber, cellRowList);
            }
            // Locks the collected cells of "entryentity", per column key.
            SWCGridUtils.lockCell(clientService, "entryentity", lastLockCellMap, true);
        }

        // 返回当前页
        return pageIndex;
    }

    /**
     * 构造固定列和动态列
     *
     * @param entityMetadata 分录entry实体元数据metadata
     * @param salaryItemMap  薪酬项目信息
     * @param coverType      覆盖方式
     */
    private static List<EntryParamContainer> createEntryBuildParam(int precision, EntityMetadata entityMetadata,
        Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        // Every column shares one feature set that allows copy and export.
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        // 添加固定列
        addFixedField(entityMetadata, copyAndExport, allContainer);
        // Unknown cover types get only the fixed person columns.
        if (SWCStringUtils.equals("1", coverType)) {
            // 分段覆盖
            addProrationTypeField(precision, entityMetadata, copyAndExport, allContainer, isView);
        } else if (SWCStringUtils.equals("2", coverType)) {
            // 合计覆盖
            addSumTypeField(precision, entityMetadata, copyAndExport, allContainer, salaryItemMap, isView);
        }
        return allContainer;
    }

    /**
     * Adds one column per cached salary item under the key "key_"+item id, typed by the item's
     * datatype. A date item gets a date column, an amount item a decimal at currency precision, a
     * number item a decimal at the item's own scale, and anything else a text column limited to
     * the item's data length. In view mode all states are locked; in edit mode the lock string is
     * empty.
     */
    private static void addSumTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer, Map<String, Map<String, String>> salaryItemMap, boolean isView) {
        // This lock string names the form states in which the columns are read-only. It is empty
        // in edit mode.
        String lock = isView ? "new,edit,view,submit,audit" : "";
        // With no cached items, the memo column is not added either, so the grid shows only the
        // fixed columns.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            // 数据为空
            return;
        }
        // The memo column is editable and appears only outside view mode.
        if (!isView) {
            // 是否查看结果，创建备注列
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business",
                new Object[0]);
            TextFieldParamContainer memo =
                getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport,
                    lock, 255);
            allContainer.add(memo);
        }
        // 数据
        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            String itemId = "key_" + itemEntry.getKey();
            Map<String, String> itemMap = itemEntry.getValue();
            String dataType = itemMap.get("datatype");
            String itemName = itemMap.get("itemname");
            // datalength and scale must be numeric strings, as filled by assembleSalaryItemData. A
            // missing value fails parseInt.
            int dataLength = Integer.parseInt(itemMap.get("datalength"));
            int scale = Integer.parseInt(itemMap.get("scale"));
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                DateTimeParamContainer dateField =
                    getDateParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock);
                dateField.setRegionType(1);
                allContainer.add(dateField);
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                DecimalFieldParamContainer amountField =
                    getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport,
                        precision, lock);
                allContainer.add(amountField);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                DecimalFieldParamContainer decimalField =
                    getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport,
                        scale, lock);
                allContainer.add(decimalField);
            } else {
                TextFieldParamContainer textField =
                    getTextFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock,
                        dataLength);
                allContainer.add(textField);
            }
        }
    }

    /**
     * Builds the proration columns: a hidden item id, then item name and segment dates that are
     * always locked, then the value column at currency precision and, in edit mode, a memo column.
     * Only the value and memo columns follow the view lock.
     */
    private static void addProrationTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer, boolean isView) {
        String lock = isView ? "new,edit,view,submit,audit" : "";
        // 隐藏字段 项目id
        TextFieldParamContainer itemId =
            getTextFieldParamContainer("itemid", "itemid", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(itemId);
        // 薪酬项目
        String itemNameStr = ResManager.loadKDString("薪酬项目", "CalResultCoverHelper_3", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer itemName =
            getTextFieldParamContainer("itemname", itemNameStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(itemName);
        // 分段开始日期
        String startDateStr =
            ResManager.loadKDString("分段开始日期", "CalResultCoverHelper_4", "swc-hsas-business", new Object[0]);
        DateTimeParamContainer startDate =
            getDateParamContainer("startdate", startDateStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit");
        allContainer.add(startDate);
        // 分段结束日期
        String endDateStr = ResManager.loadKDString("分段结束日期", "CalResultCoverHelper_5", "swc-hsas-business",
            new Object[0]);
        DateTimeParamContainer endDate =
            getDateParamContainer("enddate", endDateStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit");
        allContainer.add(endDate);
        // 覆盖值
        String coverValueStr = ResManager.loadKDString("覆盖值", "CalResultCoverHelper_6", "swc-hsas-business",
            new Object[0]);
        DecimalFieldParamContainer coverValue =
            getDecimalFieldParamContainer("value", coverValueStr, "180px", false, entityMetadata, copyAndExport,
                precision, lock);
        allContainer.add(coverValue);
        if (!isView) {
            // 是否查看结果，创建备注列
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business",
                new Object[0]);
            TextFieldParamContainer memo =
                getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport, lock, 255);
            allContainer.add(memo);
        }
    }

    /**
     * The hidden idstr and personid columns carry row identity so edits can be read back. File
     * number, name and employee number are always locked, and they become frozen columns through
     * the fixedField check.
     */
    private static void addFixedField(EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer) {
        // 隐藏字段 id
        TextFieldParamContainer id =
            getTextFieldParamContainer("idstr", "idstr", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(id);
        // 隐藏字段 人员id
        TextFieldParamContainer personId =
            getTextFieldParamContainer("personid", "personid", "180px", true, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(personId);
        // 档案编号
        String numberStr = ResManager.loadKDString("档案编号", "CalResultCoverHelper_0", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer fileNumber =
            getTextFieldParamContainer("filenumber", numberStr, "180px", false, entityMetadata, copyAndExport,
                "new,edit,view,submit,audit", 200);
        allContainer.add(fileNumber);
        // 姓名
        String nameStr = ResManager.loadKDString("姓名", "CalResultCoverHelper_1", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px", false, entityMetadata,
            copyAndExport, "new,edit,view,submit,audit", 200);
        allContainer.add(name);
        // 工号
        String empNumberStr = ResManager.loadKDString("工号", "CalResultCoverHelper_2", "swc-hsas-business",
            new Object[0]);
        TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr, "180px", false,
            entityMetadata, copyAndExport, "new,edit,view,submit,audit", 200);
        allContainer.add(empNumber);
    }

    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width,
        boolean hide, EntityMetadata entityMetadata, Features features, int scale, String lock) {
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        // 设置为0显示
        field.setZeroShow(true);
        // 允许为空
        field.setEnableNull(true);
        field.setScale(scale);
        // Total digits are 13 plus the scale, so scale 2 gives precision 15.
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        if (hide) {
            // Hidden columns get an empty visibility string.
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private static DateParamContainer getDateParamContainer(String key, String name, String width, boolean hide,
        EntityMetadata entityMetadata, Features features, String lock) {
        DateParamContainer field = new DateParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setRegionType(1);
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private static TextFieldParamContainer getTextFieldParamContainer(String key, String name, String width,
        boolean hide, EntityMetadata entityMetadata, Features copyAndExport, String lock, int dataLength) {
        TextFieldParamContainer field = new TextFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setMaxLength(dataLength);
        // fixedField is a comma-joined string and the test is String.contains, so any key that
        // appears as a substring of it becomes a frozen column.
        if (fixedField.contains(key)) {
            field.setFixed(true);
        }
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(copyAndExport);
        return field;
    }

    /**
     * Loads the listed calculation persons the current user may access under permItemId, with
     * status and identity fields, ordered by file number.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> selectedRowIdList, String permItemId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,"
            + "salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                permItemId);
        // Without any permission rule, the always-false filter "1 != 1" makes the query return no
        // rows.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The id condition is added after the permission filters, and all of them are combined.
        filterList.add(idCondition);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        return calPersonHelper.queryOriginalCollection(fields, filterList.toArray(new QFilter[filterList.size()]),
            "filenumber asc");
    }

    /**
     * Builds display rows from stored proration cover data. With exportAll, every row of the task
     * is used. Otherwise only the selected segments are used, narrowed first by person and item
     * and then by exact idstr.
     */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId,
        List<String> selectedIdStrList, boolean exportAll) {
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_proratecoverdata");
        // 构造过滤条件
        QFilter filter;
        if (exportAll) {
            filter = new QFilter("caltaskid", "=", taskId);
        } else {
            filter = getProrationQFilterByIdstrList(selectedIdStrList);
        }
        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,"
            + "startdate,enddate,covervalue,datasource";
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 人员id集合
        Set<Long> personIdSet =
            objects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        // 转过的数据
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        // For selected ids the map gets every requested idstr, with null when nothing is stored.
        // Keys are what decide which stored rows are kept below.
        Map<String, String> prorationCoverDataMap = new HashMap<>(16);
        if (exportAll) {
            prorationCoverDataMap.putAll(prorationCoverMap);
        } else {
            selectedIdStrList
                .stream().forEach(idstr -> prorationCoverDataMap.put(idstr, prorationCoverMap.get(idstr)));
        }
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        List<DynamicObject> dataList = objects.stream().collect(Collectors.toList());
        // View mode is forced, so rows take their person from calperson and stored rows whose
        // idstr is not a key are dropped.
        return assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList);
    }

    /**
     * Builds display rows for proration segments. In edit mode, persons with a locked tax
     * declaration are left out and every segment of the rest is shown. In view mode, only stored
     * cover rows are shown.
     */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId,
                                                                               List<DynamicObject> personProrationItemList, boolean isView) {
        Set<Long> personIdSet = personProrationItemList.stream()
                .map(person -> person.getLong("calpersonid")).collect(Collectors.toSet());

        Set<Long> itemIdSet = personProrationItemList.stream()
                .map(data -> data.getLong("salaryitem.id")).collect(Collectors.toSet());
        // 1先查出已锁定/未锁定的人员
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, new ArrayList<>(personIdSet));
        List<Long> lockedPersonIdList = new ArrayList<>(10);
        for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
            if (SWCStringUtils.equals("1", entry.getValue())) {
                lockedPersonIdList.add(entry.getKey());
            }
        }
        // 如果不是查看的话，那么被锁定的人不需要展示
        if (!isView) {
            // personIdSet is changed in place, so the cover query and the person lookup below both
            // exclude locked persons.
            personIdSet.removeAll(lockedPersonIdList);
        }
        // 2获取配置数据里的按薪资项的比例
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        final String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        long start = System.currentTimeMillis();
        logger.info("queryProrationCoverData begin");
        final DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        logger.info("queryProrationCoverData end cost:{} ms", (System.currentTimeMillis() - start));

        // 3构造比例缓存
        start = System.currentTimeMillis();
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);

        // 4查人员数据
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        logger.info("getProrationPersonDataMap cost:{} ms", (System.currentTimeMillis() - start));

        List<DynamicObject> dataList;
        // View mode builds rows from stored cover rows. Edit mode builds them from all proration
        // segments, so a segment without a cover value shows an empty value.
        if (isView) {
            dataList = objects.stream().collect(Collectors.toList());
        } else {
            dataList = personProrationItemList;
        }
        return assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList);
    }

    /**
     * Turns each source row into a flat string map with identity, person and item fields, dates,
     * calculation status, calblock and an optional covervalue, keyed by the person#item#start#end
     * idstr. Rows whose person is missing from personDataMap are dropped.
     */
    private static List<Map<String, String>> assembleProrationCoverCacheData(boolean isView,
                                                                             Map<String, String> prorationCoverMap,
                                                                             Map<String, Map<String, String>> personDataMap,
                                                                             List<DynamicObject> dataList) {
        List<Map<String, String>> prorationCoverDataList = Lists.newArrayListWithExpectedSize(10);
        for (final DynamicObject obj : dataList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            // Stored cover rows name the person column calperson, while proration records name it
            // calpersonid.
            String personId = isView ? obj.getString("calperson")
                : obj.getString("calpersonid");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Persons filtered out earlier, such as those with a locked declaration, have no entry
            // here, so their rows are skipped.
            if ((tempPersonMap == null) || (tempPersonMap.size() == 0)) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"),
                "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            // 组装id
            StringBuilder rowsIdSb = new StringBuilder();
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                .append(endDate);
            String idStr = rowsIdSb.toString();
            // 查看时没有录入比例的数据不用添加到缓存
            if (isView && !prorationCoverMap.containsKey(idStr)) {
                // In view mode, rows whose idstr is not a key of the cover map are left out.
                continue;
            }
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname",
                obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock",
                obj.getString("salaryitem.calblock"));
            String coverValue = prorationCoverMap.get(idStr);
            // An empty value writes no covervalue key at all, which the cache readers and the view
            // filter treat as having no value.
            if (SWCStringUtils.isNotEmpty(coverValue)) {
                personItemMap.put("covervalue", coverValue);
            }
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * 查人员数据
     */
    public static Map<String, Map<String, String>> getPersonDataMap(Collection<Long> personIdSet) {
        // 4查人员数据
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Keys are person id strings, the same text as the first part of an idstr.
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper
            .queryOriginalCollection("id,salaryfile.id,filenumber,name,empnumber,calstatus", new QFilter[] {filter});
        Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
        for (final DynamicObject personObj : personObjs) {
            String pid = personObj.getString("id");
            final Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("filenumber", personObj.getString("filenumber"));
            dataMap.put("name", personObj.getString("name"));
            dataMap.put("empnumber", personObj.getString("empnumber"));
            dataMap.put("calstatus", personObj.getString("calstatus"));
            dataMap.put("salaryfileid", personObj.getString("salaryfile.id"));
            personDataMap.put(pid, dataMap);
        }
        return personDataMap;
    }

    /**
     * Maps person#item#start#end to the stored covervalue string. A null or empty collection gives
     * an empty map, and duplicate keys keep the last row.
     */
    private static Map<String, String> getProrationCoverDataMap(final DynamicObjectCollection objects) {
        Map<String, String> prorationCoverMap = Maps.newHashMapWithExpectedSize(10);
        if (!SWCListUtils.isEmpty(objects)) {
            for (final DynamicObject coverObj : objects) {
                StringBuilder idStrSb = new StringBuilder();
                String personId = coverObj.getString("calperson");
                String itemId = coverObj.getString("salaryitem.id");
                String startDate = SWCDateTimeUtils.format(coverObj.getDate("startdate"),
                    "yyyy-MM-dd");
                String endDate =
                    SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd");
                String coverValue = coverObj.getString("covervalue");
                idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                    .append(endDate);
                prorationCoverMap.put(idStrSb.toString(), coverValue);
            }
        }
        return prorationCoverMap;
    }

    /**
     * 汇总人员 计算人员简单数据
     */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(
        final List<DynamicObject> validCalPersonList, Long taskId, boolean isView) {
        // Insertion order follows the input list, so a list that is already sorted stays sorted.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(validCalPersonList.size());

        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return calPersonSimpleDataMap;
        }
        List<Long> personIdList =
            validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // One tax service call covers all persons.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
        final Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);

        for (final DynamicObject obj : validCalPersonList) {
            final long personId = obj.getLong("id");
            final String taxStatus = declareStatusMap.get(personId);
            // 如果不是查看且已经锁定，那么跳过
            if (!isView && SWCStringUtils.equals("1", taxStatus)) {
                continue;
            }
            // Each person normally gets a fresh map; only a repeated person id reuses the map
            // built earlier.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            // "1"为已锁定，"0"为未锁定
            dataMap.put("locked", taxStatus);
            // 将所有的排序字段都查出来放到dataMap
            if (sortColumnMap != null && sortColumnMap.size() > 0) {
                // Sort keys have the form column|direction. Each sort column value not already in
                // the map is copied from the row, so the in-memory sorting can read it.
                for (String sortKey : sortColumnMap.values()) {
                    String[] split = sortKey.split("\\|");
                    String column = split[0];
                    if (SWCStringUtils.isEmpty(column)) {
                        continue;
                    }
                    String sortKeyValue = dataMap.get(column);
                    if (SWCStringUtils.isEmpty(sortKeyValue)) {
                        dataMap.put(column, obj.getString(column));
                    }
                }
            }
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        return calPersonSimpleDataMap;
    }

    /**
     * Reads the calculation table entries for the given result ids of the task and groups them by
     * person and then by salary item. Each item keeps its numeric, date, text and amount values. A
     * second entry for the same person and item replaces the first.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
        // 汇总算薪结果
        // 存储格式为 personId:{salaryItem:{calamountvalue:1000.00}}
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        final String calTableFields =
            "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
        QFilter calTableFilter = new QFilter("caltask", "=", taskId);
        calTableFilter.and("id", "in", calResultIdList);
        final DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});

        for (final DynamicObject object : calTables) {
            long personId = object.getLong("calpersonid");
            Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
            data.put("numvalue", object.getBigDecimal("hsas_caltableentry.numvalue"));
            data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
            data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
            data.put("calamountvalue",
                object.getBigDecimal("hsas_caltableentry.calamountvalue"));
            dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
            calDataMap.put(personId, dataMap);
        }
        return calDataMap;
    }

    /**
     * Values are column|asc or column|desc strings, keyed by position strings; keys "6" and "7"
     * are added or removed by the proration sorting helpers.
     */
    public static Map<String, String> assemblePersonSortColumnMap(Long calTaskId) {
        CalResultCoverService coverService = new CalResultCoverService();
        return coverService.getPersonSortColumnInfo(calTaskId);
    }

    /**
     * 获取个税申报状态,"1":锁定,"0":未锁定
     */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {
        logger.info("getCalPersonTaxDeclareStatus begin");
        long start = System.currentTimeMillis();

        Map<Long, String> statusResultMap = new HashMap<>(16);
        // An empty id list skips the remote call and returns an empty map, so every person reads
        // as unlocked.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return statusResultMap;
        }
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        // The task must exist, because the first row is read directly for its country and pay
        // date.
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
        String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
        Date payDate = taskObjs.get(0).getDate("paydate");

        Map<String, Object> request = new HashMap<>(4);
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);

        Map<String, Object> responese;
        try {
            // Any exception from the remote call is logged and yields an empty map, so every
            // person is then treated as unlocked.
            responese = (Map<String, Object>)SWCMServiceUtils.invokeSITService(
                "sitcs", "IndividualTaxCalService",
                "getDataStatus", new Object[] {request});
        } catch (Exception exception) {
            logger.error("getDataStatus error", exception);
            return statusResultMap;
        }

        if ((responese == null) || (responese.size() == 0)) {
            logger.error("个税接口返回null");
            return statusResultMap;
        }

        // A false success flag means no per-person data is read. A missing flag would fail when
        // unboxed.
        final Boolean success = (Boolean)responese.get("success");
        if (!success) {
            logger.error("getDataStatus error,msg={}", responese.get("message"));
            return statusResultMap;
        }
        final Map<String, Object> dataMap = (Map<String, Object>)responese.get("data");
        if (null == dataMap || dataMap.size() == 0) {
            logger.error("无个税返回数据");
            return statusResultMap;
        }

        // 解析返回值Key - 计算人员Id(string), Value - Map个税返回值
        Map<String, Object> tempDataMap = null;
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            tempDataMap = (Map<String, Object>)entry.getValue();
            final String srcDataKey = (String)tempDataMap.get("srcDataKey");
            final String dataState = (String)tempDataMap.get("dataStatus");
            final Boolean entrySuccess = (Boolean)tempDataMap.get("success");
            // Entries that the service reports as failed are left out, so those persons also count
            // as unlocked.
            if (!entrySuccess) {
                continue;
            }
            String taxState = "0";
            // A numeric dataStatus of 25 or above maps to "1", and anything lower or empty maps to
            // "0". For example, 30 gives "1" and 20 gives "0".
            if (SWCStringUtils.isNotEmpty(dataState) && (Integer.parseInt(dataState) >= 25)) {
                // 已申报确认
                taxState = "1";
            }
            // srcDataKey is the person id sent in the request data.
            statusResultMap.put(Long.valueOf(srcDataKey), taxState);
        }
        logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", (System.currentTimeMillis() - start));
        return statusResultMap;
    }

    /**
     * For every person, writes a flag under each salary item id key. With tax calculation off,
     * every item gets "1". With it on, the flag depends on the item's calblock and the person's
     * calculation and tax states, and items whose calblock is neither "0" nor "1" get no flag.
     */
    public static void assembleSelectedSalaryItemData(Long calPayRollTaskId,
        Map<Long, Map<String, String>> salaryItemMap, Map<Long, Map<String, String>> personSimpleDataMap) {
        if ((personSimpleDataMap == null) || (personSimpleDataMap.size() == 0)) {
            return;
        }
        // The status is read once for the task; a null result would fail when unboxed inside the
        // loop.
        final Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);

        for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
                final String itemKey = String.valueOf(itemEntry.getKey());
                // 个税相关功能开启
                if (taxCalEnable) {
                    final String calStatus = personEntry.getValue().get("calstatus");
                    final String taxStatus = personEntry.getValue().get("taxstatus");
                    final String calBlock = itemEntry.getValue().get("calblock");
                    // 计算块为1的薪资项
                    if (SWCStringUtils.equals("1", calBlock)) {
                        // 已复核且已申报待确认
                        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)) {
                            // For calblock "1" items, only audited persons whose tax status is
                            // CONFIRM get "0".
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            // 其余状态
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                    // 计算块为0的薪资项
                    if (SWCStringUtils.equals("0", calBlock)) {
                        // 1.1 已计税且已回退、已计税且已拉取
                        boolean flag = (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.GOBACK.getCode(), taxStatus))
                            || (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.PULLED.getCode(), taxStatus))
                            // 1.2已复核且已申报待确认
                            || (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus));
                        // For calblock "0" items, tax-calculated persons whose tax status is
                        // GOBACK or PULLED, and audited persons whose tax status is CONFIRM, get
                        // "0".
                        if (flag) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            // 除以上情况外
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                } else {
                    // 个税相关功能关闭，不按个税状态区分
                    personEntry.getValue().put(itemKey, "1");
                }
            }
        }
    }

    /**
     * Fills item attributes in place. The caller's map must already hold a mutable inner map for
     * every item id key that the query returns.
     */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        // 这里组装的薪资项的calblock，datatype，scale，datalength，dataround
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        final String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            itemMap.put("calblock", obj.getString("calblock"));
            // The concatenations only build the field paths datatype.storagetype and
            // dataprecision.scale.
            itemMap.put("datatype", obj.getString("datatype" + ".storagetype"));
            itemMap.put("scale", obj.getString("dataprecision" + ".scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
    }

    /**
     * Returns the ids from the list that the current user may access and whose calculation state
     * is allowed. Tax-on mode also accepts the push, tax-calculation and pull error states.
     */
    public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable) {

        final List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

        final List<String> taxOffValidCalStatus =
            Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());

        final SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        if (!SWCListUtils.isEmpty(personIdList)) {
            QFilter filter = new QFilter("id", "in", personIdList);
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(filter);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                filterList.add(new QFilter("1", "!=", 1));
            }

            // The id filter is added once before and once after the permission filters.
            filterList.add(filter);

            DynamicObjectCollection personObjs = calPersonHelper.queryOriginalCollection("id,calstatus",
                filterList.toArray(new QFilter[filterList.size()]));
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> idList = new ArrayList<>(personObjs.size());
            for (DynamicObject personObj : personObjs) {
                final long personId = personObj.getLong("id");
                final String calStatus = personObj.getString("calstatus");
                // taxCalEnable is unboxed here, so it must not be null.
                final boolean valid =
                    (taxCalEnable && taxOnValidCalStatus.contains(calStatus))
                        || (!taxCalEnable && taxOffValidCalStatus.contains(calStatus));
                if (valid) {
                    idList.add(personId);
                }
            }
            return idList;
        }
        return new ArrayList<>(0);
    }

    public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll,
        String permItemId) {
        final SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields =
            "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        // 查找排序字段并拼接
        final Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append(fields);
        if (sortColumnMap != null && sortColumnMap.size() > 0) {
            for (String sortKey : sortColumnMap.values()) {
                String[] split = sortKey.split("\\|");
                String column = split[0];
                // A column is skipped when its name already occurs as text in the base field list.
                if (!fields.contains(column)) {
                    fieldSb.append(',').append(column);
                }
            }
        }

        // 按选择全部/所选人员 筛选
        QFilter filter;
        // selectAll loads every person of the task and ignores the id list.
        if (selectAll) {
            filter = new QFilter("caltask.id", "=", taskId);
        } else {
            // 如果没有选人，则返回空数组
            if (SWCListUtils.isEmpty(selectedRowIdList)) {
                // Without a selection and without selectAll, nothing is queried.
                return new DynamicObject[0];
            }
            filter = new QFilter("id", "in", selectedRowIdList);
        }
        // 重新查找人员的相关信息
        // 添加权限过滤
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                permItemId);
        // Without a permission rule, the always-false filter leaves the result empty.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);

        logger.info("getCalPersonData_filter:{}", filterList.toString());
        DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(),
            filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
        return objectList.toArray(new DynamicObject[objectList.size()]);
    }

    /**
     * 校验有效计算人员
     * @param taskId 核算任务id
     * @param taxCalEnable 是否开启税款计算环节
     * @param calPersons 计算人员
     * @return 有效的计算人员
     */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId,
                                                              Boolean taxCalEnable, DynamicObject[] calPersons) {
        //税款计算环节开关开启，校验计算人的计算状态需要包含：未计算、部分计算、全部计算、预处理异常、推送个税异常、计税异常、拉取个税异常、后处理异常、取消计算异常；
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode()
                , CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode()
                , CalStateEnum.CANCELCAL_ERROR.getCode());
        //税款计算环节开关关闭，校验计算人的计算状态需要包含：未计算、部分计算、全部计算、预处理异常、后处理异常、取消计算异常
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode()
                , CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());
        // The filter uses the status list that matches the tax switch.
        List<DynamicObject> validCalPersonList;
        if (taxCalEnable) {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        } else {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        }
        if (null == validCalPersonList) {
            validCalPersonList = new ArrayList<>(0);
        }
        //校验申报状态
        if (!SWCListUtils.isEmpty(validCalPersonList)) {
            List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            // One tax service call checks every remaining person.
            Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
            // Persons whose declaration is locked ("1") are removed in place through the iterator.
            Iterator<DynamicObject> iterator = validCalPersonList.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long personId = next.getLong("id");
                String taxStatus = declareStatusMap.get(personId);
                if (SWCStringUtils.equals("1", taxStatus)) {
                    iterator.remove();
                }
            }
        }
        return validCalPersonList;
    }

    /**
     * 根据计算方案获取人员允许结果覆盖的薪酬项目的分摊记录
     *
     * @param calRuleVid    计算方案版本id
     * @param selectAll     是否全选
     * @return 人员薪酬项目的分摊记录
     */
    public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList,
                                                               boolean selectAll, Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // Loads the whole rule version, including its item entries.
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new ArrayList<>(0);
        }
        List<Long> itemIdList = new ArrayList<>(10);
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            // Only entries flagged allowresultcover "1" that have a salary item are kept.
            if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                itemIdList.add(item.getLong("salaryitem.id"));
            }
        }

        helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,startdate,enddate";
        QFilter filter;
        // With selectAll, the persons of the task that the user may access are resolved first, and
        // calPersonsIdList is ignored.
        if (selectAll) {
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
            List<QFilter> filterList = new ArrayList<>(10);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                    "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null){
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                filterList.add(new QFilter("1", "!=", 1));
            }
            filter = new QFilter("caltask", "=", taskId);
            filterList.add(filter);
            DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
            // With no accessible persons there are no segments.
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> tempPersonIdList = personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            filter = new QFilter("calpersonid", "in", tempPersonIdList);
        } else{
            filter = new QFilter("calpersonid", "in", calPersonsIdList);
        }
        // With no cover-enabled items, no proration records are returned.
        if (SWCListUtils.isEmpty(itemIdList)) {
            // The check runs after the person filter is built, so the person query above still
            // runs even when no item allows cover.
            return new ArrayList<>(0);
        }
        // Segments are restricted to the cover-enabled items.
        filter.and(new QFilter("salaryitem.id", "in", itemIdList));
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return objects.stream().collect(Collectors.toList());
    }

    /**
     * 根据排序方式对详情中的人员进行排序
     */
    public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap, Map<String, Map<String, String>> personDataInfo) {
        // The result keeps the input's person maps but in database order.
        Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());

        List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // Each column|direction becomes a select field and an ORDER BY part. For example
        // filenumber|asc and name|desc give "filenumber asc,name desc".
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // The trailing comma is dropped. With no sort keys the order string stays empty.
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return dataMap;
        }
        for (DynamicObject personObj : personObjs) {
            String idStr = personObj.getString("id");
            // Persons the query does not return are absent from the result.
            dataMap.put(idStr, personDataInfo.get(idStr));
        }
        return dataMap;
    }

    /**
     * 按任务的排序方式对人员id进行排序
     */
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        // getOrderByStr also appends the sort columns to fieldSb.
        String orderByStr = getOrderByStr(taskId, fieldSb);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            // When nothing is found, the input list is returned unchanged.
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    /**
     * 对比例分摊数据进行排序,当按比例分摊的时候，需要对明细数据进行排序（因为存在一个人员多条数据的情况）
     * @param personSortColumnMap 排序的字段
     * @param prorationCoverDataList 待排序的按比例分摊的数据
     */
    public static void sortProrationDataList(Map<String, String> personSortColumnMap, List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        // Keys "6" and "7" are the item name and start date keys added for proration views. They
        // are removed because they are not person columns, and this changes the caller's map.
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());

        // 获取明细数据中不重复的人员id
        Set<Long> personIdSet = new HashSet<>(16);
        // 保存数据
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        // Groups rows by person, keeping their current order within each person.
        for (Map<String, String> map : prorationCoverDataList) {
            String idstr = map.get("idstr");
            String[] split = idstr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single -> new ArrayList<>(10));
            list.add(map);
        }

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // Builds the same select list and ORDER BY as sortSumPersonData.
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 对人员进行排序
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        // Rebuilds the list person by person in database order, each with that person's rows in
        // their existing order.
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // 根据排序后的人员id将明细数据重新添加进去
            dataList.addAll(dataMap.get(personId));
        }
        // The caller's list is replaced in place. If the query returns nothing, the list is left
        // as it was.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }

    /**
     * 按照排序字段对结果覆盖的数据进行排序
     */
    private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
        // Compares by each sort key in turn and stops at the first non-zero result. The counter
        // runs down while the index expression walks the list from first to last.
        collect.sort((Map<String, String> v1, Map<String, String> v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
    }

    /**
     * 比较两条数据在指定排序字段上的大小，字段值为空时视为相等
     */
    private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
        int compare;
        String[] split = sortKey.split("\\|");
        String column = split[0];
        String sort = split[1];
        // Descending swaps the operands. Values are compared as strings, so "10" sorts before "9".
        if (SWCStringUtils.equals("asc", sort)) {
            if (v1.get(column) == null || v2.get(column) == null) {
                compare = 0;
            } else {
                compare = v1.get(column).compareTo(v2.get(column));
            }
        } else {
            if (v2.get(column) == null || v1.get(column) == null) {
                compare = 0;
            } else {
                compare = v2.get(column).compareTo(v1.get(column));
            }
        }
        return compare;
    }

    /**
     * 对比例分摊的数据进行排序，需要处理人员存在多条明细的情况
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap, List<Map<String, String>> personDataList){
        // First sorts the detail rows in memory by all keys, including item name and start date.
        // sortProrationDataList then regroups them by person in database order and removes keys
        // "6" and "7" from the same map.
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        // 第一步先对明细的数据进行排序
        sortResultCoverData(personDataList, sortKeyList);
        // 对人员进行排序
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    /**
     * 组装已存在覆盖数据的人员-薪酬项目数据
     * @return 人员id与已存在的薪酬项目id集合的map
     */
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList, List<Long> itemIds, String coverType){
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        // "2" selects the sum cover table; every other value selects the proration cover table.
        if (SWCStringUtils.equals("2", coverType)){
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        // With no item ids, all items of the persons count.
        if (!SWCListUtils.isEmpty(itemIds)) {
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objects)) {
            return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            // Each person collects the ids of the items that have a stored row.
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }

    /**
     * Anything other than "1", null included, falls back to the sum service.
     */
    public static ResultCoverService getResultCoverService(String coverType) {
        if (SWCStringUtils.equals("2", coverType)) {
            return new ResultCoverSumService();
        } else if (SWCStringUtils.equals("1", coverType)) {
            return new ResultCoverProrationService();
        }
        return new ResultCoverSumService();
    }

    /**
     * 读取excel中的内容(标题行数是两行）
     */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow){
        // The url is read through the attachment file service.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)){
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered up to 2 go to the header list and later rows go to the data
                    // list. Each row arrives as a column index -> cell text map.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Throwable exception){
            // Any failure, including one while closing the stream, is logged and rethrown as
            // IllegalStateException.
            logger.error("readExcelData error", exception);
            throw new IllegalStateException(exception);
        }
    }

    /**
     * 缓存rowsId map
     */
    private static void cacheRowsIdMap(Long taskId, String personPageId, Map<String, String> rowsIdMap) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return;
        }
        // Stored under the rowsIdMap key for this task and page, next to the other page caches.
        String cacheKey = String.format(Locale.ROOT, "rowsIdMap_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, rowsIdMap);
    }

    /**
     * 将按比例分摊的覆盖数据添加到页面单据体中
     * @param pageRows 一页的行数
     * @param pageIndex 第几页
     * @param precision 精度
     * @param entryEntities 页面中单据体的数据
     */
    private static void addProrationCoverEntryData(Map<String, String> memoChangeData, boolean isView,
                                                   List<String> waitDeletePersonIdList, Map<String, String> rowsIdMap,
                                                   int pageRows, int pageIndex, int precision,
                                                   DynamicObjectCollection entryEntities,
                                                   List<Map<String, String>> coverDataList,
                                                   Map<Long, Set<Long>> existPersonItemMap,
                                                   Map<String, List<Integer>> lockCellMap) {
        // The row index starts one before the page's first absolute row. On page 2 with 50 rows it
        // starts at 49, so the first row gets 50.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        try {
            for (Map<String, String> dataMap : coverDataList) {
                rowIndex++;
                Long personId = Long.valueOf(dataMap.get("personid"));
                Long itemId = Long.valueOf(dataMap.get("itemid"));
                DynamicObject singleEntry = entryEntities.addNew();
                singleEntry.set("personid", personId);
                singleEntry.set("filenumber", dataMap.get("filenumber"));
                singleEntry.set("name", dataMap.get("name"));
                singleEntry.set("empnumber", dataMap.get("empnumber"));
                singleEntry.set("itemid", itemId);
                singleEntry.set("itemname", dataMap.get("itemname"));
                singleEntry.set("startdate", SWCDateTimeUtils.parseDate(dataMap.get("startdate"), "yyyy-MM-dd"));
                singleEntry.set("enddate", SWCDateTimeUtils.parseDate(dataMap.get("enddate"), "yyyy-MM-dd"));
                String idStr = dataMap.get("idstr");
                // Rows pending deletion keep their identity columns but show no value.
                if (SWCListUtils.isEmpty(waitDeletePersonIdList) || !waitDeletePersonIdList.contains(idStr)) {
                    String coverValue = dataMap.get("covervalue");
                    // The literal text "null" also counts as having no value.
                    if (SWCStringUtils.isNotEmpty(coverValue) && !SWCStringUtils.equals("null", coverValue)) {
                        // 根据精度四舍五入
                        singleEntry.set("value", new BigDecimal(coverValue).setScale(precision, RoundingMode.HALF_UP).toPlainString());
                    }
                }
                // Memos are filled only in edit mode, from the merged memo changes.
                if (!isView && null != memoChangeData) {
                    singleEntry.set("memo", memoChangeData.get(idStr));
                }
                singleEntry.set("idstr", idStr);
                // The absolute row index maps to the idstr for later lookups.
                rowsIdMap.put(rowIndex + "", idStr);
                Set<Long> itemSet = existPersonItemMap.get(personId);
                // Without existing data for the person, the value cell stays editable.
                if (itemSet == null || itemSet.size() == 0){ continue; }
                if (itemSet.contains(itemId)){
                    // All proration locks go on the single "value" column.
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent("value", value -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            }
        } catch (ParseException exception) {
            // A date parse failure stops filling the remaining rows of the page; rows already
            // added stay.
            logger.error("date parse error", exception);
        }
    }

    /**
     * 获取对比例分摊的相关数据用于批量导入
     */
    public static List<Map<String, String>> getProrationCoverDataForImport(List<Long> personIdList, Long taskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev"); //计算方案版本
        // Only the given persons' proration segments are used, because selectAll is false.
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return new ArrayList<>(0);
        }
        Set<Long> itemIdSet = personProrationItemList.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());

        // Persons missing from this lookup are skipped below.
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdList);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // Item names come from one query over the distinct item ids.
        Map<Long, String> itemMap = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            itemMap.put(obj.getLong("id"), obj.getString("name"));
        }

        List<Map<String, String>> prorationCoverDataList = new ArrayList<>(personProrationItemList.size());
        for (DynamicObject obj : personProrationItemList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            String personId = obj.getString("calpersonid");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            StringBuilder rowsIdSb = new StringBuilder();
            // Rows carry the idstr plus person and item display fields, without cover values.
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            personItemMap.put("idstr", idStr);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemname", itemMap.get(Long.parseLong(itemId)));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * 获取人员和薪资档案之间的映射关系
     */
    public static Map<Long, Long> getProrationPersonSalaryfileMap(List<String> personIdStrList){
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        // An empty input gives an empty map.
        if (SWCListUtils.isEmpty(personIdStrList)) {return personSalaryfileMap; }

        Set<Long> personIdSet = new HashSet<>(16);
        for (String idStr : personIdStrList) {
            // Only the person part of each idstr is used, and duplicates collapse in the set.
            String[] split = idStr.split("#");
            String personId = split[0];
            personIdSet.add(Long.parseLong(personId));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);

        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {return personSalaryfileMap; }

        for (DynamicObject personObj : dynamicObjects) {
            long personId = personObj.getLong("id");
            long salaryFileId = personObj.getLong("salaryfile.id");
            // Maps each found person to its salary file id.
            personSalaryfileMap.put(personId, salaryFileId);
        }
        return personSalaryfileMap;
    }

    /**
     * 缓存中获取显示的代算薪资项目数据
     */
    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId, String personPageId,
        boolean isView) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        // This is the page's list as written by updateProrationCachePersonDataMap. Its cover
        // values are refreshed on every read.
        List<Map<String, String>> prorationCoverDataList = (List<Map<String, String>>)appCache.get(cacheKey, List.class);
        // 获取代算特殊处理的值数据
        Map<String, Object> prorationCoverChangeDataMap = getProrationChangeData(personPageId, taskId);

        if (SWCListUtils.isEmpty(prorationCoverDataList)) {
            return new ArrayList<>(0);
        }
        List<String> idStrList =
            prorationCoverDataList.stream().map(single -> single.get("idstr")).collect(Collectors.toList());
        // isView is passed as exportAll. In view mode every stored row of the task is fetched; in
        // edit mode only the cached idstrs are fetched.
        List<Map<String, String>> existCoverDataList = assembleSelectedProrationCoverDataList(taskId, idStrList, isView);
        if (!SWCListUtils.isEmpty(existCoverDataList)) {
            Map<String, Map<String, String>> existDataMap =
                existCoverDataList.stream().collect(Collectors.toMap(key -> key.get("idstr"), Function.identity()));
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Map<String, String> singleMap = existDataMap.get(idstr);
                if (singleMap != null) {
                    // Stored values overwrite the cached ones, and rows without a stored value
                    // lose their covervalue key.
                    dataMap.put("covervalue", singleMap.get("covervalue"));
                } else {
                    dataMap.remove("covervalue");
                }

            }
        } else {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                dataMap.remove("covervalue");
            }
        }

        // Unsaved edits then take priority over stored values. A change of null leaves the stored
        // value in place.
        if (prorationCoverChangeDataMap != null && prorationCoverChangeDataMap.size() > 0) {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Object coverValue = prorationCoverChangeDataMap.get(idstr);
                if (coverValue != null) {
                    dataMap.put("covervalue", coverValue + "");
                }
            }
        }

        // 查看明细的情况下，移除没有代算值的项目
        if (isView) {
            // In view mode, rows without any value are removed from the returned list.
            Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                String value = map.get("covervalue");
                if (SWCStringUtils.isEmpty(value)) {
                    iterator.remove();
                }
            }
        }
        return prorationCoverDataList;
    }

    /**
     * 按人员添加汇总分录行数据，查看时跳过整行为空的人员
     */
    private static void addSumCoverEntryData(Map<String, String> memoChangeData, Map<String, String> rowsIdMap,
        int precision, boolean isView, int pageRows, DynamicObjectCollection entryEntities, int pageIndex,
        Map<String, Map<String, String>> salaryItemMap, Map<String, Map<String, String>> matchPersonDataMap,
        List<Long> personIdList, Map<Long, Map<Long, Object>> itemDataMap, Map<String, List<Integer>> lockCellMap,
        Map<Long, Set<Long>> existProrationCoverDataMap) {
        // 当前页起始行号的前一行
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        // Rows follow personIdList order.
        for (Long personId : personIdList) {
            Map<Long, Object> itemMap = itemDataMap.get(personId);
            // Persons without item data get no row.
            if (itemMap != null && itemMap.size() != 0) {
                boolean isEmpty = checkItemDataEmpty(itemMap);
                // In view mode, persons whose items are all empty are skipped.
                if (isView && isEmpty) {
                    continue;
                }
                // The row index advances only for rows actually added, so skipped persons leave no
                // gaps.
                rowIndex++;
                Set<Long> existItemSet = existProrationCoverDataMap.get(personId);
                DynamicObject singleEntry = entryEntities.addNew();
                Map<String, String> personMap = matchPersonDataMap.get(personId + "");
                String fielNumber = personMap.get("filenumber");
                String name = personMap.get("name");
                String empNumber = personMap.get("empnumber");
                singleEntry.set("idstr", personId + "");
                singleEntry.set("personid", personId);
                singleEntry.set("filenumber", fielNumber);
                singleEntry.set("name", name);
                singleEntry.set("empnumber", empNumber);
                if (!isView && memoChangeData != null) {
                    singleEntry.set("memo", memoChangeData.get(personId + ""));
                }
                // Writes every item cell and records cells with existing proration rows for
                // locking.
                addSumTypeFieldData(rowIndex, singleEntry, salaryItemMap, itemMap, personMap, lockCellMap, precision,
                    existItemSet);
                // The absolute row index maps to the person id string.
                rowsIdMap.put(rowIndex + "", personId + "");
            }
        }
    }

    /**
     * 缓存搜索文本
     */
    public static void cacheSearchText(String searchText, Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        // Stored under the curSearchText key for this task and page, so later page loads filter by
        // it.
        appCache.put(cacheKey, searchText);
    }

    /**
     * 清理缓存的搜索文本
     */
    public static void cleanCacheSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        // Removing the key makes getCacheSearchText return "" again.
        appCache.remove(cacheKey);
    }

    /**
     * 获取缓存的搜索文本
     */
    public static String getCacheSearchText(Long taskId, String pageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return "";
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        // A missing or empty value is returned as "".
        String searchText = appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * 判断本行数据是否都是空
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        // A row counts as empty when every value is empty according to SWCObjectUtils.isEmpty; a
        // map with no entries is empty too.
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!SWCObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Writes each salary item cell of one person's row. Dates are parsed from yyyy-MM-dd text,
     * amounts are scaled to the currency precision, and numbers are scaled to the item's own scale
     * and rounding mode. Any other type, or a null value, is set as it is. Cells whose item has an
     * existing cover row of the other type are recorded for locking.
     */
    private static void addSumTypeFieldData(int rowIndex, DynamicObject singleEntry,
        Map<String, Map<String, String>> itemMap, Map<Long, Object> itemDataMap, Map<String, String> personMap,
        Map<String, List<Integer>> lockCellMap, int precision, Set<Long> existItemSet) {
        // Each item has its own try, so a failing item is only logged and the rest of this row's
        // items are still processed.
        for (Map.Entry<String, Map<String, String>> entry : itemMap.entrySet()) {
            try {
                String itemId = entry.getKey();
                String key = "key_" + itemId;
                String dataType = entry.getValue().get("datatype");
                String scale = entry.getValue().get("scale");
                String dataround = entry.getValue().get("dataround");
                Object value = itemDataMap.get(Long.valueOf(itemId));

                if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType) && value != null) {
                    singleEntry.set(key, SWCDateTimeUtils.parseDate(value.toString(), "yyyy-MM-dd"));
                } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType) && value != null) {
                    // The rounding mode constant 4 is BigDecimal.ROUND_HALF_UP, so 10.005 at
                    // precision 2 becomes 10.01.
                    singleEntry.set(key, new BigDecimal(value.toString()).setScale(precision, 4).toPlainString());
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType) && value != null) {
                    // The item's dataround id selects the rounding mode, and its scale sets the
                    // digits.
                    singleEntry.set(key, new BigDecimal(value.toString())
                        .setScale(Integer.parseInt(scale), getRoundingMode(Long.parseLong(dataround))).toPlainString());
                }

                else {
                    singleEntry.set(key, value);
                }

                // The lock list is keyed by the column key "key_"+item id.
                if (existItemSet != null && existItemSet.contains(Long.valueOf(itemId))) {
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent(key, list -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            } catch (Exception exception) {
                logger.error("date parse error", exception);
            }
        }

    }

    /**
     * Maps a data round id to a rounding mode: 1010 rounds half up, 1020 rounds toward zero
     * (DOWN), and 1030 rounds away from zero (UP). Any other id falls back to half up.
     */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        } // 四舍五入
        if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        } // 舍位截断
        if (dataRoundId == 1030) {
            return RoundingMode.UP;
        } // 进位取整
        // 默认按照四舍五入
        return RoundingMode.HALF_UP;
    }

    /**
     * 获取待操作的人员信息，过滤查询条件
     * 
     * @param cachePersonSimpleDataMap
     * @param searchText
     */
    public static Map<String, Map<String, String>> getMatchSumPersonDataMap(
        Map<String, Map<String, String>> cachePersonSimpleDataMap, String searchText) {
        Map<String, Map<String, String>> matchPersonDataMap = new LinkedHashMap<>(16);
        // An empty search returns a copy of every person in the original order.
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataMap.putAll(cachePersonSimpleDataMap);
            return matchPersonDataMap;
        }

        for (Map.Entry<String, Map<String, String>> entry : cachePersonSimpleDataMap.entrySet()) {
            Map<String, String> valueMap = entry.getValue();
            String name = valueMap.get("name");
            String filenumber = valueMap.get("filenumber");
            String empnumber = valueMap.get("empnumber");
            // Case-sensitive substring match on name, file number or employee number.
            boolean flag =
                (SWCStringUtils.isNotEmpty(name) && name.contains(searchText))
                    || (SWCStringUtils.isNotEmpty(filenumber) && filenumber.contains(searchText))
                    || (SWCStringUtils.isNotEmpty(empnumber) && empnumber.contains(searchText));
            if (flag) {
                matchPersonDataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return matchPersonDataMap;
    }

    /**
     * 代算项目过滤查询条件
     * 
     * @param personDataList
     * @param searchText
     */
    public static List<Map<String, String>> getMatchProrationPersonDataList(List<Map<String, String>> personDataList,
        String searchText) {
        List<Map<String, String>> matchPersonDataList = new ArrayList<>(10);
        // An empty search returns a copy of all rows.
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataList.addAll(personDataList);
            return matchPersonDataList;
        }

        for (Map<String, String> data : personDataList) {
            String name = data.get("name");
            String fileNumber = data.get("filenumber");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            // Also matches on item name, so searching for an item shows its segments for every
            // person.
            boolean filter = (SWCStringUtils.isNotEmpty(name) && name.contains(searchText))
                || (SWCStringUtils.isNotEmpty(fileNumber) && fileNumber.contains(searchText))
                || (SWCStringUtils.isNotEmpty(empNumber) && empNumber.contains(searchText))
                || (SWCStringUtils.isNotEmpty(itemName) && itemName.contains(searchText));
            if (filter) {
                matchPersonDataList.add(data);
            }
        }
        return matchPersonDataList;
    }

    /**
     * 获取人员-薪资项目数据Map
     * 
     * @param waitDeletePersonIdList
     * @param changeData
     * @param personIds
     * @param itemIds
     * @return
     */
    public static Map<Long, Map<Long, Object>> assembleSalaryItemDataMap(List<String> waitDeletePersonIdList,
        Map<String, Map<String, Object>> changeData, List<Long> personIds, List<Long> itemIds) {
        // Stored values, with pending deletions left empty, are loaded first, and unsaved edits
        // are then laid over them.
        Map<Long, Map<Long, Object>> coverResultMap = assembleCoverResultMap(waitDeletePersonIdList, personIds, itemIds);
        return assembleItemDataMap(personIds, changeData, coverResultMap);
    }

    /**
     * 组装导出文件描述信息
     * 
     * @param calTaskId
     */
    public static Map<String, String> assembleExportDescInfo(Long calTaskId) {
        Map<String, String> exportDescInfo = new HashMap<>(16);
        // Reads the task's header fields through HSASCalListHelper.
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        // The payroll date keeps only year and month (yyyyMM).
        exportDescInfo.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));
        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.name"));
        return exportDescInfo;
    }

    /**
     * 当前计算任务的币别精度
     *
     * @param calTaskId
     * @return
     */
    public static Map<String, Object> getTaskCurrencyPrecision(Long calTaskId) {
        Map<String, Object> taskMap = new HashMap<>(2);
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "name,payrollgroupv.currency.amtprecision,payrollgroupv.currency.id";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        // An unknown task gives an empty map, so callers reading "precision" get null.
        if (taskInfo == null) {
            return taskMap;
        }
        // Precision comes from the currency of the task's payroll group version.
        int precision = taskInfo.getInt("payrollgroupv.currency.amtprecision");
        Long currencyId = taskInfo.getLong("payrollgroupv.currency.id");
        taskMap.put("precision", precision);
        taskMap.put("currencyId", currencyId);
        taskMap.put("name", taskInfo.getString("name"));
        return taskMap;
    }

    /**
     * 获取本次操作需要覆盖更新的人员薪资项目数据Map<personid,Map<itemid,value>>
     * 
     * @param personIdList
     * @param changeData
     * @param coverResultMap
     * @return
     */
    public static Map<Long, Map<Long, Object>> assembleItemDataMap(List<Long> personIdList,
        Map<String, Map<String, Object>> changeData, Map<Long, Map<Long, Object>> coverResultMap) {
        Map<Long, Map<Long, Object>> dataMap = new LinkedHashMap<>(16);
        // 需要覆盖到计算结果人员插入初始数据Map
        for (Long personId : personIdList) {
            // Every listed person gets an entry even without stored data.
            dataMap.put(personId, new HashMap<>(16));
        }

        // 原来结果需要保留的插入初始数据Map
        dataMap.putAll(coverResultMap);

        // 将人员薪资数据结果替换
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            // Change keys are "key_"+item id, and substring(4) recovers the id.
            Long personId = Long.valueOf(entry.getKey());
            Map<String, Object> value = entry.getValue();
            // Edits for persons not in personIdList still get an entry, so the result can hold
            // more persons than were asked for.
            Map<Long, Object> coverValueMap = dataMap.getOrDefault(personId, new HashMap<>(16));
            for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                String itemKey = valueEntry.getKey();
                coverValueMap.put(Long.valueOf(itemKey.substring(4)), valueEntry.getValue());
            }
            dataMap.put(personId, coverValueMap);
        }

        return dataMap;
    }

    /**
     * 组装计算结果数据
     *
     * @param waitDeletePersonIdList
     * @param personIds
     * @param itemIds
     * @return
     */
    public static Map<Long, Map<Long, Object>> assembleCoverResultMap(List<String> waitDeletePersonIdList,
        List<Long> personIds, List<Long> itemIds) {
        long st = System.currentTimeMillis();
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        // 需要覆盖到计算结果人员插入初始数据Map
        for (Long personId : personIds) {
            // Every requested person starts with an entry.
            coverResultMap.put(personId, new HashMap<>(16));
        }
        // 初始化单元格数据为空
        initEmptyItemValue(coverResultMap, itemIds);
        logger.info("initEmptyItemValue_cost:{} ms", System.currentTimeMillis() - st);
        st = System.currentTimeMillis();

        // 原来结果需要保留的插入初始数据Map
        List<Long> tempPersonIdList = new ArrayList<>(10);
        tempPersonIdList.addAll(personIds);
        // Persons pending deletion keep all-null items, which read as having no cover value.
        if (CollectionUtils.isNotEmpty(waitDeletePersonIdList)) {
            List<Long> waitDeleteIdList =
                waitDeletePersonIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            tempPersonIdList.removeAll(waitDeleteIdList);
        }

        // When every person is pending deletion, no query is made.
        if (SWCListUtils.isEmpty(tempPersonIdList)) {
            return coverResultMap;
        }

        // 查询符合条件的记录
        QFilter filter = new QFilter("calperson", "in", tempPersonIdList);
        filter.and("salaryitem.id", "in", itemIds);
        String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
        // salaryitem.datatype.id decides which value column getItemCoverValue reads.
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("hsas_calresultcoverdata", fields, new QFilter[] {filter});
        logger.info("querycalresultcoverdata_finish,cost:{} ms", System.currentTimeMillis() - st);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return coverResultMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Stored rows belong to requested persons, so the inner map is already there.
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("calperson"));
            Object value = getItemCoverValue(obj);
            itemMap.put(obj.getLong("salaryitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * 获取人员信息Map<filenumber,人员信息>
     * 
     * @param taskId
     * @param personIdList
     * @param fileNumberList
     * @param resultIdList
     * @return
     */
    public static Map<String, Map<String, String>> getTaskPersonMap(long taskId, List<Long> personIdList,
        List<String> fileNumberList, List<Long> resultIdList) {
        Map<String, Map<String, String>> taskPersonMap = new HashMap<>(16);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // 当权限不存在时，任务将查询到数据，自己创建一个没用的条件保底
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        // An empty file number list loads all persons of the task that the user may access.
        if (!SWCListUtils.isEmpty(fileNumberList)) {
            filterList.add(new QFilter("filenumber", "in", fileNumberList));
        }
        logger.info("importCoverData_getTaskPersonMap_filter:{}", filterList.toString());
        String fields = "id,salaryfile.id,filenumber,name,empnumber,calstatus,taxstatus,calresultid";
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("hsas_calperson", fields, filterList.toArray(new QFilter[filterList.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return taskPersonMap;
        }
        for (DynamicObject object : dynamicObjects) {
            String filenumber = object.getString("filenumber");
            // Keyed by file number. Two persons sharing a file number merge into one map holding
            // the later row's fields.
            Map<String, String> personMap = taskPersonMap.getOrDefault(filenumber, new HashMap<>(16));
            long personId = object.getLong("id");
            long resultId = object.getLong("calresultid");
            personMap.put("id", String.valueOf(personId));
            personMap.put("filenumber", filenumber);
            personMap.put("name", object.getString("name"));
            personMap.put("empnumber", object.getString("empnumber"));
            personMap.put("calstatus", object.getString("calstatus"));
            personMap.put("taxstatus", object.getString("taxstatus"));
            personMap.put("salaryfileid", object.getString("salaryfile.id"));
            taskPersonMap.put(filenumber, personMap);
            // personIdList and resultIdList are output parameters. Result ids of 0 or less are not
            // added.
            personIdList.add(personId);
            if (resultId > 0) {
                resultIdList.add(resultId);
            }
        }
        return taskPersonMap;
    }

    /**
     * 系统回算
     */
    public static void doCalBack(Long calTaskId, List<Long> personIdList) {

        // 校验人员id是否为空
        if (personIdList.size() == 0) {
            // Nothing is locked or recorded for an empty list.
            return;
        }

        // 锁薪酬任务，避免其他操作
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
            CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());

        Long recordId = null;
        // 查询当前计算规则的员工薪资项目条目数
        int salaryItemCount = assembleSalaryItemCount(calTaskId);
        // The record is saved in its own new transaction, independent of any transaction the
        // caller holds; a failure rolls back only this save.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 保存明细记录主表，并获得记录id
            recordId = saveCalRecordData(calTaskId, personIdList.size(), salaryItemCount);
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("saveCalRecordData_error", exception);
        } finally {
            txHandle.close();
        }
        // Without a record there is nothing to cancel, so the task lock is released and the method
        // returns.
        if (recordId == null) {
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // 缓存操作人员ID，用于异步操作获取
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // The key and the region both carry the record id.
        appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), personIdList);
        // The country id is needed for the tax resource release in the finally block.
        DynamicObject calTaskInfo = CalPayRollTaskCalHelper.getCalTaskInfo(calTaskId, "country.id");
        try {
            // The cancel service receives the task, the record, the persons and the marker
            // "resultcover".
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                new Object[] {calTaskId, recordId, personIdList, "resultcover"});
        } catch (Exception e) {
            // A failed call is logged. The finally block still releases the task lock and asks the
            // tax service to release resources under recordId plus "cancelcal".
            logger.error("cancelCal error", e);
            return;
        } finally {
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            // 调用释放功能操作资源
            invokeTaxReleaseOpResource(recordId + "cancelcal", String.valueOf(calTaskInfo.getLong("country.id")));
        }
    }

    /**
     * 查询当前计算规则的员工薪资项目条目数
     * 
     * @param calTaskId
     * @return
     */
    private static int assembleSalaryItemCount(Long calTaskId) {
        // 查询薪酬任务
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        // 查询计算规则
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Adds the history version filter to the rule lookup.
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] {qFilter});
        // The count is the number of rows this query returns.
        return calRuleData.size();
    }

    /**
     * Creates a running calculation record (calstatus "1", optype "2") with the person and item
     * counts, stamped with the current user and time. It then saves a linked calculation request
     * in DOING state and returns the new record id.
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
        // A failed release call is logged and not rethrown.
        try {
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "releaseOpResource",
                    new Object[]{request});
        } catch (Exception e) {
            logger.error("invokeTaxReleaseOpResource error", e);
        }

        // The flag is written even after a failed call, in a region named after the same
        // preValidateKey.
        ISWCAppCache appCache = SWCAppCache.get("SWC_TAX_RELEASE_" + preValidateKey);
        appCache.put("invokeTaxReleaseOpResource", Boolean.TRUE);
    }

    /**
     * Reads the value column that matches the item's data type id: 1010 numvalue, 1020
     * calamountvalue, 1030 textvalue, 1050 datevalue. Any other id gives null.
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
     * Sets every item key to null for every person, so empty cells still exist as keys.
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
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // Without a permission rule, the always-false filter blocks all rows.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The search text is matched with LIKE on file number, name or employee number, combined
        // by OR.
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
        // Flattens all pages into one person -> item changes map. If a person appears on several
        // pages, the first one met in iteration wins.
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

    /**
     * Flattens memo slots the same way, keeping the first memo met for each key.
     */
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
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        // Missing data returns an empty map, never null.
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
        // Missing memos return an empty map.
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
        // Missing proration changes return an empty map.
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    /**
     * Later slots in iteration overwrite earlier ones for the same idstr.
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
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        // Sum entries are person id strings and proration entries are idstrs. An empty list is
        // returned when nothing is cached.
        List<String> personIdList = (List<String>) appCache.get(cacheKey, List.class);

        return personIdList == null ? new ArrayList<>(0) : personIdList;
    }

    public static List<Long> getCurPagePersonIdList(Map<String, Map<String, String>> personSimpleDataMap, int pageSize, int pageIndex) {
        List<Long> personIdList = personSimpleDataMap.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toList());

        // Pages from SWCListUtils.split are numbered from 1. An index with no page returns null,
        // which getPageData treats as empty.
        List<List<Long>> split = SWCListUtils.split(personIdList, pageSize);
        Map<Integer, List<Long>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }

        return personIdMap.get(pageIndex);
    }

    public static List<Map<String, String>> getCurPageProrationCoverDataList(List<Map<String, String>> prorationCoverDataList, int pageSize, int pageIndex) {
        // Pages from SWCListUtils.split are numbered from 1. A page index outside the split
        // returns null.
        List<List<Map<String, String>>> split = SWCListUtils.split(prorationCoverDataList, pageSize);
        Map<Integer, List<Map<String, String>>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }

        return personIdMap.get(pageIndex);
    }

    private static int getProrationResultCoverViewPersonDataMap(List<Map<String, String>> curPageProrationCoverDataList, Long taskId, String personPageId, int pageRows, Integer pageIndex, String searchText) {
        long st = System.currentTimeMillis();
        // Distinct persons with stored proration rows in this task.
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId);
        logger.info("getProrationCoverDataPersonIdList cost:{} ms", System.currentTimeMillis() - st);

        // 校验人员信息
        if (SWCListUtils.isEmpty(personIds)) {
            // An empty total is cached, so loadGridData shows zero rows.
            cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }

        st = System.currentTimeMillis();
        // Narrows to persons the user may access that match the search.
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);
        logger.info("getMatchProrationCalPersonIdList cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // This counts stored proration rows, not persons, and the total is cached for
        // loadGridData.
        int count = helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});
        logger.info("countprorationcoverdata cost:{} ms", System.currentTimeMillis() - st);

        // 缓存已修改的数据条数
        cacheResultCoverDataCount(taskId, personPageId, count);
        st = System.currentTimeMillis();
        // Fewer rows than one page always means page 1.
        if (count < pageRows) {
            pageIndex = 1;
        }
        // pageIndex - 1 and pageRows are passed as the paging arguments, with the most recently
        // modified rows first.
        List<DynamicObject> prorationDataDyObjList = getProrationDataDyObjListByPageSize(validIdList, pageRows, pageIndex);
        logger.info("getProrationDataDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - st);
        // Steps back through empty pages. Reaching 0 resets to page 1 and stops.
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
        // Builds idstr display rows with person fields and stored values.
        List<Map<String, String>> matchPersonDataList = assembleProrationDataList(personDataList, taskId, prorationDataDyObjList);
        curPageProrationCoverDataList.addAll(matchPersonDataList);
        return pageIndex;
    }

    public static int getProrationCoverDataCount(Long taskId, String searchText) {
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId);
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Counts stored rows, not persons, for the matching persons.
        return helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});

    }

    public static int getResultCoverViewPersonDataMap(Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> matchPersonDataMap, Long taskId, String personPageId, int pageSize, int pageIndex, String searchText) {
        List<Long> personIds = getResultCoverDataPersonIdList(taskId);
        if (SWCListUtils.isEmpty(personIds)) {
            cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }
        // The count is of persons, including any later dropped for having only empty values.
        int count = getCalPersonDyObjCount(personIds, taskId, searchText);
        // 缓存已修改的数据条数
        cacheResultCoverDataCount(taskId, personPageId, count);
        if (count < pageSize) {
            pageIndex = 1;
        }
        // Persons on the requested page are loaded in the task's sort order.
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

        // Fills itemDataMap as a side effect. Persons whose items are all empty are left out of
        // the returned map.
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
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }

        List<Long> personIdList = calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // Lock status is recorded but does not filter in view mode.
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
            dataMap.put("locked", taxStatus);
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }

        //2. 组装合计项数据
        // 校验配置是否缓存
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Without cached salary items the persons are returned unfiltered, and itemDataMap stays
        // empty.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }

        List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
        // No deletion filter is applied, so view mode shows stored values as saved.
        Map<Long, Map<Long, Object>> itemDataMapTemp = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        itemDataMap.putAll(itemDataMapTemp);

        // 过滤数据
        return assembleSumItemDataMap(itemDataMap, calPersonSimpleDataMap);
    }

    /**
     * Turns stored proration cover rows into display maps keyed by idstr, in row order. Rows whose
     * person is missing from calPersonSimpleDataMap are dropped, and duplicate idstrs update the
     * same map.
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
     * Keeps only persons with at least one non-empty item value, preserving person order.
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

        // Distinct ids pass through a HashSet, so their order is not defined.
        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());

        return new ArrayList<>(personIdSet);
    }

    public static List<Long> getResultCoverDataPersonIdList(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson", new QFilter[]{new QFilter("caltask", "=", taskId)});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }

        // The sum table links to the task through its caltask field, and ids are distinct.
        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());

        return new ArrayList<>(personIdSet);
    }

    public static List<Map<String, String>> assembleProrationDataList(List<DynamicObject> personDataList, Long taskId, List<DynamicObject> prorationDataList) {
        //1. 预先组装人员数据
        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);

        //2. 组装分摊项数据
        Map<String, Map<String, String>> prorationDataMap = assembleProrationObjDataMap(tempDataMap, prorationDataList);

        // Values come out in the order of the stored rows.
        return prorationDataMap.values().stream().collect(Collectors.toList());
    }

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
        // Without a cache region nothing is loaded.
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, personPageId);
        List dataList = appCache.get(cacheKey, List.class);
        // 缓存中是否有查询过同样的searchText
        String cacheViewSearchText = getCacheViewSearchText(taskId, personPageId);
        // The cached list is reused only when the search text matches the one last used for this
        // page.
        if (dataList != null && SWCStringUtils.equals(searchText, cacheViewSearchText)) {
            return dataList;
        }
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // Persons come from the given ids after the permission and search filters.
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjList(personIdList, taskId, searchText);
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return new ArrayList<>(0);
        }
        List<Long> idList = calPersonDyObjList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        List<DynamicObject> prorationItemDataList = getProrationItemDataList(calRuleHisObj.getLong("id"), idList, false, taskId);
        // View mode keeps only segments that have stored cover values.
        List<Map<String, String>> list = assembleProrationItemCoverDataList(taskId, prorationItemDataList, true);
        // The list and its search text are cached together, so a later call with the same text
        // reuses it.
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
        // A missing count reads as 0.
        Integer count = appCache.get(cacheKey, Integer.class);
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
        String searchText = appCache.get(searchCacheKey, String.class);
        // A missing search text reads as "".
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
        // Written on every view page load.
        appCache.put(cacheKey, count);
    }

    /**
     * 清除结果总数的缓存数据
     *
     * @param taskId
     */
    public static void removeResultCoverDataCountCache(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Removing the key makes the next read return 0.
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
        // fieldSb is an in-out parameter: sort columns are appended to it while the ORDER BY is
        // built.
        StringBuilder orderBySb = new StringBuilder();
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        List<String> sortKeyList = new ArrayList<>(sortColumnMap.values());
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            // Entries with an empty column name are ignored.
            if (SWCStringUtils.isEmpty(column)) {
                continue;
            }
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // The trailing comma is dropped, so "filenumber|asc" alone gives "filenumber asc".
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
        // Stored values are loaded for the whole input list. Persons that did not match the search
        // are ignored by the final filter.
        Map<Long, Map<Long, Object>> itemDataMap = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        return assembleSumItemDataMap(itemDataMap, tempDataMap);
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
        // An empty list gives 0 without querying.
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
        // Returns ids of persons that pass the permission and search filters.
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
        // modifytime is selected along with the fields used for the modifytime ordering.
        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource,modifytime";
        QFilter filter = new QFilter("calperson", "in", personIdList);
        DynamicObject[] prorationDataObjs
                = BusinessDataServiceHelper.load("hsas_proratecoverdata", fields, new QFilter[] {filter},
                "modifytime desc", pageIndex - 1, pageSize);
        if (prorationDataObjs == null || prorationDataObjs.length == 0) {
            return new ArrayList<>(0);
        }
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
        // Same filters as the count, so the page slices match the cached total.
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
     * Loads all matching persons with the permission and search filters applied, in the task's
     * sort order, without paging.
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
            // The whole cached map is logged as JSON on each read.
            logger.info("personSimpleDataMap:{}", SWCJSONUtils.toString(personSimpleDataMap));
        } catch (IOException exception) {
            logger.error("json parse error", exception);
        }
        if (personSimpleDataMap == null) {
            return new HashMap<>(0);
        }
        // Edit mode returns the cached map as it is. View mode filters it.
        if (isView) {
            // 查看汇总数据时缓存数据需要处理
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
            // 获取待删除的核算人员id
            List<String> waitDeleteData = getWaitDeleteData(personPageId, taskId);
            List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
            Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
            // The cover data is looked up for the cached persons.
            List<Long> personIdList = personSimpleDataMap.keySet().stream().map(Long::valueOf)
                .collect(Collectors.toList());
            // Pending deletions are excluded, so deleted persons read as empty and drop out of the
            // view.
            Map<Long, Map<Long, Object>> coverDataMap = assembleCoverResultMap(waitDeleteData, personIdList, itemIds);
            for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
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
            // Only persons with some stored non-empty value remain.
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
        // Later read by getCachePersonSimpleDataMap under the same key.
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
        // Stores the rows that getCacheProrationCoverDataList later reads and enriches.
        appCache.put(cacheKey, personDataList);
    }

    public static int getRowCount(IPageCache pageCache, Long taskId, String personPageId,
                                  String coverType, boolean isView) {
        // 直接从缓存中获取
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, isView);
        // Both cached collections are loaded whichever cover type is active.
        List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(taskId, personPageId, isView);
        String searchText = getCacheSearchText(taskId, personPageId);

        int rowCount;
        if (SWCStringUtils.equals("2", coverType)) {
            // 缓存中无法获取时为0，哪怕有查询条件，也不做进一步筛选
            if (personSimpleDataMap.size() == 0) {
                return 0;
            }
            // A search text narrows the cached persons before counting.
            if (SWCStringUtils.isNotEmpty(searchText)) {
                // 重新匹配缓存数据
                personSimpleDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
            }
            rowCount = personSimpleDataMap.size();
        } else {
            // The proration count is the number of matching segment rows.
            List<Map<String, String>> matchProrationPersonDataList
                    = getMatchProrationPersonDataList(prorationCoverDataList, searchText);
            rowCount = matchProrationPersonDataList.size();
        }

        // The count is also stored in the page cache under "rowCount".
        pageCache.put("rowCount", rowCount + "");
        return rowCount;
    }

    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long calTaskId, String pageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, pageId);
        // Keys are item id strings, and values hold the item attributes that callers read:
        // calblock, datatype, scale, datalength, dataround and itemname.
        return appCache.get(cacheKey, Map.class);
    }

    /**
     * Depth-first search through nested containers. The first control with a matching key wins,
     * and null is returned if none matches.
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
     * Only the top level is searched. -1 means not found.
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
     * Returns 0 to n-1 for the rows, so three rows give {0,1,2}.
     */
    public static int[] getRowIndex(DynamicObjectCollection rows) {
        int[] rowIndexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            rowIndexes[i] = i;
        }
        return rowIndexes;
    }

    /**
     * Maps salary item id to name for the cover-enabled items of the rule version, in entry order.
     */
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        Map<String, Object> salaryItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        // 仅保存允许结果覆盖的薪资项目
        for (DynamicObject item : calRuleItemEntry) {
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
        // Keeps only the given ids that belong to the task's persons the user may access.
        List<QFilter> filterList = new ArrayList<>(10);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 数据权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP");

        QFilter filter = new QFilter("caltask.id", "=", taskId);

        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);

        logger.info("CalResultCoverHelper.getValidPersonIdList_filter:{}", filterList.toString());

        DynamicObjectCollection dynamicObjects =
                helper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));

        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Long> idList = dynamicObjects.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());

        // The caller's list is filtered in place and returned. An empty permitted set returns a
        // new empty list and leaves the input untouched.
        Iterator<Long> iterator = personIdList.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            if (!idList.contains(id)) {
                iterator.remove();
            }
        }
        return personIdList;
    }

    /**
     * Returns the task header fields, including the task number and the payroll group currency
     * number.
     */
    public static Map<String, String> assembleTaskInfo(Long calTaskId) {
        Map<String, String> taskInfoMap = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);

        taskInfoMap.put("taskName", taskInfo.getString("name"));
        taskInfoMap.put("taskNumber", taskInfo.getString("number"));
        taskInfoMap.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        taskInfoMap.put("payrollScene", taskInfo.getString("payrollscene.name"));
        taskInfoMap.put("taskType", taskInfo.getString("tasktype"));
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
        // Only persons the user may access under the fixed permission item are checked.
        DynamicObjectCollection calPersonData = getCalPersonData(personIdList, "2DXPSF5JTISP");
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        // 需要回退的核算人员id
        List<Long> needCalbackPersonIds = new ArrayList<>(10);

        // Only fully or partially calculated persons are rolled back.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode());
        for (DynamicObject person : calPersonData) {
            long personId = person.getLong("id");
            String calStatus = person.getString("calstatus");
            if (caledStatusList.contains(calStatus)) {
                needCalbackPersonIds.add(personId);
            }
        }
        // doCalBack locks the task, records the run and calls the cancel service.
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
        // Returns the calresultid of each found person, in query order.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,calresultid",
                new QFilter[] {new QFilter("id", "in", validPersonIdList)});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("calresultid")).collect(Collectors.toList());
    }
}
