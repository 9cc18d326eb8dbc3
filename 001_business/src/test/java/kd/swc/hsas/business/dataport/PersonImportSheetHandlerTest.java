package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;

class PersonImportSheetHandlerTest {

    private static final String URL = "/import/person.xlsx";

    @Test
    void dataRowsAreQueuedWithTheirRowNumberAndErrorsAreLoggedOneRowLater() throws IOException {
        PersonImportConfig conf = new PersonImportConfig(null, 1L, URL, "hsas_person");
        byte[] file = workbook(new String[][] {
            {"计薪人员 # hsas_person"},
            {"提示"},
            {"*编码 # hsas_person.number", "名称 # hsas_person.name"},
            {"P001", "张三"},
            {},
            {"", "李四"}});

        new ExcelReader().read(new ByteArrayInputStream(file),
            new PersonImportSheetHandler(conf, URL, conf.getDataQueues().get(URL)));

        List<ImportBillData> queued = new ArrayList<>(conf.getDataQueues().get(URL));
        // 两个数据行（空行不入队），最后是唤醒导入线程的空数据
        assertEquals(3, queued.size());
        assertEquals(3, queued.get(0).getStartIndex());
        assertEquals("P001", queued.get(0).getData().getJSONObject("hsas_person").getString("number"));
        assertEquals(5, queued.get(1).getStartIndex());
        assertTrue(queued.get(2).isEmpty());

        // 必录的编码为空：错误记在 Excel 行号（行号 + 1）下，与导入线程和失败文件所用的行号一致
        PersonImportLogger logger = conf.getUrlLoggers().get(URL);
        assertEquals(1, logger.getLogCache().size());
        assertTrue(logger.getLogCache().containsKey(6));
        assertEquals(5, logger.getLastRowIndex());
        assertTrue(conf.isComplete(URL));
    }

    @Test
    void aRowWithSeveralErrorsCountsAsOneFailedRow() {
        PersonImportLogger logger = new PersonImportLogger(URL);
        logger.putRowError(4, new HashSet<>(Arrays.asList("a", "b")));
        logger.putRowError(4, "c");
        assertEquals(1, logger.getLogCache().size());
        assertEquals(3, logger.getLogCache().get(4).size());
    }

    private static byte[] workbook(String[][] rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("sheet1");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }
}
