package kd.swc.hsas.business.bankoffer.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel引出工具：按工作簿描述写表头与数据行，存放文件
 */
public class ExcelHelper {

    private static final Log logger = LogFactory.getLog(ExcelHelper.class);

    /**
     * 最小列宽（字符数）
     */
    private static final int MIN_COLUMN_CHARS = 12;

    private ExcelHelper() {
    }

    /**
     * 写入引出数据
     * <p>
     * The sheet named in the workbook info is created when missing. With writeHead the title row
     * goes to row 0 and data starts at row 1; otherwise data continues after the sheet's last row.
     * Each row gets one cell per header column, read from the row map by field key (or by getter):
     * numbers are written as numbers, other values as their text, missing values stay empty. A row
     * that cannot be written (for example a text longer than a cell holds) is counted as failed and
     * its message is added to errorMsgList; written rows are counted as successful.
     *
     * @param wb 工作簿
     * @param workbookInfo 工作簿描述
     * @param dataProvider 数据
     * @param exportResult 引出结果，累加写入与失败的行数
     * @param errorMsgList 写入失败行的信息
     * @param recordId 引出记录id，用于日志
     * @param writeHead 是否写表头
     */
    public static void writeData(Workbook wb, WorkbookInfo workbookInfo, PageBatchDataProvider dataProvider,
        ExportResult exportResult, List<String> errorMsgList, String recordId, boolean writeHead) {
        // An existing sheet is reused, so later calls without the title row append to it.
        Sheet sheet = wb.getSheet(workbookInfo.getSheetName());
        if (sheet == null) {
            sheet = wb.createSheet(workbookInfo.getSheetName());
        }
        // Column order follows the key order of the header map.
        String[] fields = workbookInfo.getHeaders().keySet().toArray(new String[0]);
        int rowIndex;
        if (writeHead) {
            writeHead(wb, sheet, workbookInfo);
            rowIndex = 1;
        } else {
            // An empty sheet starts at row 0; otherwise writing resumes right after the last row.
            rowIndex = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
        }
        int pageIndex = 0;
        // Pages are read until one comes back empty, so a provider must end with an empty page.
        for (List<?> page = dataProvider.getBatchData(pageIndex); !page.isEmpty();
            page = dataProvider.getBatchData(++pageIndex)) {
            for (Object rowData : page) {
                Row row = sheet.createRow(rowIndex);
                try {
                    for (int col = 0; col < fields.length; col++) {
                        setCellValue(row.createCell(col), getValue(rowData, fields[col]));
                    }
                    // A row is counted only after every one of its cells is written.
                    exportResult.addSuccess();
                    rowIndex++;
                } catch (IllegalArgumentException e) {
                    // The half-written row is dropped, so the next row takes its place.
                    sheet.removeRow(row);
                    exportResult.addFail();
                    // The row number is the count of rows tried so far, this one included. After 5
                    // written rows, a failing sixth row reports row 6.
                    errorMsgList.add(MessageFormat.format(
                        ResManager.loadKDString("第{0}行数据写入失败：{1}", "ExcelHelper_0", "swc-hsas-business"),
                        exportResult.getSuccessCount() + exportResult.getFailCount(), e.getMessage()));
                }
            }
        }
        logger.info("ExcelHelper.writeData recordId = {}, success = {}, fail = {}", recordId,
            exportResult.getSuccessCount(), exportResult.getFailCount());
    }

    /**
     * 将工作簿存入附件文件服务
     *
     * @param wb 工作簿
     * @param fileName 文件名（含扩展名）
     * @return 文件下载地址
     */
    public static String storeFile(Workbook wb, String fileName) throws IOException {
        // The whole workbook is held in memory before the upload.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        wb.write(outStream);
        RequestContext requestContext = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
            requestContext.getAccountId(), UUID.randomUUID().toString(), fileName);
        FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(outStream.toByteArray()));
        return UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(item));
    }

    private static void writeHead(Workbook wb, Sheet sheet, WorkbookInfo workbookInfo) {
        CellStyle headStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        Row headRow = sheet.createRow(0);
        int col = 0;
        // Titles follow the same map order as the fields in writeData, so header i labels data
        // column i.
        for (String title : workbookInfo.getHeaders().values()) {
            Cell cell = headRow.createCell(col);
            cell.setCellValue(title);
            cell.setCellStyle(headStyle);
            // Width in 1/256 of a character; double-width characters are counted twice.
            int chars = Math.max(MIN_COLUMN_CHARS, BankOfferHelper.length(title) + 2);
            // 255 characters is the widest column Excel allows. A title counted as 8 gives 8 + 2 =
            // 10, which is raised to 12, so 3072 units.
            sheet.setColumnWidth(col, Math.min(chars, 255) * 256);
            col++;
        }
    }

    private static Object getValue(Object rowData, String field) {
        if (rowData instanceof Map) {
            return ((Map<?, ?>) rowData).get(field);
        }
        // Rows that are not maps are read by field name through BankOfferHelper.
        return BankOfferHelper.getFieldValueByName(field, rowData);
    }

    private static void setCellValue(Cell cell, Object value) {
        // Null leaves the cell blank rather than writing "null".
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            // Stored as a double, so a number with more than about 15 significant digits is
            // rounded.
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
