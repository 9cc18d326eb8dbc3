package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Helpers for calculation result cover data: progress and import status checks, diff computation,
 * proration cover record lookup and deletion, entry control building, and grid data loading.
 */
public class CalResultCoverHelper {



    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 更加后台任务id回调进度
     *
     * @param percentage
     * @param taskId
     */
    public static void updateImportFloatingProcess(int percentage, Long taskId) {
        // The background task id is cached per calculation task. Progress is only sent when one
        // was stored, otherwise the call does nothing.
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
        // cacheKey is a format pattern whose %s takes the user id, so progress is kept per user
        // within a task. This returns null when nothing is cached.
        String curCacheKey = String.format(Locale.ROOT, cacheKey, userId);
        Map<String, Integer> progressMap = (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
        return progressMap;
    }

    /**
     * 检查是否存在计算中的任务
     *
     * @param taskId
     * @return
     */
    public static boolean checkHasDoingTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask", "=", taskId);
        // Status "1" marks a calculation still in progress; any such record for the task counts.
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
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"cache_swc_result_progress_%s", taskId));
        long userId = RequestContext.get().getCurrUserId();
        // Both the result cover and the proration cover imports of the current user are checked.
        // Either one still running blocks.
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

    private static boolean checkImporting(ISWCAppCache appCache, String curCacheKey) {
        Map<String, Integer> progressMap;
        progressMap = (Map<String, Integer>) appCache.get(curCacheKey, Map.class);
        if (progressMap != null) {
            // The import counts as running while the total differs from success plus fail. All
            // three counts must be present, because a missing one throws when unboxed.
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
        Map<String, Map<String, Object>> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<Long, Map<Long, Object>> entry : newItemDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, Object> newItemMap = entry.getValue();
            // Persons missing from the existing data are skipped entirely, so the result only
            // holds persons present in both maps.
            if (!itemDataMap.containsKey(personId)) {
                continue;
            }
            Map<Long, Object> existItemMap = itemDataMap.get(personId);
            for (Map.Entry<Long, Object> dataEntry : newItemMap.entrySet()) {
                Long itemId = dataEntry.getKey();
                String itemIdStr = "key_" + itemId;
                Object newValue = dataEntry.getValue();
                Object existValue = existItemMap.get(itemId);
                // A pair is skipped when the values are equal or both empty, so replacing an empty
                // value with null, or null with empty, is never reported as a change.
                boolean check = SWCObjectUtils.equals(newValue, existValue) || (SWCObjectUtils.isEmpty(newValue) && SWCObjectUtils.isEmpty(existValue));
                if (check) {
                    continue;
                }
                // Numeric values are compared after rounding both sides half-up to the task
                // precision. With precision 2, 10.004 against 10.00 counts as unchanged, while
                // 10.005 rounds to 10.01 and is reported. A new zero is also reported when there
                // was no value before.
                if (newValue instanceof BigDecimal) {
                    BigDecimal nvalue = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    BigDecimal evalue = existValue == null ? BigDecimal.ZERO : new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    boolean flag = nvalue.compareTo(evalue) != 0 || (nvalue.compareTo(BigDecimal.ZERO) == 0 && existValue == null);
                    if (flag) {
                        // The result maps the person id as a string to "key_" plus the item id,
                        // holding the new value. Only persons with at least one changed item get
                        // an entry.
                        Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                        dataMap.put(itemIdStr, newValue);
                    }
                } else {
                    // Non-numeric values that differ are always reported, with no rounding or type
                    // conversion.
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
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        QFilter filter = getProrationQFilterByIdstrList(idList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            // The key is person#item#start#end with both dates as yyyy-MM-dd. It must be built
            // exactly like the caller's idstr, or the contains check below never matches.
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // The query filter is a person-by-item cross product that ignores dates, so records
            // are kept only when their full key is in the requested list.
            if (idList.contains(idSb.toString())) {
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
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        // Only the person ids are filtered here, so every proration record of these persons is
        // returned, for all items and periods.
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
            // Each idstr needs at least two '#'-separated parts, and non-empty parts must be
            // numeric or parsing throws. An empty person or item part is left out of the filter.
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        // Persons and items are filtered independently, so any requested person combined with any
        // requested item matches, across all dates. Callers narrow the result by the full key
        // afterwards.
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
        Map<String, Object> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<String, Object> entry : newItemDataMap.entrySet()) {
            String idstr = entry.getKey();
            Object newValue = entry.getValue();
            Object existValue = oldCoverDataMap.get(idstr);
            // Identical references, including both null, are skipped. If only one side is null,
            // the new value is recorded even when it is null.
            if (newValue == existValue) {
                continue;
            }
            if (newValue != null && existValue != null) {
                // Both values must parse as BigDecimal from their string form, and they are
                // compared after half-up rounding to the given precision.
                BigDecimal nvalue = new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                BigDecimal evalue = new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                if (nvalue.compareTo(evalue) != 0) {
                    changeDataMap.put(idstr, newValue);
                }
                continue;
            }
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
        DynamicObject[] calPersonData = getCalPersonData(personIdList,taskId,false,permItemId);
        List<DynamicObject> validCalPersonList = checkValidCalPersonList(taskId,taxCalEnable,calPersonData);
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return validIdStrList;
        }


        // For type "2" the ids of the valid person records are returned. Otherwise the original
        // idstrs of valid persons are returned, so the caller gets back its own format.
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
        // Here type "2" means plain ids and any other type is split on '#'. The set collapses
        // repeated persons, since several items can share one person.
        if (SWCStringUtils.equals("2", coverType)) {
            idSet = idList.stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
        } else {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                idSet.add(Long.parseLong(split[0]));
            }
        }
        DynamicObject[] calPersonData = getCalPersonData(new ArrayList(idSet), taskId, false, "2DXPSF5JTISP");
        // Only persons whose status is partially or fully calculated are collected.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (DynamicObject obj : calPersonData) {
            String calstatus = obj.getString("calstatus");
            if (caledStatusList.contains(calstatus)) {
                caledIdList.add(obj.getLong("id"));
            }
        }

        // The result always has the single key "0", even when the list is empty.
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
        QFilter filter = getProrationQFilterByIdstrList(idList);
        // Matching records are queried first and then deleted by record id. This way only exact
        // key matches are removed, not everything the coarse person-by-item filter covers.
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id,startdate,enddate", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }
        List<Long> dataIdList = new ArrayList<>(10);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
        }
        filter = new QFilter("id", "in", dataIdList);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    public static void deleteSumCoverDataByIds(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // This removes all sum cover data of these persons; each id must be a numeric string.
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
        List<EntryParamContainer> params = createEntryBuildParam(precision, entityMetadata, salaryItemMap, coverType, isView);
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setShowSeq(true);
        entryAp.setShowGridConfig(true);
        entryAp.setSplitPage(true);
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
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // The task map must hold "precision", and its string form must parse as an int.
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
        // Rows are cleared first so the entry holds only the page being loaded.
        entryEntities.clear();
        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");

        Map<String, Object> taskCurrencyPrecision = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        int precision = Integer.parseInt(taskCurrencyPrecision.get("precision") + "");

        String searchText = getCacheSearchText(taskId,personPageId);
        // The page index actually loaded is returned, and it is used for the start row and the
        // cache instead of the requested index.
        int newPageIndex = getPageData(clientViewProxy, precision, searchText, isView, pageRows, entryEntities, pageIndex, taskId, personPageId, coverType);
        int rowCount;
        if (isView) {
            // View mode counts the cached result cover data, while edit mode counts through the
            // page cache and cover type.
            rowCount = getCacheResultCoverDataCount(taskId, personPageId);
        } else {
            rowCount = getRowCount(pageCache,taskId, personPageId, coverType, isView);
        }
        logger.info("rowCount:{}",rowCount);
        // For example, page 3 with 50 rows per page starts at row 100.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        pageCache.put("currentPageIndex", newPageIndex + "");
        dataEntity.getDataEntityState().setEntryRowCount(entryKey, rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey, startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRows);
    }
}
