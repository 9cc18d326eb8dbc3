/*
 * Builds Excel workbooks with Apache POI's streaming API for a data-import task: a blank template
 * for users to fill in, and a result file that lists the rows which failed to import. The template
 * path reads the template id, task type and task id from the form's custom parameters. It writes a
 * header row of fixed preset columns followed by the task's own columns, gives the text columns a
 * text default style, and passes the workbook to storage and then to a browser download. The error
 * path rebuilds the same header shifted one column right, behind a failure-reason column, copies
 * only the rows that have error messages, and returns the stored file's URL. The fixed columns
 * depend on the task type: eleven for historical-data import and four for any other type.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * <p>
 * 导出导入模版或者错误数据
 * </p>
 */
public class ImportTaskGuideExportService {

    /**
     * Shared logger; both public entry points log their begin and end and log any exception they
     * catch, with its stack trace.
     */
    private static final Log logger = LogFactory.getLog(ImportTaskGuideExportService.class);

    /**
     * Row access window passed to the template workbook's constructor; the sheet then switches to
     * an unlimited window, so every row stays in memory anyway.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Source column indexes 0 to 10, which hold the fixed historical-import columns; createHeadRow
     * skips header entries with these keys because it writes those columns itself under their
     * preset names.
     */
    private static final Set<Integer> FIXCOLUMNINDEXFORHISSET = new HashSet<>(11);

    /**
     * Source column indexes 0 to 3, which hold the fixed columns for every other task type;
     * createHeadRow uses them the same way as the set above.
     */
    private static final Set<Integer> FIXCOLUMNINDEXFORCOMMONSET = new HashSet<>(4);
    /**
     * 模板错误标识
     */
    private static final String TPLERROR = "1";

    /**
     * Extra capacity added when sizing the column index lists and sets, equal to the count of
     * fixed historical-import columns.
     */
    private static final int CELL_LENGTH = 11;

    static {
        // Both sets are filled once at class load and are only read afterwards.
        FIXCOLUMNINDEXFORHISSET.add(0);
        FIXCOLUMNINDEXFORHISSET.add(1);
        FIXCOLUMNINDEXFORHISSET.add(2);
        FIXCOLUMNINDEXFORHISSET.add(3);
        FIXCOLUMNINDEXFORHISSET.add(4);
        FIXCOLUMNINDEXFORHISSET.add(5);
        FIXCOLUMNINDEXFORHISSET.add(6);
        FIXCOLUMNINDEXFORHISSET.add(7);
        FIXCOLUMNINDEXFORHISSET.add(8);
        FIXCOLUMNINDEXFORHISSET.add(9);
        FIXCOLUMNINDEXFORHISSET.add(10);

        FIXCOLUMNINDEXFORCOMMONSET.add(0);
        FIXCOLUMNINDEXFORCOMMONSET.add(1);
        FIXCOLUMNINDEXFORCOMMONSET.add(2);
        FIXCOLUMNINDEXFORCOMMONSET.add(3);
    }

