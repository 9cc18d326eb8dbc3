/*
 * Imports salary result-cover or proration-cover rows from a spreadsheet, writes a failure
 * workbook for rejected rows, and exports existing cover data to a downloadable workbook. For
 * import, the constructor stores the parsed rows, header rows and output collections in fields.
 * checkDataHead validates the item header, and doImport splits the rows into batches of 200 that
 * run on a shared two-thread pool. The batch results are merged into errDataList and importData.
 * genErrDataExcel then builds the failure file from those errors and logs the counts. Export is
 * driven only by method parameters and writes the task row, a header row and then one row per
 * person or per proration entry. coverType "2" selects the result-cover layout; any other value
 * selects the proration layout.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverImportTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * The import methods read the state held in the fields below, while the export path
 * (exportResultCoverData and the sheet writers it calls) takes its coverType and data as
 * parameters, so it also works on an instance made with the no-argument constructor.
 */
public class CalResultCoverImportService {

    private static final Log logger = LogFactory.getLog(CalResultCoverImportService.class);
    /**
     * Row window passed to every SXSSFWorkbook created here; the sheets created below switch to an
     * unlimited window with setRandomAccessWindowSize(-1), so for them this value does not cap
     * memory.
     */
    private static final int PAGE_SIZE = 500;
    private static final String SYSTEM_TYPE = "swc-hsas-business";
    /**
     * Static, so every instance and every concurrent import shares these two threads; extra
     * batches queue until a thread is free.
     */
    private static final ExecutorService importExecutorService =
            ThreadPools.newExecutorService("resultCoverImport", 2);
    /**
     * Rows per import batch, and also the step between the starting row numbers given to
     * consecutive batches.
     */
    private static final int DEFAULT_COUNT = 200;
    /**
     * Used as FIX_ROWS + 2 = 4 in the failure header, so input columns 0–3 (three person columns
     * plus the memo column) are not copied there as item columns.
     */
    private static final int FIX_ROWS = 2;
    // 数据参数
    private List<Map<Integer, String>> dataRow;
    /**
     * Header rows read from the sheet; index 2 holds the column titles that checkHeadSalaryitem
     * and the failure file read.
     */
    private List<Map<Integer, String>> dataHead;
    /**
     * Each entry is built by assembleErrMap and holds fileNumber, errMsg, isAll ("1" or "0") and
     * dataIndex, the row number shown to the user.
     */
    private List<Map<String, String>> errDataList; // 错误数据
    // 处理数据
    private Map<Long, List<Long>> importData;
    // 任务相关
    private Long taskId;
    /**
     * Handed unchanged to every import task.
     */
    private Map<String, Map<String, String>> salaryItemMap;
    private int precision;
    private Boolean taxCalEnable;

    /**
     * "2" means result cover; proration cover is chosen by any other value, and "1" is the value
     * the file-name branches test for.
     */
    private String coverType;

    public CalResultCoverImportService(String coverType, List<Map<Integer, String>> dataRow,
                                       List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList,
                                       Map<Long, List<Long>> importData, Long taskId, Map<String, Map<String, String>> salaryItemMap,
                                       int precision, Boolean taxCalEnable) {
        // References are stored as given, so a caller that keeps errDataList and importData sees
        // what doImport merges into them.
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.errDataList = errDataList;
        this.importData = importData;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.precision = precision;
        this.taxCalEnable = taxCalEnable;
        this.coverType = coverType;
    }

    /**
     * Leaves every field null; only the export methods, which take their inputs as parameters, are
     * usable on such an instance.
     */
    public CalResultCoverImportService() {
    }

    /**
     * Builds one task per 200-row slice of dataRow, runs them all, and merges their errors and
     * import results into the shared fields.
     */
    public void doImport() {
        /*
        对导入数据根据行数进行处理
         */
        List<List<Map<Integer, String>>> partitions = Lists.partition(dataRow, DEFAULT_COUNT);
        // The partition size is ceil(rows / 200); for example, 450 rows give 3 partitions of 200,
        // 200 and 50.
        logger.info("ResultCoverImportService.partitions.size:{}", partitions.size());
        List<Future<Map<String, Object>>> futureList = new ArrayList<>(partitions.size());
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        List<CalResultCoverImportTask> taskList = new ArrayList<>(partitions.size());
        // Row number of the first data row as shown to users; writeErrImportData subtracts 4 to
        // get back to the dataRow index.
        int dataIndex = 4;
        for (List<Map<Integer, String>> partition : partitions) {

            // The request context is captured on the calling thread and handed to each task
            // together with its slice and its starting row number.
            CalResultCoverImportTask task = new CalResultCoverImportTask(this.coverType, dataIndex, countDownLatch, precision, taskId, salaryItemMap, partition, dataHead, taxCalEnable, RequestContext.get());

            taskList.add(task);
            // The second slice starts at 204, the third at 404, so a task can report rows by their
            // number in the whole file.
            dataIndex += DEFAULT_COUNT;
        }

        try {
            // invokeAll blocks until every task has finished, so the returned futures are all done
            // when it returns.
            List<Future<Map<String, Object>>> futures = importExecutorService.invokeAll(taskList);
            futureList.addAll(futures);
            // Results are merged only if the latch reaches zero within 60 minutes; if the wait
            // times out, errDataList and importData stay as they were.
            boolean await = countDownLatch.await(60L, TimeUnit.MINUTES);
            if (await) {
                dealErrDataList(futureList);
            }
        } catch (Exception exception) {
            // Any exception here is logged and not rethrown, so the caller cannot tell a failed
            // run from a successful one.
            logger.error("引入计算结果覆盖数据异常", exception);
        }
    }


    /**
     * Each future returns a map with an "errDataList" list and an "importData" map; both are cast
     * unchecked and appended to the fields.
     */
    private void dealErrDataList(List<Future<Map<String, Object>>> futureList) {
        futureList.forEach(future -> {
            try {
                // A future that failed is logged and skipped, and the remaining futures are still
                // merged.
                Map<String, Object> result = future.get();
                errDataList.addAll((List<Map<String, String>>) result.get("errDataList"));
                // When two batches return the same key, the later future in the list replaces the
                // earlier one's value.
                importData.putAll((Map<Long, List<Long>>) result.get("importData"));
            } catch (Exception exception) {
                logger.info("import resultcover Error:", exception);
            }
        });
    }

