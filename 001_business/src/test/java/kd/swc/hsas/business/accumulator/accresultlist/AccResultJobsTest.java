/*
 * Exercises the accumulation result export end to end. It saves one result with two adjustment
 * entries and one detail linked to a payroll task and a calculation person. It then starts
 * mutiThreadExport and waits for the file url to appear in the view's page cache. Finally it reads
 * the xlsx from the temp file cache and checks the header row, the two data rows and the export
 * log. Cells are located by each header key's position in the header map, so the test depends on
 * the export writing columns in that key order.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The export of accumulation results (AccResultListExportHelper), as the result list starts it.
 */
class AccResultJobsTest {

    /**
     * Every record id is BASE plus a small offset, which links records by id, such as the detail's
     * calpersonid and the calculation person's id.
     */
    private static final long BASE = 7_870_000L;

    @Test
    void exportWritesOneRowPerDetailOrAdjustmentAndLogsTheFile() throws Exception {
        DynamicObject acc = obj("hsas_accumulator", BASE + 1, "number", "ACC01");
        acc.set("name", "累计应发");
        acc.set("periodtype", "3");
        acc.set("accdimension", "2");
        // The data precision has scale 3, the same scale passed for its id in the export's last
        // argument, so values are expected with three decimals.
        acc.set("dataprecision", obj("hsbs_dataprecision", BASE + 2, "scale", 3));
        DynamicObject employee = obj("hsas_employee", BASE + 3, "person", obj("hsas_personhr", BASE + 4, "number", "E001"));
        employee.getDynamicObject("person").set("name", "张三");
        DynamicObject result = obj("hsas_accresult", BASE + 5, "acc", acc);
        result.set("employee", employee);
        // 12.3456 at scale 3 is expected as 12.346 in both result columns.
        result.set("resultvalue", new BigDecimal("12.3456"));
        result.set("instancenum", "1");
        // Two adjustment entries are expected to produce two sheet rows for the one result.
        for (String reason : new String[] {"补发", "扣回"}) {
            DynamicObject adjust = result.getDynamicObjectCollection("adjustentry").addNew();
            adjust.set("adjustamount", new BigDecimal("1"));
            adjust.set("adjustdescript", reason);
        }
        DynamicObject task = obj("hsas_calpayrolltask", BASE + 6, "number", "T01");
        // GregorianCalendar months are zero-based, so month 4 is the fifth month, matching the
        // period end date the test expects.
        task.set("ENDDATE", new GregorianCalendar(2024, 4, 31).getTime());
        DynamicObject detail = obj("hsas_accdetails", BASE + 7, "accresult", result);
        detail.set("calpersonid", BASE + 8);
        detail.set("caltask", task);
        // The initial and current values add up to the result value 12.3456.
        detail.set("initvalue", new BigDecimal("10"));
        detail.set("currentvalue", new BigDecimal("2.3456"));
        DynamicObject calPerson = obj("hsas_calperson", BASE + 8, "salaryfile", obj("hsas_salaryfile", BASE + 9, "number", "SF01"));
        SaveServiceHelper.save(new DynamicObject[] {result, detail, calPerson});
        AccResultListExportHelper helper = new AccResultListExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        FormView view = new FormView(new FormShowParameter(), null);
        // The export publishes its file url under the page cache key "url" plus this task id.
        String taskId = "T" + BASE;

        helper.mutiThreadExport(RequestContext.get(), "累加结果", headers, 1,
            new QFilter[] {new QFilter("id", "=", BASE + 5)}, new CountDownLatch(1), view, 1, taskId,
            Collections.singletonMap(BASE + 2, 3));

        // Polls up to 200 times at 50 ms, about ten seconds, until the export publishes the url.
        for (int i = 0; i < 200 && view.getPageCache().get("url" + taskId) == null; i++) {
            Thread.sleep(50);
        }
        String url = view.getPageCache().get("url" + taskId);
        assertNotNull(url);
        List<String> keys = new ArrayList<>(headers.keySet());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Sheet rows are zero-based: row 3 holds the column labels and data starts at row 4.
            assertEquals("*工号", cell(sheet.getRow(3), keys, "employeepersonnumber"));
            Row first = sheet.getRow(4);
            assertEquals("E001", cell(first, keys, "employeepersonnumber"));
            // The raw periodtype 3 is expected as its display label, not the stored value.
            assertEquals("按月累计", cell(first, keys, "accperiodtype"));
            assertEquals("12.346", cell(first, keys, "resultvalue"));
            assertEquals("SF01", cell(first, keys, "entryfilenumber"));
            assertEquals("2024-05-31", cell(first, keys, "periodenddate"));
            assertEquals("12.346", cell(first, keys, "entryresultval"));
            assertEquals("补发", cell(first, keys, "adjustreason"));
            Row second = sheet.getRow(5);
            // The second row carries only adjustment data, so its employee number is expected
            // blank.
            assertEquals("", cell(second, keys, "employeepersonnumber"));
            assertEquals("扣回", cell(second, keys, "adjustreason"));
        }
        // The log is written before the url is published.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_exportlog", "id",
            new QFilter[] {new QFilter("name", "like", "累加结果-%")});
        assertEquals(1, logs.length);
        assertEquals("3", logs[0].getString("expttype"));
        assertEquals(1, logs[0].getInt("complete"));
        assertTrue(logs[0].getString("downloadurl").contains(".xlsx"), logs[0].getString("downloadurl"));
    }

    private static String cell(Row row, List<String> keys, String key) {
        // The column index is the key's position in the header key order.
        return row.getCell(keys.indexOf(key)).getStringCellValue();
    }

    private static DynamicObject obj(String entity, long id, String field, Object value) {
        // Builds an unsaved object of the entity with its id and one field set.
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }
}
