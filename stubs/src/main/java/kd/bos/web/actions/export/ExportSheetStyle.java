// Stand-in for the host platform's cell styles of an exported sheet.
package kd.bos.web.actions.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引出表格的单元格样式：标题、必录标题（红字）、文本、高亮文本、日期、日期时间、小数。
 * 每种样式在一个工作簿里只建一次。
 */
public class ExportSheetStyle {

    private static final String DEFAULT_DECIMAL_FORMAT = "#,##0.00";

    private final Workbook wb;

    private final Map<String, CellStyle> styles = new HashMap<>();

    public ExportSheetStyle(Workbook wb) {
        this.wb = wb;
    }

    public CellStyle getTitleStyle() {
        return styles.computeIfAbsent("title", key -> titleStyle(IndexedColors.BLACK));
    }

    public CellStyle getTitleMustInputStyle() {
        return styles.computeIfAbsent("titleMustInput", key -> titleStyle(IndexedColors.RED));
    }

    public CellStyle getTextStyle() {
        return styles.computeIfAbsent("text", key -> formatted("@"));
    }

    public CellStyle getTextHighLightStyle() {
        return styles.computeIfAbsent("textHighLight", key -> {
            CellStyle style = formatted("@");
            Font font = wb.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            style.setFont(font);
            style.setWrapText(true);
            return style;
        });
    }

    public CellStyle getDateStyle() {
        return styles.computeIfAbsent("date", key -> formatted("yyyy-mm-dd"));
    }

    public CellStyle getDatetimeStyle() {
        return styles.computeIfAbsent("datetime", key -> formatted("yyyy-mm-dd hh:mm:ss"));
    }

    /**
     * 小数样式。
     *
     * @param workbook 样式所属的工作簿
     * @param format   数字格式；null 时为 "#,##0.00"
     */
    public CellStyle getDecimalStyle(Workbook workbook, String format) {
        String pattern = format == null ? DEFAULT_DECIMAL_FORMAT : format;
        return styles.computeIfAbsent("decimal:" + pattern, key -> {
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
            return style;
        });
    }

    private CellStyle formatted(String pattern) {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(pattern));
        return style;
    }

    private CellStyle titleStyle(IndexedColors fontColor) {
        CellStyle style = formatted("@");
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(fontColor.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }
}
