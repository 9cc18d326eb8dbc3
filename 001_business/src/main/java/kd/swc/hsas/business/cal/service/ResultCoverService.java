/*
 * Supplies the shared parts of importing spreadsheet data that overwrites salary calculation
 * results; subclasses implement template export, template checking, saving and recalculation
 * through the abstract methods. Template sheets are built with the Apache POI streaming workbook
 * in a fixed row order: task name on row 0, an optional red instruction on row 1 and the header on
 * row 2, plus a separate sheet explaining which calculation states may be overwritten. Imported
 * rows are validated one at a time by checkPerson, which appends error maps built by
 * assembleErrMap and collects the accepted calculation-person ids. Saving of import data goes
 * through a static single-thread pool. doReCal then splits the imported persons by their current
 * state and runs CalTableCalService with a callback that marks them as calculating.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverDataSaveTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 *
 * 计算结果引入覆盖相关的方法
 */
public abstract class ResultCoverService {

    private static final Log logger = LogFactory.getLog(ResultCoverService.class);
    
    /**
     * 保存引入计算结果覆盖日志的线程池
     */
    public static final ExecutorService saveLogExecutorService =
            ThreadPools.newExecutorService("resultCoverLogSave", 1);
    
    /**
     * 保存引入计算结果覆盖数据的线程池
     */
    public static final ExecutorService saveImportDataExecutorService =
            ThreadPools.newExecutorService("resultCoverImportDataSave", 1);
    
    public static final int PAGE_SIZE = 1000;
    
    // 当前系统类型
    public static final String systemType = "swc-hsas-business";
    
    /**
     * States in which a record may be overwritten when tax is enabled; checkPerson copies this
     * into a set on each call. Compared with taxOffCalStatusList it also admits the push-tax,
     * pull-tax and tax-calculation error states.
     */
    public static final List<String> taxOnCalStatusList = Arrays.asList(
            CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode()
        );

    /**
     * States allowed when tax is disabled; it is the tax-on list without the three tax-stage error
     * states.
     */
    public static final List<String> taxOffCalStatusList = Arrays.asList(
        CalStateEnum.UNCAL.getCode(),
        CalStateEnum.PARTIAL_CALED.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(),
        CalStateEnum.ALL_CALED.getCode(),
        CalStateEnum.AFTERCAL_ERROR.getCode(),
        CalStateEnum.CANCELCAL_ERROR.getCode()
    );

    /**
     * 覆盖保存并重算
     */
    public abstract void doSaveAndReCal(String operateType, boolean taxEnable, Long taskId, String dataSource,
        String taskType);

    /**
     * 仅保存覆盖数据
     */
    public abstract void doOnlySave(boolean taxEnable, String calType, Long taskId, String originTaskType);

    /**
     * 删除缓存数据
     */
    public abstract void removeCacheDataByIdList(String taskType, Long taskId, String excelUuid,
        List<String> itemNumberFields);

    /**
     * 添加引入的人员数据
     */
    public abstract void addNewPersonData(List<Long> sucessImportList, Long taskId, String originTaskType);

    /**
     * 保存操作记录
     */
    public abstract void saveOpLogData(List<String> opValue, Long taskId, String originTaskType);

    public abstract void exportExcelTemplate(IFormView view, Boolean isOpenTax);

    /**
     * 校验excel模板
     * @param excelData excel中的数据
     */
    public abstract boolean checkExcelTemplate(List<Map<Integer, String>> excelData, Long taskId);

    /**
     * 保存引入的结果覆盖数据
     */
    public abstract void doSaveImportResultCoverData(int totalRows, List<Long> itemResultList, int successRows,
        Map<String, Map<String, String>> sucessPersonList, Map<Integer, String> empNumberCache,
        List<Map<Integer, String>> dataIndexMapList,
        Long taskId, List<DynamicObject> saveSWCPDataList, List<Map<String, String>> errMapList,
        List<DynamicObject> coverLogDataList, Map<Long, List<Long>> originCalStatusMap, Boolean isOpenTax);

