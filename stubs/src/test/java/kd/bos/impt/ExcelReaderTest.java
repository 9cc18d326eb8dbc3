package kd.bos.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelReaderTest {

    @Test
    void handsTheFirstSheetsRowsThenItsListsThenTheEnd() throws IOException {
        byte[] file;
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("sheet1");
            sheet.createRow(0).createCell(0).setCellValue("title");
            Row header = sheet.createRow(2);
            header.createCell(0).setCellValue("*name");
            header.createCell(2).setCellValue("date");
            Row data = sheet.createRow(3);
            data.createCell(0).setCellValue(100.0);
            data.createCell(1).setCellValue("");
            CellStyle dateStyle = book.createCellStyle();
            dateStyle.setDataFormat(book.createDataFormat().getFormat("yyyy/m/d"));
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(2024, Calendar.JANUARY, 15);
            data.createCell(2).setCellValue(day.getTime());
            data.getCell(2).setCellStyle(dateStyle);
            data.createCell(3).setCellValue(0.1 + 0.2 == 0.3);
            DataValidationHelper helper = sheet.getDataValidationHelper();
            sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(new String[] {"A", "B"}),
                    new CellRangeAddressList(3, 100, 3, 3)));
            book.createSheet("dropdown_items_sheet").createRow(0).createCell(0).setCellValue("ignored");
            book.write(out);
            file = out.toByteArray();
        }

        List<String> events = new ArrayList<>();
        new ExcelReader().read(new ByteArrayInputStream(file), new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                events.add(row.getRowNum() + "=" + row.getData());
            }

            @Override
            public void handleDataValidation(Set<CellValidation> validations) {
                for (CellValidation validation : validations) {
                    events.add(validation.getRange() + ":" + validation.getValidation());
                }
            }

            @Override
            public void endDocument() {
                events.add("end");
            }
        });

        assertEquals(java.util.Arrays.asList("0={0=title}", "2={0=*name, 2=date}",
                "3={0=100, 2=2024-01-15, 3=false}", "D4:D101:A,B", "end"), events);
    }
}
