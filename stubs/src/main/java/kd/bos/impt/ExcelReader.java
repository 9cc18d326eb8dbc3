// Stand-in for the host platform's Excel reader used by imports; reads with POI.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.SAXException;

import kd.bos.impt.SheetHandler.CellValidation;
import kd.bos.impt.SheetHandler.ParsedRow;

/**
 * Excel 读取器：读取工作簿的第一个工作表（引入模板的数据表；后面的表是隐藏的下拉值表），
 * 按行号顺序把每一行交给处理器。
 * <p>
 * 单元格文本：日期为 yyyy-MM-dd（带时间时为 yyyy-MM-dd HH:mm:ss），数字为不带指数和多余 0 的十进制，
 * 布尔为 true/false，公式取计算结果。读取或处理中的异常包成运行时异常抛出，原异常为其原因。
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        try (InputStream input = in; Workbook book = WorkbookFactory.create(input)) {
            Sheet sheet = book.getSheetAt(0);
            handler.startDocument();
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                Map<Integer, JSONObject> styles = new HashMap<>();
                for (Cell cell : row) {
                    String text = getText(cell);
                    if (text != null && !text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                        styles.put(cell.getColumnIndex(), getStyle(cell.getCellStyle()));
                    }
                }
                handler.handleRow(new ParsedRow(row.getRowNum(), data, styles));
            }
            Set<CellValidation> validations = getValidations(sheet);
            if (!validations.isEmpty()) {
                handler.handleDataValidation(validations);
            }
            handler.endDocument();
        } catch (RuntimeException | IOException | SAXException e) {
            throw new IllegalStateException("Failed to read the Excel file: " + e.getMessage(), e);
        }
    }

    private static String getText(Cell cell) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return formatDate(cell.getDateCellValue());
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            default:
                return null;
        }
    }

    private static String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean hasTime = cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0
                || cal.get(Calendar.SECOND) != 0;
        return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
    }

    private static JSONObject getStyle(CellStyle style) {
        JSONObject json = new JSONObject();
        String fmt = style.getDataFormatString();
        if (fmt != null && !"General".equalsIgnoreCase(fmt)) {
            json.put("fmt", fmt);
        }
        if (style.getAlignment() != HorizontalAlignment.GENERAL) {
            json.put("align", style.getAlignment().name().toLowerCase());
        }
        return json;
    }

    private static Set<CellValidation> getValidations(Sheet sheet) {
        Set<CellValidation> validations = new HashSet<>();
        for (DataValidation validation : sheet.getDataValidations()) {
            DataValidationConstraint constraint = validation.getValidationConstraint();
            String[] items = constraint.getExplicitListValues();
            if (constraint.getValidationType() != DataValidationConstraint.ValidationType.LIST || items == null) {
                continue;
            }
            StringJoiner range = new StringJoiner(" ");
            for (CellRangeAddress address : validation.getRegions().getCellRangeAddresses()) {
                range.add(address.formatAsString());
            }
            validations.add(new CellValidation(range.toString(), String.join(",", items)));
        }
        return validations;
    }
}
