/*
 * Builds an .xlsx file of the rows that failed a person import and publishes it. handleRow
 * receives parsed sheet rows in order. Row 0 creates the streaming workbook. Row 2 is copied as
 * the header, with an added error-reason column. Later rows are copied only when the import logger
 * holds errors for them, with the merged messages in the first column. Every source column is
 * written one column to the right. Cell styles are cached by their attributes, and endDocument
 * writes the book, uploads it through the file service and records its URL on the logger.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.sdk.swc.hsas.common.entity.ImportEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

public class PersonImportFailedSheetHandler extends SheetHandler {
    private static Log log = LogFactory.getLog(PersonImportFailedSheetHandler.class);
    /**
     * Created only when row 0 arrives, so row 0 must be handled first; otherwise getRow and
     * getCellStyle fail on a null sheet or book.
     */
    private SXSSFWorkbook book;
    private SXSSFSheet sheet;
    /**
     * Styles are keyed by format, background, font color and alignment, so each distinct
     * combination creates one CellStyle in the workbook.
     */
    private Map<String, CellStyle> styles = new HashMap<>(16);
    private PersonImportLogger importLogger;
    private FileService service;
    private PersonImportConfig conf;
    /**
     * Next output row to write. It advances only for rows actually written, so skipped successful
     * rows leave no blank lines.
     */
    private int cursorRowNum;
    private ParsedRow currentRow;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public PersonImportFailedSheetHandler(PersonImportConfig conf, PersonImportLogger importLogger, FileService service) {
        this.conf = conf;
        this.importLogger = importLogger;
        this.service = service;
    }

    public void handleRow(ParsedRow row) {
        this.currentRow = row;
        int currRowIndex = row.getRowNum();
        //错误原因行
        if (currRowIndex > 2) {
            currRowIndex += 1;
            if (isRowSuccess(currRowIndex, importLogger)) {
                return;
            }
            String error = getErrorStr((List) importLogger.getLogCache().get(currRowIndex));
            SXSSFCell cell = this.getRow(this.sheet, cursorRowNum).createCell(0);
            JSONObject styleJson = new JSONObject();
            styleJson.put("color", IndexedColors.RED.getIndex());
            cell.setCellStyle(this.getCellStyle(styleJson));
            cell.setCellValue(error);
        } else if (currRowIndex == 2) {
            SXSSFCell cell = this.getRow(this.sheet, cursorRowNum).createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "PersonImportFailedSheetHandler_0", "swc-hsas-business", new Object[0]));
        } else if (currRowIndex == 0) {
            book = new SXSSFWorkbook(1000);
            book.setCompressTempFiles(true);
            sheet = book.createSheet("sheet1");
            this.sheet.setColumnWidth(0, 10000);
        }
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            // Source column k lands in column k+1, leaving column 0 for error text.
            SXSSFCell cell = this.getRow(this.sheet, cursorRowNum).createCell(entry.getKey() + 1);

            // Header cells get a grey fill, and labels starting with * get red text. Width follows
            // the UTF-8 byte length: "*姓名" is 7 bytes, so 7*2*160 = 2240 units. The row's own
            // style object is modified in place.
            if (currRowIndex == 2) {
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                if (entry.getValue().startsWith("*")) {
                    styleObj.put("color", IndexedColors.RED.getIndex());
                }
                this.sheet.setColumnWidth(entry.getKey() + 1, entry.getValue().getBytes(StandardCharsets.UTF_8).length * 2 * 160);
            }
            CellStyle style = this.getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            // A nonblank format marks a numeric column. Values that parse as BigDecimal are
            // written as doubles so the format applies; anything else falls back to text.
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }

        cursorRowNum += 1;
    }

    /**
     * A row counts as successful only if the logger recorded nothing under that number. Any entry,
     * whatever its content, marks it failed.
     */
    private boolean isRowSuccess(int currRowNum, PersonImportLogger importLogger) {
        if (importLogger.getLogCache().containsKey(currRowNum)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 错误信息
     */
    private String getErrorStr(List<ImportLogger.ImportLog> errorMsgs) {
        // Messages are de-duplicated through a HashSet, so a repeated error appears once but the
        // original order is not kept. They are joined by ";" plus the platform line separator.
        Set<String> strs = new HashSet<>(16);
        for (ImportLogger.ImportLog errorMsg : errorMsgs) {
            strs.add(errorMsg.msg);
        }
        String separator = ";" + System.lineSeparator();
        return strs.stream().collect(Collectors.joining(separator));
    }

    private CellStyle getCellStyle(JSONObject style) {
        // The format defaults to "@" (text). A missing bg or color prints as "null" in the key, so
        // styles with and without them stay distinct.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            styles.put(styleStr, cellStyle = book.createCellStyle());
            cellStyle.setDataFormat(this.book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            // A font is created only when a color is given; otherwise the workbook's default font
            // applies.
            if (color != null) {
                Font font = this.book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    private HorizontalAlignment getAlignment(String align) {
        try {
            // A null align throws on toUpperCase, and an unknown name throws in valueOf. Both fall
            // back to GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Reuses the row if the sheet still holds it, so the error cell and the data cells of one line
     * share one row object.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        try {
            // The whole workbook is buffered in memory before being handed to the temp file cache.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                book.write(os);
                byte[] data = os.toByteArray();
                TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                LocalDate now = LocalDate.now();
                ImportEntity mainEntity = this.conf.getImportEntityRel().getMainEntity();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntity.getEntityId());
                // The file name embeds the main entity's display name and the date as MMdd (for
                // example, 5 March gives 0305). Spaces are then replaced with underscores.
                String fileName = ResManager.loadKDString("引入失败_{0}_{1}.xlsx", "PersonImportFailedSheetHandler_1", "swc-hsas-business", new Object[]{mainEntityType.getDisplayName(), String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())});
                fileName = fileName.trim().replaceAll(" ", "_");
                String url = tempFile.saveAsUrl(fileName, data, data.length);
                RequestContext ctx = RequestContext.getOrCreate();
                // The storage path appends a random UUID to the entity id, so repeated exports of
                // the same entity get distinct paths.
                String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), mainEntity.getAppId(), mainEntity.getEntityId() + UUID.randomUUID().toString(), fileName);
                // The upload reads the bytes back through the temp-file URL. The returned URL is
                // expanded to a full attachment URL for the logger.
                url = this.service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
                importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
            }
        } catch (IOException e) {
            // IO failures surface as a business exception with an empty error code and the
            // exception text as the message.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            // Runs even after a failure, closing the book and dropping references. Afterwards the
            // handler cannot write or publish again.
            if (null != book) {
                try {
                    book.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            conf = null;
            sheet = null;
            book = null;
            importLogger = null;
        }
    }

    /**
     * Must be called while the sheet exists, that is, after row 0 and before endDocument.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        DataValidationHelper helper = this.sheet.getDataValidationHelper();
        for (CellValidation validation : cellValidations) {
            // Items are split with limit -1, so trailing empty entries are kept as list options.
            String[] items = validation.getValidation().split(",", -1);
            // A range may hold several space-separated A1 areas, and each gets its own validation.
            for (String range : validation.getRange().split(" ")) {
                AreaReference ref = new AreaReference(range, SpreadsheetVersion.EXCEL2007);
                // Columns shift by one to match the data shift in handleRow, so "B3:B10" (columns
                // 1..1) becomes column C. Rows are used as given.
                CellRangeAddressList addressList = new CellRangeAddressList(ref.getFirstCell().getRow(), ref.getLastCell().getRow(), ref.getFirstCell().getCol() + 1, ref.getLastCell().getCol() + 1);
                DataValidationConstraint constraint = helper.createExplicitListConstraint(items);
                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                // XSSF validations also show an error box on invalid entry; the drop-down arrow
                // flag is set differently for each implementation.
                if (dataValidation instanceof XSSFDataValidation) {
                    dataValidation.setSuppressDropDownArrow(true);
                    dataValidation.setShowErrorBox(true);
                } else {
                    dataValidation.setSuppressDropDownArrow(false);
                }
                sheet.addValidationData(dataValidation);
            }
        }
    }
}
