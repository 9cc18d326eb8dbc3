package kd.swc.hsas.business.cal.helper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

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
        List<Map<String, String>> prorationCoverDataList = (List<Map<String, String>>)appCache.get(cacheKey, List.class);
        // 获取代算特殊处理的值数据
        Map<String, Object> prorationCoverChangeDataMap = getProrationChangeData(personPageId, taskId);

        if (SWCListUtils.isEmpty(prorationCoverDataList)) {
            return new ArrayList<>(0);
        }
        List<String> idStrList =
            prorationCoverDataList.stream().map(single -> single.get("idstr")).collect(Collectors.toList());
        List<Map<String, String>> existCoverDataList = assembleSelectedProrationCoverDataList(taskId, idStrList, isView);
        if (!SWCListUtils.isEmpty(existCoverDataList)) {
            Map<String, Map<String, String>> existDataMap =
                existCoverDataList.stream().collect(Collectors.toMap(key -> key.get("idstr"), Function.identity()));
            // Entries of the cached list are changed in place, so a stale covervalue left from an
            // earlier read is cleared when no stored value exists.
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Map<String, String> singleMap = existDataMap.get(idstr);
                if (singleMap != null) {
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

        // Applied after the stored values, so a pending change for the same idstr always wins over
        // what was saved.
        if (prorationCoverChangeDataMap != null && prorationCoverChangeDataMap.size() > 0) {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Object coverValue = prorationCoverChangeDataMap.get(idstr);
                if (coverValue != null) {
                    // The value is stored as text; a null change value leaves the entry untouched.
                    dataMap.put("covervalue", coverValue + "");
                }
            }
        }

        // 查看明细的情况下，移除没有代算值的项目
        if (isView) {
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
        for (Long personId : personIdList) {
            Map<Long, Object> itemMap = itemDataMap.get(personId);
            // Persons with no item data get no row at all, in either mode.
            if (itemMap != null && itemMap.size() != 0) {
                boolean isEmpty = checkItemDataEmpty(itemMap);
                // The index is only advanced for rows actually added, so skipping an empty person
                // in view mode leaves no gap in row numbers.
                if (isView && isEmpty) {
                    continue;
                }
                rowIndex++;
                Set<Long> existItemSet = existProrationCoverDataMap.get(personId);
                DynamicObject singleEntry = entryEntities.addNew();
                // Every person with item data must have an entry here, because its fields are read
                // without a null check.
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
                addSumTypeFieldData(rowIndex, singleEntry, salaryItemMap, itemMap, personMap, lockCellMap, precision,
                    existItemSet);
                // Maps the grid row index back to the person, as text on both sides.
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
        // Same region and key pattern as the reader below, so the text is kept per task and per
        // page.
        appCache.put(cacheKey, searchText);
    }

    /**
     * 清理缓存的搜索文本
     */
    public static void cleanCacheSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    /**
     * 获取缓存的搜索文本
     */
    public static String getCacheSearchText(Long taskId, String pageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Returns an empty string rather than null, both when the region is absent and when
        // nothing is stored.
        if (appCache == null) {
            return "";
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = (String)appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * 判断本行数据是否都是空
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            // One non-empty value is enough to count the row as not empty.
            if (!SWCObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    private static void addSumTypeFieldData(int rowIndex, DynamicObject singleEntry,
        Map<String, Map<String, String>> itemMap, Map<Long, Object> itemDataMap, Map<String, String> personMap,
        Map<String, List<Integer>> lockCellMap, int precision, Set<Long> existItemSet) {
        // A single try covers the whole loop, so the first failing item ends processing of the
        // rest of this row's items and the error is only logged.
        try {
            for (Map.Entry<String, Map<String, String>> entry : itemMap.entrySet()) {
                String itemId = entry.getKey();
                String key = "key_" + itemId;
                String dataType = entry.getValue().get("datatype");
                String scale = entry.getValue().get("scale");
                String dataround = entry.getValue().get("dataround");
                Object value = itemDataMap.get(Long.valueOf(itemId));

                if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType) && value != null) {
                    singleEntry.set(key, SWCDateTimeUtils.parseDate(value.toString(), "yyyy-MM-dd"));
                } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType) && value != null) {
                    // The int 4 is BigDecimal.ROUND_HALF_UP; with precision 2, 12.345 becomes
                    // "12.35". toPlainString avoids exponent notation.
                    singleEntry.set(key, new BigDecimal(value.toString()).setScale(precision, 4).toPlainString());
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType) && value != null) {
                    // Numeric items need both scale and dataround present and parseable. With
                    // scale 1 and HALF_UP, 2.45 becomes "2.5".
                    singleEntry.set(key, new BigDecimal(value.toString())
                        .setScale(Integer.parseInt(scale), getRoundingMode(Long.parseLong(dataround))).toPlainString());
                }

                else {
                    // Null values and any other data type are stored as they are.
                    singleEntry.set(key, value);
                }

                // Cells for items that already have stored data are recorded by row index under
                // the field key, one list per item.
                if (existItemSet != null && existItemSet.contains(Long.valueOf(itemId))) {
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent(key, list -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            }
        } catch (Exception exception) {
            logger.error("date parse error", exception);
        }

    }

    /**
     * Example at scale 0: 2.4 gives 2 with HALF_UP, 2 with DOWN and 3 with UP; -2.5 gives -3, -2
     * and -3.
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
        // An empty search returns a copy of every person, in the source map's order.
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataMap.putAll(cachePersonSimpleDataMap);
            return matchPersonDataMap;
        }

        for (Map.Entry<String, Map<String, String>> entry : cachePersonSimpleDataMap.entrySet()) {
            Map<String, String> valueMap = entry.getValue();
            String name = valueMap.get("name");
            String filenumber = valueMap.get("filenumber");
            String empnumber = valueMap.get("empnumber");
            // Plain case-sensitive substring match on name, file number or employee number.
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
        // An empty search returns a new list with all entries, so callers may change it without
        // touching the input.
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataList.addAll(personDataList);
            return matchPersonDataList;
        }

        for (Map<String, String> data : personDataList) {
            String name = data.get("name");
            String fileNumber = data.get("filenumber");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            // Like the person filter, but the item name is also searched.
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
        Map<Long, Map<Long, Object>> coverResultMap = assembleCoverResultMap(waitDeletePersonIdList, personIds, itemIds);
        Map<Long, Map<Long, Object>> itemDataMap = assembleItemDataMap(personIds, changeData, coverResultMap);
        return itemDataMap;
    }

    /**
     * 组装导出文件描述信息
     * 
     * @param calTaskId
     */
    public static Map<String, String> assembleExportDescInfo(Long calTaskId) {
        Map<String, String> exportDescInfo = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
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
        // Callers get an empty map when the task is missing and must check for the keys.
        if (taskInfo == null) {
            return taskMap;
        }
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
        // Order matters: empty maps first, then loaded results replace them, then changes are laid
        // over them.
        Map<Long, Map<Long, Object>> dataMap = new LinkedHashMap<>(16);
        // 需要覆盖到计算结果人员插入初始数据Map
        for (Long personId : personIdList) {
            dataMap.put(personId, new HashMap<>(16));
        }

        // 原来结果需要保留的插入初始数据Map
        dataMap.putAll(coverResultMap);

        // 将人员薪资数据结果替换
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            Long personId = Long.valueOf(entry.getKey());
            Map<String, Object> value = entry.getValue();
            // A person only present in changeData gets a new map and is appended at the end of the
            // ordered result.
            Map<Long, Object> coverValueMap = dataMap.getOrDefault(personId, new HashMap<>(16));
            for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                String itemKey = valueEntry.getKey();
                // Item keys carry the four-character "key_" prefix; "key_1001" gives item id 1001.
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
            coverResultMap.put(personId, new HashMap<>(16));
        }
        // 初始化单元格数据为空
        initEmptyItemValue(coverResultMap, itemIds);
        logger.info("initEmptyItemValue_cost:{} ms", System.currentTimeMillis() - st);
        st = System.currentTimeMillis();

        // 原来结果需要保留的插入初始数据Map
        List<Long> tempPersonIdList = new ArrayList<>(10);
        tempPersonIdList.addAll(personIds);
        if (CollectionUtils.isNotEmpty(waitDeletePersonIdList)) {
            List<Long> waitDeleteIdList =
                waitDeletePersonIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            // Persons marked for deletion are left out of the query, so they keep only the initial
            // empty values.
            tempPersonIdList.removeAll(waitDeleteIdList);
        }

        if (SWCListUtils.isEmpty(tempPersonIdList)) {
            return coverResultMap;
        }

        // 查询符合条件的记录
        QFilter filter = new QFilter("calperson", "in", tempPersonIdList);
        filter.and("salaryitem.id", "in", itemIds);
        String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("hsas_calresultcoverdata", fields, new QFilter[] {filter});
        logger.info("querycalresultcoverdata_finish,cost:{} ms", System.currentTimeMillis() - st);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return coverResultMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Never null, because the query only asks for persons that were given an entry above.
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
            // Keyed by file number: a later row with the same file number overwrites the earlier
            // fields, but every id is still added to personIdList.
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
            // personIdList and resultIdList are filled as output and must be mutable.
            personIdList.add(personId);
            // Only positive result ids are collected.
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
            return;
        }

        // 锁薪酬任务，避免其他操作
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
            CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());

        Long recordId = null;
        // 查询当前计算规则的员工薪资项目条目数
        int salaryItemCount = assembleSalaryItemCount(calTaskId);
        // The record is saved in its own new transaction, so it commits or rolls back apart from
        // the caller's transaction.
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
        // 缓存操作人员ID，用于异步操作获取
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), personIdList);
        DynamicObject calTaskInfo = CalPayRollTaskCalHelper.getCalTaskInfo(calTaskId, "country.id");
        try {
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                new Object[] {calTaskId, recordId, personIdList, "resultcover"});
        } catch (Exception e) {
            logger.error("cancelCal error", e);
            // The finally block below still runs on this return, so the lock and the tax resource
            // are released whether cancelCal succeeds or fails.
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
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] {qFilter});
        // The count is the number of rows returned for the current version of the rule.
        return calRuleData.size();
    }
}
