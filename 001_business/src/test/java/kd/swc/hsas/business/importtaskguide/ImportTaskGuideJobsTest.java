/*
 * Runs the historical-data import end to end against stored data. `seed` stores a migration
 * template that maps column L to one salary item, along with an import task, a payroll group, a
 * period type and a period. `workbook` builds an xlsx from the fixed head plus one item column,
 * and the file is uploaded by path. After the import service starts, `waitForErrorFile` polls the
 * app cache until an error-file URL appears. The tests then check the temporary rows, the task
 * count and the failure reasons, and finally that pre-processing turns the stored rows into a
 * single payroll task.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The import task guide for historical data: a workbook is checked and its good rows saved as
 * temporary data (ImportTaskGuideImportService, as the guide form starts it), then the
 * pre-processing (DataPreDealService) turns them into payroll tasks.
 */
class ImportTaskGuideJobsTest {

    /**
     * Every id in this file is a fixed offset from this base: 1 to 6 for the seeded records, 9 for
     * the pre-processing call, and 20 to 21 for the second test.
     */
    private static final long BASE = 7_980_000L;

    private static final long TASK = BASE + 1;

    private static final long TEMPLATE = BASE + 2;

    private static final long GROUP = BASE + 3;

    private static final long ITEM = BASE + 4;

    /**
     * The period is at offset 6 and its period type at offset 5; `seed` uses the type's id inline.
     */
    private static final long PERIOD = BASE + 6;

    @Test
    void goodRowsBecomeTemporaryDataAndPayrollTasksAndBadRowsGoToTheErrorFile() throws Exception {
        // The import task, the group and the import call all use this org, so the group is looked
        // up within the importing org.
        long org = RequestContext.get().getOrgId();
        seed(org);
        List<List<String>> rows = Arrays.asList(
            row("E01", "张三", "1000"), row("E02", "李四", "2000.5"), row("", "王五", "300"), row("E04", "赵六", "abc"));
        // The path is derived from `BASE`, and the import service reads the upload back by this
        // same path.
        String path = "/importtaskguide/" + BASE + ".xlsx";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("guide.xlsx", path, workbook(rows)));

        // The returned map's "cacheKey" is where the import reports progress; the error-file URL
        // appears there after this call, so the test polls for it.
        Map<String, String> started = new ImportTaskGuideImportService(path, TASK, TEMPLATE)
            .parseAndCheckExcelData("2", org, "guide-" + BASE, "历史数据");
        String fileUrl = waitForErrorFile(started.get("cacheKey"));

        // Sorting by employee number ascending puts E01 at index 0.
        DynamicObject[] temporaries = BusinessDataServiceHelper.load("hsas_temporarydata", "id",
            new QFilter[] {new QFilter("importtask", "=", TASK)}, "empnumber asc");
        assertEquals(2, temporaries.length);
        assertEquals("E01", temporaries[0].getString("empnumber"));
        // The group is resolved from the name in column 1 of the row.
        assertEquals(GROUP, temporaries[0].getLong("payrollgroup.id"));
        // Column L (index 11) of the row becomes the first item entry through the template entry
        // whose `matchcolumn` is "L", and its text is kept as "1000".
        assertEquals("1000", temporaries[0].getDynamicObjectCollection("itementry").get(0).getString("itemvalue"));
        // The task's count equals the number of rows saved, here 2 of 4.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(TASK, "hsas_importtask").getInt("count"));
        // Each bad row has a single failure, so each reason is numbered "1.". The list follows row
        // order in the error file.
        assertEquals(Arrays.asList("1. 员工工号为必填项。", "1. 基本工资数据格式填写错误。"), failureReasons(fileUrl));

        DataPreDealService preDeal = new DataPreDealService(TASK, BASE + 9);
        preDeal.dataPreDeal(Arrays.asList(temporaries[0].getLong("id"), temporaries[1].getLong("id")),
            RequestContext.get().getCurrUserId(), "默认员工组");

