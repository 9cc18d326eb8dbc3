/*
 * Stores per-segment override ("cover") values for one payroll calculation task. A segment is
 * identified by an idstr string that the code splits on "#" into person id, salary item id, start
 * date and end date. Page edits, pending deletions and the cached segment list live in the app
 * cache region "calResultCover_<taskId>", scoped by page id. Saving reads the pending deletions,
 * then saveCoverChangeData, in one new transaction, removes old rows, stores the new non-empty
 * values, writes logs and rolls back the calculation status of affected persons. Spreadsheet
 * import goes through exportExcelTemplate, checkExcelTemplate and doSaveImportResultCoverData.
 * That last method validates each row with assembleImportDataObjs and checkSegmentValue, then
 * replaces the stored rows in a transaction and reports progress.
 */
package kd.swc.hsas.business.cal.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverOperateLogSaveTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 分段结果覆盖（覆盖类型 "1"）：按 人员#薪酬项目#分段开始日期#分段结束日期（idstr）覆盖分段明细的金额，数据存于
 * hsas_proratecoverdata。与汇总覆盖 {@link ResultCoverSumService} 相对：页面修改与待删除记录以 idstr 为键缓存，
 * 引入模板每行一个分段（档案编号、姓名、工号、薪酬项目、分段开始日期、分段结束日期、覆盖值、备注）。
 */
public class ResultCoverProrationService extends ResultCoverService {

    private static final Log logger = LogFactory.getLog(ResultCoverProrationService.class);

    /**
     * Entity that holds saved segment cover rows; each row carries task, person, salary file,
     * salary item, start date, end date, value and data source.
     */
    private static final String COVER_ENTITY = "hsas_proratecoverdata";

    /**
     * Format string passed to the import progress updates, so every progress report for this cover
     * type uses the same key pattern.
     */
    private static final String IMPORT_PROGRESS_KEY = "prorationcoverimport_%s";

    /**
     * 引入行的列：薪酬项目、分段开始日期、分段结束日期、覆盖值、备注（前三列为档案编号、姓名、工号）
     */
    private static final int ITEM_COL = 3;

    /**
     * Columns START_COL and END_COL are parsed as dates on import and normalized to yyyy-MM-dd
     * before the segment lookup, so any format parseDate accepts will match.
     */
    private static final int START_COL = 4;

    private static final int END_COL = 5;

    private static final int VALUE_COL = 6;

    /**
     * MEMO_COL + 1 (8) is also the number of columns whose widths are set in the exported
     * template.
     */
    private static final int MEMO_COL = 7;

