/*
 * Calls BankOfferHelper.errorExcelExport with two error DTOs and the key 9001. It then reads the
 * file URL from the app cache entry SWC_BANKOFFER_9001 and opens the workbook through the
 * attachment file service. The test checks the header titles, how each kind of value is written,
 * and that each DTO becomes one row in list order.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;

import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class BankOfferErrorExportTest {

    @Test
    void failedPayDetailsBecomeRowsUnderTheNamedColumns() throws Exception {
        // The first DTO fills every field checked below; the second sets only its id and person
        // name.
        BankOfferExportErrorDTO first = new BankOfferExportErrorDTO();
        first.setId(11L);
        first.setPersonName("张三");
        first.setEmpNumber("E001");
        // The month index counts from 0, so index 2 appears as month 03 in the sheet.
        first.setPayrollDate(new GregorianCalendar(2024, 2, 15).getTime());
        first.setCalCount(2);
        first.setPayRate(new BigDecimal("40.5"));
        first.setErrorMsg("银行账号为空");
        BankOfferExportErrorDTO second = new BankOfferExportErrorDTO();
        second.setId(12L);
        second.setPersonName("李四");

        BankOfferHelper.errorExcelExport(Arrays.asList(first, second), "9001");

        // The export leaves its result in the cache entry named by the prefix plus the passed key,
        // with the file URL under failDetailUrl.
        String url = SWCAppCache.get("SWC_BANKOFFER_9001").get("failDetailUrl", String.class);
        assertNotNull(url);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(0);
            // Columns follow the error field map: name, employee number ... error message last.
            assertEquals("姓名", head.getCell(0).getStringCellValue());
            assertEquals("工号", head.getCell(1).getStringCellValue());
            // getLastCellNum is one past the last cell, hence the minus 1; the error message must
            // be the last column.
            int last = head.getLastCellNum() - 1;
            assertEquals("错误信息", head.getCell(last).getStringCellValue());
            // The other columns are found by title, so the checks do not depend on their
            // positions.
            int dateCol = columnOf(head, "薪资所属年月");
            int countCol = columnOf(head, "核算次数");
            int rateCol = columnOf(head, "占比(%)");

            Row row = sheet.getRow(1);
            assertEquals("张三", row.getCell(0).getStringCellValue());
            assertEquals("E001", row.getCell(1).getStringCellValue());
            // Dates and the count are written as text, numbers as numbers.
            assertEquals("2024-03-15", row.getCell(dateCol).getStringCellValue());
            assertEquals("2", row.getCell(countCol).getStringCellValue());
            // The pay rate is written as a numeric cell holding 40.5, unlike the date and count.
            assertEquals(40.5, row.getCell(rateCol).getNumericCellValue());
            assertEquals("银行账号为空", row.getCell(last).getStringCellValue());
            assertEquals("李四", sheet.getRow(2).getCell(0).getStringCellValue());
            // Row index 2 is the last one: a header plus two data rows.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    /**
     * Returns the index of the first header cell with the given title, and fails the test when no
     * cell matches.
     */
    private static int columnOf(Row head, String title) {
        for (int i = 0; i < head.getLastCellNum(); i++) {
            if (title.equals(head.getCell(i).getStringCellValue())) {
                return i;
            }
        }
        throw new AssertionError("no column " + title);
    }
}
