/*
 * Fills salary calculation result rows with per-person item values and computes column totals,
 * both for a list view and for a paged export. Person rows from hsas_calperson are mapped to their
 * result ids, results in hsas_caltable are queried with four entry collections (salary, fetch,
 * business and support items), and accumulator rows from hsas_accdetails are matched by person id.
 * Values land under a column key made from the template's unique code with underscores removed and
 * lower-cased, so SL_1001 becomes sl1001. The two summary methods split the task's persons into
 * pages, total each page on a thread pool under keys of code plus page number, and merge the pages
 * once a latch reaches zero; the page size, page count and loaded id array they use are held in
 * instance fields.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.SWCFieldType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 核算结果列表取值服务类，导出使用
 */
public class SalaryDetailResultListService {
    /**
     * 日志
     */
    public final Log log = LogFactory.getLog(SalaryDetailResultListService.class);

    /**
     * Default batch size passed to the multithreaded query service when a caller passes 0 as its
     * batch size, as getCalResultItemData and queryExportData do.
     */
    private final int bitchSize = 1000;

    /**
     * 每次分页查询时，数据条数
     */
    private int totalDataBitchSize;

    /**
     * 全局人员表查询结果
     */
    private DynamicObject[] calPersonIdArray;

    /**
     * Number of person pages in the current summary run. It is set together with
     * totalDataBitchSize and calPersonIdArray before the page tasks are submitted, and those tasks
     * read it to find which page is the last one.
     */
    private int totalPageCount;


    /**
     * 根据人员id获取核算工资项、数据录入项代码列取值
     *
     * @param calResultDatas 工资核算结果数据
     * @param calResultTplMap 核算工资项、数据录入项模板
     * @param calTaskId 薪酬核算任务id	
     * @param currencyKey 币别列标识
     * @param showCurrency 是否显示符号
     */
    public void getCalResultItemData(DynamicObjectCollection calResultDatas,
        Map<String, Map<String, Object>> calResultTplMap, Long calTaskId, String currencyKey,
        Boolean showCurrency) {


        // Writes result values into the given person rows in place. Every row first gets a
        // currency object, then rows with a calculation result get their salary, fetch, business
        // and support item cells, and finally accumulator cells when the template has AC_ codes. A
        // row with no matching result keeps only its currency object. calResultTplMap is keyed by
        // unique code and each entry needs a dataType.
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);

        // The task's payroll group currency is copied onto every row and also passed to the
        // salary, business and accumulator builders.
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        List<Long> calPersonList = new ArrayList<>(calResultDatas.size());
        log.info("getCalResultItemData showCurrency is:" + showCurrency);
        // 人员表信息
        for (DynamicObject dataObj : calResultDatas) {
            calPersonList.add(dataObj.getLong("id"));
            // Currency is set before any result lookup, so rows still get it when the method
            // returns early because no results exist.
            buildCurrencyVal(dataObj, calCurrency, currencyKey, showCurrency);
        }