    /**
     * 生成引入失败数据文件
     *
     * @param taxCalEnable
     * @param exportDescInfo
     * @param salaryItemMap
     * @param dataHead
     * @param dataRow
     * @param errDataList
     */
    public void genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo,
                                Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
                                List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, String fullPath, Object logId) {
        // 生成失败文件
        String errPath = "";
        // The failure workbook is built only when there are errors; otherwise errPath stays "" and
        // that empty path is still cached below.
        if (errDataList.size() > 0) {
            errPath = genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead, dataRow, errDataList);
        }
        // Cached per task under calResultCover_<taskId>, overwriting any path from an earlier run
        // of the same task.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        appCache.put("importErrorFilePath", errPath);

        String cacheKey;
        // The progress cache key matches the cover type: result cover for "2", proration cover for
        // anything else.
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }

        // 记导入日志
        Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(taskId, cacheKey);
        // failCnt is totalcount minus successcount from the progress cache; for example, 10 total
        // and 7 successful gives 3 failed.
        Integer totalCnt = progressMap.get("totalcount");
        Integer successCnt = progressMap.get("successcount");
        Integer failCnt = totalCnt - successCnt;

        Map<String, Object> dataMap = new HashMap<>(16);
        Map<String, Object> infoMap = new HashMap<>(16);

        // failCnt lets a single whole-file error be repeated once per failed row in the log
        // message.
        String errMsg = assembleErrMsg(errDataList, failCnt);
        infoMap.put("errFile", errPath);
        infoMap.put("srcFile", fullPath);
        infoMap.put("failed", failCnt);
        infoMap.put("total", totalCnt);
        infoMap.put("errMsg", errMsg);
        dataMap.put("complete", Boolean.TRUE);
        dataMap.put("info", infoMap);

        // The log receives the JSON summary, the number of input rows as the total, and the
        // derived failure count.
        HSASCalTableImportLogHelper.logAll(logId, JSON.toJSONString(dataMap), dataRow.size(), failCnt);
    }

    /**
     * 检查表头
     *
     * @param taxCalEnable
     * @param dataHead
     * @param dataRow
     * @param logId
     * @param exportDescInfo
     * @param fullPath
     * @param errDataList
     * @param salaryItemMap
     * @return
     */
    public boolean checkDataHead(Boolean taxCalEnable, List<Map<Integer, String>> dataHead,
                                 List<Map<Integer, String>> dataRow, Object logId, Map<String, String> exportDescInfo,
                                 String fullPath, List<Map<String, String>> errDataList,
                                 Map<String, Map<String, String>> salaryItemMap) {
        // 结果覆盖导入检查表头上是否存在当前覆盖项目
        if (SWCStringUtils.equals("2", coverType)) {
            // Header checks run only for result cover ("2"); proration imports fall straight
            // through to return true.
            CalResultCoverService service = new CalResultCoverService();
            Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
            // With no cover items in the task's rule, a whole-file error (row 0, isAll) is
            // recorded and false is returned without logging or writing a failure file.
            if (salaryItemMapTemp.size() == 0) {
                errDataList.add(assembleErrMap(0, true, "", ResManager.loadKDString("没有覆盖薪酬项目，请检查后重新填写。", "CalResultCoverImportService_70", SYSTEM_TYPE, new Object[0])));
                return false;
            }
            // Merged into the caller's map so that the item details are available to the caller
            // after this returns.
            salaryItemMap.putAll(salaryItemMapTemp);
            boolean headSalaryitemCheck = checkHeadSalaryitem(dataHead, errDataList, salaryItemMap);
            // 无数据和表头不符合  更新任务状态，添加失败文件
            if (dataRow.size() == 0 || !headSalaryitemCheck) {
                // Every row is counted as failed first; genErrDataExcel then writes the failure
                // file and logs the final summary.
                HSASCalTableImportLogHelper.logAll(logId, "", dataRow.size(), dataRow.size());
                // dataHead.get(2) is the column-title row, which the failure sheet reuses as its
                // item header.
                genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead.get(2), dataRow, errDataList, fullPath, logId);
                return false;
            }
        }
        return true;
    }

    /**
     * 1.判断数据是否有效
     *
     * @param dataHead
     * @param errDataList
     * @param salaryItemMap
     * @return
     */
    private boolean checkHeadSalaryitem(List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList, Map<String, Map<String, String>> salaryItemMap) {
        // Returns false at the first bad column, so at most one header error is added per call.
        boolean isSuc = true;
        // Row 2 of the header block holds the column titles, keyed by column index.
        Map<Integer, String> headItemMap = dataHead.get(2);

        for (Map.Entry<Integer, String> entry : headItemMap.entrySet()) {
            String column = entry.getValue();
            Integer columnIndex = entry.getKey();
            // Columns 0–3 are file number, name, employee number and memo, so item names are
            // checked from column 4 onward.
            if (columnIndex < 4 || !SWCStringUtils.equals("2", coverType)) {
                continue;
            }
            // Keys of salaryItemMap here are item names as written in the header, so a title that
            // matches no item in the task's rule fails.
            if (!salaryItemMap.containsKey(column)) {
                String msg = ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。", "CalResultCoverImportService_75", SYSTEM_TYPE, new Object[0]);
                errDataList.add(assembleErrMap(0, true, "", MessageFormat.format(msg, column)));
                isSuc = false;
                return isSuc;
            }

            Map<String, String> itemMap = salaryItemMap.get(column);
            // Only items whose allowresultcover is "1" may be covered; any other value, or a
            // missing one, rejects the whole file.
            if (!SWCStringUtils.equals("1", itemMap.get("allowresultcover"))) {
                String msg = ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。", "CalResultCoverImportService_76", SYSTEM_TYPE, new Object[0]);
                errDataList.add(assembleErrMap(0, true, "", MessageFormat.format(msg, column)));
                isSuc = false;
                return isSuc;
            }
        }
        return isSuc;
    }

    /**
     * 组装错误map
     *
     * @param dataIndex
     * @param isAll
     * @param fileNumber
     * @param msg
     * @return
     */
    public Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String fileNumber, String msg) {
        // Every value is stored as a string; whole-file errors use dataIndex 0 together with isAll
        // "1".
        Map<String, String> errMap = new HashMap<>(16);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * 导入导入excel错误提示
     *
     * @param errDataList
     * @param errSize
     * @return
     */
    private String assembleErrMsg(List<Map<String, String>> errDataList, int errSize) {
        StringBuilder sb = new StringBuilder();
        // The {0} placeholder is filled with the row number, and the error message follows it.
        String indexMsg = ResManager.loadKDString("第{0}行 ", "CalResultCoverImportService_77", SYSTEM_TYPE, new Object[0]);
        // No errors produce an empty message.
        if (SWCListUtils.isEmpty(errDataList)) {
            return sb.toString();
        }
        // A single whole-file error is expanded into one line per failed row, numbered from 4; for
        // example, errSize 3 gives lines for rows 4, 5 and 6, and errSize 0 gives "".
        if (errDataList.size() == 1 && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
            String errMsg = errDataList.get(0).get("errMsg");
            int index = 4;
            for (int i = 0; i < errSize; i++) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                // An int argument is formatted by MessageFormat with locale grouping, so row 1004
                // can appear as 1,004 here, while the string row numbers in the other branch
                // appear unchanged.
                sb.append(MessageFormat.format(indexMsg, index)).append(errMsg);
                ++index;
            }
        } else {
            for (Map<String, String> map : errDataList) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                // Lines follow errDataList order, separated by CRLF.
                sb.append(MessageFormat.format(indexMsg, map.get("dataIndex"))).append(map.get("errMsg"));
            }
        }
        return sb.toString();
    }

    /**
     * Collects cover data for the task, sorts it, writes one sheet and sends it to the user as a
     * download; any failure is shown as an error notification on the view.
     */
    public void exportResultCoverData(Long taskId, String pageId, IFormView view, List<String> idStrList, String coverType, boolean exportAll) {
        // The try-with-resources closes the workbook on both success and failure.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
            // 获取任务基础信息
            Map<String, String> taskInfoMap = this.assembleExportDescInfo(taskId);
            Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
            String searchText = CalResultCoverHelper.getCacheSearchText(taskId, pageId);
            // Precision comes from the task's currency and is used to round amount values.
            int precision = Integer.parseInt(taskMap.get("precision") + "");
            // Insertion-ordered maps: the sorted copies below carry the display order into
            // writeSumCoverData.
            Map<Long, Map<Long, Object>> personCoverDataMap = new LinkedHashMap<>(16); // 记录计算结果覆盖数据映射
            Map<Long, Map<Long, Object>> sortedPersonCoverDataMap = new LinkedHashMap<>(16);
            Map<Long, Map<String, String>> sortedPersonCommonInfoMap = new LinkedHashMap<>(16);
            Map<Long, Map<String, String>> personCommonInfoMap = new LinkedHashMap<>(16); // 记录人员档案信息映射

            // Item definitions cached for this page, keyed by item id as a string; they also set
            // the order of the item columns.
            Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
            List<Map<String, String>> prorationDataList = new ArrayList<>(10);
            Map<String, String> sortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);

            if (SWCStringUtils.equals("2", coverType)) {
                // 装配计算结果覆盖列表数据
                assembleSumCoverDataMap(searchText, taskId, pageId, precision, idStrList, personCoverDataMap, personCommonInfoMap, exportAll);
                // Only people who passed the search filter in assembleSumCoverDataMap are present
                // in personCommonInfoMap.
                Map<String, Map<String, String>> tempPersonMap = new HashMap<>(16);
                // Only people who will be written are passed to the sort; the sort works on the
                // string form of their ids.
                personCommonInfoMap.keySet().stream().forEach(single -> {
                    Map<String, String> personCommonInfo = personCommonInfoMap.get(single);
                    tempPersonMap.put(single + "", personCommonInfo);
                });

                Map<String, Map<String, String>> sortedSumMap = CalResultCoverHelper.sortSumPersonData(sortColumnMap, tempPersonMap);
                // Rebuilds the person and cover maps in the sorted order. LinkedHashMap keeps that order.
                sortedSumMap.forEach((key, value) -> {
                    // A person from the sort who has no cover rows is still written, and their
                    // item cells stay empty.
                    long personId = Long.parseLong(key);
                    sortedPersonCommonInfoMap.put(personId, personCommonInfoMap.get(personId));
                    if (personCoverDataMap.containsKey(personId)) {
                        sortedPersonCoverDataMap.put(personId, personCoverDataMap.get(personId));
                    }
                });
            } else {
                // 获取记录明细数据中的人员ID
                List<Long> taskPersonIdList = CalResultCoverHelper.getProrationCoverDataPersonIdList(taskId);
                // Proration rows are flat maps carrying filenumber, name, empnumber, itemname,
                // startdate, enddate, covervalue and idstr.
                List<Map<String, String>> prorationCoverDataList = CalResultCoverHelper.assembleProrationDataList(taskPersonIdList, taskId, searchText, pageId);
                sortColumnMap.put("6", "itemname|asc"); // 薪酬项目 - 升序
                sortColumnMap.put("7", "startdate|asc"); // 分段开始日期 - 升序
                // Exporting everything applies the page's search text here; exporting a selection
                // uses the chosen ids instead.
                if (exportAll) {
                    if (SWCStringUtils.isNotEmpty(searchText)) {
                        // 根据搜索文本过滤数据
                        Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
                        while (iterator.hasNext()) {
                            Map<String, String> map = iterator.next();
                            String fileNumber = map.get("filenumber");
                            String name = map.get("name");
                            String empNumber = map.get("empnumber");
                            String itemName = map.get("itemname");
                            // A row is kept if any of the four fields contains the search text as
                            // a case-sensitive substring.
                            if (!fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText) && !itemName.contains(searchText)) {
                                iterator.remove();
                            }
                        }
                    }
                    prorationDataList.addAll(prorationCoverDataList);
                } else {
                    // Indexed by idstr; when two rows share an id, the first is kept.
                    Map<String, Map<String, String>> dataMap = prorationCoverDataList.stream().collect(Collectors.toMap((key) -> key.get("idstr"), Function.identity(), (v1, v2) -> v1));
                    // Selected ids with no matching row are skipped; the order is settled
                    // afterwards by the sort.
                    for (String idStr : idStrList) {
                        Map<String, String> map = dataMap.get(idStr);
                        if (map == null) {
                            continue;
                        }
                        prorationDataList.add(map);
                    }
                }
                // 对分段覆盖数据排序
                CalResultCoverHelper.sortProrationPersonData(sortColumnMap, prorationDataList);
            }

            // Keeps only the month and day digits of today's date, four characters, as the
            // file-name suffix.
            String dd = SWCDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String exportFileName;
            // "1" gives the proration file name; any other type, "2" included, gives the
            // result-cover name.
            if (SWCStringUtils.equals("1", coverType)) {
                exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖数据_{0}", "CalResultCoverImportService_79", SYSTEM_TYPE, new Object[0]), dd);
            } else {
                exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖数据_{0}", "CalResultCoverImportService_50", SYSTEM_TYPE, new Object[0]), dd);
            }
            // 创建表
            createResultCoverDataSheet(precision, wb, sortedPersonCoverDataMap, sortedPersonCommonInfoMap, coverType, taskInfoMap, salaryItemMap, prorationDataList);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            // The exception message is appended to the localized notification text shown to the
            // user.
            logger.error("CalResultCoverImportService  error ", exception);
            String str = ResManager.loadKDString("引出失败", "CalResultCoverImportService_12", SYSTEM_TYPE, new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * Loads the task and maps its display fields into string values; of these keys,
     * writeTaskInfoRow reads only taskName.
     */
    public Map<String, String> assembleExportDescInfo(Long calTaskId) {
        Map<String, String> exportDescInfo = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        // The payroll date is reduced to year and month, as yyyyMM.
        exportDescInfo.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));
        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        return exportDescInfo;
    }

    /**
     * 装配计算结果覆盖数据
     *
     * @param searchText
     * @param taskId
     * @param pageId
     * @param precision
     * @param calPersonIdList
     * @param personCoverDataMap
     * @param personCommonInfoMap
     */
    public void assembleSumCoverDataMap(String searchText, Long taskId, String pageId, int precision,
                                        List<String> calPersonIdList, Map<Long, Map<Long, Object>> personCoverDataMap,
                                        Map<Long, Map<String, String>> personCommonInfoMap, boolean exportAll) {
        // Reads stored cover values and fills two maps: person id to (item id to display value),
        // and person id to identity fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
        QFilter filter;
        // Exporting everything filters by task; a selection filters only by the chosen person ids.
        if (exportAll) {
            filter = new QFilter("caltask", "=", taskId);
        } else {
            List<Long> personIdList = calPersonIdList.stream().map(single -> {
                return Long.parseLong(single);
            }).collect(Collectors.toList());
            filter = new QFilter("calperson", "in", personIdList);
        }
        DynamicObjectCollection coverDataCollection = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
        for (DynamicObject obj : coverDataCollection) {
            long personId = obj.getLong("calperson");
            // The person entry is created before the item check, so a person whose items are all
            // skipped still gets an empty value map.
            Map<Long, Object> coverDataMap = personCoverDataMap.computeIfAbsent(personId, (single) -> {
                return new HashMap<>(16);
            });
            long itemId = obj.getLong("salaryitem.id");
            // Cover rows whose item is not among the page's cached items are ignored.
            Map<String, String> itemMap = salaryItemMap.get(itemId + "");
            if (itemMap == null) {
                continue;
            }
            String dataround = itemMap.get("dataround");
            String scale = itemMap.get("scale");
            // The value is already rounded or converted here, so the sheet writer receives
            // display-ready values.
            Object value = getItemCoverValue(precision, obj, dataround, scale);
            coverDataMap.put(itemId, value);
        }
        List<Long> personIdList;
        if (exportAll) {
            // For a full export the person list is everyone who had at least one cover row.
            personIdList = personCoverDataMap.keySet().stream().collect(Collectors.toList());
        } else {
            personIdList = calPersonIdList.stream().map((singleId) -> {
                return Long.parseLong(singleId);
            }).collect(Collectors.toList());
        }

        // Identity fields are fetched for the chosen people, keyed by person id as a string.
        Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.assembleSumPersonDataMapForView(personIdList, taskId, searchText, pageId);
        for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
            Long personId = Long.valueOf(entry.getKey());
            Map<String, String> personMap = entry.getValue();
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");

            // In a full export, people whose file number, name and employee number all lack the
            // search text are dropped; they also get no entry in personCommonInfoMap, so they are
            // not written.
            if (exportAll && SWCStringUtils.isNotEmpty(searchText) && !fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText)) {
                continue;
            }
            Map<String, String> infoMap = personCommonInfoMap.computeIfAbsent(personId, (map) -> {
                return new HashMap<>(16);
            });
            infoMap.put("filenumber", fileNumber);
            infoMap.put("name", name);
            infoMap.put("empnumber", empNumber);
            // The id is kept as a string so the sort helper can return it and the caller can parse
            // it back to a long.
            infoMap.put("id", entry.getKey());
        }
    }

    /**
     * Picks the stored column by the item's data type id; an unrecognised type id leaves the value
     * null, which the sheet writer shows as an empty cell.
     */
    private Object getItemCoverValue(int precision, DynamicObject obj, String dataround, String scale) {
        long dataType = obj.getLong("salaryitem.datatype.id");
        Object value = null;
        if (1010L == dataType) {
            // numvalue is rounded to the item's own scale with the rounding mode given by
            // dataround; for example, scale "2" with a half-up mode turns 12.345 into "12.35".
            value = obj.getBigDecimal("numvalue").setScale(Integer.parseInt(scale), CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (1020L == dataType) {
            // calamountvalue is rounded half-up to the task currency precision; with precision 2,
            // 10.005 becomes "10.01".
            value = obj.getBigDecimal("calamountvalue").setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
        } else if (1030L == dataType) {
            value = obj.getString("textvalue");
        } else if (1050L == dataType) {
            try {
                // Formatting to yyyy-MM-dd and parsing back drops the time of day; on a parse
                // failure the error is logged and the value stays null.
                value = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(obj.getDate("datevalue"), "yyyy-MM-dd"));
            } catch (ParseException exception) {
                logger.error(exception);
            }
        }
        return value;
    }


    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        // Stores the workbook and gets back a download URL.
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        updateUrl(view, url);
        // The download starts only when storing produced a non-empty URL.
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * Writes the whole workbook into memory and saves the bytes to the temporary file cache,
     * returning its URL.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // 存文件
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The third argument is the expiry value that the temp file cache accepts for this
            // entry.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } catch (Exception exception) {
            // Any failure is logged at info level and returned as "", which callers treat as no
            // file.
            logger.info(exception.getMessage());
            return "";
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * Saves pending page-cache changes for the view.
     */
    private void updateUrl(IFormView view, String url) {
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.saveChanges();
    }

    /**
     * 创建计算结果覆盖记录Sheet
     *  @param precision
     * @param wb
     * @param personCoverDataMap
     * @param personCommonInfoMap
     * @param coverType
     * @param taskInfoMap
     * @param salaryItemMap
     * @param prorationDataList
     */
    public void createResultCoverDataSheet(int precision, SXSSFWorkbook wb,
                                           Map<Long, Map<Long, Object>> personCoverDataMap,
                                           Map<Long, Map<String, String>> personCommonInfoMap,
                                           String coverType,
                                           Map<String, String> taskInfoMap,
                                           Map<String, Map<String, String>> salaryItemMap,
                                           List<Map<String, String>> prorationDataList) {
        // Layout: row 0 holds the task name, row 1 the header, and data starts at row 2.
        String sheetName = ResManager.loadKDString("引出查看覆盖数据", "CalResultCoverImportService_51", SYSTEM_TYPE, new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // An unlimited row window keeps every row of this sheet in memory instead of flushing rows
        // to disk.
        sheet.setRandomAccessWindowSize(-1);

        // 设置列宽
        setSheetColumnWidth(sheet, salaryItemMap.size() + 3);

        // 设置第一行任务基础信息
        writeTaskInfoRow(false, sheet, taskInfoMap, false);

        // isView is true, so the file number header gets the plain grey style rather than the
        // must-input style.
        writeExportHeadRow(sheet, salaryItemMap, null, false, false, coverType, true);
        if (SWCStringUtils.equals("2", coverType)) {
            // When no person has cover rows, the sheet keeps only its task row and header.
            if (personCoverDataMap.size() > 0) {
                // 写数据
                writeSumCoverData(precision, sheet, personCoverDataMap, personCommonInfoMap, salaryItemMap);
            }
        } else {
            if (prorationDataList.size() > 0) {
                writeProrationCoverData(precision, sheet, prorationDataList);
            }
        }
    }

    /**
     * 写入分段结果覆盖数据
     *
     * @param precision
     * @param sheet
     * @param prorationDataList
     */
    public void writeProrationCoverData(int precision, SXSSFSheet sheet, List<Map<String, String>> prorationDataList) {
        // Row index 2 is the first row below the task row and the header row.
        int dataIndex = 2;
        // 添加分段结果覆盖数据
        for (Map<String, String> data : prorationDataList) {
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = data.get("filenumber");
            String name = data.get("name");
            String empNumber = data.get("empnumber");
            // 添加固定列数据
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
            // 添加分段结果覆盖数据
            addProrationRowData(precision, row, data);
        }
    }

    /**
     * 写计算结果覆盖数据
     *
     * @param precision
     * @param sheet
     * @param personCoverDataMap
     * @param personCommonInfoMap
     * @param salaryItemMap
     */
    public void writeSumCoverData(int precision, SXSSFSheet sheet, Map<Long, Map<Long, Object>> personCoverDataMap, Map<Long, Map<String, String>> personCommonInfoMap, Map<String, Map<String, String>> salaryItemMap) {
        // 添加计算结果覆盖数据
        int dataIndex = 2;
        // Iterates the person map, whose order is the sorted order; valueMap is null for a person
        // without cover rows.
        for (Map.Entry<Long, Map<String, String>> entry : personCommonInfoMap.entrySet()) {
            Long personId = entry.getKey();
            Map<String, String> personMap = entry.getValue();
            Map<Long, Object> valueMap = personCoverDataMap.get(personId);
            // One row per person, with rows numbered consecutively from 2.
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            // 添加固定列数据
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
            // 添加导入结果覆盖数据
            addSalaryItemRowData(precision, row, salaryItemMap, valueMap);
        }
    }

    /**
     * 添加分段覆盖信息
     *
     * @param precision
     * @param row
     * @param dataMap
     */
    private void addProrationRowData(int precision, SXSSFRow row, Map<String, String> dataMap) {
        // Columns 3–6 match the proration header that addProrationHeadCell writes from index 3 in
        // view mode.
        String itemName = dataMap.get("itemname");
        String startDate = dataMap.get("startdate");
        String endDate = dataMap.get("enddate");
        String coverValue = dataMap.get("covervalue");
        SXSSFCell itemCell = row.createCell(3);
        itemCell.setCellValue(itemName);
        SXSSFCell startCell = row.createCell(4);
        startCell.setCellValue(startDate);
        SXSSFCell endCell = row.createCell(5);
        endCell.setCellValue(endDate);
        SXSSFCell valueCell = row.createCell(6);
        // covervalue must parse as a decimal; it is rounded half-up to the currency precision, for
        // example "3.456" with precision 2 becomes "3.46", and is written as text.
        BigDecimal showValue = new BigDecimal(coverValue).setScale(precision, BigDecimal.ROUND_HALF_UP);
        valueCell.setCellValue(showValue.toPlainString());
    }

    /**
     * 添加薪酬项目信息
     *
     * @param precision
     * @param row
     * @param salaryItemMap
     * @param value
     */
    private void addSalaryItemRowData(int precision, SXSSFRow row, Map<String, Map<String, String>> salaryItemMap, Map<Long, Object> value) {
        // Cells are created in salaryItemMap iteration order from column 3, the same order
        // writeExportHeadRow uses for the header, so the same map must reach both methods.
        int index = 3;
        // Logs the full item map once for every person row.
        logger.info("salaryItemMap:{}", salaryItemMap.toString());
        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            SXSSFCell itemCell = row.createCell(index++);
            String dataType = itemEntry.getValue().get("datatype");
            String dataround = itemEntry.getValue().get("dataround");
            int scale = Integer.parseInt(itemEntry.getValue().get("scale"));
            // A cell is created for every item, but it is filled only when the person has a value
            // for that item, so missing values stay blank.
            if (value != null && value.get(Long.parseLong(itemEntry.getKey())) != null) {
                if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                    // Date values arrive as Date objects from getItemCoverValue and are written as
                    // yyyy-MM-dd text.
                    itemCell.setCellValue(SWCDateTimeUtils.format((Date) value.get(Long.parseLong(itemEntry.getKey())), "yyyy-MM-dd"));
                } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    // Amounts are rounded half-up to the currency precision.
                    BigDecimal showValue = new BigDecimal(value.get(Long.parseLong(itemEntry.getKey())).toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    itemCell.setCellValue(showValue.toPlainString());
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    // Numbers use the item's own scale and rounding mode, the same rule as
                    // getItemCoverValue.
                    BigDecimal showValue = new BigDecimal(value.get(Long.parseLong(itemEntry.getKey())).toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)));
                    itemCell.setCellValue(showValue.toPlainString());
                } else {
                    // Any other type is written with its string form.
                    itemCell.setCellValue(String.valueOf(value.get(Long.parseLong(itemEntry.getKey()))));
                }
            }
        }
    }

    /**
     * 写入错误数据
     *
     * @param sheet
     * @param errDataList
     * @param dataHead
     * @param dataRow
     */
    private void writeErrImportData(SXSSFSheet sheet, List<Map<String, String>> errDataList, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow) {
        // Failure layout: row 0 task name, row 1 filling instructions, row 2 header, and rejected
        // rows from row 3.
        int dataIndex = 3;
        // A single whole-file error copies every input row under the same message.
        if (errDataList.size() == 1 && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
            Map<String, String> errMsgMap = errDataList.get(0);
            for (Map<Integer, String> data : dataRow) {
                SXSSFRow row = sheet.createRow(dataIndex++);
                String fileNumber = data.get(0);
                String name = data.get(1);
                String empNumber = data.get(2);
                // 添加固定列数据
                addPersonFixedColumnRowData(true, row, fileNumber, name, empNumber);
                // 添加错误原因和导入数据
                addErrSalaryItemRowData(errMsgMap, dataHead, row, data, sheet.getWorkbook());
            }
        } else {
            for (Map<String, String> errData : errDataList) {
                String index = errData.get("dataIndex");
                // dataIndex counts from 4, so "405" maps back to dataRow.get(401); each error adds
                // one output row, in errDataList order.
                Map<Integer, String> dataMap = dataRow.get(Integer.parseInt(index) - 4);
                SXSSFRow row = sheet.createRow(dataIndex++);
                String fileNumber = dataMap.get(0);
                String name = dataMap.get(1);
                String empNumber = dataMap.get(2);
                // 添加固定列数据
                addPersonFixedColumnRowData(true, row, fileNumber, name, empNumber);
                // 添加错误原因和导入数据
                addErrSalaryItemRowData(errData, dataHead, row, dataMap, sheet.getWorkbook());
            }
        }
    }

    /**
     * 添加错误原因和导入数据
     *
     * @param errMsgMap
     * @param dataHead
     * @param row
     * @param data
     */
    private void addErrSalaryItemRowData(Map<String, String> errMsgMap, Map<Integer, String> dataHead, SXSSFRow row, Map<Integer, String> data, SXSSFWorkbook workbook) {
        // 设置错误原因
        SXSSFCell errMsgCell = row.createCell(0);
        // Column 0 holds the failure reason; font colour index 10 is the same one used for the
        // must-fill headers and the instruction text.
        CellStyle errColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, workbook, (short) 9, true);
        Font font = workbook.createFont();
        font.setColor((short) 10);
        errColumnStyle.setFont(font);
        errMsgCell.setCellValue(errMsgMap.get("errMsg"));
        errMsgCell.setCellStyle(errColumnStyle);
        // Without a header, only the reason cell is written.
        if (dataHead == null) {
            return;
        }

        // 处理表头和数据
        List<Integer> headList = dataHead.keySet().stream().collect(Collectors.toList());
        // Sorted in descending order so that headList.get(0) is the highest column index present
        // in the header.
        headList.sort((o1, o2) -> o2 - o1);
        // Input columns 0–2 are written by addPersonFixedColumnRowData; input column i goes to
        // output column i+1, so the memo in input column 3 lands in column 4.
        for (int i = 0; i <= headList.get(0); i++) {
            if (i < 3) {
                continue;
            }
            // 循环表头1，逐一在每一行添加数据
            SXSSFCell itemCell = row.createCell(i + 1);
            // A column missing from this row yields null and the cell is written empty.
            String value = data.get(i);
            // For proration ("1"), input columns 4 and 5 are the segment start and end dates and
            // are rewritten as yyyy-MM-dd; if parsing fails, the raw text is kept.
            if (SWCStringUtils.equals("1", coverType) && (i == 4 ||
                    i == 5)) {
                try {
                    value = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value), "yyyy-MM-dd");
                } catch (ParseException exception) {
                    logger.error("date parse error", exception);
                }
            }
            itemCell.setCellValue(value);
        }
    }


    /**
     * 添加人员固定列信息
     *
     * @param isErrExcel
     * @param row
     * @param fileNumber
     * @param name
     * @param empNumber
     */
    private void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber, String name, String empNumber) {
        // In the failure sheet the three person columns shift right by one to make room for the
        // reason column.
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 3 : 2);
        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
    }

    /**
     * 写任务基础信息
     *
     * @param isErr
     * @param sheet
     * @param exportDescInfo
     * @param isTemplate
     */
    private void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo, boolean isTemplate) {
        // Row 0 holds the label and the task name, shifted right by one in the failure sheet.
        CellStyle taskDescColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"), ResManager.loadKDString("核算任务名称", "CalResultCoverImportService_3", SYSTEM_TYPE, new Object[0]), taskDescColumnStyle);

        // 模板文件增加第二行填写说明
        if (isTemplate) {
            // The instructions go in row 1, which is why the template header moves down to row 2.
            SXSSFRow headRow = sheet.createRow(1);
            SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);
            String descMsg;
            // Uses the instance coverType, so a failure file gets the instruction text for the
            // type given to the constructor.
            if (SWCStringUtils.equals("2", coverType)) {
                descMsg = ResManager.loadKDString("请用鼠标选中灰色标题行查看字段录入要求。【备注】列后为薪酬项目列（填写薪酬项目名称），可直接在excel中增加和删除。（覆盖后处理详见“覆盖后处理策略”页签）", "ResultCoverService_23", SYSTEM_TYPE, new Object[0]);
            } else {
                descMsg = ResManager.loadKDString("请用鼠标选中灰色标题行查看字段录入要求，对于无需覆盖的数据行请务必删除。（覆盖后处理详见“覆盖后处理策略”页签）。", "ResultCoverService_28", SYSTEM_TYPE, new Object[0]);
            }
            descCell.setCellValue(descMsg);
            // A separate style is created so that the red-index font does not change the task-row
            // style.
            Font font = sheet.getWorkbook().createFont();
            CellStyle descColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
            font.setColor((short) 10);
            descColumnStyle.setFont(font);
            descCell.setCellStyle(descColumnStyle);
        }
    }

    /**
     * 添加行的基础信息
     *
     * @param isErr
     * @param index
     * @param sheet
     * @param value                 核算任务
     * @param name                  名称
     * @param taskDescColumnStyle
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name, CellStyle taskDescColumnStyle) {
        // Creates row index in the sheet and writes the label cell followed by the value cell,
        // both with the given style.
        SXSSFRow taskNameRow = sheet.createRow(index);
        SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);
        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * 写表头行
     *
     * @param sheet
     * @param salaryItemInfo
     * @param dataHead
     */
    public void writeExportHeadRow(SXSSFSheet sheet, Map<String, Map<String, String>> salaryItemInfo, Map<Integer, String> dataHead, boolean isTemplate, boolean isErr, String coverType, boolean isView) {
        // A single drawing is used to attach the hint comments to every header cell in this row.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // Templates and failure files have the instruction row, so their header sits at row 2; the
        // view export puts it at row 1.
        SXSSFRow headRow = sheet.createRow(isTemplate ? 2 : 1);

        CellStyle headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // Built as a separate style because its font is changed below; sharing one style would
        // recolour every header cell.
        CellStyle mustInputStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // Only failure files get the leading reason column.
        if (isErr) {
            SXSSFCell errMsgCell = headRow.createCell(0);
            errMsgCell.setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58", SYSTEM_TYPE, new Object[0]));
            errMsgCell.setCellStyle(headColumnStyle);
        }

        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        mustInputStyle.setFont(font);

        SXSSFCell salaryFileNumberCell = headRow.createCell(isErr ? 1 : 0);
        SXSSFCell nameCell = headRow.createCell(isErr ? 2 : 1);
        SXSSFCell empNumberCell = headRow.createCell(isErr ? 3 : 2);
        String fileNumer = ResManager.loadKDString("档案编号", "CalResultCoverImportService_54", SYSTEM_TYPE, new Object[0]);
        if (isTemplate) {
            // A leading "*" marks file number as a required column in templates.
            fileNumer = "*" + fileNumer;
        }
        salaryFileNumberCell.setCellValue(fileNumer);
        salaryFileNumberCell.setCellComment(getComment(drawingPatriarch, salaryFileNumberCell, "text"));
        nameCell.setCellValue(ResManager.loadKDString("姓名", "CalResultCoverImportService_55", SYSTEM_TYPE, new Object[0]));
        nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
        empNumberCell.setCellValue(ResManager.loadKDString("工号", "CalResultCoverImportService_56", SYSTEM_TYPE, new Object[0]));
        empNumberCell.setCellComment(getComment(drawingPatriarch, empNumberCell, "text"));

        // Result-cover templates add a memo column after the person columns, at 3, or at 4 when
        // shifted.
        if (SWCStringUtils.equals("2", coverType) && isTemplate) { // 新增备注列
            SXSSFCell memoCell = headRow.createCell(isErr ? 4 : 3);
            memoCell.setCellValue(ResManager.loadKDString("备注", "CalResultCoverImportService_81", SYSTEM_TYPE, new Object[0]));
            memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
            memoCell.setCellStyle(headColumnStyle);
        }

        nameCell.setCellStyle(headColumnStyle);
        empNumberCell.setCellStyle(headColumnStyle);
        // View exports show file number like the other headers; templates and failure files
        // highlight it as required.
        if (isView) {
            salaryFileNumberCell.setCellStyle(headColumnStyle);
        } else {
            salaryFileNumberCell.setCellStyle(mustInputStyle);
        }

        // Item names must be unique here, since Collectors.toMap throws on a duplicate key.
        Map<String, String> itemDataTypeMap = salaryItemInfo.values().stream().collect(Collectors.toMap((key) -> key.get("itemname"), (value) -> value.get("datatype")));
        // 生成表头
        if (isErr) {
            // 追加结果覆盖项目
            if (SWCStringUtils.equals("2", coverType)) { // 结果覆盖添加薪酬项目列
                // Failure headers are rebuilt from the uploaded header, so unknown or extra
                // columns reappear exactly as they were typed.
                List<Integer> headList = dataHead.keySet().stream().collect(Collectors.toList());
                headList.sort((o1, o2) -> o2 - o1);
                headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
                // Input column i goes to output column i+1; columns below 4 are skipped because
                // the person and memo headers are already written.
                for (int i = 0; i <= headList.get(0); i++) {
                    if (i < FIX_ROWS + 2) {
                        continue;
                    }
                    SXSSFCell salaryItemCell = headRow.createCell(i + 1);
                    salaryItemCell.setCellValue(dataHead.get(i));
                    salaryItemCell.setCellStyle(headColumnStyle);
                    // The hint is chosen by matching the header text to an item name; a name with
                    // no match gets the text-format hint.
                    salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, itemDataTypeMap.get(dataHead.get(i))));
                }
            } else {
                // Proration failure headers occupy columns 4–7 and use the must-input style.
                addProrationHeadCell(isTemplate, 4, headRow, mustInputStyle, drawingPatriarch);
                if (isTemplate) {
                    // 覆盖数据填写时分段覆盖添加备注列
                    SXSSFCell memoCell = headRow.createCell(8);
                    memoCell.setCellValue(ResManager.loadKDString("备注", "CalResultCoverImportService_81", SYSTEM_TYPE, new Object[0]));
                    memoCell.setCellStyle(headColumnStyle);
                    memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
                }
            }
        } else {
            // Item columns start after the memo column in templates (4) and right after the person
            // columns otherwise (3).
            int index = isTemplate ? 4 : 3;
            // 添加薪酬项目列
            if (SWCStringUtils.equals("2", coverType)) {
                headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
                for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemInfo.entrySet()) {
                    SXSSFCell salaryItemCell = headRow.createCell(index);
                    salaryItemCell.setCellValue(itemEntry.getValue().get("itemname"));
                    salaryItemCell.setCellStyle(headColumnStyle);
                    salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, itemEntry.getValue().get("datatype")));
                    index++;
                }
            } else {
                // 添加分段结果覆盖列
                addProrationHeadCell(isTemplate, 3, headRow, headColumnStyle, drawingPatriarch);
            }
        }
    }

    /**
     * 分段薪酬项目覆盖模板　添加表头
     *
     * @param headRow
     * @param headColumnStyle
     */
    private void addProrationHeadCell(boolean isTemplate, int index, SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch) {
        // Writes four consecutive header cells from index: item, start date, end date and cover
        // value.
        String salaryItem = ResManager.loadKDString("薪酬项目", "CalResultCoverImportService_65", SYSTEM_TYPE, new Object[0]);
        String startDate = ResManager.loadKDString("分段开始日期", "CalResultCoverImportService_66", SYSTEM_TYPE, new Object[0]);
        String endDate = ResManager.loadKDString("分段结束日期", "CalResultCoverImportService_67", SYSTEM_TYPE, new Object[0]);
        String coverValue = ResManager.loadKDString("覆盖值", "CalResultCoverImportService_68", SYSTEM_TYPE, new Object[0]);
        // In templates each of the four proration columns is marked required with "*".
        if (isTemplate) {
            salaryItem = "*".concat(salaryItem);
            startDate = "*".concat(startDate);
            endDate = "*".concat(endDate);
            coverValue = "*".concat(coverValue);
        }
        // 薪酬项目
        SXSSFCell salaryItemCell = headRow.createCell(index++);
        salaryItemCell.setCellValue(salaryItem);
        salaryItemCell.setCellStyle(headColumnStyle);
        salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));
        // 开始日期
        SXSSFCell startDateCell = headRow.createCell(index++);
        startDateCell.setCellValue(startDate);
        startDateCell.setCellStyle(headColumnStyle);
        startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));

        // 结束日期
        SXSSFCell endDateCell = headRow.createCell(index++);
        endDateCell.setCellValue(endDate);
        endDateCell.setCellStyle(headColumnStyle);
        endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));

        // 覆盖值
        SXSSFCell coverValueCell = headRow.createCell(index++);
        coverValueCell.setCellValue(coverValue);
        coverValueCell.setCellStyle(headColumnStyle);
        // The cover value column gets the number-format hint.
        coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));
    }

    /**
     * 获取单元格注解
     *
     * @param drawingPatriarch
     * @param cell
     * @param datatype
     * @return
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // The comment box is anchored at the cell and spans one column and two rows.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * 组织提示
     *
     * @param dataType
     * @return
     */
    private String assembleCommentText(String dataType) {
        String text;
        // Amount and number types get the number hint, date gets the date hint, and anything else,
        // including null, gets the text hint.
        if (!SWCShowType.AMOUNT.getCode().equals(dataType) && !SWCShowType.NUM.getCode().equals(dataType)) {
            if (SWCShowType.DATE.getCode().equals(dataType)) {
                text = ResManager.loadKDString("请填写YYYY-MM-DD格式的日期。", "CalResultCoverImportService_60", SYSTEM_TYPE, new Object[0]);
            } else {
                text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", SYSTEM_TYPE, new Object[0]);
            }
        } else {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", SYSTEM_TYPE, new Object[0]);
        }
        return text;
    }

    /**
     * 获取列样式
     *
     * @param isTmpl
     * @param precision
     * @param columnType
     * @param alignment
     * @param wb
     * @return
     */
    public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType, HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        // Each call creates a new CellStyle, so callers that need different fonts need separate
        // calls.
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        // Non-template styles pick a number format from the type: amounts use precision, numbers
        // use scale, dates use yyyy-MM-dd, and anything else uses text.
        if (!isTmpl) {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
                String amountFormat = getAmountFormat(precision);
                format = dataFormat.getFormat(amountFormat);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
                String amountFormat = getAmountFormat(scale);
                format = dataFormat.getFormat(amountFormat);
            } else {
                format = dataFormat.getFormat("text");
            }
        } else if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
            format = dataFormat.getFormat("yyyy-MM-dd");
        } else {
            format = dataFormat.getFormat("text");
        }
        headColumnStyle.setDataFormat(format);
        // needBoard adds thin hair borders on all four sides.
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }
        // colorIndex is used as a solid background fill.
        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // The hidden flag takes effect in Excel only when the sheet is protected.
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Builds a fixed-decimal pattern: 2 gives "0.00", while 0 or a negative value gives "0".
     */
    private static String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    private void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
        // Doubles the current width of the three person columns.
        for (int i = 0; i < 3; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }

        // Doubles columns 3 to columnSize-1; for example, five items give columnSize 8, so columns
        // 3–7 are widened.
        for (int i = 3; i < columnSize; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * 生成失败原因文件
     *
     * @param taxCalEnable
     * @param exportDescInfo
     * @param salaryItemMap
     * @param dataHead
     * @param dataRow
     * @param errDataList
     */
    public String genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo, Map<String, Map<String, String>> salaryItemMap,
                                  Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList) {
        // Returns "" if the workbook cannot be built or stored; the error is only logged.
        String url = "";
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
            String dd = SWCDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String exportFileName;
            // "1" gives the proration failure file name; any other type gives the result-cover
            // name.
            if (SWCStringUtils.equals("1", coverType)) {
                exportFileName = MessageFormat.format(ResManager.loadKDString("分段结果覆盖_数据引入失败结果_{0}", "CalResultCoverImportService_78", SYSTEM_TYPE, new Object[0]), dd);
            } else {
                exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖_数据引入失败结果_{0}", "CalResultCoverImportService_49", SYSTEM_TYPE, new Object[0]), dd);
            }
            createCalResultCoverFailDataSheet(exportDescInfo, salaryItemMap, wb, errDataList, dataHead, dataRow);
            // The second sheet, with the filling rules, comes from the service chosen for this
            // cover type.
            ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
            resultCoverService.createCalResultCoverDescSheet(wb, taxCalEnable);
            url = SWCExportDataHelper.storeFile(wb, exportFileName);
        } catch (Exception exception) {
            logger.error("CalResultCoverImportService_genErrDataExcel_error ", exception);
        }
        return url;
    }

    /**
     * 创建失败导入文件Sheet
     *
     * @param exportDescInfo
     * @param salaryItemMap
     * @param wb
     * @param errDataList
     * @param dataHead
     * @param dataRow
     */
    public void createCalResultCoverFailDataSheet(Map<String, String> exportDescInfo, Map<String, Map<String, String>> salaryItemMap, SXSSFWorkbook wb, List<Map<String, String>> errDataList, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow) {
        // Same sheet name and template layout as the filling template, so a user can correct the
        // rows and import the file again.
        String sheetName = ResManager.loadKDString("覆盖数据填写", "CalResultCoverImportService_80", SYSTEM_TYPE, new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // Keeps every row in memory, as in the export sheet.
        sheet.setRandomAccessWindowSize(-1);

        // 写入模板样式
        if (dataHead != null) {
            // Four extra columns cover the reason column and the shifted person columns.
            setSheetColumnWidth(sheet, dataHead.size() + 4);
            writeTaskInfoRow(true, sheet, exportDescInfo, true);
            // isErr and isTemplate are both true, so the header sits at row 2 with the reason
            // column and the uploaded item titles.
            writeExportHeadRow(sheet, salaryItemMap, dataHead, true, true, coverType, false);
        }
        // 写入错误数据
        if (errDataList != null && errDataList.size() > 0) {
            // Rejected rows are written below the header from row 3; with a null header, only
            // their reason and person cells are filled.
            writeErrImportData(sheet, errDataList, dataHead, dataRow);
        }
    }

}