    /**
     * Pending deletions are read before saving because saveCoverChangeData needs them both for the
     * delete and for the logs; the "0"/"1" person map it returns is what doReCal receives.
     */
    @Override
    public void doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId, String personPageId,
        String saveType) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        Map<String, List<Long>> personIdListCalblockMap =
            saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
        doReCal(versionNo, personIdListCalblockMap, taskId);
    }

    /**
     * Same save as doSaveAndReCal without recalculation; the returned person map is discarded.
     */
    @Override
    public void doOnlySave(boolean needBackStatus, String saveType, Long taskId, String personPageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
    }

    /**
     * 从缓存的分段数据及当前页的修改数据中移除 idList（idstr）对应的行
     */
    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId, List<String> idList) {
        // The raw cached list is edited in place and must be written back below, because
        // getRawCacheDataList returns a fresh empty list when nothing is cached.
        List<Map<String, String>> cacheDataList = getRawCacheDataList(taskId, pageId);
        if (SWCListUtils.isEmpty(cacheDataList)) {
            return;
        }
        // A set makes each idstr lookup constant-time inside removeIf.
        Set<String> idSet = new HashSet<>(idList);
        cacheDataList.removeIf(data -> idSet.contains(data.get("idstr")));
        CalResultCoverHelper.updateProrationCachePersonDataMap(cacheDataList, taskId, pageId);

        // Only the current page's change entry loses the removed idstrs; edits held under other
        // page indexes stay as they are.
        Map<String, Map<String, Object>> changeData = CalResultCoverHelper.getProrationChangeDataAllPage(pageId, taskId);
        Map<String, Object> pageChangeData = changeData.get(curPageIndex);
        if (pageChangeData != null && pageChangeData.size() > 0) {
            idList.forEach(pageChangeData::remove);
            CalResultCoverHelper.updateCacheProrationChangeData(changeData, taskId, pageId);
        }
    }

    /**
     * 把有权限的核算人员的分段明细加入缓存；已缓存的分段保持不变
     */
    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId) {
        // Persons not returned here are dropped before any segment data is loaded, so nothing is
        // cached for them.
        DynamicObject[] calPersonData =
            CalResultCoverHelper.getCalPersonData(personIdList, taskId, false, "2DXPSF5JTISP");
        if (calPersonData == null || calPersonData.length == 0) {
            return;
        }
        List<Long> validIdList = Arrays.stream(calPersonData).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Segments are looked up by the id of the task's calculation rule version together with
        // the remaining person ids.
        DynamicObject calRuleHisObj = CalPayrollTaskHelper.queryTaskInfoById(taskId).getDynamicObject("calrulev");
        List<DynamicObject> prorationItemList =
            CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), validIdList, false, taskId);
        if (SWCListUtils.isEmpty(prorationItemList)) {
            return;
        }
        List<Map<String, String>> newDataList =
            CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemList, false);
        List<Map<String, String>> cacheDataList = getRawCacheDataList(taskId, personPageId);
        Set<String> cachedIdSet = cacheDataList.stream().map(data -> data.get("idstr")).collect(Collectors.toSet());
        for (Map<String, String> data : newDataList) {
            // Set.add returns false for an idstr that is already cached. Rows already in the cache
            // therefore keep any state they carry, and repeats inside newDataList are added only
            // once.
            if (cachedIdSet.add(data.get("idstr"))) {
                cacheDataList.add(data);
            }
        }
        // The merged list replaces the cached one for this page.
        CalResultCoverHelper.updateProrationCachePersonDataMap(cacheDataList, taskId, personPageId);
    }

    /**
     * 为待删除的分段（idstr）中已保存过覆盖值的记录异步写删除日志
     */
    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        if (SWCListUtils.isEmpty(waitDeleteIdList)) {
            return;
        }
        // Old values are rounded to the task currency precision so the log text matches the way
        // values are shown elsewhere.
        int precision = getTaskCurrencyPrecision(taskId);
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(waitDeleteIdList);
        Map<Long, Long> personSalaryFileMap = CalResultCoverHelper.getProrationPersonSalaryfileMap(waitDeleteIdList);
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        List<DynamicObject> coverLogDataList = new ArrayList<>(oldCoverDataMap.size());
        // Only idstrs that have a saved old value get a log entry. The new value is passed as
        // null, so the entry records an empty "after" value.
        for (Map.Entry<String, Object> entry : oldCoverDataMap.entrySet()) {
            coverLogDataList.add(assembleCoverLogObj(coverLogHelper, "1", taskId, entry.getKey(), personSalaryFileMap,
                formatValue(entry.getValue(), precision), null, ""));
        }
        CalResultCoverOperateLogSaveTask saveLogTask = new CalResultCoverOperateLogSaveTask(coverLogDataList);
        // Logs are saved on the executor, outside the caller's thread and any transaction it
        // holds.
        saveLogExecutorService.submit(saveLogTask);
    }

    @Override
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        FormShowParameter parameter = view.getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");
        Map<String, String> personSortColumnMap = (Map<String, String>) parameter.getCustomParam("personSortColumnMap");

        // Person ids come from the page's import cache key; when none are cached the template
        // holds only its header rows.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, pageId);
        List<Long> personIdList = (List<Long>) appCache.get(cacheKey, List.class);

        // The streaming workbook keeps a window of 1000 rows. The sheet below sets a window of -1,
        // so its rows are never flushed until the workbook is written.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            // Dropping the first four characters of yyyyMMdd leaves month and day only, for
            // example "0315".
            String dd = SWCDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖_数据引入模板_{0}",
                "ResultCoverProrationService_0", systemType, new Object[0]), dd);
            Map<String, String> exportDescInfo = (Map<String, String>) SWCJSONUtils.cast(
                parameter.getCustomParam("exportDescInfo").toString(), LinkedHashMap.class);
            String sheetName = ResManager.loadKDString("覆盖数据填写", "ResultCoverProrationService_1", systemType,
                new Object[0]);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            sheet.setRandomAccessWindowSize(-1);
            setSheetColumnWidth(sheet, MEMO_COL + 1);
            // Task info and column heads are written first; data rows start at row index 3, after
            // those rows.
            writeTaskInfoRow(false, sheet, exportDescInfo, true, "1");
            writeExportHeadRow(sheet, "1");

            // 每个分段一行：人员信息、薪酬项目及分段起止日期，覆盖值与备注留给填写
            int index = 3;
            if (!SWCListUtils.isEmpty(personIdList)) {
                Map<String, String> sortColumnMap = new LinkedHashMap<>(16);
                if (personSortColumnMap != null) {
                    sortColumnMap.putAll(personSortColumnMap);
                }
                // Item name and then start date are appended after the person sort columns. Rows
                // of one person therefore come out grouped by item and ordered by segment start; a
                // caller key of "6" or "7" is replaced in place.
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                // Persons are queried and sorted in batches of 500, so sorting only orders rows
                // within a batch and batches follow the cached person order.
                for (List<Long> singleList : Lists.partition(personIdList, 500)) {
                    List<Map<String, String>> dataList =
                        CalResultCoverHelper.getProrationCoverDataForImport(singleList, taskId);
                    // A fresh copy of the sort map is handed over for each batch, so every batch
                    // starts from the same map.
                    CalResultCoverHelper.sortProrationPersonData(new LinkedHashMap<>(sortColumnMap), dataList);
                    for (Map<String, String> data : dataList) {
                        SXSSFRow row = sheet.createRow(index++);
                        row.createCell(0).setCellValue(data.get("filenumber"));
                        row.createCell(1).setCellValue(data.get("name"));
                        row.createCell(2).setCellValue(data.get("empnumber"));
                        row.createCell(ITEM_COL).setCellValue(data.get("itemname"));
                        row.createCell(START_COL).setCellValue(data.get("startdate"));
                        row.createCell(END_COL).setCellValue(data.get("enddate"));
                    }
                }
            }
            createCalResultCoverDescSheet(wb, taxCalEnable);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            logger.error("ResultCoverProrationService error : ", exception);
            String str = ResManager.loadKDString("引出失败", "ResultCoverProrationService_2", systemType, new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * 模板须为分段明细的版式：第一行为本任务名称，第三行依次为档案编号、姓名、工号、薪酬项目、分段开始日期、分段结束日期、覆盖值
     * （必填列可带前导 "*"）
     */
    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // The name row, the task info row and the head row must all be present, so fewer than
        // three rows fail.
        if (SWCListUtils.isEmpty(dataHead) || dataHead.size() < 3) {
            return false;
        }
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // Cell 1 of the first row must equal the task name, which stops a template exported from
        // another task from being imported.
        if (!SWCStringUtils.equals(task.getString("name"), dataHead.get(0).get(1))) {
            return false;
        }
        Map<Integer, String> headItemMap = dataHead.get(2);
        String[] heads = {
            ResManager.loadKDString("档案编号", "ResultCoverService_25", systemType, new Object[0]),
            ResManager.loadKDString("姓名", "ResultCoverService_26", systemType, new Object[0]),
            ResManager.loadKDString("工号", "ResultCoverService_27", systemType, new Object[0]),
            ResManager.loadKDString("薪酬项目", "ResultCoverService_4", systemType, new Object[0]),
            ResManager.loadKDString("分段开始日期", "ResultCoverService_5", systemType, new Object[0]),
            ResManager.loadKDString("分段结束日期", "ResultCoverService_6", systemType, new Object[0]),
            ResManager.loadKDString("覆盖值", "ResultCoverService_7", systemType, new Object[0])};
        // The first seven heads are compared by position. A head such as "*薪酬项目" matches after one
        // leading asterisk is removed; the memo column is not checked.
        for (int i = 0; i < heads.length; i++) {
            String head = headItemMap.get(i);
            if (SWCStringUtils.isNotEmpty(head) && head.startsWith("*")) {
                head = head.substring(1);
            }
            if (!SWCStringUtils.equals(heads[i], head)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void doSaveImportResultCoverData(int dataIndex, List<Long> needReCalList, int precision,
        Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
        List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
        List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
        Boolean taxCalEnable) {
        // Collects the idstr of every valid row so the matching stored rows can be deleted before
        // the import is saved.
        List<String> importIdList = new ArrayList<>(10);
        try {
            assembleImportDataObjs(dataIndex, needReCalList, precision, dataRow, taskId, validCoverDataList, errDataList,
                coverLogDataList, importData, importIdList, taxCalEnable);
        } catch (Exception exception) {
            logger.error("ResultCoverProrationService_assembleImportDataObjs_error", exception);
            // A failure while building the rows counts the whole batch as failed (0 successes,
            // dataRow.size() failures), and nothing is saved.
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            CalResultCoverHelper.updateImportProgress(taskId, 0, dataRow.size(), IMPORT_PROGRESS_KEY);
            return;
        }
        // With no valid rows, the delete and save transaction is skipped and only failures are
        // reported.
        if (validCoverDataList.isEmpty()) {
            CalResultCoverHelper.updateImportProgress(taskId, 0, errDataList.size(), IMPORT_PROGRESS_KEY);
            return;
        }
        // 同一分段原有的覆盖值先删除，再保存引入的值及日志
        TXHandle txHandle = TX.requiresNew();
        try {
            CalResultCoverHelper.deleteProrationCoverDataByKeys(importIdList);
            saveImportData(validCoverDataList, "1");
            saveResultCoverOpLogData(coverLogDataList);
        } catch (Exception exception) {
            // Rollback undoes the delete as well as the save, so stored values stay as they were
            // and every row of the batch is reported failed.
            txHandle.markRollback();
            logger.error("importProrationCoverData_error", exception);
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            CalResultCoverHelper.updateImportProgress(taskId, 0, dataRow.size(), IMPORT_PROGRESS_KEY);
            return;
        } finally {
            txHandle.close();
        }
        // 一行是一个分段，成功数按行计
        CalResultCoverHelper.updateImportProgress(taskId, validCoverDataList.size(), errDataList.size(),
            IMPORT_PROGRESS_KEY);
    }

    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        Map<String, Object> changeData = CalResultCoverHelper.getProrationChangeData(pageId, taskId);
        List<Map<String, String>> dataList = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
        List<Long> allIdList = new ArrayList<>(10);
        // Each person lands in at most one of the "0" and "1" lists, so merging them does not
        // repeat ids.
        getPersonIdListCalblockMap(waitDeleteIdList, dataList, changeData).values().forEach(allIdList::addAll);
        return allIdList;
    }

    @Override
    public boolean checkItemDuplicate(Map<Integer, String> headRowMap) {
        Set<String> nameSet = new HashSet<>(16);
        // Heads from column 3 onward must be unique. For example, two columns both headed with the
        // same item name return false; two empty heads count as duplicates too.
        for (Map.Entry<Integer, String> entry : headRowMap.entrySet()) {
            // 不校验前3项（档案编号、姓名、工号）
            if (entry.getKey() >= 3 && !nameSet.add(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 保存页面上的修改：删除待删除及修改了的分段原有覆盖值，保存非空的新值并记日志；需要时回退已计算人员的状态
     *
     * @return 需回退的人员（"0"：回退为未计算，"1"：回退为部分计算）；出错时回滚并抛出异常
     */
    public Map<String, List<Long>> saveCoverChangeData(boolean needBackStatus, List<String> waitDeleteIdList,
        String saveType, Long calTaskId, String personPageId) {
        // Delete, save, log and status changes share one new transaction, so a failure in any of
        // them undoes the database writes together.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, Object> changeData = CalResultCoverHelper.getProrationChangeData(personPageId, calTaskId);
            Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, calTaskId);
            List<Map<String, String>> dataList =
                CalResultCoverHelper.getCacheProrationCoverDataList(calTaskId, personPageId, false);

            List<String> changeIdList = new ArrayList<>(changeData.keySet());
            // An idstr that is both pending deletion and edited appears twice here; the delete
            // still removes it once and the map lookups are unaffected.
            List<String> allIdList = new ArrayList<>(waitDeleteIdList);
            allIdList.addAll(changeIdList);
            if (!allIdList.isEmpty()) {
                int precision = getTaskCurrencyPrecision(calTaskId);
                // 日志在删除前组装，以便读到原有的覆盖值
                Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(allIdList);
                Map<Long, Long> personSalaryFileMap = CalResultCoverHelper.getProrationPersonSalaryfileMap(allIdList);
                SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
                List<DynamicObject> coverLogDataList = new ArrayList<>(allIdList.size());
                // Deleted segments are logged only when a value had actually been saved.
                for (String idStr : waitDeleteIdList) {
                    if (oldCoverDataMap.containsKey(idStr)) {
                        coverLogDataList.add(assembleCoverLogObj(coverLogHelper, "1", calTaskId, idStr,
                            personSalaryFileMap, formatValue(oldCoverDataMap.get(idStr), precision), null, ""));
                    }
                }
                SWCDataServiceHelper helper = new SWCDataServiceHelper(COVER_ENTITY);
                List<DynamicObject> saveData = new ArrayList<>(changeIdList.size());
                // Every edited segment is logged, even one that had no saved value, in which case
                // the log marks the "before" value as empty.
                for (String idStr : changeIdList) {
                    Object value = changeData.get(idStr);
                    String newValue = formatValue(value, precision);
                    coverLogDataList.add(assembleCoverLogObj(coverLogHelper, "1", calTaskId, idStr, personSalaryFileMap,
                        formatValue(oldCoverDataMap.get(idStr), precision), newValue, memoChangeData.get(idStr)));
                    // 空值不再保存，与先删除一起即清除该分段的覆盖
                    if (!SWCObjectUtils.isEmpty(value)) {
                        // newValue is non-null here because value is non-empty. saveType is stored
                        // as the data source of the row.
                        saveData.add(assembleCoverDataObj(helper, calTaskId, idStr, personSalaryFileMap,
                            new BigDecimal(newValue), saveType));
                    }
                }
                // Delete must run before save; the other order would delete the rows just stored
                // for edited segments.
                CalResultCoverHelper.deleteProrationCoverDataByKeys(allIdList);
                helper.save(saveData.toArray(new DynamicObject[0]));
                saveResultCoverOpLogData(coverLogDataList);
            }

            Map<String, List<Long>> personIdListCalblockMap =
                getPersonIdListCalblockMap(waitDeleteIdList, dataList, changeData);
            List<Long> backIdList = new ArrayList<>(10);
            personIdListCalblockMap.values().forEach(backIdList::addAll);
            // Status rollback happens only when requested and when at least one calculated person
            // is affected.
            if (needBackStatus && !backIdList.isEmpty()) {
                CalResultCoverHelper.doCalBack(calTaskId, backIdList);
                // 更新缓存中回退为未计算的人员的计算状态
                List<String> uncalIdList = personIdListCalblockMap.get("0").stream().map(String::valueOf)
                    .collect(Collectors.toList());
                List<Map<String, String>> cacheDataList = getRawCacheDataList(calTaskId, personPageId);
                for (Map<String, String> data : cacheDataList) {
                    if (uncalIdList.contains(data.get("personid"))) {
                        data.put("calstatus", CalStateEnum.UNCAL.getCode());
                    }
                }
                CalResultCoverHelper.updateProrationCachePersonDataMap(cacheDataList, calTaskId, personPageId);
            }
            // Task status is re-initialized after every save, whether or not anyone's status was
            // rolled back.
            CalPayrollTaskHelper.initCalTaskStatus(calTaskId);
            return personIdListCalblockMap;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("ResultCoverProrationService_saveCoverChangeData_error", exception);
            // The original exception is wrapped so the caller sees a business error after the
            // rollback.
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 待删除与修改了的分段所属的已计算人员：涉及分段计算索引为 "0" 的项目时回退为未计算（"0"），否则全部计算完成的人员回退为
     * 部分计算（"1"）
     */
    private Map<String, List<Long>> getPersonIdListCalblockMap(List<String> waitDeleteIdList,
        List<Map<String, String>> dataList, Map<String, Object> changeData) {
        // Built from the cached rows; when several rows share an item or person, the last row's
        // calblock or calstatus wins.
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        Map<String, String> personStatusMap = new HashMap<>(16);
        for (Map<String, String> data : dataList) {
            itemCalblockMap.put(data.get("itemid"), data.get("calblock"));
            personStatusMap.put(data.get("personid"), data.get("calstatus"));
        }
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        List<String> idList = new ArrayList<>(waitDeleteIdList);
        idList.addAll(changeData.keySet());
        Map<Long, Set<String>> personItemCalblockMap = new LinkedHashMap<>(16);
        for (String idStr : idList) {
            // split[0] is the person id and split[1] the salary item id, matching the keys of the
            // maps built above.
            String[] split = idStr.split("#");
            // Persons not partially or fully calculated have nothing to roll back and are skipped.
            if (!caledStatusList.contains(personStatusMap.get(split[0]))) {
                continue;
            }
            // Collects the calblock of each touched item per person; an item missing from the
            // cache contributes null.
            personItemCalblockMap.computeIfAbsent(Long.valueOf(split[0]), key -> new HashSet<>(16))
                .add(itemCalblockMap.get(split[1]));
        }
        List<Long> backToUncalList = new ArrayList<>(10);
        List<Long> backToPreCaledList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            // For example, touched items with calblocks {"0", "2"} send the person back to
            // uncalculated. Calblocks {"2"} send a fully calculated person back to partial, while
            // a partially calculated person with {"2"} lands in neither list.
            if (entry.getValue().contains("0")) {
                backToUncalList.add(entry.getKey());
            } else if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), personStatusMap.get(entry.getKey() + ""))) {
                backToPreCaledList.add(entry.getKey());
            }
        }
        // Both keys are always present, possibly with empty lists, so callers can read "0" and "1"
        // without a null check.
        Map<String, List<Long>> personCalblockMap = new HashMap<>(2);
        personCalblockMap.put("0", backToUncalList);
        personCalblockMap.put("1", backToPreCaledList);
        return personCalblockMap;
    }

    /**
     * 逐行校验引入的分段覆盖值，合法的行组装为覆盖数据与日志；出错的行记入 errDataList 并从需重算人员中移除
     */
    private void assembleImportDataObjs(int dataIndex, List<Long> needReCalList, int precision,
        List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
        List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
        List<String> importIdList, Boolean taxCalEnable) {
        // Starts empty and is handed to getTaskPersonMap; the later queries use whatever ids it
        // holds afterwards.
        List<Long> personIdList = new ArrayList<>(10);
        // Column 0 holds the file number that identifies the person in every import row.
        List<String> fileNumberList = dataRow.stream().map(row -> row.get(0)).collect(Collectors.toList());
        Map<String, Map<String, String>> taskPersonMap =
            CalResultCoverHelper.getTaskPersonMap(taskId, personIdList, fileNumberList, new ArrayList<>(10));
        // When no task person is found for any file number, every row is reported with the data
        // permission error and nothing else is checked.
        if (taskPersonMap.isEmpty()) {
            for (Map<Integer, String> row : dataRow) {
                errDataList.add(assembleErrMap(dataIndex++, false, row.get(0), MessageFormat.format(ResManager.loadKDString(
                    "无档案编号：【{0}】的数据权限，请联系管理员申请权限。", "ResultCoverProrationService_3", systemType,
                    new Object[0]), row.get(0))));
            }
            return;
        }
        // Declaration status per person is passed to checkPerson, which decides whether the person
        // may still be overridden.
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        // 人员的分段：档案编号#薪酬项目名称#开始日期#结束日期 -> idstr
        Map<String, String> segmentIdMap = new HashMap<>(16);
        // Lookup key of file number, item name, start date and end date; an import row matches
        // only if its normalized dates equal these date strings exactly.
        for (Map<String, String> data : CalResultCoverHelper.getProrationCoverDataForImport(personIdList, taskId)) {
            segmentIdMap.put(data.get("filenumber") + '#' + data.get("itemname") + '#' + data.get("startdate") + '#'
                + data.get("enddate"), data.get("idstr"));
        }
        // Saved values by idstr, used only as the "before" value in the import logs.
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMap(personIdList);
        // Items of each person that already have a summary cover; such segments are rejected in
        // checkSegmentValue.
        Map<Long, Set<Long>> sumCoverItemMap = CalResultCoverHelper.assembleExistPersonItemMap(personIdList, null, "2");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper(COVER_ENTITY);
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        for (Map<Integer, String> row : dataRow) {
            // dataIndex advances for every row, skipped or not, so error messages keep the row's
            // position in the batch.
            int index = dataIndex++;
            String fileNumber = row.get(0);
            String memo = row.get(MEMO_COL);
            // Memo length is checked first; an overlong memo rejects the row and removes the
            // person from recalculation.
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(assembleErrMap(index, false, fileNumber, ResManager.loadKDString(
                    "备注的填写内容超过了255字符长度，请检查后重新填写。", "ResultCoverProrationService_4", systemType,
                    new Object[0])));
                continue;
            }
            // checkPerson records its own error, so a failed row is just skipped here.
            if (!checkPerson(declareStatusMap, needReCalList, index, fileNumber, row.get(1), row.get(2), taskPersonMap,
                errDataList, taxCalEnable)) {
                continue;
            }
            Map<String, String> personMap = taskPersonMap.get(fileNumber);
            String errMsg = null;
            String idStr = null;
            String value = row.get(VALUE_COL);
            // Item, both dates and value are required; a missing one gives a single combined
            // message.
            if (SWCStringUtils.isEmpty(row.get(ITEM_COL)) || SWCStringUtils.isEmpty(row.get(START_COL))
                || SWCStringUtils.isEmpty(row.get(END_COL)) || SWCStringUtils.isEmpty(value)) {
                errMsg = ResManager.loadKDString("薪酬项目、分段开始日期、分段结束日期、覆盖值为必填字段，请检查后重新填写。",
                    "ResultCoverProrationService_5", systemType, new Object[0]);
            } else {
                try {
                    String startDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(START_COL)), "yyyy-MM-dd");
                    String endDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(END_COL)), "yyyy-MM-dd");
                    // idStr stays null when the person has no segment with this item and date
                    // range.
                    idStr = segmentIdMap.get(fileNumber + '#' + row.get(ITEM_COL) + '#' + startDate + '#' + endDate);
                } catch (ParseException exception) {
                    errMsg = ResManager.loadKDString("分段开始日期或分段结束日期格式填写错误，请检查后重新填写。",
                        "ResultCoverProrationService_6", systemType, new Object[0]);
                }
                if (errMsg == null) {
                    // The value checks run only when both dates parsed.
                    errMsg = checkSegmentValue(idStr, importIdList, sumCoverItemMap, value, precision);
                }
            }
            if (errMsg != null) {
                removeErrorPerson(personMap, needReCalList);
                errDataList.add(assembleErrMap(index, false, fileNumber, errMsg));
                continue;
            }
            // Added before the next rows are checked, so a later row with the same segment is
            // reported as a duplicate.
            importIdList.add(idStr);
            Long personId = Long.valueOf(personMap.get("id"));
            // The item id is taken from the idstr, not from the item name in the row.
            Long itemId = Long.valueOf(idStr.split("#")[1]);
            importData.computeIfAbsent(personId, key -> new ArrayList<>(10)).add(itemId);
            // Single-entry map so the shared builders find this person's salary file.
            Map<Long, Long> personSalaryFileMap = new HashMap<>(1);
            personSalaryFileMap.put(personId, Long.valueOf(personMap.get("salaryfileid")));
            String newValue = formatValue(value, precision);
            // Data source "2" marks the row as imported.
            validCoverDataList.add(assembleCoverDataObj(coverDataHelper, taskId, idStr, personSalaryFileMap,
                new BigDecimal(newValue), "2"));
            coverLogDataList.add(assembleCoverLogObj(coverLogHelper, "2", taskId, idStr, personSalaryFileMap,
                formatValue(oldCoverDataMap.get(idStr), precision), newValue, memo));
        }
    }

    /**
     * 校验引入行的分段与覆盖值，给出错误信息；合法时为 null
     */
    private String checkSegmentValue(String idStr, List<String> importIdList, Map<Long, Set<Long>> sumCoverItemMap,
        String value, int precision) {
        // Checks run in order and the first failure is returned: unknown segment, duplicate
        // segment, existing summary cover, non-numeric value, then precision.
        if (idStr == null) {
            return ResManager.loadKDString("该核算人员不存在此薪酬项目的分段，请检查后重新填写。",
                "ResultCoverProrationService_7", systemType, new Object[0]);
        }
        if (importIdList.contains(idStr)) {
            return ResManager.loadKDString("同一分段的覆盖值重复填写，请检查后重新填写。",
                "ResultCoverProrationService_8", systemType, new Object[0]);
        }
        String[] split = idStr.split("#");
        Set<Long> sumItems = sumCoverItemMap.get(Long.valueOf(split[0]));
        if (sumItems != null && sumItems.contains(Long.valueOf(split[1]))) {
            return ResManager.loadKDString("存在汇总值的覆盖数据，不允许再覆盖分段明细，请检查后重新填写。",
                "ResultCoverProrationService_9", systemType, new Object[0]);
        }
        if (!SWCNumberValidateUtils.isRealNumber(value)) {
            return ResManager.loadKDString("覆盖值格式填写错误，请检查后重新填写。", "ResultCoverProrationService_10",
                systemType, new Object[0]);
        }
        // With a decimal point, only the fraction digits are counted. For example, "12.345" at
        // precision 2 gives 6 - 2 - 1 = 3 > 2 and is rejected. Without one, more than 13
        // characters is rejected, and a sign counts toward that length; a value starting with "."
        // falls into the length check.
        int radixIndex = value.lastIndexOf('.');
        boolean tooLong = radixIndex > 0 ? value.length() - radixIndex - 1 > precision : value.length() > 13;
        if (tooLong) {
            return ResManager.loadKDString("覆盖值填写的精度长度超过核算币别精度要求，请检查后重新填写。",
                "ResultCoverProrationService_11", systemType, new Object[0]);
        }
        return null;
    }

    private DynamicObject assembleCoverDataObj(SWCDataServiceHelper helper, Long taskId, String idStr,
        Map<Long, Long> personSalaryFileMap, BigDecimal coverValue, String dataSource) {
        // Person, item, start and end date all come from the idstr; the dates there are in
        // yyyy-MM-dd.
        String[] split = idStr.split("#");
        Long personId = Long.valueOf(split[0]);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("caltaskid", taskId);
        object.set("calperson", personId);
        // A person missing from the map gets salary file 0.
        object.set("salaryfile", personSalaryFileMap.getOrDefault(personId, 0L));
        object.set("salaryitem", Long.valueOf(split[1]));
        // A date that fails to parse is only logged, and the row is saved without that date.
        try {
            object.set("startdate", SWCDateTimeUtils.parseDate(split[2], "yyyy-MM-dd"));
            object.set("enddate", SWCDateTimeUtils.parseDate(split[3], "yyyy-MM-dd"));
        } catch (ParseException exception) {
            logger.error("ResultCoverProrationService_parseDate_error", exception);
        }
        object.set("covervalue", coverValue);
        object.set("datasource", dataSource);
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        return object;
    }

    /**
     * 分段覆盖的操作日志（covertype "1"）；resultcovertype "1" 为页面修改，"2" 为引入
     */
    private DynamicObject assembleCoverLogObj(SWCDataServiceHelper helper, String resultCoverType, Long taskId,
        String idStr, Map<Long, Long> personSalaryFileMap, String oldValue, String newValue, String memo) {
        String[] split = idStr.split("#");
        Long personId = Long.valueOf(split[0]);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        object.set("calperson", personId);
        object.set("salaryfile", personSalaryFileMap.getOrDefault(personId, 0L));
        object.set("salaryitem", Long.valueOf(split[1]));
        object.set("resultcovertype", resultCoverType);
        object.set("covertype", "1");
        object.set("bisnull", oldValue == null);
        object.set("aisnull", newValue == null);
        object.set("btextvalue", oldValue);
        // An empty after value is written as an empty string, while the before text can stay null.
        object.set("atextvalue", newValue == null ? "" : newValue);
        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }
        return object;
    }

    /**
     * 覆盖值按核算币别精度四舍五入成文本；空值为 null
     */
    private String formatValue(Object value, int precision) {
        if (SWCObjectUtils.isEmpty(value)) {
            return null;
        }
        // Rounds half up to the currency precision. For example, "1.005" at precision 2 becomes
        // "1.01"; toPlainString keeps the text free of exponent notation. A non-numeric value
        // throws NumberFormatException.
        return new BigDecimal(value.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 缓存中的分段数据原样（不并入已保存与修改的覆盖值）
     */
    private List<Map<String, String>> getRawCacheDataList(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Cache key for the page's segment list, kept in the same app cache region as the page's
        // other cover data.
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        List<Map<String, String>> dataList = (List<Map<String, String>>) appCache.get(cacheKey, List.class);
        // A missing entry yields a new empty list, so callers must write the list back for their
        // changes to be kept.
        return dataList == null ? new ArrayList<>(10) : dataList;
    }
}