        // Keys are calculation result ids and values are person ids, so a result row found below
        // can be traced back to its person row.
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonList);

        if (calResultIdMap == null || calResultIdMap.size() == 0) {
            return;
        }

        // 构造人员表map
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calResultDatas.size());
        // Only rows with a nonzero id are indexed; a later row with the same id replaces an
        // earlier one in this map.
        for (DynamicObject dataObj : calResultDatas) {
            long calPersonId = dataObj.getLong("id");
            if (calPersonId != 0) {
                calPersonMap.put(calPersonId, dataObj);
            }
        }

        // 数据结果
        DynamicObject[] itemDataArray = getSalaryDetailResultDatas(calResultIdMap, 0);

        // Passing 0 as batch size makes the query use the 1000-row default; an interrupted query
        // yields an empty array, which skips this whole block.
        if (itemDataArray != null && itemDataArray.length > 0) {
            for (DynamicObject calData : itemDataArray) {
                Long calResultId = calData.getLong("id");
                Long calPersonId = calResultIdMap.get(calResultId);
                if (calPersonId != null) {
                    DynamicObject calPersonObj = calPersonMap.get(calPersonId);
                    // A result whose person has no row in this batch, including persons with id 0
                    // that were never indexed, is skipped.
                    if (SWCObjectUtils.isEmpty(calPersonObj)) {
                        continue;
                    }
                    // Each builder writes only codes present in the template, so an item that is
                    // not configured as a column is ignored.
                    DynamicObjectCollection ftEntryColl =
                        calData.getDynamicObjectCollection("hsas_calbcentry");
                    int ftSize = ftEntryColl.size();
                    if (ftSize > 0) {
                        buildFTData(ftEntryColl, calResultTplMap, calPersonObj);
                    }

                    // 薪资项目结果
                    DynamicObjectCollection slEntryColl =
                        calData.getDynamicObjectCollection("hsas_caltableentry");
                    int entrySize = slEntryColl.size();
                    if (entrySize > 0) {
                        buildSLData(slEntryColl, calResultTplMap, calPersonObj, calCurrency);
                    }

                    DynamicObjectCollection bsEntryColl =
                        calData.getDynamicObjectCollection("hsas_calbsentry");
                    int bsSize = bsEntryColl.size();
                    if (bsSize > 0) {
                        buildBSData(bsEntryColl, calResultTplMap, calPersonObj, calCurrency);
                    }

                    DynamicObjectCollection spEntryColl =
                        calData.getDynamicObjectCollection("hsas_calspentry");
                    int spSize = spEntryColl.size();
                    if (spSize > 0) {
                        buildSPData(spEntryColl, calResultTplMap, calPersonObj);
                    }
                }
            }
        }

        // 累加器数据
        DynamicObject[] accSummaryColl = null;
        // Accumulator values are kept in hsas_accdetails rather than in the calculation results,
        // so they are fetched separately and only when some template key starts with AC_.
        if (isExitAccItem(calResultTplMap)) {
            // 校验是否存在累加器项目
            Map<Long, Map<String, Object>> calMap = new HashMap<>(calResultTplMap.size());
            // Re-keys the template by item id because accumulator rows carry the accumulator id,
            // not its unique code. An id that arrives as Integer is widened to Long; any other id
            // type leaves the key at 0, so several such entries overwrite each other under 0.
            for (Map<String, Object> dataMap : calResultTplMap.values()) {
                Object idObj = dataMap.get("id");
                Long id = 0L;
                if (idObj instanceof Long) {
                    id = (Long)idObj;
                } else if (idObj instanceof Integer) {
                    id = Long.parseLong(String.valueOf(idObj));
                }

                if (id == null) {
                    continue;
                }
                calMap.put(id, dataMap);
            }
            QFilter accFilter = new QFilter("caltask", "=",calTaskId);
            // The filter covers every accumulator row of the task, not just these persons; rows of
            // persons outside calPersonMap are dropped in the loop below.
            accSummaryColl = getAccProrationRowsData(new QFilter[]{accFilter}, 0);

            // Returning here ends the method; any step added after this block would be skipped
            // whenever the task has no accumulator rows.
            if (accSummaryColl == null || accSummaryColl.length <= 0) {
                return ;
            }
            for (DynamicObject calData : accSummaryColl) {
                Long calPersonId = calData.getLong("calpersonid");
                // Rows with a null or 0 person id cannot be matched to a person row and are
                // skipped.
                if (calPersonId == null || calPersonId == 0L) {
                    continue;
                }
                DynamicObject calPersonObj = calPersonMap.get(calPersonId);
                if (SWCObjectUtils.isEmpty(calPersonObj)) {
                    continue;
                }
                buildAccData(calData, calMap, calPersonObj, calCurrency);
            }
        }
    }

    /**
     * 判断是否需要获取合计行
     */
    public boolean isNeedShowTotal(Map<String, Map<String, Object>> calResultTplMap) {
        // Returns true as soon as one template entry whose key starts with SL_, SI_, BC_ or AC_
        // has the amount show type; keys with any other prefix never trigger a total. Example: a
        // template holding BS_01 as amount and SL_02 as text gives false, because BS_01 is skipped
        // by prefix and SL_02 is not an amount.
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String fieldId = entry.getKey();
            if (!fieldId.startsWith("SL_") && !fieldId.startsWith("SI_")
                && !fieldId.startsWith("BC_") && !fieldId.startsWith("AC_")) {
                continue;
            }

            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String)itemInfo.get("dataType");
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算累加器合计值 最新逻辑
     */
    public void addAccItemNewTotal(DynamicObject[] accSummaryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, BigDecimal> acTotalMap,
        int currentPage) {
        // Adds this page's accumulator totals into acTotalMap under keys of unique code,
        // underscore and page number, for example AC_05_3 for page 3. Each amount accumulator is
        // first reset to zero for this page, so calling it again for the same page replaces rather
        // than doubles that page's total. The value added per row is currentvalue plus initvalue.
        Map<Long, Map<String, Object>> accInfoMap = new HashMap<>(16);
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            if (!uniqueCode.startsWith("AC_")) {
                continue;
            }
            Map<String, Object> accItem = entry.getValue();
            // The cast expects the template id as Long here; entries with a null or 0 id are left
            // out of the lookup and get no total.
            Long accId = (Long)accItem.get("id");
            if (accId == null || accId == 0L) {
                continue;
            }
            accInfoMap.put(accId, accItem);
            String dataType = (String)accItem.get("dataType");
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                // Only amount accumulators are seeded; a num accumulator has no key, which is why
                // rows for it are filtered out again below by data type.
                acTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }
        for (DynamicObject dataObj : accSummaryColl) {
            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0L) {
                continue;
            }
            // The accumulator id links the row to its template entry; rows for accumulators not in
            // the template are skipped.
            Long accItemId = dataObj.getLong("accresult.acc.id");
            Map<String, Object> accItemInfo = accInfoMap.get(accItemId);
            if (accItemInfo == null || accItemInfo.size() == 0) {
                continue;
            }

            String dataType = (String)accItemInfo.get("dataType");
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
                BigDecimal initVal = dataObj.getBigDecimal("initvalue");
                // Example: currentvalue 300 and initvalue 1200 add 1500 to the running page total.
                BigDecimal totalVal = currentVal.add(initVal);
                String uniqueCode = (String)accItemInfo.get("uniquecode");
                if (SWCStringUtils.isEmpty(uniqueCode)) {
                    continue;
                }
                // The key is rebuilt from the entry's uniquecode field rather than from the
                // template key used when seeding, so the lookup relies on the two being equal.
                BigDecimal cacheVal = acTotalMap.get(uniqueCode + '_' + currentPage);
                cacheVal = cacheVal.add(totalVal);
                acTotalMap.put(uniqueCode + '_' + currentPage, cacheVal);
            }
        }
    }

    /**
     * 将累加器合计值添加到合计map中
     */
    public void addAccItemTotalToMap(Map<String, Object> totalMap, String fieldId,
        Map<String, Object> itemInfo, DynamicObject[] accSummaryColl,
        Map<String, Map<String, Object>> calResultTplMap, List<Map<String, Object>> dataList,
        Boolean isShowCurrency, DynamicObject currencyObj) {
        // Sums one accumulator column over the persons in dataList, the current export page, and
        // writes the sum under the column key, plus the currency sign under column key with _sign
        // when signs are shown. Non-amount items return without writing. Each accumulator row is
        // matched to a person by a linear scan of dataList, so the cost grows with rows times page
        // size.
        String dataType = (String)itemInfo.get("dataType");
        if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            return;
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 计算
        for (DynamicObject dataObj : accSummaryColl) {
            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0L) {
                continue;
            }
            Map<String, Object> calPersonObj = getCalPersonDynamicFromList(calPersonId, dataList);
            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }
            Long accItemId = dataObj.getLong("accresult.acc.id");
            // Only rows whose accumulator id equals this column's template id count; a template
            // entry without an id adds nothing, leaving the total at 0.
            Long id = (Long)itemInfo.get("id");
            if (id == null || accItemId.longValue() != id.longValue()) {
                continue;
            }
            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            BigDecimal totalVal = currentVal.add(initVal);
            totalAmount = totalAmount.add(totalVal);
        }

        // Example: field AC_01 becomes column key ac01 and, with signs shown, ac01_sign.
        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey, totalAmount);
    }

    /**
     * 将业务项目金额合计累加上去
     */
    public void addBusinessItemTotalToMap(Map<String, Object> totalMap, String fieldId,
        Map<String, Object> itemInfo, DynamicObject[] itemDataArray, Boolean isShowCurrency,
        DynamicObject currencyObj) {
        // Sums one business item column over all result rows of the page, taking per result only
        // the value of the row with the highest bsprorationindex for that code. Non-amount items
        // return without writing, so they get no total cell.
        String dataType = (String)itemInfo.get("dataType");
        if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {

            return;
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection bsEntryColl =
                dataObj.getDynamicObjectCollection("hsas_calbsentry");
            if (bsEntryColl == null || bsEntryColl.size() == 0) {
                continue;
            }

            // lastProrationIndex and lastValue are reset per result, so the
            // replace-on-higher-index logic works within one person's rows only.
            Integer lastProrationIndex = null;
            BigDecimal lastValue = null;
            for (DynamicObject calData : bsEntryColl) {
                String uniqueCode = calData.getString("bizitem.uniquecode");
                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }

                // 变动情况取分段序号最大的一条
                int prorationIndex = calData.getInt("bsprorationindex");
                if (lastProrationIndex != null && lastProrationIndex > prorationIndex) {
                    continue;
                }
                lastProrationIndex = prorationIndex;
                // When a higher-index row arrives, the value added for the previous row is taken
                // back out first. Example: index 0 holds 100 and index 1 holds 120; the total goes
                // +100, then -100 and +120, ending with 120 for this person. A row with a lower
                // index than one already seen is skipped.
                if (lastValue != null) {
                    totalAmount = totalAmount.subtract(lastValue);
                }
                BigDecimal itemValue = calData.getBigDecimal("bscalamountvalue");
                if (itemValue != null) {
                    totalAmount = totalAmount.add(itemValue);
                    lastValue = itemValue;
                }
            }
        }

        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey, totalAmount);
    }

    /**
     * 按核算结果查询数据累加薪资项目、业务项目当前页合计值
     */
    public void addSlAndBsTotal(Map<String, Map<String, Object>> calResultTplMap,
        Map<Long, String> itemIdAndUniquecodeMap, Map<String, BigDecimal> slTotalMap,
        Map<String, BigDecimal> bsTotalMap, Map<String, BigDecimal> acTotalMap,
        Map<Long, Map<Long, Object>> slItemDataMap, Map<Long, Map<Long, Object>> bsItemDataMap,
        int currentPage) {
        // Totals one page from item-id maps already fetched by CalResultQueryHelper rather than
        // from result entries. Each inner map is item id to amount; the outer key is not read. SL_
        // and SI_ amounts go to slTotalMap and BS_ amounts to bsTotalMap, each keyed by unique
        // code, underscore and page number; acTotalMap is not touched here.
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String)itemInfo.get("dataType");
            if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                continue;
            }
            // Every amount column of a matching prefix is seeded with zero for this page, so a
            // column with no data still yields a total of 0 later.
            if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                slTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            } else if (uniqueCode.startsWith("BS_")) {
                bsTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }

        if (slItemDataMap != null && slItemDataMap.size() > 0) {
            for (Entry<Long, Map<Long, Object>> entry : slItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    BigDecimal amountVal = (BigDecimal)amountMap.getValue();
                    // The item id is translated back to its unique code; ids missing from the
                    // template map are ignored.
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }
                    // Example on page 2: amounts 100 and 250 for the item coded SL_01 leave
                    // SL_01_2 at 350.
                    BigDecimal totalVal = slTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }
                    slTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }

        // Same accumulation for business items into bsTotalMap; no proration index is checked here
        // because the maps carry only item id and amount.
        if (bsItemDataMap != null && bsItemDataMap.size() > 0) {
            for (Entry<Long, Map<Long, Object>> entry : bsItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    BigDecimal amountVal = (BigDecimal)amountMap.getValue();
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }
                    BigDecimal totalVal = bsTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }
                    bsTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }
    }

    /**
     * 按明细数据累加薪资项目、业务项目当前页合计值
     */
    public void addItemTotal(Map<String, Map<String, Object>> calResultTplMap,
        Map<String, BigDecimal> slTotalMap, Map<String, BigDecimal> bsTotalMap,
        Map<String, BigDecimal> acTotalMap, DynamicObject[] itemDataArray, int currentPage) {
        // Totals one page from full result rows: salary items use only rows with slprorationindex
        // 0, business items only the highest-index row per code. Keys follow the code, underscore,
        // page pattern, so pages running in parallel write disjoint keys of the shared maps.
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String)itemInfo.get("dataType");
            if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                continue;
            }
            // Seeding with zero keeps a column that has no rows on this page present among the
            // page totals.
            if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                slTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            } else if (uniqueCode.startsWith("BS_")) {
                bsTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }

        for (DynamicObject dataObj : itemDataArray) {
            // 薪资项目结果
            DynamicObjectCollection slEntryColl =
                dataObj.getDynamicObjectCollection("hsas_caltableentry");
            if (slEntryColl != null && slEntryColl.size() > 0) {
                for (DynamicObject calData : slEntryColl) {
                    // Rows with a nonzero proration index are skipped so each salary item counts
                    // once per person, from its index-0 row.
                    int prorationIndex = calData.getInt("slprorationindex");
                    if (prorationIndex != 0) {
                        continue;
                    }
                    String uniqueCode = calData.getString("salaryitem.uniquecode");
                    // Codes not in the template, or with an empty entry, contribute nothing.
                    Map<String, Object> itemInfo = calResultTplMap.get(uniqueCode);
                    if (itemInfo == null || itemInfo.size() == 0) {
                        continue;
                    }
                    String dataType = (String)itemInfo.get("dataType");
                    if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                        BigDecimal totalVal = slTotalMap.get(uniqueCode + '_' + currentPage);
                        if (totalVal == null) {
                            totalVal = BigDecimal.ZERO;
                        }
                        BigDecimal itemValue = calData.getBigDecimal("calamountvalue");
                        if (itemValue != null) {
                            totalVal = totalVal.add(itemValue);
                        }
                        slTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                    }
                }
            }

            // 业务项目结果
            DynamicObjectCollection bsEntryColl =
                dataObj.getDynamicObjectCollection("hsas_calbsentry");
            if (bsEntryColl != null && bsEntryColl.size() > 0) {
                // Per item only the row with the highest proration index counts, as in
                // addBusinessItemTotalToMap and the list cells.
                Map<String, DynamicObject> lastBsRowMap = new HashMap<>(bsEntryColl.size());
                for (DynamicObject calData : bsEntryColl) {
                    // With <= a later row of equal index replaces an earlier one, so ties go to
                    // the last row in collection order.
                    DynamicObject lastRow = lastBsRowMap.get(calData.getString("bizitem.uniquecode"));
                    if (lastRow == null || lastRow.getInt("bsprorationindex") <= calData.getInt("bsprorationindex")) {
                        lastBsRowMap.put(calData.getString("bizitem.uniquecode"), calData);
                    }
                }
                for (DynamicObject calData : lastBsRowMap.values()) {
                    String uniqueCode = calData.getString("bizitem.uniquecode");
                    Map<String, Object> itemInfo = calResultTplMap.get(uniqueCode);
                    if (itemInfo == null || itemInfo.size() == 0) {
                        continue;
                    }
                    String dataType = (String)itemInfo.get("dataType");
                    if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                        BigDecimal totalVal = bsTotalMap.get(uniqueCode + '_' + currentPage);
                        if (totalVal == null) {
                            totalVal = BigDecimal.ZERO;
                        }
                        BigDecimal itemValue = calData.getBigDecimal("bscalamountvalue");
                        if (itemValue != null) {
                            totalVal = totalVal.add(itemValue);
                        }
                        bsTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                    }
                }
            }
        }
    }

    /**
     * 将薪资项目合计累加上去
     *
     * @param totalMap 合计项map
     * @param fieldId 分页代码标识
     * @param itemInfo 项目配置信息
     * @param itemDataArray 结果数据
     * @param isShowCurrency 是否 显示货币符号
     * @param currencyObj 本位币
     */
    public void addSalaryItemTotalToMap(Map<String, Object> totalMap, String fieldId,
        Map<String, Object> itemInfo, DynamicObject[] itemDataArray, Boolean isShowCurrency,
        DynamicObject currencyObj) {
        // Export total for one SL_ or SI_ column: sums calamountvalue of index-0 rows with the
        // matching code over the page's results and writes it under the column key, plus the sign
        // key when signs are shown. Non-amount columns return without writing, so they get no
        // total cell.
        String dataType = (String)itemInfo.get("dataType");
        if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {

            return;
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection slEntryColl =
                dataObj.getDynamicObjectCollection("hsas_caltableentry");
            if (slEntryColl == null || slEntryColl.size() == 0) {
                continue;
            }
            for (DynamicObject calData : slEntryColl) {
                // Only index-0 rows count, as in buildSLDataToMap, so the total agrees with the
                // exported cells.
                int prorationIndex = calData.getInt("slprorationindex");
                if (prorationIndex != 0) {
                    continue;
                }

                String uniqueCode = calData.getString("salaryitem.uniquecode");
                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }
                BigDecimal itemValue = calData.getBigDecimal("calamountvalue");

                if (itemValue!= null) {
                    totalAmount = totalAmount.add(itemValue);
                }
            }
        }

        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey, totalAmount);
    }

    /**
     * 构造非核算结果 累加器数据
     */
    private void buildAccData(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
        DynamicObject calPersonObj, DynamicObject calCurrency) {
        // Writes currentvalue plus initvalue into the person row for amount and num accumulators;
        // other data types are ignored. A row whose accumulator is not in calMap, or whose
        // template entry has no uniquecode, is skipped.
        Long accItemId = dataObj.getLong("accresult.acc.id");
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");

        BigDecimal initVal = dataObj.getBigDecimal("initvalue");

        BigDecimal totalVal = currentVal.add(initVal);

        // Any zero, such as 0.00, is replaced by BigDecimal.ZERO so the cell carries scale 0.
        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }

        Map<String, Object> accTplMap = calMap.get(accItemId);

        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }

        String uniqueCode = (String)accTplMap.get("uniquecode");
        if (SWCStringUtils.isEmpty(uniqueCode)) {
            return;
        }

        String columnKey = uniqueCode.replace("_", "").toLowerCase();

        String dataType = (String)accTplMap.get("dataType");

        if (SWCStringUtils.equals(dataType, "amount")
            || SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalVal(calPersonObj, columnKey, totalVal);
        }
    }

    /**
     * Builds a new object of the currency's type holding number, amtprecision and, when
     * showCurrency is true, the sign, and stores it in the row under currencyKey, so the row gets
     * its own object rather than the task currency itself. The name property receives the
     * currency's sign value.
     */
    private void buildCurrencyVal(DynamicObject calPersonObj, DynamicObject currencyObj,
        String currencyKey, Boolean showCurrency) {
        String currencyNum = currencyObj.getString("number");
        DynamicObject newObj = new DynamicObject(currencyObj.getDynamicObjectType());

        log.info("start to buildCurrencyVal!!");

        if (showCurrency != null && showCurrency) {
            String currencySign = currencyObj.getString("sign");

            log.info("currencySign val is :" + currencySign);
            newObj.set("sign", currencySign);
        }

        // 新增小数点位
        String amtprecision = currencyObj.getString("amtprecision");
        newObj.set("number", currencyNum);
        newObj.set("name", currencyObj.getString("sign"));
        newObj.set("amtprecision", amtprecision);
        calPersonObj.set(currencyKey, newObj);
    }

    /**
     * 构造非核算结果 累加器数据 导出使用
     */
    private void buildAccDataToMap(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
        Map<String, Object> calPersonObj, Boolean isShowCurrency, DynamicObject currencyObj) {
        // Export variant of buildAccData: values become plain strings through
        // setBigDecimalPlainString, and amount accumulators also get the currency sign under
        // column key with _sign when signs are shown and the sign is not empty. Unlike the other
        // export builders, an empty sign is not written.
        Long accItemId = dataObj.getLong("accresult.acc.id");
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");

        BigDecimal initVal = dataObj.getBigDecimal("initvalue");
        BigDecimal totalVal = currentVal.add(initVal);
        // Normalizing zero means a sum of 0.00 is exported as 0.
        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }
        Map<String, Object> accTplMap = calMap.get(accItemId);
        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }
        String uniqueCode = (String)accTplMap.get("uniquecode");
        String dataType = (String)accTplMap.get("dataType");
        if (SWCStringUtils.equals(dataType, "amount")) {
            if (isShowCurrency) {
                String currencySign = currencyObj.getString("sign");
                if (SWCStringUtils.isNotEmpty(currencySign)) {
                    calPersonObj.put(uniqueCode.replace("_", "").toLowerCase() + "_sign",
                        currencySign);
                }
            }
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        } else if (SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        }
    }

    /**
     * 根据指定条件获取累加器的数据行集合
     *
     * @param filters 过滤条件
     *
     * @param totalDataBitchSize 每批查询条数
     * @return 累加器数据集
     */
    private DynamicObject[] getAccProrationRowsData(QFilter[] filters, int totalDataBitchSize) {
        // Queries hsas_accdetails through the multithreaded query service with the given filters,
        // passing 1000 as batch size when 0 is given. An interrupt restores the thread's interrupt
        // flag and returns an empty array, as does a null result, so callers never receive null
        // from this method.
        String field = queryAccFields();
        log.info("step2-->accdataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_accdetails", field,
                filters, null, totalDataBitchSize == 0 ? this.bitchSize : totalDataBitchSize);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        stopwatch.stop();
        log.info("累加器列表查询时长:" + stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }
        long ed = System.currentTimeMillis();
        log.info("step2-->accdataquery-end");
        log.info("query time:" + (ed - st));
        return coll;
    }

    /**
     * Fixed select list for accumulator rows; the methods here read only initvalue, currentvalue,
     * calpersonid and accresult.acc.id from it.
     */
    private String queryAccFields() {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "currency.id,currency.number,currency.name,currency.amtprecision,initvalue,currentvalue,calpersonid,accresult.acc.id");
        return sb.toString();
    }

    /**
     * 判断配置总 是否存在累加器项目
     */
    private boolean isExitAccItem(Map<String, Map<String, Object>> calResultTplInfo) {
        // True if any template key starts with AC_; the check is case-sensitive.
        for (String key : calResultTplInfo.keySet()) {
            if (key.startsWith("AC_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构造支持项目数据
     */
    @SuppressWarnings("hiding")
    private void buildSPData(DynamicObjectCollection spEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj) {

        // Copies support item values into the row for text, num and date types; codes outside the
        // template and other data types are ignored. A null number leaves the cell unchanged
        // because setBigDecimalVal returns early on null.
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)spMap.get("dataType");

            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.set(columnKey, dateVal);
            }
        }
    }

    /**
     * 构造支持项目数据到map中 导出使用
     */
    @SuppressWarnings("hiding")
    private void buildSPDataToMap(DynamicObjectCollection spEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj) {
        // Export variant of buildSPData: numbers are written as plain strings and a null number as
        // an empty string, while text and dates are stored as read.
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)spMap.get("dataType");

            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.put(columnKey, dateVal);
            }
        }
    }

    /**
     * 构造业务项目金额  历次变动需要查询最新一条
     */
    @SuppressWarnings("hiding")
    private void buildBSData(DynamicObjectCollection bsEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj,
        DynamicObject calCurrency) {
        // Writes business item values into the row, keeping per code the row with the highest
        // bsprorationindex. A row is written whenever its index is not below the highest seen so
        // far, so with rows in ascending order each later row overwrites the cell, and with rows
        // in descending order the first is written and the rest skipped. Either way the cell ends
        // with the highest-index value.
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)bsMap.get("dataType");

            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");

                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.set(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                // Amount cells take bscalamountvalue; a null leaves the cell as it was.
                Object itemValue = dataObj.getBigDecimal("bscalamountvalue");
                setBigDecimalVal(calPersonObj, columnKey, itemValue);
            }
        }
    }

    /**
     * 构造业务项目金额 数据到map中 导出使用
     */
    @SuppressWarnings("hiding")
    private void buildBSDataToMap(DynamicObjectCollection bsEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj,
        Boolean isShowCurrency, DynamicObject currencyObj) {
        // Export variant of buildBSData with the same highest-proration-index rule; amounts are
        // written as plain strings, with the currency sign under column key with _sign when signs
        // are shown.
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {

                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();

            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)bsMap.get("dataType");

            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.put(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                if (isShowCurrency) {
                    String currencySign = currencyObj.getString("sign");
                    calPersonObj.put(columnKey + "_sign", currencySign);
                }
                // setBigDecimalPlainString turns a null amount into an empty string and any zero
                // into 0.
                Object itemValue = null;
                itemValue = dataObj.getBigDecimal("bscalamountvalue");
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            }
        }
    }

    /**
     * 构造薪资项目金额
     */
    @SuppressWarnings("hiding")
    private void buildSLData(DynamicObjectCollection slEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj,
        DynamicObject calCurrency) {
        // Writes salary item values into the row from rows with slprorationindex 0 only; the value
        // field is chosen by the template's data type.
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)slMap.get("dataType");

            if (itemType.equals("text")) {
                // SWCFieldType.TEXT.name().toLowerCase() plus value yields textvalue, which is
                // also listed in queryFields; the num and date branches build numvalue and
                // datevalue the same way.
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            } else if (itemType.equals("num")) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                // A stored zero is ambiguous, so the isnull flag tells a real 0 from a missing
                // value. A missing value becomes null, which setBigDecimalVal skips, so the cell
                // is not written; a real 0 is stored as BigDecimal.ZERO.
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    // 值为0时根据isnull判断是否为空值
                    if (dataObj.getBoolean("isnull")) {
                        // 空值直接置为空
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }
                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals("amount")) {
                // Amounts read calamountvalue and follow the same isnull rule as numbers.
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    // 值为0时根据isnull判断是否为空值
                    if (dataObj.getBoolean("isnull")) {
                        // 空值直接置为空
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }

                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals("date")) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            }

        }
    }

    /**
     * 构造薪资项目金额到Map中 导出使用
     */
    @SuppressWarnings({"hiding", "unused"})
    private void buildSLDataToMap(DynamicObjectCollection slEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj,
        Boolean isShowCurrency, DynamicObject currencyObj) {
        // Export variant of buildSLData with the same index-0 filter and isnull rule; numbers and
        // amounts are written as strings through setBigDecimalPlainString.
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)slMap.get("dataType");
            if (itemType.equals("text")) {
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            } else if (itemType.equals("num")) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    // 值为0时根据isnull判断是否为空值
                    if (dataObj.getBoolean("isnull")) {
                        // 空值直接置为空
                        itemValue = null;
                    } else {
                        // Integer 0 rather than BigDecimal takes the toString branch of
                        // setBigDecimalPlainString, giving 0; a missing value gives an empty
                        // string.
                        itemValue = 0;
                    }
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            } else if (itemType.equals("amount")) {
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    // 值为0时根据isnull判断是否为空值
                    if (dataObj.getBoolean("isnull")) {
                        // 空值直接置为空
                        itemValue = null;
                    } else {
                        itemValue = 0;
                    }
                }
                // The sign key is written for every amount column when signs are shown, even when
                // the value itself is empty.
                if (isShowCurrency) {
                    String currencySign = currencyObj.getString("sign");
                    calPersonObj.put(columKey + "_sign", currencySign);
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);

            } else if (itemType.equals("date")) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            }
        }
    }

    /**
     * 构造FetchItem数据
     */
    @SuppressWarnings("hiding")
    private void buildFTData(DynamicObjectCollection ftEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj) {
        // Writes fetch item values from the bc-prefixed fields, keeping per code the row with the
        // highest ftprorationindex under the same overwrite rule as buildBSData. Fetch items have
        // no amount branch, so amount-typed fetch columns are left unset.
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());
        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {

                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);

            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);

            String columKey = uniqueCode.replace("_", "").toLowerCase();

            String itemType = (String)ftMap.get("dataType");

            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonObj.set(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bcnumvalue");

                // A null number is not written, leaving any earlier value in the cell.
                if (numVal != null) {
                    calPersonObj.set(columKey, numVal);
                }
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonObj.set(columKey, dateVal);
            }
        }
    }

    /**
     * 构造FetchItem数据 到Map中 导出使用
     */
    @SuppressWarnings("hiding")
    private void buildFTDataToMap(DynamicObjectCollection ftEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonMap) {
        // Export variant of buildFTData; a null number is stored as the BigDecimal ZERO object,
        // while other numbers are stored as plain strings.
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());
        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            String itemType = (String)ftMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonMap.put(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bcnumvalue");
                calPersonMap.put(columKey, numVal == null ? BigDecimal.ZERO : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonMap.put(columKey, dateVal);
            }
        }
    }

    /**
     * Sets a numeric cell on the row: null is ignored so the existing cell stays, a BigDecimal is
     * stored as is, and any other object is converted through its string form, so Integer 5
     * becomes BigDecimal 5.
     */
    @SuppressWarnings("rawtypes")
    private void setBigDecimalVal(DynamicObject calPersonObj, String columKey, Object itemValue) {
        if (itemValue == null) {
            return;
        }
        if (itemValue instanceof BigDecimal) {
            calPersonObj.set(columKey, itemValue);
        } else {
            calPersonObj.set(columKey, new BigDecimal(itemValue.toString()));
        }
    }

    /**
     * Finds the export row map whose id equals calPersonId by scanning dataList in order; returns
     * null when calPersonId is null or no row matches. Every row must carry a Long id.
     */
    private Map<String, Object> getCalPersonDynamicFromList(Long calPersonId,
        List<Map<String, Object>> dataList) {
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long)dataMap.get("id");
            if (calPersonId == null || id.longValue() != calPersonId.longValue()) {
                continue;
            }
            return dataMap;
        }
        return null;
    }

    /**
     * 获取薪酬核算结果数据
     *
     * @param calResultIdMap 核算结果id集合
     * @param totalDataBitchSize 每批查询条数
     * @return 核算结果集
     */
    private DynamicObject[] getSalaryDetailResultDatas(Map<Long, Long> calResultIdMap,
        int totalDataBitchSize) {
        // 核算任务详情id集合
        List<Long> calTableIdList = new ArrayList<>(calResultIdMap.size());

        // Queries hsas_caltable for the result ids that are the keys of calResultIdMap, with the
        // fields from queryFields, through the multithreaded query service. A batch size of 0
        // falls back to 1000. An interrupt and a null result both produce an empty array, so the
        // returned array is never null.
        for (Entry<Long, Long> entry : calResultIdMap.entrySet()) {
            calTableIdList.add(entry.getKey());
        }

        QFilter filter = new QFilter("id", "in", calTableIdList);

        // 组装查询字段
        String field = queryFields();

        log.info("step2-->dataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable",
                field, new QFilter[] {filter}, null, totalDataBitchSize == 0 ? this.bitchSize : totalDataBitchSize);

            log.info("page query count:" + (totalDataBitchSize == 0 ? this.bitchSize : totalDataBitchSize));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        stopwatch.stop();
        log.info("核算列表查询时长:" + stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }
        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:" + (ed - st));
        return coll;
    }

    /**
     * 组装查询字段
     */
    private String queryFields() {
        // Select list for result rows; the four groups cover the salary item, fetch item, business
        // item and support item fields read by the build methods and the total methods.
        StringBuilder sb = new StringBuilder();

        sb.append("salaryitem.uniquecode,textvalue,numvalue,isnull,calamountvalue,datevalue,slprorationindex,");
        sb.append(
            "bcproratetype,bctextvalue,bcnumvalue,bcdatevalue,fetchitem.uniquecode,ftprorationindex,");
        sb.append(
            "bizitem.uniquecode,bsproratetype,bstextvalue,bsnumvalue,bsdatevalue,bscalamountvalue,bsoriamountvalue,bsoricurrency.number,bsoricurrency.name,bsprorationindex,");
        sb.append(
            "supportitem.uniquecode,spproratetype,sptextvalue,spnumvalue,spdatevalue,spamountvalue");
        return sb.toString();
    }

    /**
     * 获取核算结果和人员id对应集合
     *
     * @param calPersonList 人员id集合
     * @return 核算结果id、人员id 对应集合
     */
    private Map<Long, Long> getCalResultIdList(List<Long> calPersonList) {
        // 根据人员id获取薪酬核算结果id，一对一操作
        Map<Long, Long> calResultMap = new HashMap<>(calPersonList.size());
        // Maps each person's calresultid to the person id by querying hsas_calperson with an in
        // filter over the given ids. Persons with an empty or 0 result id are left out, and an
        // empty query result gives an empty map, never null. If two persons shared a result id,
        // the later row would replace the earlier.
        SWCDataServiceHelper calPersonHelper =
            new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonList);

        DynamicObject[] calResultIdArray =
            calPersonHelper.query("id,calresultid", new QFilter[] {filter});

        if (calResultIdArray == null || calResultIdArray.length == 0) {
            return calResultMap;

        }
        for (DynamicObject dynamicObject : calResultIdArray) {
            Long calResultId = dynamicObject.getLong("calresultid");

            if (SWCObjectUtils.isEmpty(calResultId) || calResultId == 0) {
                continue;
            }
            calResultMap.put(calResultId, dynamicObject.getLong("id"));
        }

        return calResultMap;
    }

    /***
     * 获取导出数据
     *
     * @param filters 过滤条件
     * @param gridItemInfo 配置模板信息
     * @param calTaskId 薪酬核算任务id
     * @param calPersonInfo 核算表格查询项集合
     * @param isShowCurrency 是否显示货币
     * @param currencyObj 本位币object
     * @param currentPage 当前页数
     * @param pageSize 页码大小
     * @param totalValMap 合计和值集合
     * @param orderStr 排序字符串
     * @return 数据集合
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, Long calTaskId,
        Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
        int currentPage, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // Public entry point that passes its arguments unchanged to queryExportData and returns
        // its rows.
        List<Map<String, Object>> exportData =

            queryExportData(filters, gridItemInfo, calTaskId, calPersonInfo, isShowCurrency,
                currencyObj, currentPage, pageSize, totalValMap, orderStr);
        return exportData;
    }

    /**
     * 获取导出数据查询
     */
    @SuppressWarnings("hiding")
    private List<Map<String, Object>> queryExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, Long calTaskId,
        Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
        int currentPage, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // Builds one page of export rows as ordered maps keyed by field id: person fields from
        // hsas_calperson, desensitized through getPrivacyValue, then result item values, then
        // accumulator values, and finally adds this page's totals into totalValMap. currentPage
        // and pageSize are handed to BusinessDataServiceHelper.load, so the data layer selects the
        // page.
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

        String fields = helper.buildCalPersonSql(calPersonInfo);

        // Without a caller-supplied order the rows are sorted by filenumber ascending.
        String orderBy = "filenumber asc";
        if (SWCStringUtils.isNotEmpty(orderStr)) {
            orderBy = orderStr;
        }
        log.info("calresult export data order is:" + orderBy);
        // 查询人员表数据
        DynamicObject[] coll = BusinessDataServiceHelper
            .load("hsas_calperson", fields, filters, orderBy, currentPage,
                pageSize);

        List<Long> calPersonIdList = new ArrayList<>(10);

        int size = coll.length;
        // 预先创建MainEntityType表地址map，提升循环脱敏字段的效率
        Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = coll[i];
            // LinkedHashMap keeps insertion order: id first, then the fixed columns, then the
            // remaining calPersonInfo fields, then item and accumulator values.
            Map<String, Object> valueMap = new LinkedHashMap<>(16);
            // 人员表id
            Long id = dataObj.getLong("id");
            valueMap.put("id", id);

            calPersonIdList.add(id);

            // 获取人员固定基础列
            Map<String, String> fixCloum = helper.getFixedCloum();

            // 基础信息存入到map中
            for (Entry<String, String> entry : fixCloum.entrySet()) {
                String field = entry.getKey();
                Object dataVal = dataObj.get(field);
                // 获取脱敏后的值
                Object desensitizeValue = getPrivacyValue(dataVal, field, mainEntityTypeMap, dataObj);
                valueMap.put(field, desensitizeValue);
            }

            long salaryFileVid = dataObj.getLong("salaryfilev.id");
            // 其他动态字段信息写入到map中
            for (Entry<String, String> entry : calPersonInfo.entrySet()) {
                String field = entry.getKey();
                Object dataVal;

                // 进行过滤，减少循环开销
                if (fixCloum.containsKey(field)) {
                    continue;
                }
                // 获取对应的值
                dataVal = dataObj.get(field);
                // BigDecimal person fields are formatted with one or two decimals by
                // DecimalFormat: 12.3 stays 12.3, 5 becomes 5.0 and 12.346 becomes 12.35. These
                // values are not passed through getPrivacyValue.
                if (dataVal instanceof BigDecimal) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0#");
                    String strVal = decimalFormat.format(dataVal);
                    valueMap.put(field, new BigDecimal(strVal));
                } else {
                    String decodeKey = field;
                    if (SWCStringUtils.equals("salaryfilev.adminorg.name", field)){
                        // 薪资档案版本不存在时，按人员表上的字段标识取脱敏规则
                        if (salaryFileVid == 0) {
                            decodeKey = "adminorg.name";
                            dataVal = dataObj.get("adminorg.name");
                        }
                    } else if (SWCStringUtils.equals("salaryfilev.empgroup.name", field)) {
                        if (salaryFileVid == 0){
                            decodeKey = "empgroup.name";
                            // As for the admin org, the value is read from the person table's own
                            // field.
                            dataVal = dataObj.get("empgroup.name");
                        }
                    }
                    // 获取脱敏后的值
                    Object desensitizeValue = getPrivacyValue(dataVal, decodeKey, mainEntityTypeMap, dataObj);
                    valueMap.put(field, desensitizeValue);
                }
            }
            dataList.add(valueMap);
        }

        // 获取核算表id、明细表id map集合
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonIdList);

        // With no results the rows carry only person fields, and nothing is added to totalValMap
        // for this page.
        if (calResultIdMap == null || calResultIdMap.size() == 0) {
            return dataList;
        }

        // 构造人员表map
        Map<Long, Map<String, Object>> dataListMap = new HashMap<>(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long)dataMap.get("id");
            if (id != null) {
                dataListMap.put(id, dataMap);
            }
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] itemDataArray = getSalaryDetailResultDatas(calResultIdMap, 0);
        long endTime = System.currentTimeMillis();

        // Each result must expose all four entry collections, even if empty, since their sizes are
        // read without null checks.
        if (itemDataArray != null && itemDataArray.length != 0) {
            startTime = System.currentTimeMillis();
            for (DynamicObject calData : itemDataArray) {
                Long calResultId = calData.getLong("id");
                Long calPersonId = calResultIdMap.get(calResultId);
                if (SWCObjectUtils.isEmpty(calPersonId)) {
                    continue;
                }
                Map<String, Object> calPersonMap = dataListMap.get(calPersonId);
                if (calPersonMap == null || calPersonMap.size() == 0) {
                    continue;
                }
                // Builders run in the order fetch, salary, business, support, each writing only
                // codes present in gridItemInfo.
                DynamicObjectCollection ftEntryColl =
                    calData.getDynamicObjectCollection("hsas_calbcentry");
                int ftSize = ftEntryColl.size();
                if (ftSize > 0) {
                    buildFTDataToMap(ftEntryColl, gridItemInfo, calPersonMap);
                }

                // 薪资项目结果
                DynamicObjectCollection slEntryColl =
                    calData.getDynamicObjectCollection("hsas_caltableentry");
                int entrySize = slEntryColl.size();
                if (entrySize > 0) {
                    buildSLDataToMap(slEntryColl, gridItemInfo, calPersonMap, isShowCurrency,
                        currencyObj);
                }

                // 业务项目结果
                DynamicObjectCollection bsEntryColl =
                    calData.getDynamicObjectCollection("hsas_calbsentry");
                int bsSize = bsEntryColl.size();
                if (bsSize > 0) {
                    buildBSDataToMap(bsEntryColl, gridItemInfo, calPersonMap, isShowCurrency,
                        currencyObj);
                }

                // 支持项目
                DynamicObjectCollection spEntryColl =
                    calData.getDynamicObjectCollection("hsas_calspentry");
                int spSize = spEntryColl.size();
                if (spSize > 0) {

                    // 支持项目
                    buildSPDataToMap(spEntryColl, gridItemInfo, calPersonMap);
                }
            }
            endTime = System.currentTimeMillis();
        }

        // 累加器数据
        DynamicObject[] accSummaryColl = null;
        if (isExitAccItem(gridItemInfo)) {
            // 校验是否存在累加器项目
            Map<Long, Map<String, Object>> calMap = new HashMap<>(gridItemInfo.size());
            for (Map<String, Object> dataMap : gridItemInfo.values()) {
                Object idObj = dataMap.get("id");
                Long id = 0L;
                if (idObj instanceof Long) {
                    id = (Long)idObj;
                } else if (idObj instanceof Integer) {
                    id = Long.parseLong(String.valueOf(idObj));
                }

                if (id == null) {
                    continue;
                }
                calMap.put(id, dataMap);
            }
            // Accumulator rows are queried for the whole task, not just this page; rows of persons
            // not on this page are dropped by the dataListMap lookup below, and the same task-wide
            // array is filtered by dataList again when totals are built.
            QFilter accFilter = new QFilter("caltask", "=",calTaskId);
            startTime = System.currentTimeMillis();
            accSummaryColl = getAccProrationRowsData(new QFilter[]{accFilter}, 0);
            endTime = System.currentTimeMillis();

            if (accSummaryColl != null && accSummaryColl.length != 0) {
                startTime = System.currentTimeMillis();
                for (DynamicObject calData : accSummaryColl) {
                    Long calPersonId = calData.getLong("calpersonid");
                    if (calPersonId == null || calPersonId == 0L) {
                        continue;
                    }
                    Map<String, Object> calPersonObj = dataListMap.get(calPersonId);
                    if (calPersonObj == null || calPersonObj.size() == 0) {
                        continue;
                    }
                    buildAccDataToMap(calData, calMap, calPersonObj, isShowCurrency, currencyObj);
                }
                endTime = System.currentTimeMillis();
            }
        }


        // itemDataArray or accSummaryColl may be empty or null here; addExportTotalRows then skips
        // the matching columns.
        addExportTotalRows(dataList, itemDataArray, accSummaryColl, gridItemInfo, isShowCurrency,
            currencyObj, totalValMap);
        return dataList;
    }

    /**
     * Computes this page's totals per template column, dispatching by prefix SL_ or SI_, BS_ and
     * AC_; other prefixes get no total. The page totals are then added into totalValMap, which the
     * caller keeps across pages, so a column of 300 on page 1 and 200 on page 2 ends at 500. The
     * method is synchronized on this service, so merges by parallel callers on one instance do not
     * interleave.
     */
    private synchronized void addExportTotalRows(List<Map<String, Object>> dataList,
        DynamicObject[] itemDataArray, DynamicObject[] accSummaryColl,
        Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency,
        DynamicObject currencyObj, Map<String, Object> totalValMap) {
        // totalMap holds only this page's values and is merged into totalValMap at the end.
        Map<String, Object> totalMap = new HashMap<>(16);
        for (Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
            String fieldId = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            if (fieldId.startsWith("SL_") || fieldId.startsWith("SI_")) {
                if (itemDataArray != null && itemDataArray.length > 0) {
                    addSalaryItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency,
                        currencyObj);
                }
            } else if (fieldId.startsWith("BS_")) {
                if (itemDataArray == null || itemDataArray.length <= 0) {
                    continue;
                }
                addBusinessItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency,
                    currencyObj);
            } else if (fieldId.startsWith("AC_")) {
                if (accSummaryColl == null || accSummaryColl.length <= 0) {
                    continue;
                }
                addAccItemTotalToMap(totalMap, fieldId, itemInfo, accSummaryColl, gridItemInfo,
                    dataList, isShowCurrency, currencyObj);
            }
        }

        for (Map.Entry<String, Object> entry : totalMap.entrySet()) {
            String key = entry.getKey();
            // Sign keys are not summed; each page overwrites them with the currency sign.
            if (key.endsWith("_sign")) {
                String currencySign = currencyObj.getString("sign");
                totalValMap.put(key, currencySign);
                continue;
            }
            BigDecimal value = (BigDecimal)entry.getValue();
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            // A key first seen on this page starts from zero in totalValMap.
            BigDecimal totalVal = (BigDecimal)totalValMap.get(key);
            if (totalVal == null) {
                totalVal = BigDecimal.ZERO;
            }
            totalVal = totalVal.add(value);
            totalValMap.put(key, totalVal);
        }

    }

    /**
     * Returns the value unchanged unless SalaryFileExportConstants.PRIVACY_MAP has an entry for
     * the field. The entry is split on dots into an entity id and a property key; the entity type
     * is loaded once per entity into mainEntityTypeMap, and the privacy center returns the value
     * desensitized for the current language and the EXPORT scene.
     */
    private Object getPrivacyValue(Object dataVal, String field,
        Map<String, MainEntityType> mainEntityTypeMap, DynamicObject dataObj) {
        Object desensitizeValue = dataVal;
        String privacyInfo = SalaryFileExportConstants.PRIVACY_MAP.get(field);
        if (SWCStringUtils.isNotEmpty(privacyInfo)) {
            // Only the first two dot-separated parts are used, so the entry must hold at least two
            // parts.
            String[] privacyInfoArr = privacyInfo.split("\\.");
            String entityId = privacyInfoArr[0];
            String key = privacyInfoArr[1];
            // 根据实体标识从entityTypeMap中获取，如果存在就不用拼接加载，如果不存在才从元数据中获取
            MainEntityType mainEntityType = mainEntityTypeMap.get(entityId);
            if (mainEntityType == null) {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                mainEntityTypeMap.put(entityId, mainEntityType);
            }

            IDataEntityProperty property = mainEntityType.findProperty(key);
            desensitizeValue =
                PrivacyCenterServiceHelper.getDesensitizeValue(property,
                    Lang.get().toString(), "EXPORT", dataObj,
                    desensitizeValue);
        }
        return desensitizeValue;
    }

    /**
     * object转string
     *
     * @param itemValue 要转string 值
     * @param valueMap 值容器
     * @param uniqueCode 标识
     */
    public void setBigDecimalPlainString(Object itemValue, Map<String, Object> valueMap,
        String uniqueCode) {
        // Writes the value under the column key made from uniqueCode, for example SL_01 to sl01.
        // null becomes an empty string; a BigDecimal is written with toPlainString, so 1E+3 is
        // written as 1000 and any zero such as 0.00 as 0; other objects use toString.
        String cloumKey = uniqueCode.replace("_", "").toLowerCase();
        if (itemValue == null) {
            valueMap.put(cloumKey, "");
        } else if (itemValue instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal)itemValue;
            if (bd.compareTo(BigDecimal.ZERO) == 0){
                bd = BigDecimal.ZERO;
            }
            valueMap.put(cloumKey, bd.toPlainString());
        } else {
            valueMap.put(cloumKey, itemValue.toString());
        }
    }

    /** 计算合计值，金额项目按核算结果查询 */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId,
        Map<String, Map<String, Object>> calResultTplMap, List<SummaryResult> summaryResultList,
        Boolean showCurrency) {
        // Computes column totals for the whole task and appends one SummaryResult per SL_ or SI_,
        // BS_ and AC_ column to summaryResultList. Persons are restricted by the data rule filters
        // returned for hsas_calperson plus the task filter, split into pages, and each page is
        // totalled on a pool thread. Salary and business amounts come from CalResultQueryHelper by
        // item id, not from the result entries read by getAmountFieldTotalValue.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        long startTime = System.currentTimeMillis();
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        long endTime = System.currentTimeMillis();
        log.info("getAuthorizedDataRuleQFilter use time:" + (endTime - startTime));
        QFilter[] qFilters;
        // Permission filters come first and the task filter last; with no permission filters only
        // the task filter applies.
        if (authorizedDataRuleQFilter == null || authorizedDataRuleQFilter.size() == 0) {
            qFilters = new QFilter[] {filter};
        } else {
            int size = authorizedDataRuleQFilter.size();
           qFilters = new QFilter[size + 1];
            for (int i = 0; i < size; i++) {
                qFilters[i] = authorizedDataRuleQFilter.get(i);
            }
            qFilters[size] = filter;
        }

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

        startTime = System.currentTimeMillis();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        endTime = System.currentTimeMillis();
        log.info("query task info use time:" + (endTime - startTime));
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        // Concurrent maps because page tasks write them in parallel; keys carry the page number,
        // so different pages never write the same key.
        Map<String, BigDecimal> slTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> bsTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> acTotalMap = new ConcurrentHashMap<>(16);
        // 校验是否存在累加器项目
        boolean isExistAccItem = isExitAccItem(calResultTplMap);

        // Lookup from item id back to unique code, used by addSlAndBsTotal. An Integer id is
        // widened to Long; otherwise the value is cast to Long, so a template id must be Long or
        // Integer.
        Map<Long, String> itemIdAndUniquecodeMap = new HashMap<>(calResultTplMap.size());
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> valMap = entry.getValue();

            Long itemId = 0L;
            Object itemIdObj = valMap.get("id");
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long)valMap.get("id");
            }

            itemIdAndUniquecodeMap.put(itemId, uniqueCode);
        }

        startTime = System.currentTimeMillis();
        // The count sizes the pages and the id array loaded next is sliced by the page tasks; both
        // use the same filters.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", qFilters);
        endTime = System.currentTimeMillis();
        log.info("query total rownum use time:" + (endTime - startTime));
        startTime = System.currentTimeMillis();
        DynamicObject[] calPersonIdColl = BusinessDataServiceHelper.load(
            "hsas_calperson", "id", qFilters, "filenumber asc");
        // Stored in the instance field so the page tasks, which run later on other threads, can
        // read it.
        calPersonIdArray = calPersonIdColl;
        endTime = System.currentTimeMillis();
        log.info("query all calperson id use time:" + (endTime - startTime));

        List<Long> slItemIdList = new ArrayList<>(calResultTplMap.size());
        List<Long> bsItemIdList = new ArrayList<>(calResultTplMap.size());
        // Collects the ids of amount columns only, SL_ and SI_ into one list and BS_ into the
        // other; the prefix check here ignores case, unlike the exact-case checks elsewhere.
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();

            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String)itemInfo.get("dataType");
            if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                continue;
            }

            Object itemIdObj = itemInfo.get("id");
            Long itemId = 0L;
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long)itemIdObj;
            }
            if (SWCStringUtils.startsWithIgnoreCase(key, "SL_")
                || SWCStringUtils.startsWithIgnoreCase(key, "SI_")) {
                slItemIdList.add(itemId);
            } else if (SWCStringUtils.startsWithIgnoreCase(key, "BS_")) {
                bsItemIdList.add(itemId);
            }
        }
        // Page size depends on the larger item list: at most 50 items gives 4000 persons per page,
        // down to 800 above 200 items. With no salary or business amount items getPageSizeByItem
        // returns 0 and the person count decides. Example: 12000 persons and 30 SL items give 4000
        // per page and ceil(12000 / 4000) = 3 pages.
        int pageSize = getPageSizeByItem(slItemIdList.size() > bsItemIdList.size() ? slItemIdList.size()
            : bsItemIdList.size());
        if (pageSize == 0) {
            pageSize = getPageSizeByTotal(totalElements);
        }
        // Written to the shared field before the tasks start; the tasks read it for slicing and as
        // the accumulator query batch size.
        totalDataBitchSize = pageSize;
        totalPageCount = (int)Math.ceil((totalElements * 1.0) / totalDataBitchSize);

        // One count per page; with 0 persons there are 0 pages and the await below returns at once
        // with empty totals.
        CountDownLatch countDownLatch = new CountDownLatch(totalPageCount);
        final RequestContext ctx = RequestContext.get();
        //异步执行各个批次的人员计算
        ThreadPools.executeOnce("CANCULATE_TOTAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            for (int i = 0; i < totalPageCount; i++) {
                int currentPage = i;
                //提交给线程池计算合计
                CalTableExportProgressConstants.CANCULATE_TOTAL_POOL.submit(() -> {
                    try {
                        RequestContext.copyAndSet(ctx);
                        List<Long> calPersonIdList = new ArrayList<>(10);

                        //获取当前页面的人员id
                        if (currentPage != (totalPageCount - 1)) {
                            for (int index = currentPage * totalDataBitchSize;
                                 index < (currentPage + 1) * totalDataBitchSize; index++) {
                                DynamicObject dataObj = calPersonIdArray[index];
                                // 人员表id
                                Long id = dataObj.getLong("id");

                                calPersonIdList.add(id);
                            }
                        } else {
                            int personCount = calPersonIdArray.length;
                            for (int index = currentPage * totalDataBitchSize;
                                 index < personCount; index++) {
                                DynamicObject dataObj = calPersonIdArray[index];
                                // 人员表id
                                Long id = dataObj.getLong("id");

                                calPersonIdList.add(id);
                            }
                        }

                        Map<Long, Map<Long, Object>> slItemDataMap = null;
                        if (slItemIdList.size() > 0) {
                            long startTime1 = System.currentTimeMillis();
                            slItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                    SalaryItemTypeEnum.ITEMSL.getCode(), slItemIdList);
                            log.info("getCalResult sl item use time:" + (System.currentTimeMillis() - startTime1));
                        }

                        Map<Long, Map<Long, Object>> bsItemDataMap = null;
                        if (bsItemIdList.size() > 0) {
                            long startTime1 = System.currentTimeMillis();
                            bsItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                    SalaryItemTypeEnum.ITEMBS.getCode(), bsItemIdList);
                            log.info("getCalResult bs item use time:" + (System.currentTimeMillis() - startTime1));
                        }

                        // 累加器数据
                        DynamicObject[] accSummaryColl = null;
                        if (isExistAccItem) {
                            // The accumulator query is narrowed to the AC_ codes in the template.
                            // filterAccByUniqueCode returns null when there are none, and then
                            // only the task and page person filters apply.
                            QFilter uniqueCodeFilter = filterAccByUniqueCode(calResultTplMap);
                            QFilter accFilter = new QFilter("caltask", "=", calTaskId);
                            // The accumulator query for a page is limited to its own persons, so a
                            // person's accumulator rows are totalled only by the page that holds
                            // that person.
                            accFilter.and(new QFilter("calpersonid", "in", calPersonIdList));
                            //增加累加器code过滤，查询性能优化
                            if (uniqueCodeFilter != null) {
                                accFilter.and(uniqueCodeFilter);
                            }
                            accSummaryColl =
                                    getAccProrationRowsData(new QFilter[]{accFilter}, totalDataBitchSize);
                        }

                        // Either item map may be null when there are no items of that kind;
                        // addSlAndBsTotal then only seeds zeros for this page.
                        addSlAndBsTotal(calResultTplMap, itemIdAndUniquecodeMap, slTotalMap, bsTotalMap, acTotalMap, slItemDataMap, bsItemDataMap,
                                currentPage);
                        if (accSummaryColl != null) {
                            addAccItemNewTotal(accSummaryColl, calResultTplMap, acTotalMap, currentPage);
                        }
                    } catch (Exception e) {
                        // A failing page is logged and keeps whatever it wrote before the failure;
                        // the finally block still counts the latch down so the wait does not hang
                        // on it.
                        log.error("SalaryDetailResultListService.getAmountFieldTotalValue.error. ", e);
                    } finally {
                        //进度加1
                        countDownLatch.countDown();
                    }
                });
            }
        });

        try {
            // If the pages do not finish within three minutes, nothing is added to
            // summaryResultList; page tasks still running keep writing to maps no longer read.
            if (countDownLatch.await(3, TimeUnit.MINUTES)) {
                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allSlMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : slTotalMap.entrySet()) {
                    String key = entry.getKey();
                    // Strips the page suffix after the last underscore, so SL_01_0 and SL_01_1
                    // both sum into SL_01 even though the code itself contains an underscore.
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allSlMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allSlMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allSlMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    // The summary column key drops underscores and lowers the case, matching the
                    // list cells: SL_01 becomes sl01.
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    // Every summed template entry must carry an Integer scale; it sets the total's
                    // display precision, while the currency sign is shown only when showCurrency
                    // is true.
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get sl total data use time:" + (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allBsMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : bsTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allBsMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allBsMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allBsMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get bs total data use time:" + (endTime - startTime));

                startTime = System.currentTimeMillis();
                // Accumulator totals exist only for accumulators in the template with amount type,
                // since only those were seeded in acTotalMap.
                Map<String, BigDecimal> allAcMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : acTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allAcMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allAcMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allAcMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get acc total data use time:" + (endTime - startTime));
            }
        } catch (Exception e1) {
            // An error while building the summaries is logged, and the list keeps whatever results
            // were added before it.
            log.error("summaryResultList error:" + e1.getMessage());
        }
    }

    /**
     * Same paging and merging as getAmountFieldTotalValueByCalResult, but each page reads full
     * calculation results through getCalResultIdList and getSalaryDetailResultDatas and totals
     * them with addItemTotal, and the page size comes only from the person count.
     */
    public void getAmountFieldTotalValue(Long calTaskId,
        Map<String, Map<String, Object>> calResultTplMap, List<SummaryResult> summaryResultList,
        Boolean showCurrency) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        long startTime = System.currentTimeMillis();
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        long endTime = System.currentTimeMillis();
        log.info("getAuthorizedDataRuleQFilter use time:" + (endTime - startTime));
        QFilter[] qFilters;
        if (authorizedDataRuleQFilter == null || authorizedDataRuleQFilter.size() == 0) {
            qFilters = new QFilter[] {filter};
        } else {
            int size = authorizedDataRuleQFilter.size();
            qFilters = new QFilter[size + 1];
            for (int i = 0; i < size; i++) {
                qFilters[i] = authorizedDataRuleQFilter.get(i);
            }
            qFilters[size] = filter;
        }

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

        startTime = System.currentTimeMillis();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        endTime = System.currentTimeMillis();
        log.info("query task info use time:" + (endTime - startTime));
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        Map<String, BigDecimal> slTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> bsTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> acTotalMap = new ConcurrentHashMap<>(16);
        // 校验是否存在累加器项目
        boolean isExistAccItem = isExitAccItem(calResultTplMap);

        startTime = System.currentTimeMillis();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", qFilters);
        endTime = System.currentTimeMillis();
        log.info("query total rownum use time:" + (endTime - startTime));

        startTime = System.currentTimeMillis();
        DynamicObject[] calPersonIdColl =BusinessDataServiceHelper.load(
            "hsas_calperson", "id", qFilters, "filenumber asc");
        calPersonIdArray = calPersonIdColl;
        endTime = System.currentTimeMillis();
        log.info("query all calperson id use time:" + (endTime - startTime));
        // Example: 3500 persons give 200 per page and ceil(3500 / 200) = 18 pages.
        int pageSize = getPageSizeByTotal(totalElements);

        totalDataBitchSize = pageSize;
        // 本次操作需要进行的总批次
        totalPageCount = (int)Math.ceil((totalElements * 1.0) / totalDataBitchSize);

        CountDownLatch countDownLatch = new CountDownLatch(totalPageCount);

        final RequestContext ctx = RequestContext.get();
        //异步执行各个批次的人员计算
        ThreadPools.executeOnce("CANCULATE_TOTAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            for (int i = 0; i < totalPageCount; i++) {
                int currentPage = i;
                //提交给线程池计算合计
                CalTableExportProgressConstants.CANCULATE_TOTAL_POOL.submit(() -> {
                    try {
                        RequestContext.copyAndSet(ctx);
                        List<Long> calPersonIdList = new ArrayList<>(10);

                        //获取当前页面的人员id
                        if (currentPage != (totalPageCount - 1)) {
                            for (int index = currentPage * totalDataBitchSize;
                                 index < (currentPage + 1) * totalDataBitchSize; index++) {
                                DynamicObject dataObj = calPersonIdArray[index];
                                // 人员表id
                                Long id = dataObj.getLong("id");

                                calPersonIdList.add(id);
                            }
                        } else {
                            int personCount = calPersonIdArray.length;
                            for (int index = currentPage * totalDataBitchSize;
                                 index < personCount; index++) {
                                DynamicObject dataObj = calPersonIdArray[index];
                                // 人员表id
                                Long id = dataObj.getLong("id");

                                calPersonIdList.add(id);
                            }
                        }

                        // 根据人员id获取薪酬核算结果id，一对一操作
                        long startTime1 = System.currentTimeMillis();
                        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonIdList);
                        long currentTimeMillis = System.currentTimeMillis();
                        log.info("getCalResultIdList use time:" + (currentTimeMillis - startTime1));

                        // A page whose persons have no results returns early; the finally block
                        // still counts the latch down, and the page contributes no salary,
                        // business or accumulator totals, not even zeros.
                        if (calResultIdMap == null || calResultIdMap.size() == 0) {
                            return;
                        }
                        DynamicObject[] itemDataArray =
                                getSalaryDetailResultDatas(calResultIdMap, totalDataBitchSize);

                        startTime1 = System.currentTimeMillis();
                        // 累加器数据
                        DynamicObject[] accSummaryColl = null;
                        if (isExistAccItem) {
                            QFilter uniqueCodeFilter = filterAccByUniqueCode(calResultTplMap);
                            QFilter accFilter = new QFilter("caltask", "=", calTaskId);
                            accFilter.and(new QFilter("calpersonid", "in", calPersonIdList));
                            //增加累加器code过滤，查询性能优化
                            if (uniqueCodeFilter != null) {
                                accFilter.and(uniqueCodeFilter);
                            }
                            accSummaryColl =
                                    getAccProrationRowsData(new QFilter[]{accFilter}, totalDataBitchSize);
                        }
                        currentTimeMillis = System.currentTimeMillis();
                        log.info("query Acc item use time:" + (currentTimeMillis - startTime1));

                        startTime1 = System.currentTimeMillis();
                        // addItemTotal and addAccItemNewTotal write different maps, so their order
                        // does not change the page totals.
                        addItemTotal(calResultTplMap, slTotalMap, bsTotalMap, acTotalMap,
                                itemDataArray, currentPage);
                        currentTimeMillis = System.currentTimeMillis();
                        log.info("build sl and bs use time:" + (currentTimeMillis - startTime1));

                        startTime1 = System.currentTimeMillis();
                        if (accSummaryColl != null) {
                            addAccItemNewTotal(accSummaryColl, calResultTplMap, acTotalMap, currentPage);
                        }
                        currentTimeMillis = System.currentTimeMillis();
                        log.info("build acc new use time:" + (currentTimeMillis - startTime1));

                    } catch (Exception e) {
                        log.error("SalaryDetailResultListService.getAmountFieldTotalValue.error. ", e);
                    } finally {
                        //进度加1
                        countDownLatch.countDown();
                    }
                });
            }
        });

        try {
            // Merging mirrors getAmountFieldTotalValueByCalResult: page keys are summed per code
            // and turned into SummaryResult entries with the item's scale and the task currency's
            // sign.
            if (countDownLatch.await(3, TimeUnit.MINUTES)) {
                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allSlMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : slTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allSlMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allSlMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allSlMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get sl total data use time:" + (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allBsMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : bsTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allBsMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allBsMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allBsMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get bs total data use time:" + (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allAcMap = new HashMap<>(16);
                for (Entry<String, BigDecimal> entry : acTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allAcMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allAcMap.put(columnKey, currentVal);
                }
                for (Entry<String, BigDecimal> entry : allAcMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign=false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get acc total data use time:" + (endTime - startTime));
            }
        } catch (Exception e1) {
            log.error("summaryResultList error:" + e1.getMessage());
        }
    }

    /**
     * Maps the person count to a page size: up to 2000 gives 100, up to 5000 gives 200, up to
     * 10000 gives 500, up to 20000 gives 1000, up to 100000 gives 2000, above that 5000. Upper
     * bounds are inclusive, so 2000 gives 100 and 2001 gives 200. A count of 0 still gives 100, so
     * the page count division always has a nonzero divisor.
     */
    private int getPageSizeByTotal(int total) {
        if (total <= 2000) {
            return 100;
        } else if (total > 2000 && total <= 5000) {
            return 200;
        }  else if (total > 5000 && total <= 10000) {
            return 500;
        } else if (total > 10000 && total <= 20000) {
            return 1000;
        } else if (total > 20000 && total <= 100000){
            return 2000;
        } else {
            return 5000;
        }
    }

    /**
     * Fewer persons per page as items grow: 1 to 50 items give 4000, 51 to 100 give 2000, 101 to
     * 150 give 1200, 151 to 200 give 1000, above 200 give 800. A count of 0 or less returns 0,
     * which the caller reads as no item-based size.
     */
    private int getPageSizeByItem(int itemCount) {
        if (itemCount > 0 && itemCount <= 50) {
            return 4000;
        } else if (itemCount > 50 && itemCount <= 100) {
            return 2000;
        } else if (itemCount > 100 && itemCount <= 150) {
            return 1200;
        } else if (itemCount > 150 && itemCount <= 200) {
            return 1000;
        } else if (itemCount > 200){
            return 800;
        } else {
            return 0;
        }
    }

    /**
     * Builds an in filter on accresult.acc.uniquecode from the template keys that start with AC_;
     * for keys AC_01 and SL_02 the filter is in [AC_01]. A null or empty template gives null.
     */
    private QFilter filterAccByUniqueCode(Map<String, Map<String, Object>> calResultTplMap) {
        if (calResultTplMap == null || calResultTplMap.size() == 0) {
            return null;
        }
        List<String> uniqueCodeList = new ArrayList<>(10);
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("AC_")) {
                uniqueCodeList.add(key);
            }
        }
        if (uniqueCodeList != null && uniqueCodeList.size() > 0) {
            return new QFilter("accresult.acc.uniquecode", "in", uniqueCodeList);
        }
        return null;
    }

}
