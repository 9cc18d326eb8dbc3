/*
 * Drives the result-cover services end to end against the platform data services and the
 * application cache. Each test seeds a payroll task, calculation persons and salary items through
 * SWCDataServiceHelper, and sometimes a calculation rule. It puts page state into the cache region
 * "calResultCover_" + task under keys built from the task and page id. It then calls
 * ResultCoverSumService, the proration service returned for code "1", CalResultCoverHelper or
 * CalResultCoverImportService, and checks stored covers, operation logs, calculation records,
 * person statuses, import logs and exported workbooks. Work sent to the static executors is
 * awaited by submitting an empty job to the same executor and blocking on it.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class ResultCoverJobsTest {

    /**
     * Stored sum cover values, one row per calculation person and salary item, holding either
     * calamountvalue or numvalue.
     */
    private static final SWCDataServiceHelper COVER = new SWCDataServiceHelper("hsas_calresultcoverdata");

    /**
     * Operation log of cover changes, with before (btextvalue) and after (atextvalue) text values
     * and the memo.
     */
    private static final SWCDataServiceHelper LOG = new SWCDataServiceHelper("hsas_resultcoveroplog");

    /**
     * Calculation persons of a task, whose calstatus the cover flows read and change.
     */
    private static final SWCDataServiceHelper PERSON = new SWCDataServiceHelper("hsas_calperson");

    /** Salary items: an amount item in calculation block 0 and a number item in block 1. */
    private static final long AMOUNT_ITEM = 735_011L;

    private static final long NUM_ITEM = 735_012L;

    /**
     * Three fully or partially calculated persons are edited on page 1 of the grid, with one of
     * them marked for deletion. The test then runs the same steps a sum-cover save does: read the
     * waiting deletions, write the log, save, and delete the marked covers. It checks the stored
     * covers, the log rows, the cached statuses and the calculation record.
     */
    @Test
    void sumCoverEditsAreSavedLoggedAndCalculatedPersonsRolledBack() throws Exception {
        long task = 735_001L;
        String page = "page735";
        seedTask(task);
        long changed = person(735_101L, task, "F101", CalStateEnum.ALL_CALED);
        long partial = person(735_102L, task, "F102", CalStateEnum.PARTIAL_CALED);
        long deleted = person(735_103L, task, "F103", CalStateEnum.ALL_CALED);
        // A stored number cover of 7 for the person who will be deleted; it becomes the before
        // value 7.00 in that person's log row.
        cover(task, deleted, NUM_ITEM, new BigDecimal("7"));
        // Without the cached item info, the grid columns key_<itemId> would not resolve to the two
        // salary items.
        cacheSalaryItems(task, page);

        // The cast relies on code "2" returning ResultCoverSumService; any other service type
        // would fail here with a ClassCastException.
        ResultCoverSumService service = (ResultCoverSumService) CalResultCoverHelper.getResultCoverService("2");
        // Loads the three persons into the page's cached person data, which
        // getCachePersonSimpleDataMap reads further down.
        service.addNewPersonData(Arrays.asList(changed, partial, deleted), task, page);
        // the grid of page 1: a new amount and memo for one person, a number for another, nothing for the third
        DynamicObjectCollection grid = new DynamicObject(new DynamicObjectType("hsas_resultcovergrid"))
            .getDynamicObjectCollection("entryentity");
        gridRow(grid, changed, new BigDecimal("100.50"), null, "补发");
        gridRow(grid, partial, null, new BigDecimal("3"), null);
        gridRow(grid, deleted, null, new BigDecimal("7"), null);
        CalResultCoverHelper.updateModelToChangeData(20, "1", "2", grid, task, page);
        // Marks the person for deletion by putting its id, as a string, in the list under
        // waitDeleteData_<task>_<page>.
        SWCAppCache.get("calResultCover_" + task).put("waitDeleteData_" + task + "_" + page,
            Collections.singletonList(String.valueOf(deleted)));

        // the grid page shows the unsaved edits, and nothing for the person marked for deletion
        DynamicObjectCollection shown = new DynamicObject(new DynamicObjectType("hsas_resultcovergrid"))
            .getDynamicObjectCollection("entryentity");
        // The expected return value is 1, and the rows come back in the order they were added. The
        // number 3 is shown as 3.00, with the two decimals of the cached scale. The row of the
        // person marked for deletion shows neither its stored 7 nor its unsaved 7.
        assertEquals(1, CalResultCoverHelper.getPageData(null, 2, "", false, 20, shown, 1, task, page, "2"));
        assertEquals(Arrays.asList("100.50:补发", "3.00:null", "null:null"), Arrays.asList(
            shown.get(0).get("key_" + AMOUNT_ITEM) + ":" + shown.get(0).get("memo"),
            shown.get(1).get("key_" + NUM_ITEM) + ":" + shown.get(1).get("memo"),
            shown.get(2).get("key_" + NUM_ITEM) + ":" + shown.get(2).get("memo")));

        List<String> waitDelete = CalResultCoverHelper.getWaitDeleteData(page, task);
        // Called before the save and the deletion. The deleted person's log row later shows the
        // stored 7.00 as its before value and an empty after value and memo.
        service.saveOpLogData(waitDelete, task, page);
        // Blocks until the empty job queued behind the log writes on saveLogExecutorService has
        // run.
        ResultCoverService.saveLogExecutorService.submit(() -> { }).get();
        service.doOnlySave(true, "1", task, page);
        // Removes the covers of the persons that were waiting for deletion, so only the changed
        // and partial persons keep a stored row.
        CalResultCoverHelper.deleteSumCoverDataByIds(waitDelete);

        DynamicObject[] covers = COVER.query("calperson,salaryitem,calamountvalue,numvalue,datasource",
            new QFilter[] {new QFilter("caltask", "=", task)}, "calperson asc");
        // Amounts are compared at their stored scale (100.50). Numbers are stripped of trailing
        // zeros first, so a stored 3.00 compares as "3".
        assertEquals(Arrays.asList(changed + ":" + AMOUNT_ITEM + ":100.50", partial + ":" + NUM_ITEM + ":3"),
            Arrays.stream(covers).map(obj -> obj.getLong("calperson") + ":" + obj.getLong("salaryitem.id") + ":"
                + (obj.getLong("salaryitem.id") == AMOUNT_ITEM ? obj.getBigDecimal("calamountvalue")
                    : obj.getBigDecimal("numvalue").stripTrailingZeros())).collect(Collectors.toList()));
        // Grid saves store datasource "1"; the import test expects "2" for imported values.
        assertEquals("1", covers[0].getString("datasource"));

        DynamicObject[] logs = LOG.query("calperson,salaryitem,btextvalue,atextvalue,memo,aisnull",
            new QFilter[] {new QFilter("caltask", "=", task)}, "calperson asc");
        // Each row reads person:before>after:memo. New values have a null before text, while the
        // deleted person's after text and memo are empty strings.
        assertEquals(Arrays.asList(changed + ":null>100.50:补发", partial + ":null>3.00:null", deleted + ":7.00>:"),
            Arrays.stream(logs).map(obj -> obj.getLong("calperson") + ":" + obj.getString("btextvalue") + ">"
                + obj.getString("atextvalue") + ":" + obj.getString("memo")).collect(Collectors.toList()));

        // the fully calculated person whose block-0 amount changed goes back to uncalculated, the one whose
        // block-1 cover is removed is rolled back too; the partially calculated one with a block-1 change stays
        Map<String, Map<String, String>> cached = CalResultCoverHelper.getCachePersonSimpleDataMap(task, page, false);
        assertEquals(CalStateEnum.UNCAL.getCode(), cached.get(String.valueOf(changed)).get("calstatus"));
        assertEquals(CalStateEnum.PARTIAL_CALED.getCode(), cached.get(String.valueOf(partial)).get("calstatus"));
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne("id,totalcount,optype",
            new QFilter[] {new QFilter("caltask", "=", task)});
        // totalcount 2 counts the two rolled-back persons, the changed one and the deleted one,
        // but not the partial one; the record carries optype "2".
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("2", record.getString("optype"));
    }

    /**
     * The untouched person has no values and the removed person is dropped from the page before
     * the save. Saving with recalculation should therefore start a calculation record with version
     * V1 for the changed person only.
     */
    @Test
    void saveAndRecalculateStartsACalculationOfTheRolledBackPersons() throws Exception {
        long task = 735_201L;
        String page = "page735b";
        seedTask(task);
        // the rule's number item is in calculation block 1 and is not counted
        seedRule(task + 52);
        long changed = person(735_301L, task, "F301", CalStateEnum.ALL_CALED);
        long untouched = person(735_302L, task, "F302", CalStateEnum.ALL_CALED);
        long removed = person(735_303L, task, "F303", CalStateEnum.ALL_CALED);
        cacheSalaryItems(task, page);
        ResultCoverSumService service = new ResultCoverSumService();
        service.addNewPersonData(Arrays.asList(changed, untouched, removed), task, page);
        DynamicObjectCollection grid = new DynamicObject(new DynamicObjectType("hsas_resultcovergrid"))
            .getDynamicObjectCollection("entryentity");
        gridRow(grid, changed, new BigDecimal("88"), null, null);
        // A row with no values adds no change, so this person keeps ALL_CALED after the
        // recalculation.
        gridRow(grid, untouched, null, null, null);
        gridRow(grid, removed, new BigDecimal("5"), null, null);
        CalResultCoverHelper.updateModelToChangeData(20, "1", "2", grid, task, page);
        // a person taken off the page loses its cached row and its unsaved changes
        service.removeCacheDataByIdList("1", task, page, Collections.singletonList(String.valueOf(removed)));
        // Two of the three cached persons remain after the removal.
        assertEquals(2, CalResultCoverHelper.getCachePersonSimpleDataMap(task, page, false).size());

        service.doSaveAndReCal("V1", true, task, page, "1");

        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne(
            "id,totalcount,calversionno,salaryitemcount",
            new QFilter[] {new QFilter("caltask", "=", task), new QFilter("optype", "=", "1")});
        // Only the changed person is counted. salaryitemcount 1 is the amount item, the one rule
        // entry with allowresultcover "1".
        assertEquals(1, record.getInt("totalcount"));
        assertEquals(1, record.getInt("salaryitemcount"));
        assertEquals("V1", record.getString("calversionno"));
        // The changed person is in CALING once the calculation starts, while the untouched one is
        // left fully calculated.
        assertEquals(CalStateEnum.CALING.getCode(), PERSON.queryOne("calstatus", changed).getString("calstatus"));
        assertEquals(CalStateEnum.ALL_CALED.getCode(), PERSON.queryOne("calstatus", untouched).getString("calstatus"));
        // The removed person's unsaved 5 never reaches the cover table.
        assertEquals(0, COVER.count(new QFilter[] {new QFilter("calperson", "=", removed)}));
    }

    /**
     * Proration rows are keyed by idstr in the form personId#itemId#start#end, and segment()
     * splits that key into personid and itemid. Each cached segment carries its item's calculation
     * block and its person's status.
     */
    @Test
    void prorationCoverSendsPersonsTouchingABlockZeroItemToUncalculatedAndOtherFullyCalculatedOnesToPartial() {
        long task = 735_601L;
        String page = "page735d";
        String fullTouched = "101#11#2024-03-01#2024-03-15";
        String partialDeleted = "102#12#2024-03-01#2024-03-31";
        String uncalChanged = "103#11#2024-03-01#2024-03-31";
        String partialNonZero = "104#11#2024-03-01#2024-03-31";
        // item 11 is in calculation block 1, item 12 in block 0
        CalResultCoverHelper.updateProrationCachePersonDataMap(new ArrayList<>(Arrays.asList(
            segment(fullTouched, "1", CalStateEnum.ALL_CALED), segment(partialDeleted, "0", CalStateEnum.PARTIAL_CALED),
            segment(uncalChanged, "1", CalStateEnum.UNCAL), segment(partialNonZero, "1", CalStateEnum.PARTIAL_CALED))),
            task, page);
        // The block-0 segment of person 102 is marked for deletion.
        SWCAppCache.get("calResultCover_" + task).put("waitDeleteData_" + task + "_" + page,
            new ArrayList<>(Collections.singletonList(partialDeleted)));
        Map<String, Object> pageChanges = new HashMap<>();
        pageChanges.put(fullTouched, "100");
        pageChanges.put(uncalChanged, "5");
        pageChanges.put(partialNonZero, "6");
        // The page changes are keyed by idstr, with the cover value kept as text.
        CalResultCoverHelper.updateCacheProrationChangeData(Collections.singletonMap("1", pageChanges), task, page);

        List<Long> persons = CalResultCoverHelper.getResultCoverService("1").getNeedRecalPersonIdList(task, page);

        // Persons 102 (a deleted block-0 segment) and 101 (fully calculated, with a block-1
        // change) are returned, in that order. 103 is already uncalculated and 104 is partially
        // calculated with only a block-1 change, so neither is listed.
        assertEquals(Arrays.asList(102L, 101L), persons);
    }

    /**
     * One grid row belongs to a cached person and one to a person the page no longer caches. The
     * save must fail with KDBizException and leave nothing stored, not even the cached person's
     * value.
     */
    @Test
    void aFailedCoverSaveIsRolledBackAndReported() {
        long task = 735_901L;
        String page = "page735f";
        seedTask(task);
        long cached = person(735_911L, task, "F911", CalStateEnum.ALL_CALED);
        cacheSalaryItems(task, page);
        ResultCoverSumService sum = new ResultCoverSumService();
        sum.addNewPersonData(Collections.singletonList(cached), task, page);
        DynamicObjectCollection grid = new DynamicObject(new DynamicObjectType("hsas_resultcovergrid"))
            .getDynamicObjectCollection("entryentity");
        gridRow(grid, cached, new BigDecimal("10"), null, null);
        // a person whose page row is no longer cached
        gridRow(grid, 735_912L, new BigDecimal("20"), null, null);
        CalResultCoverHelper.updateModelToChangeData(20, "1", "2", grid, task, page);

        assertThrows(KDBizException.class, () -> sum.doSaveAndReCal("V1", true, task, page, "1"));
        // A count of zero shows that the cached person's 10 was not kept when the save failed.
        assertEquals(0, COVER.count(new QFilter[] {new QFilter("caltask", "=", task)}));

        String segment = "735911#" + AMOUNT_ITEM + "#2024-05-01#2024-05-31";
        // A proration change with the value "12,5" for a segment of person 735911 on the amount
        // item; the proration service's save must throw as well.
        CalResultCoverHelper.updateCacheProrationChangeData(Collections.singletonMap("1",
            Collections.singletonMap(segment, "12,5")), task, page);
        assertThrows(KDBizException.class,
            () -> CalResultCoverHelper.getResultCoverService("1").doOnlySave(true, "1", task, page));
    }

    /**
     * The head maps column index to column title. A title from the person columns repeated at
     * index 7, after the cover columns, yields true. Putting the same title at index 3, where the
     * item column is, yields false.
     */
    @Test
    void prorationImportHeadRepeatsNoColumnAfterThePersonColumns() {
        Map<Integer, String> head = new HashMap<>();
        String[] names = {"*档案编号", "姓名", "工号", "*薪酬项目", "*分段开始日期", "*分段结束日期", "*覆盖值", "姓名"};
        for (int i = 0; i < names.length; i++) {
            head.put(i, names[i]);
        }
        ResultCoverService service = CalResultCoverHelper.getResultCoverService("1");
        assertTrue(service.checkItemDuplicate(head));
        head.put(3, "姓名");
        assertFalse(service.checkItemDuplicate(head));
    }

    /**
     * Exports the import template for two persons and fills in an amount column. Row 3 gets a
     * valid value, row 4 a value with three decimals, and row 5 names a file outside the payroll
     * task. The test imports the sheet and expects one stored cover, two failures in the import
     * log, and the failed rows in an error workbook.
     */
    @Test
    void coverDataIsImportedFromTheFilledTemplateAndFailuresGoToTheLogAndErrorFile() throws Exception {
        long task = 735_401L;
        String page = "page735c";
        seedTask(task);
        seedRule(task + 52);
        long calculated = person(735_501L, task, "F501", CalStateEnum.ALL_CALED);
        person(735_502L, task, "F502", CalStateEnum.UNCAL);
        // The persons listed under resultCoverImportKey_<task>_<page> are the ones the template
        // writes out, one per row.
        SWCAppCache.get("calResultCover_" + task).put("resultCoverImportKey_" + task + "_" + page,
            Arrays.asList(calculated, 735_502L));

        // the template lists the task's persons under the fixed head
        Map<String, String> exportDescInfo = new CalResultCoverImportService().assembleExportDescInfo(task);
        FormView view = exportTemplate(new ResultCoverSumService(), task, page, exportDescInfo);

        // the user adds an item column and fills it in; a third row names a file the task does not have
        FileService files = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook(files.getInputStream(view.getDownloadUrls().get(0)))) {
            Sheet sheet = book.getSheetAt(0);
            // Rows 0 to 2 hold the head, so the first person appears on row 3; row 2 takes the
            // item name in the new column 4.
            assertEquals("F501", sheet.getRow(3).getCell(0).getStringCellValue());
            sheet.getRow(2).createCell(4).setCellValue("绩效");
            sheet.getRow(3).createCell(4).setCellValue("1500.5");
            // 12.345 exceeds the item's two decimals. Sheet row index 4 is reported as row 5 in
            // the error message, and the unknown file on index 5 as row 6.
            sheet.getRow(4).createCell(4).setCellValue("12.345");
            Row unknown = sheet.createRow(5);
            unknown.createCell(0).setCellValue("F599");
            unknown.createCell(4).setCellValue("1");
            book.write(filled);
        }
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        String path = uploadAndRead("cover735", filled, head, rows);
        assertTrue(new ResultCoverSumService().checkExcelTemplate(head, task));

        // The log is created with a total of rows.size(), here 3 data rows.
        Object logId = HSASCalTableImportLogHelper.create("IMP735", "计算结果覆盖引入", task, "2", rows.size());
        CalResultCoverHelper.initImportProgressMap(task, rows.size(), "resultcoverimport_%s");
        List<Map<String, String>> errors = new ArrayList<>();
        Map<String, Map<String, String>> salaryItemMap = new HashMap<>();
        CalResultCoverImportService service = new CalResultCoverImportService("2", rows, head, errors,
            new HashMap<>(), task, salaryItemMap, 2, false);
        // Reads the head against the payroll task and fills salaryItemMap, which genErrDataExcel
        // uses afterwards.
        assertTrue(service.checkDataHead(false, head, rows, logId, exportDescInfo, path, errors, salaryItemMap));
        service.doImport();
        // Blocks until the empty job queued behind the import saves on
        // saveImportDataExecutorService has run.
        ResultCoverService.saveImportDataExecutorService.submit(() -> { }).get();
        service.genErrDataExcel(false, exportDescInfo, salaryItemMap, head.get(2), rows, errors, path, logId);

        DynamicObject[] covers = COVER.query("calperson,salaryitem,calamountvalue,datasource",
            new QFilter[] {new QFilter("caltask", "=", task)});
        assertEquals(1, covers.length);
        assertEquals(calculated, covers[0].getLong("calperson"));
        // setScale(2) makes the comparison independent of the scale the value is stored with.
        assertEquals(new BigDecimal("1500.50"), covers[0].getBigDecimal("calamountvalue").setScale(2));
        assertEquals("2", covers[0].getString("datasource"));
        assertEquals("1500.50", LOG.queryOne("atextvalue", new QFilter[] {new QFilter("caltask", "=", task)})
            .getString("atextvalue"));

        DynamicObject log = new SWCDataServiceHelper(HSASCalTableImportLogHelper.ENTITYNAME).queryOne(
            "total,failed,DATA", logId);
        // Of the 3 rows, the F502 row (precision) and the F599 row (unknown file) fail.
        assertEquals(3, log.getInt("total"));
        assertEquals(2, log.getInt("failed"));
        String errMsg = (String) ((Map<?, ?>) JSON.parseObject(log.getString("DATA")).get("info")).get("errMsg");
        assertTrue(errMsg.startsWith("第5行 绩效-该薪酬项目填写的精度长度超过核算币别精度要求；"), errMsg);
        assertTrue(errMsg.contains("第6行 该核算任务不存在此薪资档案"), errMsg);
        HSASCalTableImportLogHelper.append(logId, "done");
        // append adds a space and the text after the stored JSON, so the DATA field ends with "}
        // done".
        assertTrue(new SWCDataServiceHelper(HSASCalTableImportLogHelper.ENTITYNAME).queryOne("DATA", logId)
            .getString("DATA").endsWith("} done"));
        String errFile = SWCAppCache.get("calResultCover_" + task).get("importErrorFilePath", String.class);
        try (XSSFWorkbook book = new XSSFWorkbook(files.getInputStream(errFile))) {
            // Failed rows begin at row 3 of the error workbook, with each field one column to the
            // right of its place in the template: file number at 1 and the value at 5.
            Row first = book.getSheetAt(0).getRow(3);
            assertEquals("F502", first.getCell(1).getStringCellValue());
            assertEquals("12.345", first.getCell(5).getStringCellValue());
        }
    }

    @Test
    void importRowsOfFilesOutsideTheTaskAreEachReportedByTheirOwnRow() {
        long task = 735_951L;
        seedTask(task);
        List<Map<String, String>> errors = new ArrayList<>();
        List<Map<Integer, String>> rows = Arrays.asList(Collections.singletonMap(0, "X1"),
            Collections.singletonMap(0, "X2"));

        new ResultCoverSumService().assembleResultCoverImportDataObjs(4, new ArrayList<>(), 2, new HashMap<>(),
            new HashMap<>(), rows, task, new ArrayList<>(), errors, new ArrayList<>(), new HashMap<>(), false);

        // Data indexes count up from the starting index 4 that is passed in, one per row, so X1 is
        // reported at 4 and X2 at 5.
        assertEquals(Arrays.asList("X1:4", "X2:5"), errors.stream()
            .map(error -> error.get("fileNumber") + ":" + error.get("dataIndex")).collect(Collectors.toList()));
    }

    /**
     * One person has two proration records for the same amount item, covering the two halves of
     * the period. The template therefore has two rows, and filling both must store two proration
     * covers with no failures.
     */
    @Test
    void prorationImportOfTwoSegmentsOfOnePersonCountsBothRowsAsSaved() throws Exception {
        long task = 735_921L;
        String page = "page735p";
        seedTask(task);
        seedRule(task + 52);
        long calculated = person(735_931L, task, "F931", CalStateEnum.ALL_CALED);
        SWCDataServiceHelper records = new SWCDataServiceHelper("hsas_slprorationrecord");
        for (String[] dates : new String[][] {{"2024-05-01", "2024-05-15"}, {"2024-05-16", "2024-05-31"}}) {
            DynamicObject record = records.generateEmptyDynamicObject();
            // The first segment, whose start ends in "01", gets id 735941 and the second gets
            // 735942.
            record.set("id", dates[0].endsWith("01") ? 735_941L : 735_942L);
            record.set("calpersonid", calculated);
            record.set("salaryitem", ref("hsbs_salaryitem", AMOUNT_ITEM, "绩效"));
            record.set("startdate", SWCDateTimeUtils.parseDate(dates[0], "yyyy-MM-dd"));
            record.set("enddate", SWCDateTimeUtils.parseDate(dates[1], "yyyy-MM-dd"));
            records.saveOne(record);
        }
        SWCAppCache.get("calResultCover_" + task).put("resultCoverImportKey_" + task + "_" + page,
            Collections.singletonList(calculated));

        // the template lists one row per segment; the user fills in both
        Map<String, String> exportDescInfo = new CalResultCoverImportService().assembleExportDescInfo(task);
        FormView view = exportTemplate(CalResultCoverHelper.getResultCoverService("1"), task, page, exportDescInfo);
        FileService files = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook(files.getInputStream(view.getDownloadUrls().get(0)))) {
            // Column 6 is the cover value column of the proration template, and rows 3 and 4 are
            // the two segments.
            book.getSheetAt(0).getRow(3).createCell(6).setCellValue("100");
            book.getSheetAt(0).getRow(4).createCell(6).setCellValue("200");
            book.write(filled);
        }
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        String path = uploadAndRead("cover735p", filled, head, rows);

        Object logId = HSASCalTableImportLogHelper.create("IMP735P", "分段结果覆盖引入", task, "1", rows.size());
        CalResultCoverHelper.initImportProgressMap(task, rows.size(), "prorationcoverimport_%s");
        List<Map<String, String>> errors = new ArrayList<>();
        CalResultCoverImportService service = new CalResultCoverImportService("1", rows, head, errors,
            new HashMap<>(), task, new HashMap<>(), 2, false);
        service.doImport();
        ResultCoverService.saveImportDataExecutorService.submit(() -> { }).get();
        service.genErrDataExcel(false, exportDescInfo, new HashMap<>(), head.get(2), rows, errors, path, logId);

        assertEquals(2, new SWCDataServiceHelper("hsas_proratecoverdata").count(
            new QFilter[] {new QFilter("calperson", "=", calculated)}));
        DynamicObject log = new SWCDataServiceHelper(HSASCalTableImportLogHelper.ENTITYNAME).queryOne(
            "total,failed", logId);
        // The log reads total:failed, and both segment rows count as saved.
        assertEquals("2:0", log.getInt("total") + ":" + log.getInt("failed"));
    }

    /**
     * Three of four cached persons have stored covers, and one of those three is marked for
     * deletion. The view-only person map and the row count must list just the two that keep a
     * cover value.
     */
    @Test
    void viewOfSumCoverDataCountsTheCachedPersonsWithCoverValues() {
        long task = 735_601L;
        String page = "page735v";
        seedTask(task);
        long amount = person(735_701L, task, "F701", CalStateEnum.ALL_CALED);
        long num = person(735_702L, task, "F702", CalStateEnum.ALL_CALED);
        long none = person(735_703L, task, "F703", CalStateEnum.ALL_CALED);
        long leaving = person(735_704L, task, "F704", CalStateEnum.ALL_CALED);
        cover(task, amount, AMOUNT_ITEM, new BigDecimal("12.5"));
        cover(task, num, NUM_ITEM, new BigDecimal("4"));
        cover(task, leaving, NUM_ITEM, new BigDecimal("1"));
        cacheSalaryItems(task, page);
        new ResultCoverSumService().addNewPersonData(Arrays.asList(amount, num, none, leaving), task, page);
        SWCAppCache.get("calResultCover_" + task).put("waitDeleteData_" + task + "_" + page,
            Collections.singletonList(String.valueOf(leaving)));
        FormView view = new FormView(new FormShowParameter(), null);

        Map<String, Map<String, String>> shown = CalResultCoverHelper.getCachePersonSimpleDataMap(task, page, true);
        // Besides returning the count, getRowCount writes it as text under "rowCount" in the page
        // cache, which the last assertion reads.
        int rows = CalResultCoverHelper.getRowCount(view.getPageCache(), task, page, "2", true);

        assertEquals(Arrays.asList(String.valueOf(amount), String.valueOf(num)),
            shown.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(2, rows);
        assertEquals("2", view.getPageCache().get("rowCount"));
    }

    /**
     * A calculation table entry with number 2.5 must come back from getCalDataMap with its
     * fraction. The map is keyed by calpersonid, then salary item, then field name.
     */
    @Test
    void calculatedNumberKeepsItsFraction() {
        long task = 735_801L;
        SWCDataServiceHelper tables = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject table = tables.generateEmptyDynamicObject();
        table.set("id", 735_811L);
        table.set("caltask", task);
        table.set("calpersonid", 735_821L);
        DynamicObject line = table.getDynamicObjectCollection("hsas_caltableentry").addNew();
        line.set("salaryitem", NUM_ITEM);
        line.set("numvalue", new BigDecimal("2.5"));
        tables.saveOne(table);

        Object value = CalResultCoverHelper.getCalDataMap(task, Collections.singletonList(735_811L))
            .get(735_821L).get(NUM_ITEM).get("numvalue");

        // The value is turned to text and compared with compareTo, so its runtime type and its
        // scale do not affect the result.
        assertEquals(0, new BigDecimal("2.5").compareTo(new BigDecimal(String.valueOf(value))));
    }

    /** The import template that the service exports for the task's page, as the user downloads it. */
    private static FormView exportTemplate(ResultCoverService service, long task, String page,
        Map<String, String> exportDescInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", task);
        parameter.setCustomParam("pageId", page);
        // An empty sort map, so the template lists persons in the service's own order.
        parameter.setCustomParam("personSortColumnMap", new HashMap<String, String>());
        // exportDescInfo is passed as JSON text, the form a custom parameter carries.
        parameter.setCustomParam("exportDescInfo", JSON.toJSONString(exportDescInfo));
        FormView view = new FormView(parameter, null);
        // The exported workbook's location is added to the view's download urls; callers read the
        // first one.
        service.exportExcelTemplate(view, false);
        return view;
    }

    /** Uploads the filled template and reads its head and data rows; returns the uploaded path. */
    private static String uploadAndRead(String name, ByteArrayOutputStream filled, List<Map<Integer, String>> head,
        List<Map<Integer, String>> rows) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name + ".xlsx",
            "/" + name + "/" + name + ".xlsx", new ByteArrayInputStream(filled.toByteArray())));
        // Fills the caller's head and rows lists in place, which is how the tests receive the
        // parsed sheet.
        CalResultCoverHelper.readExcelData(path, head, rows);
        return path;
    }

    /**
     * Saves a payroll task whose currency, reached through the payroll group, has amount precision
     * 2. The related ids are derived from the task id: for task 735001, currency 735051, group
     * 735052, rule 735053 and country 735054. Every call also saves the two shared salary items
     * under their fixed ids.
     */
    private static void seedTask(long task) {
        SWCDataServiceHelper tasks = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject obj = tasks.generateEmptyDynamicObject();
        obj.set("id", task);
        obj.set("name", "五月工资");
        obj.set("taskstatus", "1");
        DynamicObject currency = ref("bd_currency", task + 50, "CNY");
        currency.set("amtprecision", 2);
        DynamicObject group = ref("hsas_payrollgrp", task + 51, "月薪组");
        group.set("currency", currency);
        obj.set("payrollgroupv", group);
        obj.set("calrulev", ref("hsas_calrule", task + 52, "规则"));
        obj.set("country", ref("bd_country", task + 53, "中国"));
        tasks.saveOne(obj);
        SWCDataServiceHelper items = new SWCDataServiceHelper("hsbs_salaryitem");
        items.saveOne(salaryItem(AMOUNT_ITEM, "绩效", 1020L));
        items.saveOne(salaryItem(NUM_ITEM, "天数", 1010L));
    }

    /**
     * Data type 1020 gives an amount item in block "0"; any other type gives a number item in
     * block "1". Both get scale 2, length 13 and the rounding type 1010, matching what itemInfo
     * caches.
     */
    private static DynamicObject salaryItem(long id, String name, long dataType) {
        DynamicObject item = ref("hsbs_salaryitem", id, name);
        DynamicObject type = ref("hsbs_datatype", dataType, String.valueOf(dataType));
        type.set("storagetype", dataType == 1020L ? "amount" : "num");
        item.set("datatype", type);
        item.set("calblock", dataType == 1020L ? "0" : "1");
        DynamicObject precision = ref("hsbs_dataprecision", 735_020L, "2");
        precision.set("scale", 2);
        item.set("dataprecision", precision);
        item.set("datalength", 13);
        item.set("dataround", ref("hsbs_dataround", 1010L, "四舍五入"));
        return item;
    }

    /**
     * The rule entries allow covering the amount item ("1") but not the number item ("0").
     */
    private static void seedRule(long ruleId) {
        SWCDataServiceHelper rules = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject rule = rules.generateEmptyDynamicObject();
        rule.set("id", ruleId);
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("calruleitementry");
        DynamicObject amount = entries.addNew();
        amount.set("salaryitem", ref("hsbs_salaryitem", AMOUNT_ITEM, "绩效"));
        amount.set("allowresultcover", "1");
        DynamicObject num = entries.addNew();
        num.set("salaryitem", ref("hsbs_salaryitem", NUM_ITEM, "天数"));
        num.set("allowresultcover", "0");
        rules.saveOne(rule);
    }

    /**
     * Caches the item settings under salaryItemTransfer_<task>_<page>, with the same block, scale
     * and length as the saved salary items.
     */
    private static void cacheSalaryItems(long task, String page) {
        Map<String, Map<String, String>> items = new HashMap<>();
        items.put(String.valueOf(AMOUNT_ITEM), itemInfo(AMOUNT_ITEM, "绩效", "amount", "0"));
        items.put(String.valueOf(NUM_ITEM), itemInfo(NUM_ITEM, "天数", "num", "1"));
        SWCAppCache.get("calResultCover_" + task).put("salaryItemTransfer_" + task + "_" + page, items);
    }

    /**
     * Every value is stored as a string, including the numeric id, scale and length.
     */
    private static Map<String, String> itemInfo(long id, String name, String dataType, String calblock) {
        Map<String, String> info = new HashMap<>();
        info.put("itemid", String.valueOf(id));
        info.put("itemname", name);
        info.put("datatype", dataType);
        info.put("calblock", calblock);
        info.put("scale", "2");
        info.put("dataround", "1010");
        info.put("datalength", "13");
        return info;
    }

    /**
     * The salary file reference gets id + 500; for person 735101 that is 735601. The id is
     * returned so a test can keep it inline.
     */
    private static long person(long id, long task, String fileNumber, CalStateEnum status) {
        DynamicObject obj = PERSON.generateEmptyDynamicObject();
        obj.set("id", id);
        obj.set("caltask", ref("hsas_calpayrolltask", task, "五月工资"));
        obj.set("filenumber", fileNumber);
        obj.set("name", "员工" + fileNumber);
        obj.set("empnumber", "E" + fileNumber);
        obj.set("calstatus", status.getCode());
        obj.set("salaryfile", ref("hsas_salaryfile", id + 500, fileNumber));
        PERSON.saveOne(obj);
        return id;
    }

    /**
     * The value goes to calamountvalue for the amount item and to numvalue for any other item.
     * Each cover is stored with datasource "1".
     */
    private static void cover(long task, long person, long item, BigDecimal value) {
        DynamicObject obj = COVER.generateEmptyDynamicObject();
        obj.set("caltask", task);
        obj.set("calperson", person);
        obj.set("salaryitem", item);
        obj.set("datasource", "1");
        obj.set(item == AMOUNT_ITEM ? "calamountvalue" : "numvalue", value);
        COVER.saveOne(obj);
    }

    /**
     * Each row carries the person both as a number and as idstr text. Item cells are named
     * key_<itemId>, and a null amount, number or memo leaves that cell empty.
     */
    private static void gridRow(DynamicObjectCollection grid, long person, BigDecimal amount, BigDecimal num,
        String memo) {
        DynamicObject row = grid.addNew();
        row.set("personid", person);
        row.set("idstr", String.valueOf(person));
        row.set("key_" + AMOUNT_ITEM, amount);
        row.set("key_" + NUM_ITEM, num);
        row.set("memo", memo);
    }

    /**
     * An unsaved reference object whose number and name both take the given name.
     */
    private static DynamicObject ref(String entity, long id, String name) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set("number", name);
        obj.set("name", name);
        return obj;
    }

    /**
     * Only parts 0 (person) and 1 (item) of the idstr are copied into the row; the date parts stay
     * inside idstr.
     */
    private static Map<String, String> segment(String idStr, String calBlock, CalStateEnum status) {
        String[] split = idStr.split("#");
        Map<String, String> row = new HashMap<>();
        row.put("idstr", idStr);
        row.put("personid", split[0]);
        row.put("itemid", split[1]);
        row.put("calblock", calBlock);
        row.put("calstatus", status.getCode());
        return row;
    }
}
