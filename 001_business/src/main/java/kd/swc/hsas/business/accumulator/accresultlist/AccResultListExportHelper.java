/*
 * Exports accumulation results to an Excel workbook in the background. mutiThreadExport starts one
 * asynchronous job that writes an instruction block and a header row, then submits one task per
 * page. Each task loads accumulation results with their adjustment entries, loads their detail
 * entries and salary file numbers, merges them into flat rows with buildExportData and writes them
 * under a shared lock. A CountDownLatch counts finished pages and drives progress values kept in
 * the page cache and the task cache, under keys ending in the download task id. Two workbooks get
 * the same content: one is stored and logged in the export log, the other gets wider columns and
 * flushAll publishes its URL.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.common.Uuid;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AccResultListExportHelper {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class except the
     * export log prefix, which uses its own project.
     */
    private static final String SYSTEM_NAME = "swc-hsas-business";
    protected final static Log logger = LogFactory.getLog(AccResultListExportHelper.class);
    /**
     * Key prefix for the percentage value in the page cache; the download task id is appended so
     * that parallel downloads do not share an entry.
     */
    private static final String PROGRESS = "progress";
    /**
     * Key prefix for the exported row count in the page cache, also suffixed with the download
     * task id.
     */
    private static final String COMPLETE = "complete";

    /**
     * Runs the whole export on a one-off thread from EXPORT_EXCEL_POOL_ASYNC and returns at once.
     * The caller supplies the ordered header map, the page count, the query filters and a latch
     * that page tasks count down. It also supplies the form view whose page cache receives
     * progress, the total row count for the progress figures, and a per-precision scale map.
     * Progress for the download task id is also pushed to the task cache.
     */
    @SuppressWarnings("resource")
    public void mutiThreadExport(final RequestContext ctx, final String fileName, final Map<String, String> headers, final int totalPages, final QFilter[] filters, final CountDownLatch countDownLatch, final IFormView view, final int totalElements,
        final String downLoadTaskId, final Map<Long, Integer> scaleMap) {

        // One progress object is shared by every page task and by flushAll, so each update to the
        // task cache reuses the same instance.
        final CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();

        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", new Runnable() {
            @Override
            public void run() {
                // 保证日志异步还能获取到用户RequestContext的值，供日志收集器追踪
                RequestContext.copyAndSet(ctx);
                // Times the full export; the elapsed time is logged at start and again in
                // flushAll.
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                logger.info(String.format("starting export data: %s", stopWatch.toString()));

                // Second workbook that receives the same rows as wb; it is the one stored and
                // written to the export log once all pages finish.
                final SXSSFWorkbook copyWb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE);
                // try-with-resources closes wb after flushAll has written it; any exception in
                // this block is only logged at the bottom of run().
                try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE);) {

                    SXSSFSheet sheet = wb.createSheet();
                    final SXSSFSheet copySheet = copyWb.createSheet();
                    // A window of -1 keeps every row in memory instead of flushing to disk, so
                    // page tasks that finish in any order can still create and write rows in
                    // either sheet.
                    sheet.setRandomAccessWindowSize(-1);
                    copySheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, fileName);
                    copyWb.setSheetName(0, fileName);
                    // 写入说明内容
                    writeAbstractRows(sheet);
                    // The instruction rows fill indexes 0 to 2 and the header row takes index 3,
                    // which is why content rows begin at index 4.
                    writeAbstractRows(copySheet);
                    // 写入表头
                    write2ExportHead(sheet, null, null, headers);
                    write2ExportHead(copySheet, null, null, headers);

                    // Guards both workbooks during writing, since several page tasks from
                    // EXPORT_EXCEL_POOL may finish at the same time and POI workbooks are not
                    // meant for concurrent writes.
                    final Lock lock = new ReentrantLock();

                    for (int pageIndex = 0; pageIndex < totalPages; ++pageIndex) {
                        // Copies the loop index into an effectively final variable so the lambda
                        // can capture it.
                        final int currentPage = pageIndex;
                        // 写入导出数据
                        CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
                            try {
                                // 保证日志异步还能获取到用户RequestContext的值，供日志收集器追踪
                                RequestContext.copyAndSet(ctx);
                                // The queries run before the lock is taken, so pages fetch their
                                // data in parallel and only the sheet writing is serialised.
                                List<Map<String, Object>> accAdjustData = getAccAdjustExportData(filters, currentPage, CalTableExportProgressConstants.PAGE_SIZE, scaleMap);
                                int size = accAdjustData.size();
                                Long[] accResultIds = new Long[size];
                                for (int i = 0; i < size; i++) {
                                    // getAccAdjustExportData stores each id boxed as Long, so this
                                    // cast matches what it puts under "id".
                                    accResultIds[i] = (Long) accAdjustData.get(i).get("id");
                                }

                                // Details are grouped by accumulation result id; results without
                                // details have no entry in the returned map.
                                Map<Long, Object> accDetailMap = getAccDetailExportData(accResultIds, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
                                List<Map<String, Object>> exportDataList = buildExportData(accAdjustData, accDetailMap);

                                // Taken only after the data is ready; if an earlier step throws,
                                // the lock is never acquired, and the finally block checks for
                                // that before unlocking.
                                lock.lock();
                                // 创建内容单元格
                                createContentColumn(wb, sheet, exportDataList, headers);
                                createContentColumn(copyWb, copySheet, exportDataList, headers);

                            } catch (Exception e) {
                                // A failed page is only logged; the finally block still counts the
                                // page down, so the final wait is not held up by it.
                                logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                            } finally {
                                // unlock() on a lock the thread does not hold would throw, which
                                // happens whenever the page failed before lock() was reached.
                                if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                                    lock.unlock();
                                }
                                // 减法操作
                                countDownLatch.countDown();
                                // 计算已完成比例
                                SWCPageCache pageCache = new SWCPageCache(view);

                                // Share of finished pages, rounded to two places with HALF_EVEN.
                                // Example, assuming the latch started at totalPages: with
                                // totalPages 3 and a count of 2 left, the result is 33.333…,
                                // stored as 33.33.
                                double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                                percent = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();

                                long complete = 0L;
                                // Small exports report the full total straight away. Larger ones
                                // report finished pages times PAGE_SIZE, e.g. two finished pages
                                // report 2 × PAGE_SIZE. That figure can exceed totalElements when
                                // the last page is short.
                                if (totalElements < 100) {
                                    complete = totalElements;
                                } else {
                                    complete = (totalPages - countDownLatch.getCount()) * CalTableExportProgressConstants.PAGE_SIZE;
                                }

                                pageCache.put(PROGRESS + downLoadTaskId, percent);
                                pageCache.put(COMPLETE + downLoadTaskId, complete);
                                pageCache.saveChanges();
                                // Mirrors the same percent and count into the shared task cache
                                // for this download task id.
                                TaskUtil.addTaskInfoToCache(progressInfo, totalElements, percent, (int) complete, downLoadTaskId);
                            }
                        });
                    }

                    // Waits at most ten minutes for all pages. If the wait times out, no file is
                    // stored, no export log is written and flushAll never runs, so no URL reaches
                    // the page cache.
                    if (countDownLatch.await(10L, TimeUnit.MINUTES)) {

                        // 数据导出完成后存储文件
                        String filePath = ExcelHelper.storeFile(copyWb, fileName + ".xlsx");
                        writeAccExportLog(totalElements, view, filePath);

                        // flushAll writes the primary workbook through another helper and
                        // publishes its URL to the page cache.
                        flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view);

                    }

                } catch (Exception e) {
                    logger.error(e);
                }
            }

        });
    }

    /**
     * Fills rows 0 to 2 of a sheet. Row 0 holds a localized title plus " # hsas_calresult", and
     * row 1 holds the red multi-line instructions. Row 2 holds one field-path token per column, in
     * the same order as the keys of getExportHeaders: 35 columns, indexes 0 to 34.
     */
    private void writeAbstractRows(SXSSFSheet sheet) {
        int row = 0;
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFCell cell = headRow.createCell(0);

        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("累加结果", "AccResultListExportHelper_44", SYSTEM_NAME)).append(" # hsas_calresult");
        cell.setCellValue(sb.toString());
        row++;

        headRow = sheet.createRow(row);
        cell = headRow.createCell(0);

        sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求", "AccResultListExportHelper_45", SYSTEM_NAME)).append('\n');
        sb.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段 ", "AccResultListExportHelper_46", SYSTEM_NAME)).append('\n');
        sb.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）  ", "AccResultListExportHelper_47", SYSTEM_NAME));
        // The appended fragments carry their own numbering, spacing and line breaks, so the cell
        // text reads as one list that breaks at each '\n'.
        sb.append(ResManager.loadKDString("3、档案编号不为空时，必填  ", "AccResultListExportHelper_46", SYSTEM_NAME)).append('\n');
        sb.append(ResManager.loadKDString("4、累加子维度不为空时，必填  ", "AccResultListExportHelper_46", SYSTEM_NAME)).append('\n');

        // A new red-font style is built for each call, so each sheet receives its own style object
        // from its own workbook.
        CellStyle columnStyle = getFontRedRowStyle(sheet.getWorkbook());
        cell.setCellStyle(columnStyle);
        cell.setCellValue(sb.toString());
        row++;

        headRow = sheet.createRow(row);
        // newCell gives every cell in this row the centred, bordered, white-filled style.
        cell = newCell(headRow, 0, sheet.getWorkbook());
        cell.setCellValue("employee.person.number");
        cell = newCell(headRow, 1, sheet.getWorkbook());
        cell.setCellValue("salaryfile.number");
        cell = newCell(headRow, 2, sheet.getWorkbook());
        cell.setCellValue("employee.person.name");
        cell = newCell(headRow, 3, sheet.getWorkbook());
        cell.setCellValue("acc.number");
        cell = newCell(headRow, 4, sheet.getWorkbook());
        cell.setCellValue("acc.name");
        cell = newCell(headRow, 5, sheet.getWorkbook());
        cell.setCellValue("instancenum");
        cell = newCell(headRow, 6, sheet.getWorkbook());
        cell.setCellValue("startdate");
        cell = newCell(headRow, 7, sheet.getWorkbook());
        cell.setCellValue("enddate");
        cell = newCell(headRow, 8, sheet.getWorkbook());
        cell.setCellValue("dimension1");
        cell = newCell(headRow, 9, sheet.getWorkbook());
        cell.setCellValue("dimension2");
        cell = newCell(headRow, 10, sheet.getWorkbook());
        cell.setCellValue("dimension3");
        cell = newCell(headRow, 11, sheet.getWorkbook());
        cell.setCellValue("dimension4");
        cell = newCell(headRow, 12, sheet.getWorkbook());
        cell.setCellValue("dimension5");
        cell = newCell(headRow, 13, sheet.getWorkbook());
        cell.setCellValue("acc.period.type");
        cell = newCell(headRow, 14, sheet.getWorkbook());
        cell.setCellValue("acc.bsedstrategy");
        cell = newCell(headRow, 15, sheet.getWorkbook());
        cell.setCellValue("acc.dimension");
        cell = newCell(headRow, 16, sheet.getWorkbook());
        cell.setCellValue("currency.name");
        cell = newCell(headRow, 17, sheet.getWorkbook());
        cell.setCellValue("resultvalue");
        cell = newCell(headRow, 18, sheet.getWorkbook());
        cell.setCellValue("entryfilenumber");
        cell = newCell(headRow, 19, sheet.getWorkbook());
        cell.setCellValue("caltask.number");
        cell = newCell(headRow, 20, sheet.getWorkbook());
        cell.setCellValue("caltask.name");
        cell = newCell(headRow, 21, sheet.getWorkbook());
        cell.setCellValue("period");
        cell = newCell(headRow, 22, sheet.getWorkbook());
        cell.setCellValue("period.startdate");
        cell = newCell(headRow, 23, sheet.getWorkbook());
        cell.setCellValue("period.enddate");
        cell = newCell(headRow, 24, sheet.getWorkbook());
        cell.setCellValue("period.paydate");
        cell = newCell(headRow, 25, sheet.getWorkbook());
        cell.setCellValue("entrycurrency");
        cell = newCell(headRow, 26, sheet.getWorkbook());
        cell.setCellValue("initvalue");
        cell = newCell(headRow, 27, sheet.getWorkbook());
        cell.setCellValue("currentvalue");
        cell = newCell(headRow, 28, sheet.getWorkbook());
        cell.setCellValue("entryresultval");
        cell = newCell(headRow, 29, sheet.getWorkbook());
        cell.setCellValue("entryindex");
        cell = newCell(headRow, 30, sheet.getWorkbook());
        cell.setCellValue("adjustamount");
        cell = newCell(headRow, 31, sheet.getWorkbook());
        cell.setCellValue("adjustreason");
        cell = newCell(headRow, 32, sheet.getWorkbook());
        cell.setCellValue("adjusttime");
        cell = newCell(headRow, 33, sheet.getWorkbook());
        cell.setCellValue("adjustuser");
        cell = newCell(headRow, 34, sheet.getWorkbook());
        cell.setCellValue("adjustnumber");
    }

    /**
     * Creates a cell at the given index and gives it a fresh centred style from
     * getFontCenterStyle, so each call adds another style to the workbook.
     */
    private SXSSFCell newCell(SXSSFRow headRow, int index, SXSSFWorkbook wb) {
        SXSSFCell cell = headRow.createCell(index);
        cell.setCellStyle(getFontCenterStyle(wb));
        return cell;
    }

    /**
     * Expands each accumulation result into max(1, adjustments, details) rows. Result-level fields
     * appear only on the first row, and detail i and adjustment i share row i. Example: 3 details
     * and 2 adjustments give 3 rows; row 2 carries only detail 2. A result with neither still
     * gives one row.
     */
    private List<Map<String, Object>> buildExportData(List<Map<String, Object>> accAdjustData, Map<Long, Object> accDetailMap) {
        List<Map<String, Object>> exportDataList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> accResultMap : accAdjustData) {
            long accResultId = (Long) accResultMap.get("id");
            List<Map<String, Object>> adjustList = (List<Map<String, Object>>) accResultMap.get("adjustInfo");
            int adjustSize = 0;
            // adjustInfo is stored only when the result has adjustments, so a missing list counts
            // as zero rows.
            if (adjustList != null && adjustList.size() > 0)
                adjustSize = adjustList.size();

            // getAccDetailExportData leaves no entry for a result without details, so a null list
            // also counts as zero.
            List<Map<String, Object>> accDetailList = (List<Map<String, Object>>) accDetailMap.get(accResultId);
            int accDetailSize = 0;
            if (accDetailList != null && accDetailList.size() > 0)
                accDetailSize = accDetailList.size();
            int rowSize = 1;
            rowSize = Math.max(rowSize, Math.max(adjustSize, accDetailSize));
            for (int i = 0; i < rowSize; i++) {
                Map<String, Object> exportDataMap = new HashMap<String, Object>(35);
                // Later rows of the same result get explicit nulls, which parseCellValue skips,
                // leaving those cells empty.
                if (i == 0)
                    exportDataMap.put("employeepersonnumber", accResultMap.get("employeepersonnumber"));
                else
                    exportDataMap.put("employeepersonnumber", null);
                if (i == 0)
                    exportDataMap.put("salaryfilenumber", accResultMap.get("salaryfilenumber"));
                else
                    exportDataMap.put("salaryfilenumber", null);
                if (i == 0)
                    exportDataMap.put("employeepersonname", accResultMap.get("employeepersonname"));
                else
                    exportDataMap.put("employeepersonname", null);
                if (i == 0)
                    exportDataMap.put("accnumber", accResultMap.get("accnumber"));
                else
                    exportDataMap.put("accnumber", null);
                if (i == 0)
                    exportDataMap.put("accname", accResultMap.get("accname"));
                else
                    exportDataMap.put("accname", null);
                if (i == 0)
                    exportDataMap.put("instancenum", accResultMap.get("instancenum"));
                else
                    exportDataMap.put("instancenum", null);
                if (i == 0)
                    exportDataMap.put("startdate", accResultMap.get("startdate"));
                else
                    exportDataMap.put("startdate", null);
                if (i == 0)
                    exportDataMap.put("enddate", accResultMap.get("enddate"));
                else
                    exportDataMap.put("enddate", null);
                if (i == 0)
                    exportDataMap.put("dimension1", accResultMap.get("dimension1"));
                else
                    exportDataMap.put("dimension1", null);
                if (i == 0)
                    exportDataMap.put("dimension2", accResultMap.get("dimension2"));
                else
                    exportDataMap.put("dimension2", null);
                if (i == 0)
                    exportDataMap.put("dimension3", accResultMap.get("dimension3"));
                else
                    exportDataMap.put("dimension3", null);
                if (i == 0)
                    exportDataMap.put("dimension4", accResultMap.get("dimension4"));
                else
                    exportDataMap.put("dimension4", null);
                if (i == 0)
                    exportDataMap.put("dimension5", accResultMap.get("dimension5"));
                else
                    exportDataMap.put("dimension5", null);
                if (i == 0)
                    exportDataMap.put("accperiodtype", buildAccPeriod((String) accResultMap.get("accperiodtype")));
                else
                    exportDataMap.put("accperiodtype", null);
                if (i == 0)
                    exportDataMap.put("accbsedstrategy", buildAccBsedStrategy((String) accResultMap.get("accbsedstrategy")));
                else
                    exportDataMap.put("accbsedstrategy", null);
                if (i == 0)
                    exportDataMap.put("accdimension", buildAccDimension((String) accResultMap.get("accdimension")));
                else
                    exportDataMap.put("accdimension", null);
                if (i == 0)
                    exportDataMap.put("currencyname", accResultMap.get("currencyname"));
                else
                    exportDataMap.put("currencyname", null);
                if (i == 0)
                    exportDataMap.put("resultvalue", accResultMap.get("resultvalue"));
                else
                    exportDataMap.put("resultvalue", null);
                // Scale goes on every row, not just the first, because createContentColumn unboxes
                // it for every cell. A missing value there would fail the cast to int.
                exportDataMap.put("scale", accResultMap.get("scale"));
                // Only rows with a matching detail get the detail columns; other rows lack these
                // keys and their cells stay empty.
                if (i < accDetailSize) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> detailMap = accDetailList.get(i);
                    exportDataMap.put("entryfilenumber", detailMap.get("entryfilenumber"));
                    exportDataMap.put("caltasknumber", detailMap.get("caltasknumber"));
                    exportDataMap.put("caltaskname", detailMap.get("caltaskname"));
                    exportDataMap.put("period", detailMap.get("period"));
                    exportDataMap.put("periodstartdate", detailMap.get("periodstartdate"));
                    exportDataMap.put("periodenddate", detailMap.get("periodenddate"));
                    exportDataMap.put("periodpaydate", detailMap.get("periodpaydate"));
                    exportDataMap.put("entrycurrency", detailMap.get("entrycurrency"));
                    exportDataMap.put("initvalue", detailMap.get("initvalue"));
                    exportDataMap.put("currentvalue", detailMap.get("currentvalue"));
                    exportDataMap.put("entryresultval", detailMap.get("entryresultval"));
                    exportDataMap.put("entryindex", detailMap.get("entryindex"));
                }
                // Only rows with a matching adjustment entry get the adjustment columns.
                if (i < adjustSize) {
                    Map<String, Object> adjustMap = adjustList.get(i);
                    exportDataMap.put("adjustamount", adjustMap.get("adjustamount"));
                    exportDataMap.put("adjustreason", adjustMap.get("adjustreason"));
                    exportDataMap.put("adjusttime", adjustMap.get("adjusttime"));
                    exportDataMap.put("adjustuser", adjustMap.get("adjustuser"));
                    exportDataMap.put("adjustnumber", adjustMap.get("adjustnumber"));
                }
                exportDataList.add(exportDataMap);
            }
        }

        return exportDataList;
    }

    /**
     * Maps the accumulation dimension code "1" or "2" to its localized label; any other or empty
     * code gives an empty string.
     */
    private String buildAccDimension(String accDimension) {
        String retStr = "";
        if (SWCStringUtils.isEmpty(accDimension)) {
            return retStr;
        }
        if (SWCStringUtils.equals(accDimension, "1")) {
            retStr = ResManager.loadKDString("计薪人员", "AccResultListExportHelper_42", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(accDimension, "2")) {
            retStr = ResManager.loadKDString("薪资档案", "AccResultListExportHelper_43", SYSTEM_NAME);
        }

        return retStr;
    }

    /**
     * Maps the strategy codes "1" to "3" to the localized period start, period end or expected pay
     * date label; other codes give an empty string.
     */
    private String buildAccBsedStrategy(String accBsedStrategy) {
        String retStr = "";
        if (SWCStringUtils.isEmpty(accBsedStrategy)) {
            return retStr;
        }
        if (SWCStringUtils.equals(accBsedStrategy, "1")) {
            retStr = ResManager.loadKDString("期间开始日期", "AccResultListExportHelper_39", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(accBsedStrategy, "2")) {
            retStr = ResManager.loadKDString("期间结束日期", "AccResultListExportHelper_40", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(accBsedStrategy, "3")) {
            retStr = ResManager.loadKDString("预计支付日期", "AccResultListExportHelper_41", SYSTEM_NAME);
        }

        return retStr;
    }

    /**
     * Maps the frequency codes "1" to "4" to localized year, quarter, month or custom period
     * labels; other codes give an empty string.
     */
    private String buildAccPeriod(String periodType) {
        String retStr = "";
        if (SWCStringUtils.isEmpty(periodType)) {
            return retStr;
        }
        if (SWCStringUtils.equals(periodType, "1")) {
            retStr = ResManager.loadKDString("按年累计", "AccResultListExportHelper_35", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(periodType, "2")) {
            retStr = ResManager.loadKDString("按季累计", "AccResultListExportHelper_36", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(periodType, "3")) {
            retStr = ResManager.loadKDString("按月累计", "AccResultListExportHelper_37", SYSTEM_NAME);
        } else if (SWCStringUtils.equals(periodType, "4")) {
            retStr = ResManager.loadKDString("自定期间", "AccResultListExportHelper_38", SYSTEM_NAME);
        }
        return retStr;
    }

    /**
    * 创建内容单元格
    * **@param wb Excel对象
    * **@param exportDataList 导出数据
    * **@param headMap 表头内容
    */
    @SuppressWarnings("static-access")
    private void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> exportDataList, Map<String, String> headMap) {
        // An empty page writes nothing, leaving the sheet with only the instruction and header
        // rows.
        if (exportDataList == null || exportDataList.size() == 0) {
            return;
        }
        // 以4作为基数，说明行与表头占据了从索引0到3的行
        int rowIndex = 4;
        for (Map<String, Object> exportDataMap : exportDataList) {
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            int columnIndex = 0;
            // Walks the header map in its insertion order, so column i here is column i of the
            // header row. Each header key is the lookup key into the row map.
            for (Map.Entry<String, String> entry : headMap.entrySet()) {
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = entry.getKey();
                // Read once per cell; buildExportData puts the scale on every row, so the unboxing
                // has a value to work with.
                int scale = (int) exportDataMap.get("scale");
                Object value = exportDataMap.get(key);
                // Keys absent from the row map give null, and parseCellValue leaves such cells
                // blank.
                parseCellValue(columnCell, value, scale);
                // Only Integer values are typed NUMERIC; every other value, including the string
                // form of BigDecimal amounts, is typed STRING.
                columnCell.setCellType(getValueType(value));
                columnIndex++;
            }
            rowIndex++;
        }
    }

    private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        // 设置千分位格式，按精度保留小数位
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * Writes a value by its runtime type: strings, localized ORM values and BigDecimals as text;
     * Integers, Longs and Dates as cell values. BigDecimal is rounded HALF_UP to the row scale
     * first, e.g. 12.345 at scale 2 becomes "12.35". Null and unlisted types leave the cell empty.
     */
    private void parseCellValue(SXSSFCell cell, Object value, final int scale) {
        if (value instanceof String) {
            cell.setCellValue(value.toString());
        } else if (value instanceof Integer) {
            cell.setCellValue(((Integer) value).intValue());
        } else if (value instanceof BigDecimal) {
            BigDecimal bdVal = (BigDecimal) value;
            String valStr = bdVal.setScale(scale, RoundingMode.HALF_UP).toString();
            cell.setCellValue(valStr);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Long) {
            cell.setCellValue(((Long) value).longValue());
        } else if (value instanceof OrmLocaleValue) {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * Decides the cell type after parseCellValue has set the value: NUMERIC for Integer, STRING
     * for everything else, including null.
     */
    private CellType getValueType(Object value) {
        if (value instanceof Integer) {
            return CellType.NUMERIC;
        }
        return CellType.STRING;
    }

    /**
     * Loads detail entries of hsas_accdetails for the given result ids, sorted by index ascending.
     * It groups them into a map from result id to a list that keeps that order. A second query on
     * hsas_calperson then adds each detail's salary file number. The page arguments are not used
     * in this method.
     */
    private Map<Long, Object> getAccDetailExportData(Long[] accResultIds, int currentPage, int pageSize) {
        //样例 accResultId -> [ {calpersonid -> objvalue，number -> objvalue，},{} ]
        Map<Long, Object> dataMap = new HashMap<Long, Object>(16);

        String field = "accresult.id,calpersonid,caltask.number,caltask.name,caltask.period.name,caltask.STARTDATE,caltask.ENDDATE,caltask.paydate,currency.name,initvalue,currentvalue,index";
        //排序规则
        String orderBy = "index asc";
        QFilter qFilter = new QFilter("accresult", "in", accResultIds);
        //查询的过滤条件可以跟随具体的导出功能来定义
        DynamicObject[] accDetails = BusinessDataServiceHelper.load("hsas_accdetails", field, new QFilter[] { qFilter }, orderBy);
        //遍历累加明细数据，按累加结果分组
        for (DynamicObject dataObj : accDetails) {
            // Rows are grouped by the referenced result id, so each result's list holds only its
            // own details.
            Long accResultId = dataObj.getLong("accresult.id");
            //添加明细条目
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) dataMap.get(accResultId);
            if (detailList == null) {
                detailList = new ArrayList<Map<String, Object>>(10);
            }

            Map<String, Object> detailMap = new HashMap<String, Object>(16);
            // The calculation person id is kept in the detail map only to join salary file numbers
            // in the second pass.
            detailMap.put("calPersonId", dataObj.get("calpersonid"));
            detailMap.put("caltasknumber", dataObj.get("caltask.number"));
            detailMap.put("caltaskname", dataObj.get("caltask.name"));
            detailMap.put("period", dataObj.get("caltask.period.name"));
            if (dataObj.get("caltask.STARTDATE") != null) {
                Date date = dataObj.getDate("caltask.STARTDATE");
                // Dates become yyyy-MM-dd strings, so they reach the sheet as text rather than as
                // Excel dates.
                detailMap.put("periodstartdate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else
                detailMap.put("periodstartdate", null);
            if (dataObj.get("caltask.ENDDATE") != null) {
                Date date = dataObj.getDate("caltask.ENDDATE");
                detailMap.put("periodenddate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else
                detailMap.put("periodenddate", null);
            if (dataObj.get("caltask.paydate") != null) {
                Date date = dataObj.getDate("caltask.paydate");
                detailMap.put("periodpaydate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else
                detailMap.put("periodpaydate", null);
            detailMap.put("entrycurrency", dataObj.get("currency.name"));
            // Missing values count as zero, so the sum below always has two operands.
            BigDecimal initValue = dataObj.getBigDecimal("initvalue");
            if (initValue == null)
                initValue = BigDecimal.ZERO;
            detailMap.put("initvalue", initValue);
            BigDecimal currentValue = dataObj.getBigDecimal("currentvalue");
            if (currentValue == null)
                currentValue = BigDecimal.ZERO;
            detailMap.put("currentvalue", currentValue);
            // Detail result value is initial plus current, e.g. 100 + 25.5 = 125.5; with both
            // missing it is 0.
            detailMap.put("entryresultval", initValue.add(currentValue));
            detailMap.put("entryindex", dataObj.get("index"));
            detailList.add(detailMap);

            // Putting the list back on every pass also registers a list that was created new
            // above.
            dataMap.put(accResultId, detailList);
        }

        //关联薪资档案编号
        int size = accDetails.length;
        // Collects one person id per detail row; repeated ids simply repeat in the IN filter.
        Long[] calPersonIds = new Long[size];
        for (int i = 0; i < size; i++)
            calPersonIds[i] = accDetails[i].getLong("calpersonid");

        field = "id,salaryfile.number";
        qFilter = new QFilter("id", "in", calPersonIds);
        //查询的过滤条件可以跟随具体的导出功能来定义
        DynamicObject[] calPersons = BusinessDataServiceHelper.load("hsas_calperson", field, new QFilter[] { qFilter }, null);
        Map<Long, String> relationMap = new HashMap<Long, String>(16);
        for (DynamicObject dataObj : calPersons) {
            Long calPersonId = dataObj.getLong("id");
            String salaryFileNumber = dataObj.getString("salaryfile.number");
            // A later row with the same id would overwrite an earlier one, leaving a single salary
            // file number per person id.
            relationMap.put(calPersonId, salaryFileNumber);
        }

        for (Map.Entry<Long, Object> entry : dataMap.entrySet()) {
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) entry.getValue();
            for (Map<String, Object> detailMap : detailList) {
                Long calPersonId = (Long) detailMap.get("calPersonId");
                // Persons not found in hsas_calperson give null here, which leaves the cell blank.
                detailMap.put("entryfilenumber", relationMap.get(calPersonId));
            }
        }

        return dataMap;
    }

    /**
     * Loads the hsas_accresult rows that match the caller's filters, ordered by employee number,
     * accumulator number, instance number and latest start date first. Each row becomes a map of
     * result fields plus its decimal scale, and its adjustment entries as a list under
     * "adjustInfo". The page arguments are not used in this method.
     */
    private List<Map<String, Object>> getAccAdjustExportData(QFilter[] filters, int currentPage, int pageSize, Map<Long, Integer> scaleMap) {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(10);
        String field = "id,employee.person.number,salaryfile.number,employee.person.name,acc.number,acc.name,instancenum,startdate,enddate,"
                      + "dimension1,dimension2,dimension3,dimension4,dimension5,acc.periodtype,acc.bsedstrategy,acc.accdimension,acc.dataprecision,"
                      + "currency.name,resultvalue,adjustamount,adjustdescript,adjusttime,adjustperson.name,adjustperson.number,currency.amtprecision,";
        String orderBy = "employee.person.number asc,acc.number asc,instancenum asc,startdate desc"; //排序规则
        //查询的过滤条件可以跟随具体的导出功能来定义
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_accresult", field, filters, orderBy);
        int size = coll.length;
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = coll[i];
            Map<String, Object> accResultMap = new HashMap<String, Object>(20);
            // The id links the result to its detail entries in getAccDetailExportData and in
            // buildExportData.
            accResultMap.put("id", dataObj.getLong("id"));
            accResultMap.put("employeepersonnumber", dataObj.get("employee.person.number"));
            accResultMap.put("salaryfilenumber", dataObj.get("salaryfile.number"));
            accResultMap.put("employeepersonname", dataObj.get("employee.person.name"));
            accResultMap.put("accnumber", dataObj.get("acc.number"));
            accResultMap.put("accname", dataObj.get("acc.name"));
            accResultMap.put("instancenum", dataObj.get("instancenum"));
            if (dataObj.get("startdate") != null) {
                Date date = dataObj.getDate("startdate");
                accResultMap.put("startdate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else
                accResultMap.put("startdate", null);
            if (dataObj.get("enddate") != null) {
                Date date = dataObj.getDate("enddate");
                accResultMap.put("enddate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else
                accResultMap.put("enddate", null);
            accResultMap.put("dimension1", dataObj.get("dimension1"));
            accResultMap.put("dimension2", dataObj.get("dimension2"));
            accResultMap.put("dimension3", dataObj.get("dimension3"));
            accResultMap.put("dimension4", dataObj.get("dimension4"));
            accResultMap.put("dimension5", dataObj.get("dimension5"));
            accResultMap.put("accperiodtype", dataObj.get("acc.periodtype"));
            accResultMap.put("accbsedstrategy", dataObj.get("acc.bsedstrategy"));
            accResultMap.put("accdimension", dataObj.get("acc.accdimension"));
            accResultMap.put("currencyname", dataObj.get("currency.name"));
            // When the value is null nothing is stored; buildExportData then reads null and the
            // cell stays empty.
            if (dataObj.get("resultvalue") != null)
                accResultMap.put("resultvalue", dataObj.get("resultvalue"));
            //金额精度
            DynamicObject currencyObj = dataObj.getDynamicObject("currency");
            DynamicObject accObj = dataObj.getDynamicObject("acc");
            // The scale decides how many decimals BigDecimal cells get in parseCellValue.
            int scale = getDecimalScale(currencyObj, accObj, scaleMap);
            accResultMap.put("scale", scale);

            DynamicObjectCollection adjustColl = dataObj.getDynamicObjectCollection("adjustentry");
            List<Map<String, Object>> adjustList = new ArrayList<Map<String, Object>>(10);
            for (DynamicObject adjustObj : adjustColl) {
                Map<String, Object> adjustMap = new HashMap<String, Object>(5);
                adjustMap.put("adjustamount", adjustObj.get("adjustamount"));
                // The entry's description field is stored under "adjustreason" to match the export
                // header key.
                adjustMap.put("adjustreason", adjustObj.get("adjustdescript"));
                if (adjustObj.get("adjusttime") != null) {
                    Date date = adjustObj.getDate("adjusttime");
                    // Adjustment time keeps seconds, unlike the date-only fields elsewhere in this
                    // class.
                    adjustMap.put("adjusttime", SWCDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
                } else
                    adjustMap.put("adjusttime", null);
                adjustMap.put("adjustuser", adjustObj.get("adjustperson.name"));
                adjustMap.put("adjustnumber", adjustObj.get("adjustperson.number"));
                adjustList.add(adjustMap);
            }
            // Only a non-empty list is stored, so buildExportData treats a missing "adjustInfo" as
            // no adjustments.
            if (adjustList != null && adjustList.size() > 0)
                accResultMap.put("adjustInfo", adjustList);
            dataList.add(accResultMap);
        }
        return dataList;
    }

    /**
     * Picks decimal places in this order: the currency's amtprecision if a currency is set;
     * otherwise the scale mapped from the accumulator's data precision id; otherwise 2. Example:
     * no currency, precision id 7 mapped to 4 gives 4; an id not in the map gives 2.
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        } else if (!SWCObjectUtils.isEmpty(accObj)) {
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                int scale = 2;
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                if (scaleMap.get(dataPrecisionId) != null)
                    scale = (int) scaleMap.get(dataPrecisionId);
                return scale;
            } else
                return 2;
        } else
            return 2;
    }

    /**
     * Finishes the export for the primary workbook. It widens each header column to four times its
     * current width and writes the file, then publishes the URL and final progress to the page
     * cache once the percent reaches 100. It then pushes the final figures to the task cache and
     * logs the elapsed time.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, final int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalELements, IFormView view) throws IOException {

        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            // Multiplies the sheet's current width for the column, so every column becomes four
            // times its starting width.
            int columnWidth = sheet.getColumnWidth(i) * 4;
            sheet.setColumnWidth(i, columnWidth);
        }
        // 导出文件
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);

        SWCPageCache pageCache = new SWCPageCache(view);

        // 进度条
        Double percent;
        // With no pages there is nothing to divide by, so the export counts as complete.
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }

        // The URL is published only when every page has counted down, so a UI reading the cache
        // sees the link only at 100 percent.
        if (percent.intValue() >= 100) {
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalELements);
            pageCache.saveChanges();

            progressInfo.setUrl(url);
        }

        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // Reports totalElements as the completed count here, regardless of the percent reached.
        TaskUtil.addTaskInfoToCache(progressInfo, totalELements, progress, totalELements, downLoadTaskId);

        stopWatch.stop();
        logger.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(), countDownLatch.getCount()));
    }

    /**
     * Creates an export log record named with a localized prefix and a hyphen-free random UUID. It
     * then reloads the record as a bos_exportlog entity, fills total, completion, status, finish
     * time, download URL and export type, and saves it.
     */
    public void writeAccExportLog(int total, IFormView view, String url) {

        /**
         * 记录导出日志数据，供导出记录查看使用
         */
        String prefixName = ResManager.loadKDString("累加结果", "AccResultListExportHelper_48", "swc-hsas-formplugin");
        String bizObj = prefixName + "-" + Uuid.randomUuid().toString().trim().replace("-", "");
        Object exportLogId = ExportLogHelper.create("", bizObj, total, "1");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        // The record returned by create is loaded again so that the extra fields can be set and
        // saved through BusinessDataWriter.
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        dyn.set("total", total);
        dyn.set("complete", total);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        dyn.set("downloadurl", url);
        dyn.set("expttype", "3");// 写入到导出记录中
        BusinessDataWriter.save(objType, new Object[] { dyn });
    }

    /**
    * 单线程写表头
    * **@param sheet
    * **@return
    */
    private Sheet write2ExportHead(SXSSFSheet sheet, String pageKey, String pageName, Map<String, String> headMap) {
        // 标记行
        int row = 3;
        // Header goes on row 3, right after the three instruction rows written by
        // writeAbstractRows.
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFWorkbook wb = sheet.getWorkbook();

        int i = 0;
        // Cells follow the map's iteration order; with the LinkedHashMap from getExportHeaders
        // this is insertion order, matching the content columns.
        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            SXSSFCell cell = headRow.createCell(i);
            String headString = entry.getValue();
            cell.setCellValue(headString);
            // A leading "*" marks a required column, and those cells get the red-font header
            // style.
            if (headString.startsWith("*")) {

                CellStyle headColumnStyle = getHeadColumnStyle(wb, true);
                cell.setCellStyle(headColumnStyle);
            } else {
                CellStyle headColumnStyle = getHeadColumnStyle(wb, false);
                cell.setCellStyle(headColumnStyle);
            }
            i++;
        }
        return sheet;
    }

    // 设置字体颜色为红色的样式
    private CellStyle getFontRedRowStyle(SXSSFWorkbook wb) {
        // A fresh style and font are created per call, since a CellStyle belongs to the workbook
        // that created it.
        CellStyle columnStyle = wb.createCellStyle();
        Font font = wb.createFont();
        // 设置字体颜色为红色
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        columnStyle.setFont(font);
        return columnStyle;
    }

    // 设置字体居中显示，白底，有边框线样式，单元格设为隐藏
    private CellStyle getFontCenterStyle(SXSSFWorkbook wb) {
        // Bottom border is set twice with the same value; the result is a thin border on all four
        // sides.
        CellStyle columnStyle = wb.createCellStyle();
        columnStyle.setBorderBottom(BorderStyle.THIN);
        columnStyle.setBorderBottom(BorderStyle.THIN);
        columnStyle.setBorderTop(BorderStyle.THIN);
        columnStyle.setBorderLeft(BorderStyle.THIN);
        columnStyle.setBorderRight(BorderStyle.THIN);
        columnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        columnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        columnStyle.setAlignment(HorizontalAlignment.CENTER);
        columnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // In POI, a hidden style only hides cell contents from the formula bar once the sheet is
        // protected.
        columnStyle.setHidden(true);
        return columnStyle;
    }

    // 设置单元格居中显示，带边框线样式
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb, boolean isMust) {
        // Grey fill and thin borders for header cells; the red font is added only for required
        // columns.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        headColumnStyle.setHidden(true);
        if (isMust) {// 表头中带星号要标成红色字体
            Font font = wb.createFont();
            // 设置字体颜色为红色
            font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            headColumnStyle.setFont(font);
        }
        return headColumnStyle;
    }

    /**
     * Builds the ordered column map: each key is the field key used in the row maps, and each
     * value is the localized header text. A "*" prefix marks required columns for
     * write2ExportHead. The LinkedHashMap's insertion order fixes the column order in the header
     * and content rows.
     */
    public Map<String, String> getExportHeaders() {
        Map<String, String> headerMap = new LinkedHashMap<String, String>(16);

        // Prefix that both labels required columns and triggers the red style in write2ExportHead.
        String strPre = "*";

        headerMap.put("employeepersonnumber", strPre.concat(ResManager.loadKDString("工号", "AccResultListExportHelper_0", SYSTEM_NAME)));
        headerMap.put("salaryfilenumber", ResManager.loadKDString("档案编号", "AccResultListExportHelper_1", SYSTEM_NAME));
        headerMap.put("employeepersonname", ResManager.loadKDString("姓名", "AccResultListExportHelper_2", SYSTEM_NAME));
        headerMap.put("accnumber", strPre.concat(ResManager.loadKDString("累加器编码", "AccResultListExportHelper_3", SYSTEM_NAME)));
        headerMap.put("accname", ResManager.loadKDString("累加器名称", "AccResultListExportHelper_4", SYSTEM_NAME));
        headerMap.put("instancenum", strPre.concat(ResManager.loadKDString("累加实例号", "AccResultListExportHelper_5", SYSTEM_NAME)));
        headerMap.put("startdate", ResManager.loadKDString("累加开始日期", "AccResultListExportHelper_6", SYSTEM_NAME));
        headerMap.put("enddate", ResManager.loadKDString("累加结束日期", "AccResultListExportHelper_7", SYSTEM_NAME));
        headerMap.put("dimension1", ResManager.loadKDString("累加子维度1", "AccResultListExportHelper_8", SYSTEM_NAME));
        headerMap.put("dimension2", ResManager.loadKDString("累加子维度2", "AccResultListExportHelper_9", SYSTEM_NAME));
        headerMap.put("dimension3", ResManager.loadKDString("累加子维度3", "AccResultListExportHelper_10", SYSTEM_NAME));
        headerMap.put("dimension4", ResManager.loadKDString("累加子维度4", "AccResultListExportHelper_11", SYSTEM_NAME));
        headerMap.put("dimension5", ResManager.loadKDString("累加子维度5", "AccResultListExportHelper_12", SYSTEM_NAME));
        headerMap.put("accperiodtype", ResManager.loadKDString("累加频度", "AccResultListExportHelper_13", SYSTEM_NAME));
        headerMap.put("accbsedstrategy", ResManager.loadKDString("累加生效策略", "AccResultListExportHelper_14", SYSTEM_NAME));
        headerMap.put("accdimension", ResManager.loadKDString("累加维度", "AccResultListExportHelper_15", SYSTEM_NAME));
        headerMap.put("currencyname", ResManager.loadKDString("币别", "AccResultListExportHelper_16", SYSTEM_NAME));
        headerMap.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_17", SYSTEM_NAME));
        headerMap.put("entryfilenumber", ResManager.loadKDString("累加明细档案编号", "AccResultListExportHelper_18", SYSTEM_NAME));
        // Keys here must equal the keys set in buildExportData and getAccDetailExportData; any
        // other key would leave its column empty.
        headerMap.put("caltasknumber", ResManager.loadKDString("核算任务编码", "AccResultListExportHelper_19", SYSTEM_NAME));
        headerMap.put("caltaskname", ResManager.loadKDString("核算任务名称", "AccResultListExportHelper_20", SYSTEM_NAME));
        headerMap.put("period", ResManager.loadKDString("期间", "AccResultListExportHelper_21", SYSTEM_NAME));
        headerMap.put("periodstartdate", ResManager.loadKDString("期间开始日期", "AccResultListExportHelper_22", SYSTEM_NAME));
        headerMap.put("periodenddate", ResManager.loadKDString("期间结束日期", "AccResultListExportHelper_23", SYSTEM_NAME));
        headerMap.put("periodpaydate", ResManager.loadKDString("预计支付日期", "AccResultListExportHelper_24", SYSTEM_NAME));
        headerMap.put("entrycurrency", ResManager.loadKDString("累加明细币别", "AccResultListExportHelper_25", SYSTEM_NAME));
        headerMap.put("initvalue", ResManager.loadKDString("初始值", "AccResultListExportHelper_26", SYSTEM_NAME));
        headerMap.put("currentvalue", ResManager.loadKDString("当前值", "AccResultListExportHelper_27", SYSTEM_NAME));
        headerMap.put("entryresultval", ResManager.loadKDString("累加明细结果值", "AccResultListExportHelper_28", SYSTEM_NAME));
        headerMap.put("entryindex", ResManager.loadKDString("顺序号", "AccResultListExportHelper_29", SYSTEM_NAME));
        // Adjustment value and reason are both marked required, so their headers turn red.
        headerMap.put("adjustamount", strPre.concat(ResManager.loadKDString("调整值", "AccResultListExportHelper_30", SYSTEM_NAME)));
        headerMap.put("adjustreason", strPre.concat(ResManager.loadKDString("调整原因", "AccResultListExportHelper_31", SYSTEM_NAME)));
        headerMap.put("adjusttime", ResManager.loadKDString("调整时间", "AccResultListExportHelper_32", SYSTEM_NAME));
        headerMap.put("adjustuser", ResManager.loadKDString("调整人", "AccResultListExportHelper_33", SYSTEM_NAME));
        headerMap.put("adjustnumber", ResManager.loadKDString("调整人工号", "AccResultListExportHelper_34", SYSTEM_NAME));

        return headerMap;
    }

}