    /**
     * 获取需要重算的人员
     */
    public abstract List<Long> getNeedRecalPersonIdList(Long taskId, String dataSource);

    /**
     * Reads the amount precision of the currency on the task's payroll group version through a
     * single-field query by task id and returns it as an int, e.g. 2 for a currency kept to cents.
     */
    public int getTaskCurrencyPrecision(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String precisionField = "payrollgroupv.currency.amtprecision";
        DynamicObject taskInfo = calPayrollHelper.queryOne(precisionField, calTaskId);
        return taskInfo.getInt("payrollgroupv.currency.amtprecision");
    }
    /**
     * 保存引入的覆盖数据
     */
    public void saveImportData(List<DynamicObject> saveSWCPDataList, String taskType) {
        logger.info("saveImportData_begin");
        // The task wraps the list and task type; the list is handed over as it is, so callers
        // should not modify it after this call while the save may still be running.
        CalResultCoverDataSaveTask task = new CalResultCoverDataSaveTask(saveSWCPDataList, taskType);
        try{
            // The pool has one thread, so saves run one after another in submission order, and
            // this method returns without waiting for the save to finish. Only exceptions raised
            // by submit itself, such as a rejection, reach the catch below; a failure inside the
            // task stays in the discarded Future.
            saveImportDataExecutorService.submit(task);
        } catch (Exception exception){
            logger.error("保存引入计算结果覆盖数据异常", exception);
        }
    }

