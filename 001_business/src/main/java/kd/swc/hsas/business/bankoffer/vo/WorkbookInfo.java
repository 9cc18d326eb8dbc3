/*
 * Carries the file name, sheet name, ordered column headers and streaming row window of one export
 * workbook, all set once in the constructor.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 引出工作簿的描述：文件名、工作表名、列（字段标识与列标题，按列顺序）和流式写入时内存中保留的行数
 */
public class WorkbookInfo {

    private final String fileName;

    private final String sheetName;

    private final LinkedHashMap<String, String> headers;

    private final int rowAccessWindowSize;

    public WorkbookInfo(String fileName, String sheetName, Map<String, String> headers, int rowAccessWindowSize) {
        this.fileName = fileName;
        this.sheetName = sheetName;
        // Copying into a LinkedHashMap keeps the caller's iteration order as the column order, and
        // later changes to the caller's map do not reach it; a null map throws
        // NullPointerException.
        this.headers = new LinkedHashMap<>(headers);
        this.rowAccessWindowSize = rowAccessWindowSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    /**
     * 字段标识与列标题，按列顺序
     */
    public Map<String, String> getHeaders() {
        // The internal map itself is returned, so a caller that changes it changes the columns.
        return headers;
    }

    public int getRowAccessWindowSize() {
        return rowAccessWindowSize;
    }
}
