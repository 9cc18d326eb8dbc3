/*
 * Saves, imports and exports summary-level result-cover values, meaning overrides of calculated
 * salary-item values, for one payroll calculation task. Edits made on a page are held in an app
 * cache per task and page: cached person data, per-item change data, memo changes and wait-delete
 * person ids. saveCoverChangeData writes them to hsas_calresultcoverdata in a new transaction. It
 * logs old and new values and collects the persons to roll back, grouped by the calc block of the
 * items they touch. Imports validate Excel rows into shared output lists that
 * doSaveImportResultCoverData then saves in its own transaction. Item keys in change data have the
 * form "key_" plus the item id and are stripped with substring(4).
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverOperateLogSaveTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Calls inherited helpers such as assembleErrMap, removeErrorPerson, checkPerson, saveImportData,
 * saveResultCoverOpLogData, getTaskCurrencyPrecision, doReCal and saveLogExecutorService, and
 * overrides the summary-level variants of the cover operations.
 */
public class ResultCoverSumService extends ResultCoverService {
    private static final Log logger = LogFactory.getLog(ResultCoverSumService.class);

    @Override
    public void doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId, String personPageId, String saveType) {

        // 获取待删除记录
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);

        // needBackStatus decides whether the affected persons are rolled back and their cached
        // status reset; the person map is returned either way.
        Map<String, List<Long>> personIdListCalblockMap = saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);

        doReCal(versionNo, personIdListCalblockMap, taskId);
    }

    @Override
    public void doOnlySave(boolean needBackStatus, String saveType, Long taskId, String personPageId) {
        // 获取待删除记录
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);

        saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
    }

    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId, List<String> idList) {

        // The region is named per task, so every page of the same task shares it; the key below
        // adds the page id to keep pages apart.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId);
        Map<String, Map<String, String>> personSimpleDataMap = (Map<String, Map<String, String>>) appCache.get(cacheKey, Map.class);

        if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
            return;
        }

        // Map.remove ignores ids that are not cached, so passing unknown ids is harmless.
        idList.stream().forEach(personId -> {
            Map map = personSimpleDataMap.remove(personId);
        });

        // 更新缓存人员数据
        appCache.put(cacheKey, personSimpleDataMap);

        // 移除变化数据
        Map<String, Map<String, Map<String, Object>>> changeData = CalResultCoverHelper.getSumChangeDataAllPage(pageId, taskId);
        // Change data is nested by page index, then person id, then item key; only the current
        // page's entry is edited.
        Map<String, Map<String, Object>> valueDataMap = changeData.get(curPageIndex);
        if (valueDataMap != null && valueDataMap.size() > 0) {
            for (String personId : idList) {
                // Writes the cache back only when the current page had entries; otherwise nothing
                // changed to persist.
                valueDataMap.remove(personId);
            }
            // 更新缓存变化数据
            CalResultCoverHelper.updateCacheChangeData(changeData, taskId, pageId);
        }

    }

    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId) {

        DynamicObject[] calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, taskId, false, "2DXPSF5JTISP");

        if (calPersonData == null || calPersonData.length == 0) {
            return;
        }

        List<DynamicObject> personObjList = Arrays.asList(calPersonData);
        // 组装人员数据
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(personObjList, taskId, false);

        Map<String, Map<String, String>> cachePersonDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);

        // Cached entries are copied over the freshly loaded ones, so a person already in the cache
        // keeps the cached version. For example, if person 7 is both newly added and cached, the
        // cached map for 7 survives.
        calPersonSimpleDataMap.putAll(cachePersonDataMap);
        // 保存到缓存
        CalResultCoverHelper.updateSumCachePersonDataMap(calPersonSimpleDataMap, taskId, personPageId);

    }

    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        // 缓存中薪酬项目信息
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        // The keys of the cached salary-item map are used as plain item ids here and are parsed
        // with Long.valueOf inside assembleCoverLogDataList.
        List<String> itemIdList = salaryItemMap.keySet().stream().collect(Collectors.toList());
        Map<String, Map<String, Object>> waitDeleteChangeData = assembleWaitDeleteChangeData(waitDeleteIdList, itemIdList);
        // 核算币别精度
        int precision = getTaskCurrencyPrecision(taskId);
        // memoChangeData is passed as null because the delete branch never reads it.
        List<DynamicObject> coverLogDataList = assembleCoverLogDataList(null, precision, salaryItemMap, true, waitDeleteChangeData, taskId, personPageId, itemIdList);

        logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
        // 触发异步
        CalResultCoverOperateLogSaveTask saveLogTask = new CalResultCoverOperateLogSaveTask(coverLogDataList);
        // The log task runs on the inherited executor, so this method returns before the log rows
        // are stored and does not see their failures.
        saveLogExecutorService.submit(saveLogTask);
        logger.info("CalItemOperateLogSaveTask_saveCoverLog_end");
    }

    /**
     * Validates imported rows and fills the caller's lists. Good rows go to validCoverDataList,
     * coverLogDataList and importData (person id to item ids), and bad rows go to errDataList.
     * Persons are pulled out of needReCalList through removeErrorPerson. dataIndex is the row
     * number reported in errors and advances once per row.
     */
    public void assembleResultCoverImportDataObjs(int dataIndex, List<Long> needReCalList, int precision, Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData, Boolean taxCalEnable) {
        // personIdList and resultIdList start empty and are handed to getTaskPersonMap; nothing
        // else adds to them, so any ids used by the later lookups come from that call.
        List<Long> personIdList = new ArrayList<>(10);
        List<Long> resultIdList = new ArrayList<>(10);
        // 关联获取人员任务信息
        List<String> fileNumberList = new ArrayList<>(10);

        // Column 0 holds the file number, which is the key used to match rows to task persons.
        for (Map<Integer, String> row : dataRow) {
            String fileNumber = row.get(0);
            fileNumberList.add(fileNumber);
        }

        long st = System.currentTimeMillis();
        Map<String, Map<String, String>> taskPersonMap = CalResultCoverHelper.getTaskPersonMap(taskId, personIdList, fileNumberList, resultIdList);
        logger.info("coverService.getTaskPersonMap_cost:{} ms", System.currentTimeMillis() - st);
        // An empty person map means no row matched, so every row gets a permission error. With
        // dataIndex 5 and three rows, errors are numbered 5, 6 and 7.
        if (taskPersonMap.size() == 0) {
            for (Map<Integer, String> row : dataRow) {
                String fileNumber = row.get(0);
                errDataList.add(this.assembleErrMap(dataIndex++, false, fileNumber, MessageFormat.format(ResManager.loadKDString("无档案编号：【{0}】的数据权限，请联系管理员申请权限。", "ResultCoverSumService_15", "swc-hsas-business", new Object[0]), fileNumber)));
            }
            return;
        }

        st = System.currentTimeMillis();
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        logger.info("coverService.getCalPersonTaxDeclareStatus_cost:{} ms", System.currentTimeMillis() - st);

        // 获取历史的结果覆盖数据
        st = System.currentTimeMillis();
        // A null item list means no item filter, so all existing cover rows of these persons are
        // loaded for the log's old values.
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, null);
        logger.info("coverService.getOldCoverDataMap_cost:{} ms", System.currentTimeMillis() - st);

        // 获取核算结果作为比较值
        st = System.currentTimeMillis();
        // Calculated results serve as the old value in the log when a person has no earlier cover
        // for the item.
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = CalResultCoverHelper.getCalDataMap(taskId, resultIdList);
        logger.info("coverService.getCalDataMap_cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // Every cached item must carry a numeric "itemid"; Long.parseLong throws otherwise and the
        // whole import fails in the caller's catch.
        List<Long> items = salaryItemMap.values().stream().map(item -> Long.parseLong(item.get("itemid"))).collect(Collectors.toList());
        // 查询是否录入过对应的分段明细
        Map<Long, Set<Long>> existPersonItemMap = CalResultCoverHelper.assembleExistPersonItemMap(personIdList, items, "1");
        logger.info("assembleExistPersonItemMap_cost:{} ms", System.currentTimeMillis() - st);

        // 遍历表格
        st = System.currentTimeMillis();
        // The two helpers are built once and reused for every row to create empty cover and log
        // objects.
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        for (Map<Integer, String> row : dataRow) {
            // 档案编号、姓名、工号、备注（第一列至第四列）
            String fileNumber = row.get(0);
            String name = row.get(1);
            String empNumber = row.get(2);
            String memo = row.get(3);

            // 姓名、工号、备注为空时，实际填写的列数各减一
            int itemIndex = 4;
            if (SWCStringUtils.isEmpty(name)) {
                itemIndex = itemIndex - 1;
            }
            if (SWCStringUtils.isEmpty(empNumber)) {
                itemIndex = itemIndex - 1;
            }

            if (SWCStringUtils.isEmpty(memo)) {
                itemIndex = itemIndex - 1;
            }

            // 校验备注的长度不能超过255
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(this.assembleErrMap(dataIndex, false, fileNumber, ResManager.loadKDString("备注的填写内容超过了255字符长度，请检查后重新填写。", "ResultCoverSumService_19", "swc-hsas-business", new Object[0])));
                dataIndex = dataIndex + 1;
                continue;
            }

            // checkPerson handles person-level problems itself; on false the row is only counted
            // and skipped here.
            boolean check = checkPerson(declareStatusMap, needReCalList, dataIndex, fileNumber, name, empNumber, taskPersonMap, errDataList, taxCalEnable);
            if (!check) {
                dataIndex = dataIndex + 1;
                continue;
            }

            // 填写的薪酬项目为空，不保存数据
            if (row.size() <= itemIndex) {
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(this.assembleErrMap(dataIndex, false, fileNumber, ResManager.loadKDString("没有覆盖薪酬项目，请检查后重新填写。", "ResultCoverSumService_3", "swc-hsas-business", new Object[0])));
                dataIndex = dataIndex + 1;
                continue;
            }

            // 检查薪酬项目
            this.checkSalaryItemAndAssembleData(coverDataHelper, coverLogHelper, existPersonItemMap, needReCalList, dataIndex, precision, calDataMap, taskId, oldCoverDataMap, row, salaryItemMap, dataHead, validCoverDataList, errDataList, taskPersonMap.get(fileNumber), coverLogDataList, importData, declareStatusMap);
            dataIndex = dataIndex + 1;
        }
        logger.info("checkAndAssembleData_cost:{} ms", System.currentTimeMillis() - st);
    }

    @Override
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        FormShowParameter parameter = view.getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");
        Map<String, String> personSortColumnMap = (Map<String, String>) parameter.getCustomParam("personSortColumnMap");

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, pageId);
        List<Long> personIdList = (List<Long>) appCache.get(cacheKey, List.class);

        // Stays empty when no ids are cached, which produces a template with headers only.
        List<List<Long>> partition = new ArrayList<>(0);
        if (!SWCListUtils.isEmpty(personIdList)) {
            // Lists.partition gives views of 500 ids each, so the person lookup runs once per
            // block; 1,200 ids become blocks of 500, 500 and 200.
            partition = Lists.partition(personIdList, 500);
        }

        // SXSSFWorkbook(1000) keeps 1000 rows in memory per sheet by default; try-with-resources
        // closes the workbook on every path.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            // substring(4) drops the four year digits of yyyyMMdd, so the file name carries only
            // MMdd.
            String dd = SWCDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖_数据引入模板_{0}", "ResultCoverSumService_2", "swc-hsas-business", new Object[0]), dd);
            // Parsed into a LinkedHashMap so the description entries keep their JSON order when
            // written to the task info row.
            Map<String, String> exportDescInfo = (Map<String, String>)
                    SWCJSONUtils.cast(parameter.getCustomParam("exportDescInfo").toString(),
                            LinkedHashMap.class);
            String sheetName = ResManager.loadKDString("覆盖数据填写", "ResultCoverSumService_0", "swc-hsas-business", new Object[0]);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // A window of -1 tells POI never to flush rows of this sheet to disk, so all of its
            // rows stay editable until download.
            sheet.setRandomAccessWindowSize(-1);
            setSheetColumnWidth(sheet, 3);
            writeTaskInfoRow(false, sheet, exportDescInfo, true, "2");
            writeExportHeadRow(sheet, "2");

            // Rows 0 to 2 are taken by the task info and head rows, so the first person goes to
            // row 3, matching the three head rows checkExcelTemplate expects.
            int index = 3;
            //写入人员数据
            logger.info("writeExportPersonData begin");
            long start = System.currentTimeMillis();
            if (!SWCListUtils.isEmpty(partition)) {
                // Sorting happens per block, so personSortColumnMap orders persons only within
                // each 500-id block while the blocks follow the cached id order.
                for (List<Long> singleList : partition) {

                    Map<String, Map<String, String>> personDataInfo = CalResultCoverHelper.getPersonDataMap(singleList);
                    personDataInfo = CalResultCoverHelper.sortSumPersonData(personSortColumnMap, personDataInfo);
                    // The returned index is the next free row, which chains the blocks without
                    // gaps.
                    index = writeExportPersonData(index, sheet, personDataInfo);
                }
                logger.info("writeExportPersonData end cost:{} ms", System.currentTimeMillis() - start);
            }

            // The description sheet is added after the data sheet so the fill-in sheet stays
            // first.
            createCalResultCoverDescSheet(wb, taxCalEnable);
            flushAllAndDownload(wb, exportFileName, view);
        }catch (Exception exception) {
            logger.error("ResultCoverSumService  error : ", exception);
            String str = ResManager.loadKDString("引出失败","ResultCoverSumService_1", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Fewer than three head rows cannot contain the label row at index 2.
        if (SWCListUtils.isEmpty(dataHead) || dataHead.size() < 3) {
            return false;
        }

        Map<Integer, String> taskRowMap = dataHead.get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        String taskName = task.getString("name");
        String taskNameStr = taskRowMap.get(1);
        if (!SWCStringUtils.equals(taskName, taskNameStr)) {
            return false;
        }

        Map<Integer, String> headItemMap = dataHead.get(2);
        String fileNumberStr = headItemMap.get(0);
        // A leading "*" marks a required column in the header; it is removed before comparing.
        // Only the file-number, item and start-date headers are stripped this way.
        if (SWCStringUtils.isNotEmpty(fileNumberStr) && fileNumberStr.startsWith("*")) {
            fileNumberStr = fileNumberStr.substring(1);
        }

        String nameStr = headItemMap.get(1);
        String empNumberStr = headItemMap.get(2);
        String memoStr = headItemMap.get(3);

        if (SWCStringUtils.isEmpty(fileNumberStr) || !SWCStringUtils.equals(ResManager.loadKDString("档案编号", "ResultCoverSumService_11", "swc-hsas-business", new Object[0]), fileNumberStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(nameStr) || !SWCStringUtils.equals(ResManager.loadKDString("姓名", "ResultCoverSumService_12", "swc-hsas-business", new Object[0]), nameStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(empNumberStr) || !SWCStringUtils.equals(ResManager.loadKDString("工号", "ResultCoverSumService_13", "swc-hsas-business", new Object[0]), empNumberStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(memoStr) || !SWCStringUtils.equals(ResManager.loadKDString("备注", "ResultCoverSumService_18", "swc-hsas-business", new Object[0]), memoStr)) {
            return false;
        }

        String salaryItem = headItemMap.get(4);
        if (SWCStringUtils.isNotEmpty(salaryItem) && salaryItem.startsWith("*")) {
            salaryItem = salaryItem.substring(1);
        }

        String startDate = headItemMap.get(5);
        if (SWCStringUtils.isNotEmpty(startDate) && startDate.startsWith("*")) {
            startDate = startDate.substring(1);
        }
        // A fifth column labelled 薪酬项目 (salary item) marks a different layout, so the file is
        // rejected.
        if (SWCStringUtils.isNotEmpty(salaryItem) && SWCStringUtils.equals(ResManager.loadKDString("薪酬项目", "ResultCoverSumService_16", "swc-hsas-business", new Object[0]), salaryItem)) {
            return false;
        }
        // Returns false only when the sixth column, after stripping "*", equals the 分段开始日期 label;
        // a blank or different sixth column is accepted.
        return !SWCStringUtils.isNotEmpty(startDate) || !SWCStringUtils.equals(ResManager.loadKDString("分段开始日期", "ResultCoverSumService_17", "swc-hsas-business", new Object[0]), startDate);
    }

    /**
     * 若已存在相同的覆盖数据，删除以前存在的覆盖数据。
     */
    public void deleteExistCoverData(Map<Long, List<Long>> importData) {
        long st = System.currentTimeMillis();
        List<Long> coverDataIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> personIdList = new ArrayList<>(10);
        Set<Long> itemIdSet = new HashSet<>(16);
        // The item set is the union of all persons' items, so the query below matches every person
        // against every item.
        for (Map.Entry<Long, List<Long>> entry : importData.entrySet()) {
            personIdList.add(entry.getKey());
            itemIdSet.addAll(entry.getValue());
        }
        QFilter queryFilter = new QFilter("calperson", "in", personIdList);
        queryFilter.and("salaryitem.id", "in", itemIdSet);
        // Because the filter is a cross product, it can return pairs that were never imported;
        // those are dropped in the loop.
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id", new QFilter[]{queryFilter});
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");

            // importData is keyed by Long and the primitive personId is boxed, so get finds the
            // entry. For example, with {1:[10], 2:[20]}, a row for person 1 and item 20 is found
            // by the query but not deleted.
            List<Long> personItemIdList = importData.get(personId);
            // 如果当前数据存在覆盖过的数据，则删除
            if (!SWCListUtils.isEmpty(personItemIdList) && personItemIdList.contains(salaryItemId)) {
                coverDataIdList.add(obj.getLong("id"));
            }
        }
        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        logger.info("deleteExistCoverData_end,cost:{} ms", System.currentTimeMillis() - st);
    }

    @Override
    public void doSaveImportResultCoverData(int dataIndex, List<Long> needReCalList, int precision, Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData, Boolean taxCalEnable) {
        long st = System.currentTimeMillis();
        try {
            // 校验导入数据的填写是否正确，并返回对应的值
            assembleResultCoverImportDataObjs(dataIndex, needReCalList, precision, salaryItemMap, dataHead, dataRow, taskId, validCoverDataList, errDataList, coverLogDataList, importData, taxCalEnable);
        } catch (Exception exception) {
            logger.error("assembleResultCoverImportDataObjs_error", exception);
            // A validation crash is reported as one error at index 0 with the exception serialized
            // to JSON. The progress then counts every row as failed.
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            // 更新导入进度
            CalResultCoverHelper.updateImportProgress(taskId,0,dataRow.size(),"resultcoverimport_%s");
            return;
        }
        logger.info("ResultCoverSumService_assembleResultCoverImportDataObjs_finihs,cost:{} ms", System.currentTimeMillis() - st);
        // Nothing valid to save: the progress records zero successes and only the errors collected
        // so far.
        if (importData.size() == 0 || validCoverDataList.size() == 0) {
            // 更新导入进度
            CalResultCoverHelper.updateImportProgress(taskId,0,errDataList.size(), "resultcoverimport_%s");
            return;
        }

        // The delete, save and log writes run in their own new transaction. A failure rolls all
        // three back and is reported as an error, with zero successes in the import progress.
        TXHandle txHandle = TX.requiresNew();

        try {
            // Deleting first removes earlier covers for the same person and item, so the save
            // below replaces them instead of leaving two rows.
            deleteExistCoverData(importData);
            // Type "2" matches the datasource set on each object by assembleSingleResultCoverData.
            saveImportData(validCoverDataList, "2");
            st = System.currentTimeMillis();
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveSumCoverLog_finish cost:{}", System.currentTimeMillis() - st);
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            // 更新导入进度
            CalResultCoverHelper.updateImportProgress(taskId,0,dataRow.size(),"resultcoverimport_%s");
            return;
        } finally {
            txHandle.close();
        }

        // Success is counted per distinct person, not per item. Three persons with two items each
        // give six objects but a success count of 3.
        Set<Long> personIdList = validCoverDataList.stream().map(single -> single.getLong("calperson")).collect(Collectors.toSet());
        // 更新导入进度
        CalResultCoverHelper.updateImportProgress(taskId,personIdList.size(),errDataList.size(), "resultcoverimport_%s");
    }

    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(pageId, taskId);

        // Wait-delete ids are cached as strings and must be numeric for Long.valueOf.
        List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());

        // 缓存中薪酬项目信息
        Map<String, Map<String, String>> cacheSalaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);

        Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);

        Map<String, List<Long>> personIdListCalblockMap = getPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
        List<Long> allIdList = new ArrayList<>(10);
        personIdListCalblockMap.values().forEach(allIdList::addAll);

        return allIdList;
    }

    @Override
    public boolean checkItemDuplicate(Map<Integer, String> itemMap) {
        List<String> itemNameList = Lists.newArrayListWithCapacity(itemMap.size());

        for(Map.Entry<Integer, String> entry : itemMap.entrySet()) {
            Integer itemIndex = entry.getKey();
            String itemName = entry.getValue();

            // 不校验前3项（档案编号、姓名、工号）
            if (itemIndex < 3) {
                continue;
            }

            if (itemNameList.contains(itemName)) {
                return false;
            }
            itemNameList.add(itemName);
        }

        return true;
    }


    /**
     * Writes one row per person starting at dataIndex and returns the next free row. Starting at 3
     * with 500 persons returns 503.
     */
    private int writeExportPersonData(int dataIndex, SXSSFSheet sheet, Map<String, Map<String, String>> personDataInfo) {

        for (Map.Entry<String, Map<String, String>> entry : personDataInfo.entrySet()) {
            SXSSFRow row = sheet.createRow(dataIndex++);

            String fileNumber = entry.getValue().get("filenumber");
            String name = entry.getValue().get("name");
            String empNumber = entry.getValue().get("empnumber");
            // 填充人员信息
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
        }

        return dataIndex;
    }

    /**
     * isErrExcel moves the three person cells one column right (1 to 3 instead of 0 to 2), leaving
     * column 0 free in the error workbook.
     */
    public void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber, String name, String empNumber) {
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 3 : 2);

        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
    }



    /**
     * Builds a person-to-items map with every item set to null, used only for its keys by the
     * delete-mode log. Unlike page change data, the item keys here are plain ids without the
     * "key_" prefix.
     */
    public Map<String, Map<String, Object>> assembleWaitDeleteChangeData(List<String> waitDeletePersonIdList, List<String> itemIdList) {
        Map<String, Map<String, Object>> waitDeleteChangeData = new HashMap<>(16);
        for (String personId : waitDeletePersonIdList) {
            Map<String, Object> itemMap = new HashMap<>(16);
            for(String itemId : itemIdList) {
                itemMap.put(itemId,null);
            }

            waitDeleteChangeData.put(personId,itemMap);
        }
        return waitDeleteChangeData;
    }

    /**
     * Builds one log row per changed person-item pair. In delete mode the rows come from the
     * persons' existing cover data: one per cover row found, nothing for persons without covers,
     * and changeData values are ignored. Otherwise the rows come from changeData, whose item keys
     * carry the "key_" prefix. In that mode memoChangeData must not be null.
     */
    public List<DynamicObject> assembleCoverLogDataList(Map<String, String> memoChangeData, int precision, Map<String, Map<String, String>> salaryItemMap, boolean isDelete, Map<String, Map<String, Object>> changeData, Long calTaskId, String personPageId, List<String> itemIdList) {

        List<DynamicObject> list = new ArrayList<>(10);
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");

        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        // Person keys must be numeric strings; Long.valueOf throws otherwise.
        List<Long> personIdList = changeData.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toList());
        List<Long> itemIds = itemIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());

        // 获取历史的结果覆盖数据
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, itemIds);

        if (isDelete) {
            // Delete mode takes person data built for the view instead of the page cache, since
            // wait-delete persons may already be gone from the cache.
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.assembleSumPersonDataMapForView(personIdList, calTaskId, "", personPageId);
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> oldCoverData : oldCoverDataMap.entrySet()) {
                Long personId = oldCoverData.getKey();
                Map<Long, Map<String, Object>> coverData = oldCoverData.getValue();
                for (Map.Entry<Long, Map<String, Object>> itemEntry : coverData.entrySet()) {
                    Long itemId = itemEntry.getKey();
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Map<String, Object> itemMap = itemEntry.getValue();
                    // The existing cover's value is formatted by item type and becomes btextvalue;
                    // the new value is null, so aisnull is true.
                    Object itemOldValue = getOldItemCoverValue(precision, itemData, itemMap);
                    DynamicObject coverLogObj = assembleSingleCoverLogObj("", coverLogHelper, currUserId, now, calTaskId, personId, personSimpleDataMap, itemId, itemOldValue, null, true);
                    list.add(coverLogObj);
                }
            }
        } else {

            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(calTaskId, personPageId, false);

            for (Map.Entry<String, Map<String, Object>> changeEntry : changeData.entrySet()) {
                String personId = changeEntry.getKey();
                Map<String, Object> itemMap = changeEntry.getValue();

                // Persons with no item changes produce no log rows.
                if (itemMap == null || itemMap.size() == 0) {
                    continue;
                }

                String memo = memoChangeData.get(personId);
                for (Map.Entry<String, Object> itemEntry : itemMap.entrySet()) {
                    String itemKey = itemEntry.getKey();
                    // substring(4) strips "key_", so "key_1001" becomes item 1001.
                    Long itemId = Long.valueOf(itemKey.substring(4));
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Object itemNewValue = getNewItemCoverValue(precision, itemData, itemEntry.getValue());
                    Object itemOldValue = null;
                    if (oldCoverDataMap != null && oldCoverDataMap.size() != 0) {
                        // A person with no earlier cover gets an empty map, so the old value stays
                        // null and bisnull is logged as true.
                        Map<Long, Map<String, Object>> oldCoverMap = oldCoverDataMap.getOrDefault(Long.valueOf(personId), new HashMap<>(16));
                        itemOldValue = getOldItemCoverValue(precision, itemData, oldCoverMap.get(itemId));
                    }
                    DynamicObject coverLogObj = assembleSingleCoverLogObj(memo, coverLogHelper, currUserId, now, calTaskId, Long.valueOf(personId), personSimpleDataMap, itemId, itemOldValue, itemNewValue, false);

                    list.add(coverLogObj);

                }
            }
        }

        return list;
    }

    /**
     * Fills one log object. This path writes resultcovertype "1", whereas assembleItemCoverLogData
     * writes "2". The bisnull and aisnull flags record whether the old or new value is null, and
     * in delete mode the after-value is stored as an empty string. A person missing from the map
     * gets an empty salaryfile.
     */
    public DynamicObject assembleSingleCoverLogObj(String memo, SWCDataServiceHelper helper, long currUserId, Date now, Long calTaskId, Long personId, Map<String, Map<String, String>> personSimpleDataMap, Long itemId, Object itemOldValue, Object itemNewValue, boolean isDelete) {
        DynamicObject object = helper.generateEmptyDynamicObject();
        Map<String, String> personDataMap = personSimpleDataMap.get(String.valueOf(personId));
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", calTaskId);
        object.set("calperson", personId);
        object.set("salaryfile", personDataMap == null ? "" : personDataMap.get("salaryfile"));
        object.set("salaryitem", itemId);
        object.set("resultcovertype", "1");
        object.set("bisnull",itemOldValue == null);
        object.set("aisnull", itemNewValue == null);

        object.set("btextvalue", itemOldValue);
        object.set("atextvalue", isDelete ? "" : itemNewValue);
        object.set("covertype", "2");
        object.set("memo", memo);

        return object;
    }


    /**
     * Formats a new value for the log by item type. Null or empty input, or a missing item
     * definition, returns the value unchanged, and a type not listed returns null. INT and NUM
     * values use the item's scale and rounding mode, TEXT passes through, and DATE is reformatted
     * as yyyy-MM-dd.
     */
    public Object getNewItemCoverValue(int precision, Map<String, String> itemData, Object value) {
        if (value == null || SWCStringUtils.isEmpty(value.toString()) || itemData == null) {
            return value;
        }
        String dataType = itemData.get("datatype");
        int scale = Integer.parseInt(itemData.get("scale"));
        String dataround = itemData.get("dataround");
        Object newValue = null;
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            newValue = new BigDecimal(value.toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // setScale without a rounding mode only pads or keeps digits: with precision 2, "12.5"
            // becomes "12.50", but "12.345" throws ArithmeticException because rounding would be
            // needed.
            newValue = new BigDecimal(value.toString()).setScale(precision).toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            newValue = value;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                // An unparsable date is logged and the method returns null.
                newValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value.toString()), "yyyy-MM-dd");
            } catch (ParseException exception) {
                logger.error("date parse error :{0}", exception);
            }
        }
        return newValue;
    }

    /**
     * Formats an existing cover value for the log. A null cover map returns null; otherwise
     * itemData must be present. Each type reads its own stored field, so an INT item with scale 2
     * and numvalue 7 gives "7.00". Unlike the new value, amounts here are rounded with the item's
     * rounding mode.
     */
    public Object getOldItemCoverValue(int precision, Map<String, String> itemData, Map<String, Object> itemMap) {
        if (itemMap == null) {
            return null;
        }
        String dataType = itemData.get("datatype");
        int scale = Integer.parseInt(itemData.get("scale"));
        String dataround = itemData.get("dataround");
        Object value = null;
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            value = itemMap.get("textvalue");
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                value = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemMap.get("datevalue").toString()), "yyyy-MM-dd");
            } catch (ParseException exception) {
                logger.error("date parse error :{0}", exception);
            }
        }
        return value;
    }



    /**
     * 获取历史过往的覆盖数据
     */
    public Map<Long, Map<Long, Map<String, Object>>> getOldCoverDataMap(List<Long> personIdList, List<Long> itemIdList) {
        // Result is person id, then item id, then the stored fields. A null or empty item list
        // loads every item of the listed persons.
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = new HashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and("salaryitem.id", "in", itemIdList);
        }
        String fields = "calperson,salaryitem.id,salaryitem.datatype.storagetype,numvalue,datevalue,textvalue,calamountvalue,datasource";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return oldCoverDataMap;
        }

        for (DynamicObject object : dynamicObjects) {
            long personId = object.getLong("calperson");

            // getOrDefault returns a new map for a first-seen person, and the put below registers
            // it. If two rows share a person and item, the later row wins.
            Map<Long, Map<String, Object>> coverDataMap = oldCoverDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            data.put("itemId", object.getLong("salaryitem.id"));
            data.put("datatype", object.getString("salaryitem.datatype.storagetype"));
            data.put("numvalue", object.getBigDecimal("numvalue"));
            data.put("datevalue", object.getDate("datevalue"));
            data.put("textvalue", object.getString("textvalue"));
            data.put("calamountvalue", object.getBigDecimal("calamountvalue"));
            data.put("datasource", object.getString("datasource"));

            coverDataMap.put(object.getLong("salaryitem.id"), data);
            oldCoverDataMap.put(personId, coverDataMap);
        }
        return oldCoverDataMap;
    }

    /**
     * Order inside the transaction: read the cached inputs, then build the log rows, delete the
     * covered pairs, save the new covers and write the logs. After that the persons to roll back
     * are computed, optionally rolled back with the cache updated, and the task status is reset.
     * Returns the "0" and "1" person lists.
     */
    public Map<String, List<Long>> saveCoverChangeData(boolean needBackStatus, List<String> waitDeleteData, String saveType, Long calTaskId, String personPageId) {
        // Runs in a new transaction. Any exception rolls back and is rethrown with its message, so
        // the caller shows it and doSaveAndReCal recalculates nobody.
        TXHandle txHandle = TX.requiresNew();

        try {
            // 缓存中薪酬项目信息
            Map<String, Map<String, String>> cacheSalaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(calTaskId, personPageId);

            // 变更的汇总数据
            Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, calTaskId);

            // 备注的汇总数据
            Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, calTaskId);

            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(calTaskId, personPageId, false);

            // Collectors.toMap throws IllegalStateException if two cached items share an itemid,
            // which aborts and rolls back the save.
            Map<String, String> itemTypeMap = cacheSalaryItemMap.values().stream().collect(Collectors.toMap(key -> key.get("itemid"), value -> value.get("datatype")));
            logger.info("itemTypeMap:{}",SWCJSONUtils.toString(itemTypeMap));

            Set<Long> personIdSet = sumChangeData.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toSet());
            List<String> itemIdList = itemTypeMap.keySet().stream().collect(Collectors.toList());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            List<Long> waitDeletePersonIdList = waitDeleteData.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());

            personIdSet.addAll(waitDeletePersonIdList);


            // A save with only wait-delete persons skips the writes and goes straight to working
            // out whom to roll back.
            if (sumChangeData.size() > 0) {
                // 核算币别精度
                int precision = getTaskCurrencyPrecision(calTaskId);
                // Log rows are built before clearPersonItemCoverData so their old values are read
                // from the rows about to be deleted.
                List<DynamicObject> coverLogDataList = assembleCoverLogDataList(memoChangeData, precision, cacheSalaryItemMap, false, sumChangeData, calTaskId, personPageId, itemIdList);

                // 先删除，后新增
                clearPersonItemCoverData(sumChangeData);

                // assembleSaveData skips empty values, so an item cleared on the page has its old
                // row deleted above and no new row saved, which removes the cover.
                List<DynamicObject> saveData = assembleSaveData(sumChangeData, personSimpleDataMap, helper, saveType, itemTypeMap, calTaskId);
                helper.save(saveData.toArray(new DynamicObject[saveData.size()]));

                logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
                // Unlike saveOpLogData, the logs are written here synchronously inside the
                // transaction, so a log failure rolls back the save too.
                saveResultCoverOpLogData(coverLogDataList);
            }


            // 根据变更数据的引用薪酬项目的分段计算索引、待删除人员的引用薪酬项目的分段计算索引，得到要反算的人员id
            Map<String, List<Long>> personIdListCalblockMap = getPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
            List<Long> allIdList = new ArrayList<>(10);
            personIdListCalblockMap.values().forEach(allIdList::addAll);
            // Rollback runs only when asked for and when at least one person is affected.
            if (needBackStatus && !SWCListUtils.isEmpty(allIdList)) {
                // 反算
                CalResultCoverHelper.doCalBack(calTaskId, allIdList);
                // 更新缓存人员的计算状态
                updatePersonDataStatus(personSimpleDataMap, personIdListCalblockMap.get("0"));
                CalResultCoverHelper.updateSumCachePersonDataMap(personSimpleDataMap, calTaskId, personPageId);
            }

            // 更新核算任务状态
            CalPayrollTaskHelper.initCalTaskStatus(calTaskId);
            return personIdListCalblockMap;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("saveCoverChangeData_error", exception);
            // The error code carries exception.toString(), so the caller sees the original
            // exception class and message.
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Sets calstatus to the uncalculated code, in place, for every cached person whose id is in
     * personIdList. personIdList must not be null, which holds for the "0" list since it is always
     * present.
     */
    public void updatePersonDataStatus(Map<String, Map<String, String>> personSimpleDataMap, List<Long> personIdList) {

        for (Map.Entry<String, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            long personId = Long.parseLong(personEntry.getKey());
            if (personIdList.contains(personId)) {
                Map<String, String> personMap = personEntry.getValue();
                personMap.put("calstatus", CalStateEnum.UNCAL.getCode());
            }
        }
    }

    /**
     * 根据薪酬项目的分段计算索引，判断更新人员的状态
     * @param cacheSalaryItemMap 缓存中薪酬项目信息
     * @param sumChangeData 数据变更信息
     * @param personSimpleDataMap 缓存中人员数据信息
     * @param waitDeletePersonIdList 待删除人员
     */
    public Map<String, List<Long>> getPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap, Map<String, Map<String, Object>> sumChangeData, Map<String, Map<String, String>> personSimpleDataMap, List<Long> waitDeletePersonIdList) {

        // toMap needs each cached item's itemid to be unique; the value is the item's calc block.
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream().collect(Collectors.toMap(key -> key.get("itemid"), value -> value.get("calblock")));

        // Keyed by each cached person's "id"; persons missing from the cache get a null status
        // later and are never rolled back.
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream().collect(Collectors.toMap(key -> key.get("id"), value -> value.get("calstatus")));

        return assemblePersonIdByCalblock(itemCalblockMap, waitDeletePersonIdList, personStatusMap, sumChangeData);
    }

    /**
     * 根据变更、待删除人员涉及的薪酬项目的分段计算索引，组装需回退的人员列表（"0"：回退为未计算，"1"：回退为部分计算）
     * @param waitDeletePersonIdList 待删除的人员列表
     */
    private Map<String, List<Long>> assemblePersonIdByCalblock(Map<String, String> itemCalblockMap, List<Long> waitDeletePersonIdList, Map<String, String> personStatusMap, Map<String, Map<String, Object>> sumChangeData) {

        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);

        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);

        // 待删除的人员、待更新的人员
        assembleBackToPreCaledPersonList(backToPreCaledPersonList, backToUncalPersonList, waitDeletePersonIdList, itemCalblockMap, personStatusMap,sumChangeData);

        // Both keys are always present, possibly with empty lists, so callers can read "0" and "1"
        // without null checks.
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);

        return personCalblockMap;
    }

    /**
     * 根据待删除人员已有覆盖数据及变更数据所涉及薪酬项目的分段计算索引，组装待回退状态的人员数据
     * @param backToPreCaledList 回退为部分计算的人员
     * @param backToUncalPersonList 回退为未计算的人员
     * @param waitDeletePersonIdList 待删除的人员列表
     * @param itemCalblockMap 薪酬项目与分段计算索引
     * @param personStatusMap 人员计算状态
     */
    public void assembleBackToPreCaledPersonList(List<Long> backToPreCaledList, List<Long> backToUncalPersonList, List<Long> waitDeletePersonIdList, Map<String, String> itemCalblockMap, Map<String, String> personStatusMap,Map<String, Map<String, Object>> sumChangeData) {
        // 仅处理已计算（部分计算、全部计算）的人员
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());

        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);

        // Wait-delete persons are filtered first so the cover query below only loads rows for
        // persons that can actually be rolled back.
        List<Long> needBackList = new ArrayList<>(10);
        for(Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }

        if (!SWCListUtils.isEmpty(needBackList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");

            QFilter filter = new QFilter("calperson", "in", needBackList);
            // All cover items of these persons are read, not only cached ones; an item missing
            // from itemCalblockMap adds null to the set, which matches no rule below.
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id", new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for(DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson, valueSet -> new HashSet<>(16));

                    String itemId = obj.getString("salaryitem.id");
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }

        for(Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            if (!caledStatusList.contains(status)) {
                continue;
            }

            Map<String, Object> itemMap = entry.getValue();
            // A changed person with an empty item map still gets an empty set. If fully
            // calculated, it then lands in the "1" list.
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
            for(String itemIdStr : itemMap.keySet()) {
                // substring(4) strips the "key_" prefix to get the item id used as the calc-block
                // key.
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }

        for(Map.Entry<Long, Set<String>> entry: personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // For example, a fully calculated person with blocks {"1","0"} goes only to the
            // uncalculated list; with {"1"} it goes to the partially calculated list.
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status) && !blockSet.contains("0")) {
                backToPreCaledList.add(personId);
            }
        }
    }

    /**
     * 删除本次与缓存相同的人员、薪酬项目的关联数据，才能更新数据，否则会有多余历史数据。
     */

    public void clearPersonItemCoverData(Map<String, Map<String, Object>> changeData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> coverDataIdList = new ArrayList<>(10);
        List<Long> personIdList = new ArrayList<>(10);
        Set<Long> itemIdSet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            personIdList.add(Long.valueOf(entry.getKey()));
            // Item keys are "key_" plus the id, so substring(4) yields the id to filter on.
            List<Long> itemIdList = entry.getValue().keySet().stream().map(itemKey -> Long.valueOf(itemKey.substring(4))).collect(Collectors.toList());
            itemIdSet.addAll(itemIdList);
        }

        QFilter queryFilter = new QFilter("calperson", "in", personIdList);
        queryFilter.and("salaryitem.id", "in", itemIdSet);
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id", new QFilter[]{queryFilter});
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");
            // Rebuilds the "key_" form to look the pair up in the page's change data. Person 3
            // with a stored item 42 is deleted only if changeData["3"] contains "key_42".
            String itemKey = "key_" + salaryItemId;

            Map<String, Object> personItemIdMap = changeData.get(personId + "");
            if (personItemIdMap != null && personItemIdMap.containsKey(itemKey)) {
                coverDataIdList.add(obj.getLong("id"));
            }
        }

        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        logger.info("deleteExistCoverData_end");
    }

    /**
     * 经过过滤的人员id是需要进行重算的
     */
    public void filterNoNeedReCalData(Map<String, Map<String, String>> personSimpleDataMap, List<Long> personIdList) {
        List<String> needBackStatus = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (Map.Entry<String, Map<String, String>> personData : personSimpleDataMap.entrySet()) {
            long personId = Long.parseLong(personData.getKey());
            Map<String, String> dataMap = personData.getValue();
            String calStatus = dataMap.get("calstatus");
            if (!needBackStatus.contains(calStatus)) {
                // Boxing with Long.valueOf calls List.remove(Object), which removes the first
                // equal id, not the element at an index.
                personIdList.remove(Long.valueOf(personId));
            }
        }
    }

    /**
     * Turns page change data into new cover objects, one per non-empty item value. Every changed
     * person must exist in personSimpleDataMap. A blank salary file is stored as 0. The value
     * field used depends on the item's type in itemTypeMap. An item whose type is not listed still
     * yields an object, with no value field set.
     */
    public List<DynamicObject> assembleSaveData(Map<String, Map<String, Object>> changeData, Map<String, Map<String, String>> personSimpleDataMap, SWCDataServiceHelper helper, String saveType, Map<String, String> itemTypeMap, Long calTaskId) throws Exception {

        List<DynamicObject> saveData = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        Object value;
        for (Map.Entry<String, Map<String, Object>> data : changeData.entrySet()) {
            Long personId = Long.valueOf(data.getKey());
            String salaryfile = personSimpleDataMap.get(data.getKey()).get("salaryfile");
            Long salaryFileId = 0L;
            if (SWCStringUtils.isNotEmpty(salaryfile)) {
                salaryFileId = Long.valueOf(salaryfile);
            }
            for (Map.Entry<String, Object> itemData : data.getValue().entrySet()) {
                value = itemData.getValue();
                // Empty values are skipped, which is how a cleared cell ends up as no cover row.
                if (SWCObjectUtils.isEmpty(value)) {
                    continue;
                }
                DynamicObject object = helper.generateEmptyDynamicObject();
                String itemKey = itemData.getKey();
                // Strips the "key_" prefix, so "key_55" is stored as item 55.
                Long itemId = Long.valueOf(itemKey.substring(4));

                object.set("caltask", calTaskId);
                object.set("calperson", personId);
                object.set("salaryfile", salaryFileId);
                object.set("salaryitem", itemId);
                object.set("datasource", saveType);

                object.set("creator", currUserId);
                object.set("modifier", currUserId);
                object.set("createtime", now);
                object.set("modifytime", now);
                String dataType = itemTypeMap.get(itemId + "");
                if (SWCShowType.TEXT.getCode().equals(dataType)) {
                    object.set("textvalue", value);
                } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
                    object.set("numvalue", value);
                } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                    object.set("calamountvalue", value);
                } else if (SWCShowType.DATE.getCode().equals(dataType)) {
                    logger.info("dateValue:{}", value);
                    // A ParseException propagates out of this method, so saveCoverChangeData rolls
                    // back the whole save.
                    object.set("datevalue", SWCDateTimeUtils.parseDate(value.toString()));
                }

                saveData.add(object);
            }
        }

        return saveData;
    }

    /**
     * Validates one row in a first pass, then builds data in a second pass only if the first found
     * no error. The first pass stops at once on a blank header or an item that already has
     * segmented detail covers. Value errors are gathered in errSb and reported together at the
     * end. Columns 0 to 3 are the fixed person columns and are skipped in both passes.
     */
    private void checkSalaryItemAndAssembleData(
            SWCDataServiceHelper coverDataHelper, SWCDataServiceHelper coverLogHelper, Map<Long, Set<Long>> existPersonItemMap, List<Long> needReCalList, int dataIndex, int precision, Map<Long, Map<Long, Map<String, Object>>> calDataMap, long taskId, Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap, Map<Integer, String> row, Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead, List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList, Map<String, String> personMap, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData, Map<Long, String> declareStatusMap) {
        boolean hasErr = false;
        StringBuilder errSb = new StringBuilder();
        String fileNumber = personMap.get("filenumber");
        Long personId = Long.parseLong(personMap.get("id"));

        // Items of this person that already have segmented detail covers; a summary value may not
        // be imported for them.
        Set<Long> existProrationDataItems = existPersonItemMap.get(personId);

        // 遍历全部薪酬项目，格式校验
        for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
            // 跳过前4项（档案编号、姓名、工号、备注）
            if (rowEntry.getKey() < 4) {
                continue;
            }
            String itemName = dataHead.get(rowEntry.getKey());
            if (SWCStringUtils.isEmpty(itemName)) {
                removeErrorPerson(personMap, needReCalList);
                String msg = ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。", "ResultCoverSumService_9", "swc-hsas-business", new Object[0]);
                // The message's item-name placeholder is filled with an empty string because the
                // header has no name.
                errDataList.add(this.assembleErrMap(dataIndex, false, fileNumber, MessageFormat.format(msg, "")));
                return;
            }

            Map<String, String> itemMap = salaryItemMap.get(itemName);
            // A failed check only sets hasErr, so every remaining column is still checked and all
            // messages end up in one error entry.
            boolean checked = checkItemValue(needReCalList, declareStatusMap, personMap, errSb, itemMap, precision, rowEntry.getValue());
            if (!checked) {
                hasErr = true;
            }

            Long itemId = Long.valueOf(itemMap.get("itemid"));
            // The row is rejected immediately with any messages gathered so far; nothing from it
            // reaches the output lists.
            if (existProrationDataItems != null && existProrationDataItems.contains(itemId)) {
                String msg = ResManager.loadKDString("存在分段明细的覆盖数据，不允许再覆盖汇总值，请检查后重新填写。", "ResultCoverSumService_10", "swc-hsas-business", new Object[0]);
                errSb.append(itemName).append(msg);
                errDataList.add(this.assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
                return;
            }

        }

        if (!hasErr) {
            String memo = row.get(3);
            // 组装合法数据
            for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
                // 跳过前4项（档案编号、姓名、工号、备注）
                if (rowEntry.getKey() < 4) {
                    continue;
                }
                Map<String, String> itemMap = salaryItemMap.get(dataHead.get(rowEntry.getKey()));
                String dataType = itemMap.get("datatype");
                Long itemId = Long.valueOf(itemMap.get("itemid"));

                // importData collects item ids per person across rows, which deleteExistCoverData
                // later uses to remove earlier covers of the same pairs.
                List<Long> itemIdList = importData.getOrDefault(personId, new ArrayList<>(10));
                itemIdList.add(itemId);
                importData.put(personId, itemIdList);

                // 组装覆盖数据
                assembleSingleResultCoverData(coverDataHelper, taskId, personMap, itemId, dataType, rowEntry.getValue(), validCoverDataList);

                // 组装结果覆盖日志
                assembleItemCoverLogData(memo, coverLogHelper, itemMap, precision, calDataMap.get(personId), taskId, oldCoverDataMap.get(personId), personMap, itemId, dataType, rowEntry.getValue(), coverLogDataList);
            }
        }

        // Messages from checkItemValue end with "；" and get one closing sentence appended before
        // being stored as a single error for the row.
        if (hasErr && errSb.length() > 0) {
            errSb.append(ResManager.loadKDString("请检查后重新填写。", "CalResultCoverImportTask_17", "swc-hsas-business", new Object[0]));
            errDataList.add(this.assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
        }
    }

    /**
     * Builds one import log row. The old value is taken from the existing cover if there is one,
     * otherwise from the calculated result. bisnull only reflects whether a cover existed, so it
     * can be true while btextvalue still shows a calculated value. The new value is formatted by
     * getNewItemCoverValue, and the memo is set only when filled.
     */
    public void assembleItemCoverLogData(String memo, SWCDataServiceHelper coverLogHelper, Map<String, String> itemMap, int precision, Map<Long, Map<String, Object>> calDataMap, long taskId, Map<Long, Map<String, Object>> oldCoverDataMap, Map<String, String> personMap, Long itemId, String dataType, String value, List<DynamicObject> coverLogDataList) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        boolean bisnull = true;
        boolean hasCalData = false;


        Map<String, Object> oldDataMap = null;
        Map<String, Object> calData = null;

        if (oldCoverDataMap != null && oldCoverDataMap.get(itemId) != null) {
            bisnull = false;
            oldDataMap = oldCoverDataMap.get(itemId);
        }

        if (calDataMap != null && calDataMap.get(itemId) != null) {
            hasCalData = true;
            calData = calDataMap.get(itemId);
        }

        DynamicObject object = coverLogHelper.generateEmptyDynamicObject();
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);

        object.set("caltask", taskId);
        object.set("calperson", personMap.get("id"));
        object.set("salaryfile", personMap.get("salaryfileid"));
        object.set("salaryitem", itemId);
        object.set("resultcovertype", "2");
        object.set("covertype", "2");
        object.set("bisnull", bisnull);
        object.set("aisnull", value == null);
        object.set("btextvalue", getItemOldValue(itemMap, precision, bisnull, dataType, oldDataMap, hasCalData, calData));
        object.set("atextvalue", getNewItemCoverValue(precision, itemMap, value));

        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }

        coverLogDataList.add(object);
    }

    /**
     * Picks the old value by type, preferring the existing cover over the calculated result, and
     * returns null when neither applies. scale and dataround are parsed for every type, so the
     * item needs numeric values for both even for text.
     */
    public Object getItemOldValue(Map<String, String> itemMap, int precision, boolean bisnull, String dataType, Map<String, Object> oldDataMap, boolean hasCalData, Map<String, Object> calData) {
        Object oldValue = null;
        int scale = Integer.parseInt(itemMap.get("scale"));
        String dataround = itemMap.get("dataround");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = oldDataMap.get("textvalue");
            } else if (hasCalData) {
                oldValue = calData.get("textvalue");
            }
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            // Numbers use the item's scale and rounding mode; amounts below use the currency
            // precision with the same rounding mode.
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else if (hasCalData) {
                oldValue = new BigDecimal(calData.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            }
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else if (hasCalData) {
                oldValue = new BigDecimal(calData.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            }
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                if (!bisnull && oldDataMap != null) {
                    oldValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(oldDataMap.get("datevalue").toString()), "yyyy-MM-dd");
                } else if (hasCalData) {
                    oldValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(calData.get("datevalue").toString()), "yyyy-MM-dd");
                }
            } catch (ParseException exception) {
                // An unparsable date is logged and the old value stays null.
                logger.error("date parse error:{0}", exception);
            }
        }
        return oldValue;
    }

    /**
     * Creates the cover object for one imported cell, storing the raw string in the field for its
     * type, with datasource "2". The person's id and salaryfileid must be numeric for
     * Long.valueOf. A date that fails to parse is logged and the object is still added without a
     * date value.
     */
    public void assembleSingleResultCoverData(SWCDataServiceHelper helper, long taskId, Map<String, String> personMap, Long itemId, String dataType, String value, List<DynamicObject> validCoverDataList) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("calperson", Long.valueOf(personMap.get("id")));
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");

        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            object.set("textvalue", value);
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            object.set("numvalue", value);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            object.set("calamountvalue", value);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                object.set("datevalue", SWCDateTimeUtils.parseDate(value));
            } catch (ParseException exception) {
                logger.error("assembleSingleResultCoverData_parseData_error", exception);
            }
        }

        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        validCoverDataList.add(object);
    }

    /**
     * Returns whether one imported cell may be saved, appending a message to errSb and calling
     * removeErrorPerson on failure. An audited person, or one whose declare status is "1", is
     * refused for any item. NUM, AMOUNT and DATE values get format checks, and TEXT gets a length
     * check against datalength. INT items and unlisted types pass without value checks.
     */
    public boolean checkItemValue(List<Long> needReCalList, Map<Long, String> declareStatusMap, Map<String, String> personMap, StringBuilder errSb, Map<String, String> itemMap, int precision, String value) {
        String dataType = itemMap.get("datatype");
        String itemName = itemMap.get("itemname");
        String calStatus = personMap.get("calstatus");
        String personId = personMap.get("id");
        // A person with no entry in declareStatusMap gets null, which is not "1", so it is not
        // blocked here.
        String declareStatus = declareStatusMap.get(Long.parseLong(personId));
        int scale = Integer.parseInt(itemMap.get("scale"));
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        // Position of the last dot, or -1 if none; the number checks use it to separate decimals.
        int hasRadix = value.lastIndexOf('.');

        // 如果是已审核和已上报的数据都不允许覆盖
        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus) || SWCStringUtils.equals("1", declareStatus)) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目不允许结果覆盖；", "CalResultCoverImportTask_19", "swc-hsas-business", new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            return false;
        }
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            boolean numCheck = checkNum(errSb, value, itemName, scale, datalength, hasRadix);
            if (!numCheck) {
                removeErrorPerson(personMap, needReCalList);
            }
            return numCheck;
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            boolean amountCheck = checkAmount(errSb, precision, value, itemName, hasRadix);
            if (!amountCheck) {
                removeErrorPerson(personMap, needReCalList);
            }
            return amountCheck;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // checkDate calls removeErrorPerson itself, unlike the number checks handled just
            // above.
            return checkDate(errSb, value, itemName, personMap, needReCalList);
        } else if (SWCShowType.TEXT.getCode().equals(dataType) && value.length() > datalength) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目填写的长度超过要求；", "CalResultCoverImportTask_20", "swc-hsas-business", new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            return false;
        }
        return true;
    }

    /**
     * An empty value passes without parsing; a non-empty one must be parsable by
     * SWCDateTimeUtils.parseDate.
     */
    public boolean checkDate(StringBuilder errSb, String value, String itemName, Map<String, String> personMap, List<Long> needReCalList) {
        boolean flag;
        try {
            if (SWCStringUtils.isNotEmpty(value)) {
                SWCDateTimeUtils.parseDate(value);
            }
            flag = true;
        } catch (ParseException exception) {
            logger.error("checkItemValue_error", exception);
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目格式填写错误；", "CalResultCoverImportTask_4", "swc-hsas-business", new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            flag = false;
        }
        return flag;
    }

    /**
     * Limits decimals to the currency precision and the length of values without a dot to 13
     * characters. With precision 2, "1.234" fails and "1.23" passes. A 14-digit whole number
     * fails, while a value with a dot has no length limit on its integer part.
     */
    public boolean checkAmount(StringBuilder errSb, int precision, String value, String itemName, int hasRadix) {
        boolean numeric = SWCNumberValidateUtils.isRealNumber(value);
        if (!numeric) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目格式填写错误；", "CalResultCoverImportTask_4", "swc-hsas-business", new Object[0]));
            return false;
        }

        // hasRadix > 0 means a dot after the first character; ".5" has its dot at index 0 and is
        // checked by length only.
        if (hasRadix > 0) {
            String radix = value.substring(hasRadix + 1);
            if (radix.length() > precision) {
                errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目填写的精度长度超过核算币别精度要求；", "CalResultCoverImportTask_16", "swc-hsas-business", new Object[0]));
                return false;
            }
        } else if (value.length() > 13) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目填写的精度长度超过要求；", "CalResultCoverImportTask_18", "swc-hsas-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Decimals are limited to scale only when scale is above 0, and the length limit applies only
     * to values without a dot. With datalength 5, "123456" fails. With scale 2, "1234.567" fails,
     * while with scale 0 it passes.
     */
    public boolean checkNum(StringBuilder errSb, String value, String itemName, int scale, int datalength, int hasRadix) {
        boolean numeric = SWCNumberValidateUtils.isRealNumber(value);
        if (!numeric) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目格式填写错误；", "CalResultCoverImportTask_4", "swc-hsas-business", new Object[0]));
            return false;
        }
        // datalength为数据长度限制，为0时按13位校验
        boolean check = (datalength > 0 && value.length() > datalength) || (datalength == 0 && value.length() > 13);
        if (hasRadix > 0) {
            String radix = value.substring(hasRadix + 1);
            if (scale > 0 && radix.length() > scale) {
                errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目填写的精度长度超过要求；", "CalResultCoverImportTask_18", "swc-hsas-business", new Object[0]));
                return false;
            }
        } else if (check) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目填写的精度长度超过要求；", "CalResultCoverImportTask_18", "swc-hsas-business", new Object[0]));
            return false;
        }
        return true;
    }

}
