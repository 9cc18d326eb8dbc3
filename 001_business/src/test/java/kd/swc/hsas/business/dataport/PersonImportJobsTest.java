/*
 * Runs the pay-person Excel import end to end as the import form would, then checks the saved
 * persons, the import log and the failed-rows file. A template downloaded through ExportHelper is
 * filled and stored as the upload. The same PersonImportConfig is passed first to the
 * "resolveExcel" task and then to the "importData" task. Before the tasks run, the file is
 * registered in the user's "hsasimport" app-cache entry; the test expects the import to have
 * removed that entry by the end.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The Excel import of pay persons (hsas_person) as the import form runs it: template download,
 * parse thread, import thread, failed-rows file and import log.
 */
class PersonImportJobsTest {

    /**
     * Id of the bos_importlog record that the config writes to and that the test reads back for
     * its totals.
     */
    private static final long LOG_ID = 7_560_001L;

    @Test
    void importSavesCompleteRowsAndWritesTheIncompleteOnesToTheFailedRowsFile() throws Exception {
        String template = ExportHelper.getImportTemplate(PersonImportHelper.getPersonImportEntityRel());
        // A blank row between the data rows is skipped and not counted.
        String url = upload(template,
            new String[][] {{"PIJ-1", "张三"}, {"", ""}, {"PIJ-2", ""}, {"PIJ-3", "王五"}});
        PersonImportConfig conf = new PersonImportConfig(new FormView(new FormShowParameter(), null), LOG_ID, url,
            "hsas_person");
        SWCAppCache.get("hsasimport").put(RequestContext.get().getUserId(),
            new HashSet<>(Collections.singleton("hsas_person_" + PersonImportHelper.getImportFileName(url))));
        RequestContext ctx = RequestContext.get();

        // Parse runs before import on the same config, because the import reads the rows the parse
        // left there.
        new PersonImportDataTask(ctx, conf, "resolveExcel").call();
        new PersonImportDataTask(ctx, conf, "importData").call();

        assertEquals("张三", person("PIJ-1").getString("name"));
        assertEquals("王五", person("PIJ-3").getString("name"));
        assertNull(person("PIJ-2"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(LOG_ID, "bos_importlog");
        // Four rows were written, the blank one is not counted, so 3 rows are counted and 1 fails
        // (PIJ-2 has no name).
        assertEquals(3, log.getInt("total"));
        assertEquals(1, log.getInt("failed"));
        assertNull(SWCAppCache.get("hsasimport").get(RequestContext.get().getUserId(), HashSet.class));
        String errFile = conf.getUrlLoggers().get(url).getErrFile();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(errFile);
            XSSFWorkbook failed = new XSSFWorkbook(in)) {
            // The failed-rows file keeps the template's three header rows, so the single failed
            // row sits at index 3, with the error text in column 0 and the original cells shifted
            // one column right.
            Row row = failed.getSheetAt(0).getRow(3);
            assertEquals("数据行或者分录行存在必录项未录入：姓名", row.getCell(0).getStringCellValue());
            assertEquals("PIJ-2", row.getCell(1).getStringCellValue());
            assertTrue(failed.getSheetAt(0).getRow(4) == null);
        }
    }

    private static DynamicObject person(String number) {
        DynamicObject[] persons = BusinessDataServiceHelper.load("hsas_person", "id,name",
            new QFilter[] {new QFilter("number", "=", number)});
        // Returns null when no person has that number, which lets the PIJ-2 check be an
        // assertNull.
        return persons.length == 0 ? null : persons[0];
    }

    /**
     * Fills the downloaded template's data rows (from row 3, in the template's column order) and
     * stores the workbook as the uploaded file.
     */
    private static String upload(String template, String[][] rows) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(template);
            XSSFWorkbook book = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Rows 0 to 2 of the template are its header, so data starts at index 3.
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Empty strings create no cell, so {"", ""} becomes a row without cells and
                    // PIJ-2 has no name cell at all.
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            book.write(out);
            // Stores the bytes in the temp file cache with a timeout of 600, and the returned URL
            // serves as the uploaded file.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("person.xlsx", out.toByteArray(),
                600);
        }
    }
}
