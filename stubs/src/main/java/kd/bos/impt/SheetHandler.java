// Stand-in for the host platform's Excel sheet handler used by imports.
package kd.bos.impt;

import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.xml.sax.helpers.DefaultHandler;

/**
 * 工作表处理器：{@link ExcelReader} 把第一个工作表的各行依次交给 {@link #handleRow}，
 * 再交出表上的下拉列表校验，最后调用 {@link #endDocument()}。
 */
public abstract class SheetHandler extends DefaultHandler {

    /**
     * 表上的下拉列表校验，读完各行后由读取器交来。
     */
    protected Set<CellValidation> cellValidations;

    /**
     * 处理一行。
     */
    public abstract void handleRow(ParsedRow row);

    /**
     * 接收表上的下拉列表校验；自己写出工作簿的处理器覆盖它，把校验带到新表上。
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        this.cellValidations = cellValidations;
    }

    /**
     * 读出的一行：行号（从 0 起），各列（从 0 起）非空单元格的文本，以及各列的格式。
     */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;

        ParsedRow(int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles;
        }

        public int getRowNum() {
            return rowNum;
        }

        /**
         * 列号到单元格文本；空单元格不在其中。
         */
        public Map<Integer, String> getData() {
            return data;
        }

        /**
         * 列号到格式：fmt 为数字格式（常规格式时没有），align 为水平对齐（常规时没有）。
         */
        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }
    }

    /**
     * 一条下拉列表校验：适用的区域（空格分隔，如 "A4:A100 C4:C100"）和可选值（逗号分隔）。
     */
    public static class CellValidation {

        private final String range;
        private final String validation;

        CellValidation(String range, String validation) {
            this.range = range;
            this.validation = validation;
        }

        public String getRange() {
            return range;
        }

        public String getValidation() {
            return validation;
        }
    }
}