    /**
     * 写入核算任务信息行，模板另写一行说明信息
     */
    public void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo,
        boolean isTemplate, String dataSource) {
        // Row 0 always holds the task-name label and value. isErr shifts both cells one column to
        // the right (columns 1 and 2 instead of 0 and 1), so an error export keeps its first
        // column free.
        CellStyle taskDescColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
            sheet.getWorkbook(), (short) 9, true);
        //创建第一页 核算任务名称行
        addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"),
            ResManager.loadKDString("核算任务名称", "ResultCoverService_24", systemType, new Object[0]),
            taskDescColumnStyle);
        //创建备注信息行
        if (isTemplate) {
            // Row 1 is written only for templates; writeExportHeadRow always puts the header on
            // row 2, so the data layout is the same either way.
            SXSSFRow headRow = sheet.createRow(1);
            SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);
            String descMsg;
            // dataSource "2" matches the branch in writeExportHeadRow that puts only a memo column
            // at index 3, with salary items following as columns; any other value gets the
            // one-item-per-row wording.
            if (SWCStringUtils.equals("2", dataSource)){
                descMsg = ResManager.loadKDString("请用鼠标选中灰色标题行查看字段录入要求。"
                        + "【备注】列后为薪酬项目列（填写薪酬项目名称），可直接在excel中增加和删除。（覆盖后处理详见“覆盖后处理策略”页签）",
                    "ResultCoverService_23", systemType, new Object[0]);
            } else {
                descMsg = ResManager.loadKDString("请用鼠标选中灰色标题行查看字段录入要求，对于无需覆盖的数据行请务必删除。"
                        + "（覆盖后处理详见“覆盖后处理策略”页签）。",
                    "ResultCoverService_28", systemType, new Object[0]);
            }
            descCell.setCellValue(descMsg);
            // A separate style and font are created so that the red text does not change the
            // shared task-description style used on row 0.
            Font font = sheet.getWorkbook().createFont();
            CellStyle descColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                sheet.getWorkbook(), (short) 9, true);
            font.setColor(Font.COLOR_RED);
            descColumnStyle.setFont(font);
            descCell.setCellStyle(descColumnStyle);
        }

    }

    /**
     * 创建导出的标题行
     * @param sheet 指定的sheet页
     */
    public void writeExportHeadRow(SXSSFSheet sheet, String dataSource) {
        // One drawing per sheet is created and reused for every header comment below; each comment
        // is anchored through it.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        //第三行开始是表头
        SXSSFRow headRow = sheet.createRow(2);
        //设置通用表头样式
        CellStyle headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
            sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        //设置必填字段的表头样式 红色
        CellStyle redColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
            sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // Columns 0 to 2 are always file number, name and employee number, whatever the
        // dataSource.
        SXSSFCell salaryFileNumberCell = headRow.createCell(0);
        SXSSFCell nameCell = headRow.createCell(1);
        SXSSFCell empNumberCell = headRow.createCell(2);
        // The leading "*" marks a required column; the same column gets the red-font style at the
        // end of the method.
        String fileNumer = "*".concat(ResManager.loadKDString("档案编号", "ResultCoverService_25", systemType, new Object[0]));
        salaryFileNumberCell.setCellValue(fileNumer);
        // The literal "text" is not one of the show-type codes checked in assembleCommentText, so
        // it falls through to the plain-text hint.
        salaryFileNumberCell.setCellComment(getComment(drawingPatriarch, salaryFileNumberCell, "text"));
        nameCell.setCellValue(ResManager.loadKDString("姓名", "ResultCoverService_26", systemType, new Object[0]));
        //设置字段描述
        nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
        empNumberCell.setCellValue(ResManager.loadKDString("工号", "ResultCoverService_27", systemType, new Object[0]));
        empNumberCell.setCellComment(getComment(drawingPatriarch, empNumberCell, "text"));

        nameCell.setCellStyle(headColumnStyle);
        empNumberCell.setCellStyle(headColumnStyle);
        // redColumnStyle was created with the same grey fill and borders as headColumnStyle; only
        // this red font sets it apart.
        Font font = sheet.getWorkbook().createFont();
        font.setColor(Font.COLOR_RED);
        redColumnStyle.setFont(font);
        // With dataSource "2" the header stops at the memo column 3; otherwise
        // addProrationHeadCell fills columns 3 to 7.
        if (SWCStringUtils.equals("2",dataSource)){
           SXSSFCell memoCell = headRow.createCell(3);
           memoCell.setCellValue(ResManager.loadKDString("备注","ResultCoverService_34",systemType,new Object[0]));
           memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
           memoCell.setCellStyle(headColumnStyle);
        }else{
            addProrationHeadCell(headRow, headColumnStyle, drawingPatriarch, redColumnStyle);
        }
        salaryFileNumberCell.setCellStyle(redColumnStyle);
    }
    
    /**
     * 存放文件并下载
     */
    public void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        // When storing the workbook returns an empty url, nothing is downloaded and no error is
        // raised here.
        String url = SWCExportDataHelper.storeFile(wb, fileName);
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }
    
    /**
     * 创建覆盖后处理策略说明sheet页
     */
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean isOpenTax) {
        // Builds the policy sheet: it widens the first three columns, writes rows 0 to 6, then
        // merges the two single-sentence rows.
        String sheetName =
            ResManager.loadKDString("覆盖后处理策略", "ResultCoverService_8", systemType, new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        setDescSheetColumnWidth(sheet);
        writeDescSheet(sheet, isOpenTax);
        // Rows 0 and 6 carry one sentence in column 0 with blank styled cells in columns 1 and 2,
        // so merging columns 0 to 2 lets the sentence span the table width with its border intact.
        mergeCell(sheet, 0, 0, 0, 2);
        mergeCell(sheet, 6, 6, 0, 2);
        return sheet;
    }
    
    private void mergeCell(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
    }

    /**
     * Multiplies the current widths of columns 0 to 2 by four. The factor applies to whatever
     * width is already set, so a second call would widen them sixteen times.
     */
    private void setDescSheetColumnWidth(SXSSFSheet sheet) {
        for (int i = 0; i < 3; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
    }

    /**
     * Writes a seven-row table: an intro, a yellow header, four state rows (status, allowed mark,
     * automatic handling) and a bold closing sentence. isOpenTax changes only the status wording
     * in rows 4 and 5, and it must be non-null because it is unboxed in the if tests.
     */
    private void writeDescSheet(SXSSFSheet sheet, Boolean isOpenTax) {
        CellStyle commonColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
            sheet.getWorkbook(), (short) 9, true);
        CellStyle boldColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
            sheet.getWorkbook(), (short) 9, true);
        CellStyle yellowColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.CENTER,
            sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);
        // Wrapping is needed so that the line breaks in the row-5 status list show as separate
        // lines in the cell.
        commonColumnStyle.setWrapText(true);//单元格可自动换行
        //设置加粗样式
        Font font = sheet.getWorkbook().createFont();
        // One bold font is shared by the bold and yellow styles; fonts belong to the workbook, so
        // both styles point at the same object.
        font.setBold(true);
        boldColumnStyle.setFont(font);
        yellowColumnStyle.setFont(font);

        SXSSFRow row0 = sheet.createRow(0);
        // Row heights are given in twentieths of a point, so 400 is a 20-point row.
        row0.setHeight((short)400);//行高
        addRowCellInfo(row0, 0, commonColumnStyle,
                ResManager.loadKDString("允许进行结果覆盖的核算状态，以及引入后系统的自动处理如下：",
                        "ResultCoverService_9", systemType, new Object[0]));
        // Empty strings still create styled cells, so the merged region of row 0 gets borders
        // across all three columns.
        addRowCellInfo(row0, 1, commonColumnStyle, "");
        addRowCellInfo(row0, 2, commonColumnStyle, "");

        SXSSFRow row1 = sheet.createRow(1);
        row1.setHeight((short)400);
        addRowCellInfo(row1,0, yellowColumnStyle,
                ResManager.loadKDString("覆盖时数据的核算状态",
                        "ResultCoverService_10", systemType, new Object[0]));
        addRowCellInfo(row1,1, yellowColumnStyle,
                ResManager.loadKDString("是否允许覆盖",
                        "ResultCoverService_11", systemType, new Object[0]));
        addRowCellInfo(row1, 2, yellowColumnStyle,
                ResManager.loadKDString("引入后系统自动处理",
                        "ResultCoverService_12", systemType, new Object[0]));

        // This row is sheet index 2; each createRow index below is one less than the number in the
        // variable name.
        SXSSFRow row3 = sheet.createRow(2);
        row3.setHeight((short)400);
        addRowCellInfo(row3,0, commonColumnStyle,
                ResManager.loadKDString("未计算",
                        "ResultCoverService_13", systemType, new Object[0]));
        addRowCellInfo(row3, 1, commonColumnStyle,
                ResManager.loadKDString("√",
                        "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row3, 2, commonColumnStyle,
                ResManager.loadKDString("无",
                        "ResultCoverService_15", systemType, new Object[0]));

        SXSSFRow row4 = sheet.createRow(3);
        row4.setHeight((short)400);
        addRowCellInfo(row4,0, commonColumnStyle,
                ResManager.loadKDString("税前计算完成",
                        "ResultCoverService_16", systemType, new Object[0]));
        addRowCellInfo(row4,1, commonColumnStyle,
                ResManager.loadKDString("√",
                        "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row4, 2, commonColumnStyle,
                ResManager.loadKDString("引入后系统自动进行计算回滚",
                        "ResultCoverService_17", systemType, new Object[0]));

        SXSSFRow row5 = sheet.createRow(4);
        row5.setHeight((short)400);
        // Tax on or off only changes the wording of the completed-state label; the allowed mark
        // and the rollback note are the same.
        if (isOpenTax){
            addRowCellInfo(row5,0, commonColumnStyle,
                    ResManager.loadKDString("计算完成（未锁定）",
                            "ResultCoverService_18", systemType, new Object[0]));
        }else{
            addRowCellInfo(row5,0, commonColumnStyle,
                    ResManager.loadKDString("计算完成",
                            "ResultCoverService_21", systemType, new Object[0]));
        }
        addRowCellInfo(row5,1, commonColumnStyle,
                ResManager.loadKDString("√",
                        "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row5, 2, commonColumnStyle,
                ResManager.loadKDString("引入后系统自动进行计算回滚",
                        "ResultCoverService_17", systemType, new Object[0]));

        SXSSFRow row6 = sheet.createRow(5);
        // 2200 twentieths is 110 points, tall enough for the six-line status list when tax is on.
        row6.setHeight((short)2200);
        if (isOpenTax){
            addRowCellInfo(row6, 0, commonColumnStyle,
                    ResManager.loadKDString("税前计算失败\r\n"
                                            + "推送个税失败\r\n"
                                            + "个税计算失败\r\n"
                                            + "获取个税失败\r\n"
                                            + "税后计算失败（未锁定）\r\n"
                                            + "计算回滚失败",
                            "ResultCoverService_19", systemType, new Object[0]));
        }else{
            addRowCellInfo(row6, 0, commonColumnStyle,
                ResManager.loadKDString("税前计算失败\r\n"
                                        + "税后计算失败\r\n"
                                        + "计算回滚失败",
                        "ResultCoverService_22", systemType, new Object[0]));
        }
        addRowCellInfo(row6, 1, commonColumnStyle,
                ResManager.loadKDString("√",
                        "ResultCoverService_14", systemType, new Object[0]));
        addRowCellInfo(row6, 2, commonColumnStyle,
                ResManager.loadKDString("无",
                        "ResultCoverService_15", systemType, new Object[0]));

        SXSSFRow row7 = sheet.createRow(6);
        row7.setHeight((short)400);
        // Bold styling marks the rule that every state not listed above is refused; checkPerson
        // enforces the same rule through the two status lists.
        addRowCellInfo(row7, 0, boldColumnStyle,
                ResManager.loadKDString("其余核算状态均不允许进行结果覆盖。",
                        "ResultCoverService_20", systemType, new Object[0]));
        addRowCellInfo(row7, 1, boldColumnStyle,
                "");
        addRowCellInfo(row7, 2, boldColumnStyle,
                "");

    }

    /**
     * Creates the cell at cellIndex and sets the value and style; an existing cell at that index
     * is replaced.
     */
    private void addRowCellInfo(SXSSFRow taskNameRow, int cellIndex, CellStyle taskDescColumnStyle, String value) {
        SXSSFCell cell;
        cell = taskNameRow.createCell(cellIndex);
        cell.setCellValue(value);
        cell.setCellStyle(taskDescColumnStyle);
    }
    /**
     * Lays out columns 3 to 7 for one-item-per-row import: salary item, segment start, segment end
     * and cover value are required (a "*" and red style), and memo is optional with the plain
     * header style.
     */
    private void addProrationHeadCell(SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch,
        CellStyle redColumnStyle) {
        SXSSFCell salaryItemCell;
        SXSSFCell startDateCell;
        SXSSFCell endDateCell;
        SXSSFCell coverValueCell;
        SXSSFCell memoCell;
        // Starts at 3 because columns 0 to 2 are already taken by file number, name and employee
        // number; each post-increment moves to the next column.
        int index = 3;
        salaryItemCell = headRow.createCell(index++);
        salaryItemCell.setCellValue("*".concat(ResManager.loadKDString("薪酬项目", "ResultCoverService_4", systemType, new Object[0])));
        salaryItemCell.setCellStyle(redColumnStyle);
        // The comment type follows the column content: text for the item, date for the two segment
        // dates, amount for the cover value.
        salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));

        startDateCell = headRow.createCell(index++);
        startDateCell.setCellValue("*".concat(ResManager.loadKDString("分段开始日期", "ResultCoverService_5", systemType, new Object[0])));
        startDateCell.setCellStyle(redColumnStyle);
        startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));

        endDateCell = headRow.createCell(index++);
        endDateCell.setCellValue("*".concat(ResManager.loadKDString("分段结束日期", "ResultCoverService_6", systemType, new Object[0])));
        endDateCell.setCellStyle(redColumnStyle);
        endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));

        coverValueCell = headRow.createCell(index++);
        coverValueCell.setCellValue("*".concat(ResManager.loadKDString("覆盖值", "ResultCoverService_7", systemType, new Object[0])));
        coverValueCell.setCellStyle(redColumnStyle);
        coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));

        memoCell = headRow.createCell(index++);
        memoCell.setCellValue(ResManager.loadKDString("备注", "ResultCoverService_34", systemType, new Object[0]));
        memoCell.setCellStyle(headColumnStyle);
        memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
    }

    /**
     * Builds a comment box anchored from the cell to one column right and two rows down; for a
     * header cell at column 3, row 2, the box covers columns 3 to 4 and rows 2 to 4. The first
     * four constructor arguments are the anchor offsets.
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        Comment comment = drawingPatriarch.createCellComment(
            new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1,
                cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1,
                cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * Maps a show-type code to the input hint: amount and number share the numeric hint, date gets
     * the YYYY-MM-DD hint, and any other value, including null, gets the text hint.
     */
    private String assembleCommentText(String dataType) {
        String text;
        if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "ResultCoverService_1", systemType, new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写YYYY-MM-DD格式的日期。", "ResultCoverService_2", systemType, new Object[0]);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "ResultCoverService_3", systemType, new Object[0]);
        }
        return text;
    }

    /**
     * 设置列宽
     */
    public void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
        // Doubles every column from 0 up to the larger of 3 and columnSize. For example,
        // columnSize 8 doubles columns 0 to 7, and columnSize 2 still doubles 0 to 2. The factor
        // compounds if the method is called twice.
        for (int i = 0; i < 3; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
        for (int i = 3; i < columnSize; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * Writes a label and value pair on a newly created row at index; isErr moves the pair from
     * columns 0 and 1 to columns 1 and 2.
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name,
        CellStyle taskDescColumnStyle) {
        SXSSFRow taskNameRow = sheet.createRow(index);
        SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);
        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * 设置列样式
     * @param isTmpl 是否模板 数据导出复用方法因此要标识
     * @param precision 字段精度（仅用于数据导出时设定列样式）
     * @param columnType 字段类型
     * @param alignment 对齐方式
     */
    public CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType,
        HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        // Each call adds a new style to the workbook and looks up its data format. Because the
        // spreadsheet format limits the number of styles, callers build a few styles and reuse
        // them rather than calling this per cell.
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        // For data export, amount columns use precision and number columns use scale to build the
        // decimal pattern; precision 2 gives "0.00". For templates, only date columns get a date
        // format and everything else is text, so precision and scale are ignored.
        if (!isTmpl) {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
                String amountFormat = getAmountFormat(precision);
                format = dataFormat.getFormat(amountFormat);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
                String amountFormat = getAmountFormat(scale);
                format = dataFormat.getFormat(amountFormat);
            } else {
                format = dataFormat.getFormat("text");
            }
        } else {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                format = dataFormat.getFormat("text");
            }
        }
        headColumnStyle.setDataFormat(format);
        // needBoard picks thin borders; otherwise the lighter hair-line border is used on all four
        // sides.
        if (needBoard) {
            //设置边框
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
        } else {
            // 设置边框
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }

        // 设置背景色
        headColumnStyle.setFillForegroundColor(colorIndex);
        // A solid fill pattern is what makes the foreground colour index visible; without it the
        // fill colour would not show.
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // 对齐方式
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置隐藏
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Builds an Excel number pattern with a fixed number of decimals: 0 or any negative value
     * gives "0", and 3 gives "0.000".
     */
    private String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    /**
     * 引入完毕后进行重算
     */
    public void doReCal(String taskType, Map<String, List<Long>> itemResultList, Long taskId) {
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        // Flattens all id lists into one list; an id present in several lists is added once per
        // list.
        List<Long> calPersonIdList = new ArrayList<>(10);
        itemResultList.values().stream().forEach(calPersonIdList::addAll);
        // With no persons there is nothing to calculate, so the method returns before building
        // parameters.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        //组装计算参数
        Map<String, Object> filterValue = coverService.assembleCalParamMap(calPersonIdList, taskId);
        try {
            //获取个税方案
            String taxItemSchemeV = (String)filterValue.get("taxitemschemev");
            // The tax scheme version comes back as a string and is parsed to a Long; it is null
            // when the parameter map has no scheme.
            Long taxItemSchemeId = taxItemSchemeV == null ? null : Long.valueOf(taxItemSchemeV);
            //各核算状态使用相同的计算模式
            Map<String, String> caledstateMap = new HashMap<>(4);
            caledstateMap.put("uncalstate", "3");
            caledstateMap.put("partialcaledstate", "3");
            caledstateMap.put("errorstate", "3");
            caledstateMap.put("caledstate", "3");
            // salaryItemCount and calType must be present; a missing entry fails in toString and
            // ends up in the catch below.
            Integer salaryItemCount = Integer.valueOf(filterValue.get("salaryItemCount").toString());
            String calType = filterValue.get("calType").toString();
            // The grouping reads each person's state before calculation starts, that is, before
            // the callback below overwrites calstatus, so the split reflects the state at import
            // time.
            Map<String, List<Long>> calModeGroupIdListMap = assemblePersonSplitCalMap(itemResultList);
            calService.cal(calPersonIdList, taskId, calType, salaryItemCount, taskType, caledstateMap,
                taxItemSchemeId, true, (calPersonArray, calModeMap, calDetails, isOpenTaxBiz,
                    calTaskId, openCalBatEntryIds) -> {
                    // The callback marks every record as calculating and then returns the grouping
                    // computed earlier, which tells the calculation which ids need a full
                    // calculation or recalculation and which need only the pre-tax calculation.
                    for (DynamicObject calPerson : calPersonArray) {
                        // 把计算记录计算状态设为计算中
                        calPerson.set("calstatus", CalStateEnum.CALING.getCode());
                    }
                    return calModeGroupIdListMap;
                    }, null, null);
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the caller gets a normal return even if the
            // recalculation did not run.
            logger.error("CalResultCoverListPlugin doReCal error", ex);
        }
    }

    /**
     * Splits the imported persons by their stored calstatus: partially calculated ids go to
     * onlyPreCalIdList and fully calculated ids go to calOrReCalIdList. Other states, such as
     * uncalculated or error states, go into neither list. For example, ids 1 (partially
     * calculated), 2 (fully calculated) and 3 (uncalculated) give onlyPreCal [1] and calOrReCal
     * [2].
     */
    private Map<String, List<Long>> assemblePersonSplitCalMap(Map<String, List<Long>> itemResultList) {
        Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(3);
        List<Long> sucessImportList = new ArrayList<>(10);
        itemResultList.values().forEach(sucessImportList::addAll);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);
        DynamicObjectCollection calPeonData =
            CalResultCoverHelper.getCalPersonData(sucessImportList, "2DXPSF5JTISP");
        for (DynamicObject obj : calPeonData) {
            String calStatus = obj.getString("calstatus");
            long personId = obj.getLong("id");
            if (SWCStringUtils.equals(CalStateEnum.PARTIAL_CALED.getCode(), calStatus)) {
                onlyPreCalIdList.add(personId);
            } else if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), calStatus)) {
                calOrReCalIdList.add(personId);
            }
        }
        calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
        logger.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
        return calModeGroupIdListMap;
    }
    
    /**
     * 保存日志数据
     */
    public void saveResultCoverOpLogData(List<DynamicObject> coverLogDataList) {
        // Saves the log rows synchronously on the calling thread, unlike saveImportData, and logs
        // how many rows were saved and how long it took in milliseconds.
        long start = System.currentTimeMillis();
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        Object[] saveResult =
            logServiceHelper.save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
        logger.info("saveImportLogData_finish,count:{},cost:{} ms",
            saveResult.length, System.currentTimeMillis() - start);
    }

    /**
     * 校验人员的核算状态数据是否合法
     */
    public boolean checkPerson(Map<Long, String> originCalStatusMap, List<Long> personIdList,
        int index, String fileNo, String name, String empNumber, Map<String, Map<String, String>> personFileNoList,
        List<Map<String, String>> errMapList, Boolean isOpenTax) {
        // Checks run in a fixed order, and the first failure appends exactly one error map and
        // returns false without adding an id. The order is: file number present, file number known
        // to the task, name matches if given, employee number matches if given, state allowed for
        // the tax setting, and declare status not "1". Only a row that passes every check appends
        // its calculation-person id to personIdList.
        if (SWCStringUtils.isEmpty(fileNo)) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("档案编号为必填字段，请检查后重新填写。", "ResultCoverService_29", systemType, new Object[0])));
            return false;
        }
        if (!personFileNoList.containsKey(fileNo)) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("该核算任务不存在此薪资档案或无该档案权限，请检查后重新填写。",
                    "ResultCoverService_30", systemType, new Object[0])));
            return false;
        }
        // personFileNoList maps each file number to a map holding at least name, empnumber,
        // calstatus and id for the task's records.
        String realName = personFileNoList.get(fileNo).get("name");
        String realEmpNumber = personFileNoList.get(fileNo).get("empnumber");
        // Blank name or employee-number cells are not checked; only a filled-in value that differs
        // from the stored one is rejected.
        if (SWCStringUtils.isNotEmpty(name) && !SWCStringUtils.equals(realName, name)) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("档案编号和姓名不匹配，请检查后重新填写。",
                    "ResultCoverService_31", systemType, new Object[0])));
            return false;
        }
        if (SWCStringUtils.isNotEmpty(empNumber) && !SWCStringUtils.equals(realEmpNumber, empNumber)) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("工号与档案编号不匹配，请检查后重新填写。",
                        "ResultCoverService_32", systemType, new Object[0])));
            return false;
        }
        String calStatus = personFileNoList.get(fileNo).get("calstatus");
        // The id string is parsed with Long.parseLong, so a missing or non-numeric id throws
        // NumberFormatException instead of producing an error row.
        long calPersonId = Long.parseLong(personFileNoList.get(fileNo).get("id"));
        // originCalStatusMap is keyed by calculation-person id; a person with no entry gets null,
        // which passes the "1" check below.
        String declareStatus = originCalStatusMap.get(calPersonId);
        Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
        Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
        // isOpenTax is unboxed here and must not be null. A tax-enabled task checks against the
        // wider status list, and a task without tax checks against the narrower one.
        if (isOpenTax && (!tasOnCalStatusSet.contains(calStatus))) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
                    "ResultCoverService_33", systemType, new Object[0])));
            return false;
        } else if (!isOpenTax && (!tasOffCalStatusSet.contains(calStatus))) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
                    "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        // Even a record in an allowed calculation state is refused when its entry in
        // originCalStatusMap equals "1".
        if (SWCStringUtils.equals("1", declareStatus)) {
            errMapList.add(assembleErrMap(index, false, fileNo,
                ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
                    "ResultCoverService_33", systemType, new Object[0])));
            return false;
        }
        personIdList.add(calPersonId);
        return true;
    }

    /**
     * 组装错误信息
     */
    public Map<String, String> assembleErrMap(int index, boolean isAll, String fileNo, String errMsg) {
        // Every error map carries four string entries: the file number, the message, isAll as "1"
        // or "0", and the row index as a decimal string, e.g. row 5 gives dataIndex "5".
        Map<String, String> errRowInfo = new HashMap<>(16);
        errRowInfo.put("fileNumber", fileNo);
        errRowInfo.put("errMsg", errMsg);
        errRowInfo.put("isAll", isAll ? "1" : "0");
        errRowInfo.put("dataIndex", String.valueOf(index));
        return errRowInfo;
    }

    /**
     * 从需要重新计算的列表中移除错误的人员信息
     */
    public void removeErrorPerson(Map<String, String> errMap, List<Long> personIdList) {
        // errMap must carry an "id" entry holding a numeric string. Converting it to a Long makes
        // List.remove match by value rather than by position, and only the first matching id is
        // removed.
        if (errMap != null && errMap.size() > 0) {
            personIdList.remove(Long.valueOf(errMap.get("id")));
        }
    }

    /**
     * 校验项目是否重复
     */
    public abstract boolean checkItemDuplicate(Map<Integer, String> headRowMap);
}