    /**
     * 导入模板
     */
    public void exportExcelTemplate(IFormView view) {
        logger.info("begin exportExcelTemplate");
        // The workbook is opened in try-with-resources, so it is closed even when building fails.
        // Any exception, including a custom parameter of the wrong type, is caught below and shown
        // as a download failure instead of propagating to the caller.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE);) {
            FormShowParameter parameter = view.getFormShowParameter();
            // 引入模板Id
            Long migrationTplId = (Long)parameter.getCustomParam("migrationtplId");
            // 获取写入任务单类型
            String writeTaskType = (String)parameter.getCustomParam("writetasktype");
            // Like the two parameters above, this cast throws ClassCastException if the form was
            // opened with a different value type; the catch block turns that into the error
            // notification.
            Long importTaskId = (Long)parameter.getCustomParam("importTaskId");
            // The current day, in yyyyMMdd form, fills the {0} slot of the localized file name, so
            // repeated downloads on one day get the same name.
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat
                .format(ResManager.loadKDString("历史数据迁移任务_数据引入模板_{0}", "ImportTaskGuideExportService_1",
                    "swc-hsas-business", new Object[0]), dateStr);
            // 创建引入导入任务引入模版
            createImportTaskDataSheet(migrationTplId, wb, writeTaskType, importTaskId);
            // 存储并下载文件
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            // The log keeps the full stack trace, while the user only sees the generic localized
            // message.
            logger.error("ImportTaskGuideExportService  error : ", exception);
            String errorTip = ResManager.loadKDString("下载引入模板失败。", "ImportTaskGuideExportService_0",
                "swc-hsas-business", new Object[0]);
            view.showErrorNotification(errorTip);
        }
        logger.info("end exportExcelTemplate");
    }

    /**
     * Builds the single template sheet. Its header row sits at zero-based index startline minus 2,
     * which is the spreadsheet row directly above the configured start line; for example,
     * startline 3 gives index 1, which is spreadsheet row 2. A startline below 2 yields a negative
     * row index, which POI rejects with an exception that the caller catches. Fixed columns come
     * first, then the task columns at the indexes that ImportTaskUtils reports.
     */
    private void createImportTaskDataSheet(Long migrationTplId, SXSSFWorkbook wb,
        String writeTaskType, Long importTaskId) {
        // 获取引入模板DY
        DynamicObject migrationData =
            ImportTaskUtils.getMigrationTplData(migrationTplId, "id,number,startline", null);
        // 数据起始行
        int startLine = migrationData.getInt("startline");
        String sheetName =
            ResManager.loadKDString("数据引入模板", "ImportTaskGuideExportService_2",
                "swc-hsas-business", new Object[0]);
        // The error file uses the same localized sheet name, so a user can fix the rows in the
        // result file and re-import that sheet.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // 全部保持在内存中，以便随机访问。（通过SXSSFcell.setCellValue设置值，之后仍可获取,非SXSSFWorkbook.SXSSF_DEFAULT_ROW_ACCESS_WINDOW_SIZE=100）
        sheet.setRandomAccessWindowSize(-1);
        // 创建绘图对象，用于添加批注
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        // 创建表头行
        SXSSFRow headRow = sheet.createRow(startLine - 2);
        // 表头日期列样式
        CellStyle headDateStyle =
            CalResultCoverImportService.getColumnStyle(true, BigDecimal.ZERO.intValue(), 0,
                SWCShowType.DATE.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 表头文本列样式
        CellStyle headTextStyle =
            CalResultCoverImportService.getColumnStyle(true, BigDecimal.ZERO.intValue(), 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 必填项字体
        Font font = sheet.getWorkbook().createFont();
        // 必填样式
        CellStyle requrriedStyle =
            CalResultCoverImportService.getColumnStyle(true, BigDecimal.ZERO.intValue(), 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 红色
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        // The red font goes only on the required style. headTextStyle and headDateStyle come from
        // separate getColumnStyle calls and keep their own font, so only required headers show in
        // red, together with the asterisk that createCell adds.
        requrriedStyle.setFont(font);
        // 如果是历史数据引入添加固定列
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            // 算薪任务
            createCell(headRow, BigDecimal.ZERO.intValue(),
                PresetItemEnum.CALTASK.getImportColumnName(), false, headTextStyle,
                SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资核算组
            createCell(headRow, 1, PresetItemEnum.PAYROLLGROUP.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 核算场景
            createCell(headRow, 2, PresetItemEnum.PAYROLLSCENE.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 期间类型
            createCell(headRow, 3, PresetItemEnum.CALPERIOD_TYPE.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 期间
            createCell(headRow, 4, PresetItemEnum.CALPERIOD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 发薪日期
            createCell(headRow, 5, PresetItemEnum.PAYTIME.getImportColumnName(), false,
                headDateStyle, SWCShowType.DATE.getCode(), drawingPatriarch);
            // 员工工号
            createCell(headRow, 6, PresetItemEnum.EMP_NUMBER.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 姓名
            createCell(headRow, 7, PresetItemEnum.NAME.getImportColumnName(), true, requrriedStyle,
                SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资档案编号
            createCell(headRow, 8, PresetItemEnum.SALARYFILE_NUMBER.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 行政组织
            createCell(headRow, 9, PresetItemEnum.ADMINORG.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 员工组
            createCell(headRow, 10, PresetItemEnum.EMPGROUP.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
        } else {
            // 算薪任务(通用项/附加项)
            createCell(headRow, BigDecimal.ZERO.intValue(),
                PresetItemEnum.CALTASK_COMMON_AND_ADD.getImportColumnName(), true, requrriedStyle,
                SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 员工工号(通用项/附加项)
            createCell(headRow, 1, PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getImportColumnName(),
                true, requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 姓名(通用项/附加项)
            createCell(headRow, 2, PresetItemEnum.NAME_COMMON_AND_ADD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资档案编号(通用项/附加项)
            createCell(headRow, 3,
                PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
        }
        // 查询任务单字段信息
        List<Map<String, String>> columnHeadList =
            ImportTaskUtils.getColumnHeadList(migrationTplId, importTaskId);
        // 设置为文本列索引
        List<Integer> textIndexList = new ArrayList<>(columnHeadList.size() + CELL_LENGTH);
        // 全部列索引
        Set<Integer> allIndexSet = new HashSet<>(columnHeadList.size() + CELL_LENGTH);
        // Seeds the fixed columns. For historical import, every fixed index except 5 (the pay-date
        // column) counts as text, while all eleven are widened. For other types, all four fixed
        // columns are both text and widened.
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            textIndexList.addAll(Lists.newArrayList(BigDecimal.ZERO.intValue(), 1, 2, 3, 4, 6, 7, 8, 9, 10));
            allIndexSet.addAll(
                Lists.newArrayList(BigDecimal.ZERO.intValue(), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        } else {
            textIndexList.addAll(Lists.newArrayList(BigDecimal.ZERO.intValue(), 1, 2, 3));
            allIndexSet.addAll(Lists.newArrayList(BigDecimal.ZERO.intValue(), 1, 2, 3));
        }
        // 循环创建字段的列表头（不是数据行）
        String columnIndexStr;
        String dataTypeIdStr;
        String name;
        for (Map<String, String> columnHead : columnHeadList) {
            // 列索引
            columnIndexStr = columnHead.get("columnIndex");
            // 数据类型
            dataTypeIdStr = columnHead.get("datatypeid");
            // 表头名称
            name = columnHead.get("name");
            // Each entry carries string values for columnIndex, datatypeid and name. A missing or
            // non-numeric columnIndex or datatypeid makes these parses throw, which aborts the
            // whole template and shows the failure notification.
            int columnIndex = Integer.parseInt(columnIndexStr);
            // 固定列已创建，跳过
            if (textIndexList.contains(columnIndex)) {
                // The check runs against textIndexList, which starts with the fixed text columns
                // and grows with each string column added below. An entry that repeats the index
                // of one of those columns is therefore not written again.
                continue;
            }
            // Task columns get the plain header style and no asterisk. Because dataType is null,
            // they get no hint comment either.
            createCell(headRow, columnIndex, name, false, headTextStyle, null, drawingPatriarch);
            // 获取全部文本列，用于统一处理全部列为文本列格式
            if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                // Only columns whose data type id equals the string type's id get the text default
                // style; the other task columns keep the sheet's default format.
                textIndexList.add(columnIndex);
            }
            // Every task column that is written gets widened, whatever its type.
            allIndexSet.add(columnIndex);
        }
        // 设置列宽度
        int columnWidth;
        // Each listed column becomes three times its current width. Nothing set a width earlier on
        // this new sheet, so the result is three times the sheet default.
        for (Integer index : allIndexSet) {
            columnWidth = sheet.getColumnWidth(index);
            sheet.setColumnWidth(index, columnWidth * 3);
        }
        // 批量设置文本列样式
        batchSetDefaulColumnStyle(sheet, textIndexList, getTextCellStyle(sheet));
    }

    /**
     * Writes one header cell with the given style and optionally attaches a format hint. Both
     * sheet builders reuse it, for fixed and for task columns.
     */
    private void createCell(SXSSFRow headRow, int cellIndex, String name, boolean isRequried, CellStyle cellStyle, String dataType,
                            SXSSFDrawing drawingPatriarch) {
        // 创建列单元格
        SXSSFCell cell = headRow.createCell(cellIndex);
        String value = "";
        // 设置列名，必填添加*
        if (isRequried) {
            // Required columns are marked by a leading asterisk, so a column named X is shown as
            // *X.
            value = "*" + name;
        } else {
            value = name;
        }
        cell.setCellValue(value);
        // 设置单元格样式
        cell.setCellStyle(cellStyle);
        // Only the fixed columns pass a show-type code. Task columns pass null and so never carry
        // a hint comment.
        if (dataType != null) {
            cell.setCellComment(getComment(drawingPatriarch, cell, dataType));
        }
    }

    /**
     * Anchors the note box from the cell's column and row to one column right and two rows down.
     * XSSFClientAnchor takes the four in-cell offsets first and the corner columns and rows last,
     * and here both groups receive the same column and row numbers. The note's text comes from
     * assembleCommentText.
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // 在单元格位置创建批注
        Comment comment = drawingPatriarch
            .createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(),
                cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(),
                cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * Maps a show-type code to a localized hint. The amount and number codes share the numeric
     * hint, the date code gets the YYYY-MM-DD hint, and any other code, including an unknown one,
     * falls back to the text hint.
     */
    private String assembleCommentText(String dataType) {
        String text;
        if (SWCShowType.AMOUNT.getCode().equals(dataType)
                || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", "swc-hsas-business", new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写YYYY-MM-DD格式的日期。", "CalResultCoverImportService_60", "swc-hsas-business", new Object[0]);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", "swc-hsas-business", new Object[0]);
        }
        return text;
    }

    /**
     * Passes the workbook and name to storeFile. The view starts a download only when a non-empty
     * URL comes back; an empty result is ignored without telling the user.
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 导入错误数据
     *
     * @param dataHeadList 表头
     * @param dataRowList 数据行
     * @param errDataList 错误数据
     * @param headIndex 列表头索引
     * @param writeTaskType 任务单类型
     */
    public String getImportErrorExcelFile(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList,
        List<Map<String, String>> errDataList, int headIndex, String writeTaskType, Map<Integer, List<Map<String, String>>> columnIndexMap) {
        logger.info("getImportErrorExcelFile begin");
        // Stays the empty string when anything below throws, because the exception is only logged;
        // callers must treat an empty result as failure.
        String url = "";
        // 创建指定大小的excel
        int rowNum = headIndex + dataRowList.size() + 2;
        // The constructor window is headIndex plus the row count plus 2; for example, headIndex 1
        // and 40 rows gives 43. The unlimited window set on the sheet below keeps every row in
        // memory regardless.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(rowNum);) {
            // The same day stamp as the template, used in a different localized name that marks
            // the file as an import-failure result.
            String dateStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat.format(
                ResManager.loadKDString("历史数据迁移任务_数据引入失败结果_{0}", "ImportTaskGuideExportService_3",
                    "swc-hsas-business", new Object[0]),
                dateStr);
            // 数据引入模板
            String sheetName =
                ResManager.loadKDString("数据引入模板", "ImportTaskGuideExportService_2",
                    "swc-hsas-business", new Object[0]);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // 全部保持在内存中，以便随机访问。（通过SXSSFcell.setCellValue设置值，之后仍可获取,非SXSSFWorkbook.SXSSF_DEFAULT_ROW_ACCESS_WINDOW_SIZE=100）
            sheet.setRandomAccessWindowSize(-1);
            // 创建绘图对象，用于添加批注
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
            // 创建表头行
            createHeadRow(dataHeadList, headIndex, sheet, drawingPatriarch, writeTaskType);
            // 设置文本列样式
            batchSetDefaulColumnStyle(sheet,
                    getTextColumnIndexList(columnIndexMap, writeTaskType), getTextCellStyle(sheet));
            // 需要设置列宽的列索引
            Set<Integer> allIndexSet = new HashSet<>(columnIndexMap.size() + CELL_LENGTH);
            // Task column keys are source indexes. Adding 1 gives their position behind the
            // failure-reason column, so key 12 is widened as column 13.
            for (Integer index : columnIndexMap.keySet()) {
                allIndexSet.add(index + 1);
            }
            // The fixed columns sit at 1 to 11 for historical import or 1 to 4 otherwise, which
            // are the template's positions shifted by one.
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                allIndexSet.addAll(
                        Lists.newArrayList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
            } else {
                allIndexSet.addAll(Lists.newArrayList(1, 2, 3, 4));
            }
            // 设置列宽度
            int columnWidth;
            // 失败原因列加大四倍，其他列加大三倍
            sheet.setColumnWidth(0, sheet.getColumnWidth(0) * 4);
            // Column 0 was already quadrupled above. The fixed indexes start at 1 and non-negative
            // task keys become at least 1, so column 0 is not multiplied again in this loop.
            for (Integer index : allIndexSet) {
                columnWidth = sheet.getColumnWidth(index);
                sheet.setColumnWidth(index, columnWidth * 3);
            }
            // 添加数据行
            addDataRow(dataRowList, errDataList, headIndex, wb, sheet);
            // 存储文件
            url = SWCExportDataHelper.storeFile(wb, exportFileName);
        } catch (Exception exception) {
            logger.error("getImportErrorExcelFile  error : ", exception);
        }
        logger.info("getImportErrorExcelFile end");
        return url;
    }

    /**
     * Lists the error-file columns that get text format, all shifted one right for the
     * failure-reason column. For historical import the fixed text columns are 1 to 11 without 6,
     * the shifted pay-date column; otherwise they are 1 to 4. After those come task columns whose
     * declared type is string.
     */
    private List<Integer> getTextColumnIndexList(
            Map<Integer, List<Map<String, String>>> columnIndexMap, String writeTaskType) {
        List<Integer> textIndexList = new ArrayList<>(columnIndexMap.size() + CELL_LENGTH);
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4, 5, 7, 8, 9, 10, 11));
        } else {
            textIndexList.addAll(Lists.newArrayList(1, 2, 3, 4));
        }
        List<Map<String, String>> paramMapList;
        String dataTypeIdStr;
        for (Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            paramMapList = entry.getValue();
            // Entries whose parameter list is reported empty are skipped, so get(0) below always
            // has a first map to read.
            if (CollectionUtils.isEmpty(paramMapList)) {
                continue;
            }
            // 数据类型
            dataTypeIdStr = paramMapList.get(0).get("datatypeid");
            // Only the first map of each entry decides the type. A blank type id is skipped rather
            // than parsed, but a non-numeric one throws NumberFormatException, and the caller then
            // returns an empty URL.
            if (!SWCStringUtils.isEmpty(dataTypeIdStr)
                    && Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                // +1是因为失败原因列为向后挪一列
                textIndexList.add(entry.getKey() + 1);
            }
        }
        // The list can contain duplicates; applying the same default style twice to a column has
        // no further effect.
        return textIndexList;
    }

    /**
     * Sets the default style of each listed column. Cells created later without their own style,
     * such as values a user types in, follow it, while cells written here with an explicit style
     * keep that style.
     */
    private void batchSetDefaulColumnStyle(SXSSFSheet sheet, List<Integer> indexList,
            CellStyle cellStyle) {
        for (Integer index : indexList) {
            sheet.setDefaultColumnStyle(index, cellStyle);
        }
    }

    /**
     * Creates a fresh workbook style per call with POI's built-in text format. Excel then keeps
     * typed values, such as numbers with leading zeros, as text instead of converting them.
     */
    private CellStyle getTextCellStyle(SXSSFSheet sheet) {
        // 得到cell的style对象
        CellStyle textCellStyle = sheet.getWorkbook().createCellStyle();
        // 设置cell的样式为Text样式
        textCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
        return textCellStyle;
    }

    /**
     * Writes the failed rows below the header, each with its numbered messages in column 0 and its
     * original values shifted one column right.
     */
    private void addDataRow(List<Map<Integer, String>> dataRowList, List<Map<String, String>> errDataList, int headIndex,
        SXSSFWorkbook wb, SXSSFSheet sheet) {
        // 获取错误信息
        Map<Integer, List<String>> errorMap = getErrorMap(errDataList);
        // 判断是数据还是模板错误
        boolean isTplError = TPLERROR.equals(errDataList.get(0).get("isAll"));
        // The mode comes from the isAll flag of the first error entry, so errDataList must not be
        // empty; an empty list throws here and the caller returns an empty URL. In template-error
        // mode, every data row looks up the messages stored under this saved header index instead
        // of under its own position.
        int tplIndex = headIndex;
        // 失败原因样式
        CellStyle errColumnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
            HorizontalAlignment.LEFT, wb, (short)9, true);
        // The failure-reason style differs from the normal style only by its red font. The two
        // come from separate getColumnStyle calls with the same arguments, so changing this font
        // does not touch columnStyle.
        Font font = wb.createFont();
        // 字体颜色为红色
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        errColumnStyle.setFont(font);
        // 正常字段样式
        CellStyle columnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
            HorizontalAlignment.LEFT, wb, (short)9, true);
        // Data starts directly below the header. From here on, headIndex is the next free sheet
        // row and advances only for rows actually written, so skipped rows leave no gaps. For
        // example, a header at 2 with errors on rows 1 and 3 out of 0 to 3 puts those rows at
        // sheet rows 3 and 4.
        headIndex++;
        List<String> errorList = null;
        Map<Integer, String> rowMap = null;
        SXSSFRow dataRow = null;
        SXSSFCell cell = null;
        int length = dataRowList.size();
        for (int index = 0; index < length; index++) {
            // In data-error mode the key is the row's position in dataRowList, which must match
            // the dataIndex values grouped by getErrorMap.
            errorList = errorMap.get(index);
            if (isTplError) {
                errorList = errorMap.get(tplIndex);
            }
            // 判断是否有错误信息
            if (errorList == null) {
                // A row without messages is left out of the file entirely; in template-error mode,
                // either every row is written with the same messages or none is.
                continue;
            }
            rowMap = dataRowList.get(index);
            dataRow = sheet.createRow(headIndex);
            headIndex++;
            // 创建失败原因列
            cell = dataRow.createCell(BigDecimal.ZERO.intValue());
            cell.setCellStyle(errColumnStyle);
            // Column 0 receives all of the row's messages joined and numbered by getErrorMsg.
            cell.setCellValue(getErrorMsg(errorList));
            //设置正常列数据
            for (Entry<Integer, String> entry : rowMap.entrySet()) {
                // 错误字段向后挪一位，前面为失败原因
                cell = dataRow.createCell(entry.getKey() + 1);
                // Each value lands one column right of its source index, matching the shifted
                // header, and is written as a string with the plain style.
                cell.setCellStyle(columnStyle);
                cell.setCellValue(entry.getValue());
            }
        }

    }

    /**
     * Joins the messages into one line numbered from 1, each followed by a space: ["A", "B"] gives
     * "1. A 2. B ". An empty list gives the empty string.
     */
    private String getErrorMsg(List<String> errorList) {
        StringBuilder key = new StringBuilder();
        int index = 1;
        for (String msg : errorList) {
            key.append(index).append('.').append(' ').append(msg).append(' ');
            index++;
        }
        return key.toString();
    }

    /**
     * Groups error messages by their integer dataIndex, keeping input order within each row and
     * keeping duplicate messages. A dataIndex that is not an integer string makes Integer.valueOf
     * throw NumberFormatException.
     */
    private Map<Integer, List<String>> getErrorMap(List<Map<String, String>> errDataList) {
        Map<Integer, List<String>> errorMap = new HashMap<>(16);
        // 封装错误信息
        // 同一行数据的错误信息
        List<String> tempList = null;
        for (Map<String, String> tempMap : errDataList) {
            // getOrDefault creates a new list only for a row's first message. The put below stores
            // it, and for later messages it re-stores the same list, which has already been
            // appended to.
            tempList =
                errorMap.getOrDefault(Integer.valueOf(tempMap.get("dataIndex")), new ArrayList<>());
            tempList.add(tempMap.get("errMsg"));
            errorMap.put(Integer.valueOf(tempMap.get("dataIndex")), tempList);
        }
        return errorMap;
    }

    /**
     * Writes the error file's header at headIndex: the failure-reason title in column 0, the fixed
     * preset columns at 1 to 11 or 1 to 4, then the task columns taken from the first map of
     * dataHeadList. That list must not be empty, because get(0) throws otherwise.
     */
    private void createHeadRow(List<Map<Integer, String>> dataHeadList, int headIndex,
        SXSSFSheet sheet, SXSSFDrawing drawingPatriarch, String writeTaskType) {
        // 创建表头行
        SXSSFRow headRow = sheet.createRow(headIndex);
        // 表头文本列样式
        CellStyle headTextStyle =
            CalResultCoverImportService.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 创建原因列
        SXSSFCell errMsgCell = headRow.createCell(0);
        errMsgCell
            .setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58",
                "swc-hsas-business", new Object[0]));
        // The failure-reason header uses the plain header style and gets no hint comment.
        errMsgCell.setCellStyle(headTextStyle);

        // 表头日期列样式
        CellStyle headDateStyle =
            CalResultCoverImportService.getColumnStyle(true, BigDecimal.ZERO.intValue(), 0,
                SWCShowType.DATE.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 必填项字体
        Font font = sheet.getWorkbook().createFont();
        // 必填样式
        CellStyle requrriedStyle =
            CalResultCoverImportService.getColumnStyle(true, BigDecimal.ZERO.intValue(), 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 红色
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        // The styles and red required font are built the same way as in the template, so both
        // files look alike apart from the one-column shift.
        requrriedStyle.setFont(font);
        // 如果是历史数据引入添加固定列
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            // 算薪任务
            createCell(headRow, 1, PresetItemEnum.CALTASK.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资核算组
            createCell(headRow, 2, PresetItemEnum.PAYROLLGROUP.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 核算场景
            createCell(headRow, 3, PresetItemEnum.PAYROLLSCENE.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 期间类型
            createCell(headRow, 4, PresetItemEnum.CALPERIOD_TYPE.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 期间
            createCell(headRow, 5, PresetItemEnum.CALPERIOD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 发薪日期
            createCell(headRow, 6, PresetItemEnum.PAYTIME.getImportColumnName(), false,
                headDateStyle, SWCShowType.DATE.getCode(), drawingPatriarch);
            // 员工工号
            createCell(headRow, 7, PresetItemEnum.EMP_NUMBER.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 姓名
            createCell(headRow, 8, PresetItemEnum.NAME.getImportColumnName(), true, requrriedStyle,
                SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资档案编号
            createCell(headRow, 9, PresetItemEnum.SALARYFILE_NUMBER.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 行政组织
            createCell(headRow, 10, PresetItemEnum.ADMINORG.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 员工组
            createCell(headRow, 11, PresetItemEnum.EMPGROUP.getImportColumnName(), false,
                headTextStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
        } else {
            // 算薪任务(通用项/附加项)
            createCell(headRow, 1,
                PresetItemEnum.CALTASK_COMMON_AND_ADD.getImportColumnName(), true, requrriedStyle,
                SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 员工工号(通用项/附加项)
            createCell(headRow, 2,
                PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 姓名(通用项/附加项)
            createCell(headRow, 3, PresetItemEnum.NAME_COMMON_AND_ADD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
            // 薪资档案编号(通用项/附加项)
            createCell(headRow, 4,
                PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getImportColumnName(), true,
                requrriedStyle, SWCShowType.TEXT.getCode(), drawingPatriarch);
        }
        // 循环创建非固定列表头
        Map<Integer, String> headMap = dataHeadList.get(0);
        for (Entry<Integer, String> entry : headMap.entrySet()) {
            // The fixed-index set is picked by task type. Keys in it are skipped because those
            // columns were just written under their preset names; the other keys are written one
            // column right, with the plain style and no hint.
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)
                ? FIXCOLUMNINDEXFORHISSET.contains(entry.getKey())
                : FIXCOLUMNINDEXFORCOMMONSET.contains(entry.getKey())) {
                continue;
            }
            // 向后挪一位
            createCell(headRow, entry.getKey() + 1, entry.getValue(), false, headTextStyle, null,
                drawingPatriarch);
        }
    }

}