        // Both temporary rows are expected to succeed.
        assertEquals(2, preDeal.getSuccessCount());
        DynamicObject[] tasks = BusinessDataServiceHelper.load("hsas_calpayrolltask", "id",
            new QFilter[] {new QFilter("payrollgroup", "=", GROUP)});
        // Both rows share the group, the period type and the period, so only one task is expected.
        assertEquals(1, tasks.length);
        // The expected name is group, period type and period joined by hyphens.
        assertEquals("月薪组-月度-2024年5月", tasks[0].getString("name"));
        assertEquals(PERIOD, tasks[0].getLong("period"));
        for (DynamicObject temporary : temporaries) {
            DynamicObject dealt = BusinessDataServiceHelper.loadSingle(temporary.getPkValue(), "hsas_temporarydata");
            // After pre-processing, each temporary row has `datastatus` "1" and points to the
            // created task.
            assertEquals("1", dealt.getString("datastatus"));
            assertEquals(tasks[0].getLong("id"), dealt.getLong("caltask.id"));
        }
    }

    @Test
    void aGroupNameAlsoUsedInAnotherOrgResolvesToTheGroupOfTheImportOrg() throws Exception {
        long org = RequestContext.get().getOrgId();
        seed(org);
        long task = BASE + 20;
        // A second group with the same name and status is saved under `org + 1`.
        SaveServiceHelper.save(new DynamicObject[] {obj("hsas_importtask", task, "org", org, "count", 0),
            obj("hsas_payrollgrp", BASE + 21, "name", "月薪组", "org", org + 1, "status", "C", "enable", "1",
                "iscurrentversion", "1")});
        String path = "/importtaskguide/" + task + ".xlsx";
        // Besides one good row, the bad row gives the import something for the error file, which
        // `waitForErrorFile` needs before it returns.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("guide.xlsx", path,
            workbook(Arrays.asList(row("E21", "张三", "1000"), row("", "王五", "300")))));

        Map<String, String> started = new ImportTaskGuideImportService(path, task, TEMPLATE)
            .parseAndCheckExcelData("2", org, "guide-" + task, "历史数据");
        waitForErrorFile(started.get("cacheKey"));

        // Filtering by this test's own task leaves out the first test's rows.
        DynamicObject[] temporaries = BusinessDataServiceHelper.load("hsas_temporarydata", "id,payrollgroup",
            new QFilter[] {new QFilter("importtask", "=", task)});
        assertEquals(1, temporaries.length);
        // The row must resolve to `GROUP`, not to the same-named group at `BASE + 21`.
        assertEquals(GROUP, temporaries[0].getLong("payrollgroup.id"));
    }

    private static void seed(long org) {
        // Rows are read between `startline` and `endline`. The single template entry maps column L
        // to `ITEM` with `itemtype` "1".
        DynamicObject template = obj("hsas_migrationtpl", TEMPLATE, "startline", 2, "endline", 100,
            "writetasktype", "1");
        DynamicObject entry = template.getDynamicObjectCollection("hsas_migrationtplent").addNew();
        entry.set("seq", 1);
        entry.set("matchcolumn", "L");
        entry.set("itemtype", "1");
        entry.set("itemid", ITEM);
        SaveServiceHelper.save(new DynamicObject[] {template,
            obj("hsas_importtask", TASK, "org", org, "count", 0),
            obj("hsas_payrollgrp", GROUP, "name", "月薪组", "org", org, "status", "C", "enable", "1",
                "iscurrentversion", "1"),
            obj("hsbs_salaryitem", ITEM, "name", "基本工资", "datatype", obj("hsbs_datatype", 1010L)),
            obj("hsbs_calperiodtype", BASE + 5, "name", "月度", "status", "C", "enable", "1"),
            obj("hsbs_calperiod", PERIOD, "name", "2024年5月", "periodtypeid", BASE + 5, "status", "C",
                "enable", "1", "startdate", date(2024, 5, 1), "enddate", date(2024, 5, 31),
                "perioddate", date(2024, 5, 31))});
    }

    private static List<String> row(String empNumber, String name, String amount) {
        // There are twelve columns, index 0 to 11. Index 1 is the group, 3 the period type, 4 the
        // period, 6 the employee number, 7 the name and 11 (column L) the amount; the other
        // columns are blank.
        return Arrays.asList("", "月薪组", "", "月度", "2024年5月", "", empNumber, name, "", "", "", amount);
    }

    private static InputStream workbook(List<List<String>> rows) throws IOException {
        // The head is the fixed column names plus the item name, so the amount falls under the
        // item column at index 11.
        List<String> head = new ArrayList<>(ImportTaskUtils.getFixColumnNameList());
        head.add("基本工资");
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            List<List<String>> all = new ArrayList<>(rows);
            // The head goes in sheet row 0, so data rows start at sheet row 1.
            all.add(0, head);
            for (int r = 0; r < all.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all.get(r).size(); c++) {
                    // An empty string creates no cell, so a blank employee number is read as a
                    // missing cell rather than as empty text.
                    if (!all.get(r).get(c).isEmpty()) {
                        row.createCell(c).setCellValue(all.get(r).get(c));
                    }
                }
            }
            workbook.write(out);
            // The bytes are copied into a new stream before try-with-resources closes the workbook
            // and the buffer.
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * Returns the error-file URL once the import has written it; otherwise the test fails.
     */
    private static String waitForErrorFile(String cacheKey) throws InterruptedException {
        // The loop makes at most 200 checks 50 ms apart, so the wait lasts about 10 seconds before
        // failing.
        for (int i = 0; i < 200; i++) {
            // The import's entry is the cache named "import_cache_" plus the key, and its
            // "fileUrl" stays null until the error file exists.
            String url = SWCAppCache.get("import_cache_" + cacheKey).get("fileUrl", String.class);
            if (url != null) {
                return url;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the import wrote no error file");
    }

    /**
     * The failure reasons in the first column of the error file, by data row.
     */
    private static List<String> failureReasons(String fileUrl) throws IOException {
        assertNotNull(fileUrl);
        // A `TreeMap` keyed by row index keeps reasons in sheet order and skips rows that have no
        // first cell.
        Map<Integer, String> reasons = new TreeMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
             Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The loop starts at 1 to skip the head row and includes the last row number.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                if (sheet.getRow(r) != null && sheet.getRow(r).getCell(0) != null) {
                    reasons.put(r, sheet.getRow(r).getCell(0).getStringCellValue().trim());
                }
            }
        }
        return new ArrayList<>(reasons.values());
    }

    /**
     * `keyValues` holds alternating field names and values, so its length must be even. Each pair
     * is set after the id.
     */
    private static DynamicObject obj(String entity, long id, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static Date date(int year, int month, int day) {
        // `Calendar` months are zero-based, so `date(2024, 5, 31)` becomes month index 4, which is
        // 31 May at local midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
