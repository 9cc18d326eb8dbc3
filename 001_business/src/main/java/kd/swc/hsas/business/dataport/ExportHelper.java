/*
 * Builds an Excel import template for an entity relation and publishes it as a temporary download
 * URL. Rows 0 and 1 get the entity caption and a hint. Row 2 gets one title cell per field key:
 * first the main entity's keys, then each other entity's keys, in successive columns. Combo and
 * boolean columns get a list validation for the data rows below. A hidden sheet named
 * "dropdown_items_sheet" holds each list's values in the same column index. The finished workbook
 * is serialized to memory and saved to the temp file cache under a name chosen by entity id.
 */
package kd.swc.hsas.business.dataport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.salaryfile.TaxFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;

/**
 * 导入模板辅助类
 *
 */
public class ExportHelper {
    private static final Log logger = LogFactory.getLog(ExportHelper.class);
    /**
     * Column letters for getColumnLabel; index 0 is "A", so a 1-based letter position p maps to
     * SOURCES[p - 1].
     */
    private static final String[] SOURCES = new String[] { "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z" };

    /**
     * Appended to every generated file name in writeFile.
     */
    private static final String EXCEL_SUFFIX = ".xlsx";

    /**
     * 获得导入模板
     *
     * @return Excel模板URI
     */
    public static String getImportTemplate(ImportEntityRel importEntityRel) {
        // If writing fails, the IOException is logged and null is returned instead of a URL, so
        // callers must handle a null result.
        SXSSFWorkbook wb;
        try {
            wb = new SXSSFWorkbook();
            SXSSFSheet sheet = wb.createSheet("sheet1");
            // The hidden sheet must be created here because createSheet rejects a name that
            // already exists in the workbook.
            SXSSFSheet dropDownHiddenSheet = wb.createSheet("dropdown_items_sheet");
            wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
            ExportSheetStyle style = new ExportSheetStyle(wb);
            // The header rows are written before the field row; writeEntityField reads the title
            // row's last cell to place columns, so the order matters.
            writeHeader(wb, sheet, style, importEntityRel);
            writeEntityField(wb, sheet, dropDownHiddenSheet, style, importEntityRel);
            return writeFile(wb, importEntityRel.getMainEntity().getEntityId());
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Writes only rows 0 and 1 of the template; the title row and the dropdown sheet are handled
     * by writeEntityField.
     */
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
            ImportEntityRel importEntityRel) {
        ImportEntity mainEntity = importEntityRel.getMainEntity();
        MainEntityType entityType =
                EntityMetadataCache.getDataEntityType(mainEntity.getEntityId());
        // 写入第0行数据(0:实体名)
        writeEntityNameRow(wb, sheet, style, entityType);
        // 写入第1行数据(1:提示行)
        writeTipsRow(wb, sheet, style);
    }

    /**
     * 写入第0行数据(0:实体名)
     */
    private static void writeEntityNameRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
                                    MainEntityType entityType) {
        // 第0行由实体名组成，格式："实体名 # 实体ID"
        SXSSFRow entityRow = getRow(sheet, 0);
        // Row 0 column 0 holds the entity caption joined to its key with " # ".
        createCell(entityRow, 0, style.getTextStyle()).setCellValue(new StringBuilder(entityType.getDisplayName()).append(" # ")
                .append(entityType.getName()).toString());
    }

    /**
     * 写入第1行数据(1:提示行)
     */
    private static void writeTipsRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style) {

        // getRow reuses row 1 if it already exists, so calling this twice overwrites cell 0
        // instead of adding a row.
        SXSSFRow tipsRow = getRow(sheet, 1);
        String mouseTips = ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求",
                "ExportHelper_0", "swc-hsas-business", new Object[0]);
        createCell(tipsRow, 0, style.getTextHighLightStyle()).setCellValue(mouseTips);
    }


    /**
     * 写入导入实体字段映射关系(2:标题行)
     */
    public static void writeEntityField(SXSSFWorkbook wb, SXSSFSheet sheet,
            SXSSFSheet dropDownHiddenSheet, ExportSheetStyle style, ImportEntityRel importEntityRel) {
        // Every entity appends its columns to this same row 2; the main entity is processed first,
        // so its fields occupy the leftmost columns.
        SXSSFRow fieldRow = getRow(sheet, 2);
        resolveMainEntityRel(wb, sheet, dropDownHiddenSheet, fieldRow, style,
                importEntityRel.getMainEntity());
        resolveOtherEntityRel(wb, sheet, dropDownHiddenSheet, fieldRow, style,
                importEntityRel.getOtherEntities());
    }

    private static void resolveMainEntityRel(SXSSFWorkbook wb, SXSSFSheet sheet,
            SXSSFSheet dropDownHiddenSheet, SXSSFRow fieldRow, ExportSheetStyle style,
            ImportEntity mainEntity) {
        createEntityFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, style, mainEntity);
    }

    private static void resolveOtherEntityRel(SXSSFWorkbook wb, SXSSFSheet sheet,
            SXSSFSheet dropDownHiddenSheet, SXSSFRow fieldRow, ExportSheetStyle style,
            List<ImportEntity> otherEntityTypes) {
        // An empty list adds no columns.
        for (ImportEntity otherEntityType : otherEntityTypes) {
            createEntityFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, style, otherEntityType);
        }
    }

    private static void createEntityFieldCell(SXSSFWorkbook wb, SXSSFSheet sheet,
                                       SXSSFSheet dropDownHiddenSheet, SXSSFRow fieldRow,
                                       ExportSheetStyle style, ImportEntity entity) {
        // Entities whose metadata can't be loaded are skipped silently and take no columns.
        MainEntityType entityType =
                EntityMetadataCache.getDataEntityType(entity.getEntityId());
        if (null == entityType) {
            return;
        }
        // getLastCellNum is one past the last used column, or -1 on an empty row. Example: after
        // the main entity filled columns 0..2, it returns 3 and the next entity starts at column
        // 3.
        short lastCellNum = fieldRow.getLastCellNum();
        if (lastCellNum == -1) {
            lastCellNum = 0;
        }
        // Runs before the field loop, with the same entityType instance that createFieldCell later
        // reads properties from.
        TaxFileServiceHelper.setComboItem(entity.getEntityId(), entityType);
        // Each key takes exactly one column. A plain key such as "name" becomes an ordinary field
        // column. A dotted key such as "org.number" becomes a base data column.
        for (String field : entity.getFieldKey()) {
            String[] splitField = field.split("\\.");
            if (splitField.length == 1) {
                createFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, lastCellNum, style,
                        entityType, field);
                ++lastCellNum;
            } else {
                createBaseDataCell(wb, sheet, fieldRow, lastCellNum, style, entityType, splitField);
                ++lastCellNum;
            }
        }
    }

    private static void createFieldCell(SXSSFWorkbook wb, SXSSFSheet sheet,
            SXSSFSheet dropDownHiddenSheet, SXSSFRow fieldRow, short lastCellNum,
            ExportSheetStyle style, MainEntityType entityType, String field) {
        // The key must name a property of the entity; the cast to FieldProp below assumes it is a
        // field property.
        DynamicProperty dp = entityType.getProperty(field);
        XSSFHyperlink tips = getFieldCellHyperLink(wb, dp);
        SXSSFCell cell = createCell(fieldRow, lastCellNum, null);
        String caption;
        FieldProp fieldProp = (FieldProp)dp;
        boolean isMustInput = fieldProp.isMustInput();
        // Mandatory fields get a leading "*" and a separate title style. The caption is "display #
        // entityKey.fieldKey"; the part after "#" identifies the field.
        if (isMustInput) {
            caption = "*" + fieldProp.getDisplayName() + " # " + entityType.getName()
            + "." + fieldProp.getName();
            cell.setCellStyle(style.getTitleMustInputStyle());
        } else {
            caption = fieldProp.getDisplayName() + " # " + entityType.getName()
            + "." + fieldProp.getName();
            cell.setCellStyle(style.getTitleStyle());
        }
        // Combo and boolean columns get a list validation instead of a default column style. Other
        // properties get a date, datetime, decimal or text style from getColumnStyle.
        if (dp instanceof ComboProp) {
            setComboItemDropDownColumn(sheet, dropDownHiddenSheet, dp, lastCellNum);
        } else if (dp instanceof BooleanProp) {
            setCheckBoxDropDownColumn(sheet, dropDownHiddenSheet, dp, lastCellNum);
        } else {
            CellStyle columnStyle = getColumnStyle(wb, style, dp);
            sheet.setDefaultColumnStyle(lastCellNum, columnStyle);
        }
        // Width is sized from the full caption, including the "*" and the key suffix.
        sheet.setColumnWidth(lastCellNum, calcColumnWidth(caption));
        cell.setCellValue(caption);
        cell.setHyperlink(tips);
    }

    private static void setCheckBoxDropDownColumn(SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            DynamicProperty dp, short lastCellNum) {
        // A boolean column offers two localized choices, yes and no, in that order.
        List<String> dropDownVals = new ArrayList<>(10);
        dropDownVals.add(ResManager.loadKDString("是", "ExportHelper_1", "swc-hsas-business"));
        dropDownVals.add(ResManager.loadKDString("否", "ExportHelper_2", "swc-hsas-business"));
        String tip = "";
        // Only the property named "addtaxfilecheckbox" gets a prompt text; every other boolean
        // column shows an empty prompt.
        if (SWCStringUtils.equals(dp.getName(),"addtaxfilecheckbox")) {
            tip = ResManager.loadKDString("当不同时创建人员个税档案时，人员个税档案字段无需填写。",
                "ExportHelper_14", "swc-hsas-business");
        }
        setDropDownColumn(sheet, dropDownHiddenSheet, dropDownVals, lastCellNum, tip);
    }

    private static void setComboItemDropDownColumn(SXSSFSheet sheet,
            SXSSFSheet dropDownHiddenSheet, DynamicProperty dp, short lastCellNum) {
        List<String> dropDownVals = new ArrayList<>(10);
        // Values are the combo items' display names in their defined order; a combo with no items
        // produces no validation because setDropDownColumn returns on an empty list.
        List<ValueMapItem> mapItems = ((ComboProp) dp).getComboItems();
        for (ValueMapItem mapItem : mapItems) {
            dropDownVals.add(mapItem.getName().toString());
        }
        setDropDownColumn(sheet, dropDownHiddenSheet, dropDownVals, lastCellNum, "");
    }

    private static void setDropDownColumn(SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            List<String> dropDownVals, short lastCellNum, String tipStr) {
        // Nothing is written for an empty list, so the column keeps POI's default style.
        if (CollectionUtils.isEmpty(dropDownVals)) {
            return;
        }
        int size = dropDownVals.size();
        // Value i goes to row i of the hidden sheet in the same column as the template column, so
        // different dropdown columns never overwrite each other's values.
        for (int i = 0; i < size; ++i) {
            getRow(dropDownHiddenSheet, i).createCell(lastCellNum).setCellValue(dropDownVals.get(i));
        }
        // The label is 1-based, hence the + 1. Example: column index 27 gives label "AB".
        String currColLabel = getColumnLabel(lastCellNum + 1);
        @SuppressWarnings("unused")
        String formula = String.format("dropdown_items_sheet!$%s$%d:$%s$%d",
                new Object[] { currColLabel, Integer.valueOf(1), currColLabel,
                        Integer.valueOf(dropDownVals.size()) });
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // Validation covers 0-based rows 3 to 10000, the data rows below the title row 2.
        CellRangeAddressList addressList = new CellRangeAddressList(3, 10000, lastCellNum, lastCellNum);
        // The constraint is built from the explicit value list, not from the hidden sheet range.
        DataValidationConstraint constraint =
                helper.createExplicitListConstraint(dropDownVals.toArray(new String[] {}));
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // The prompt has an empty title and tipStr as its body; it is shown when a cell in the
        // range is selected.
        dataValidation.createPromptBox("", tipStr);
        dataValidation.setShowPromptBox(true);
        // XSSF validations get the suppress flag set to true and also show an error box for values
        // outside the list. Any other implementation gets false and no error box setting.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }


    /**
     *
     * 通过自研方法获取表格列名
     *
     * @param columnNo 从1开始的列号
     * @return 返回表格列名
     */
    private static String getColumnLabel(int columnNo) {
        // Only positive numbers are accepted; 0 or below throws IllegalArgumentException.
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(5);

        // 计算列名
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
        }

        // The - 1 makes the higher digits 0-based, so they index SOURCES directly, unlike the
        // lowest digit.
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }

        return sb.reverse().toString();
    }

    private static void createBaseDataCell(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow fieldRow, short lastCellNum, ExportSheetStyle style,
            MainEntityType entityType, String[] splitField) {
        // Only the first two parts of the dotted key are used. Example: "org.number" gives
        // leftField "org" and rightField "number"; any third part is ignored.
        String leftField = "";
        String rightField = "";
        int len = splitField.length;
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                leftField = splitField[i];
            } else if (i == 1){
                rightField = splitField[i];
                break;
            }
        }
        BasedataProp dp = (BasedataProp)entityType.getProperty(leftField);
        // A missing property is logged and the method returns without creating a cell, but the
        // caller still advances the column index, leaving that column empty.
        if (null == dp) {
            logger.info("[salaryfile_import] error,dp is null,leftField = {}", leftField);
            return;
        }
        boolean isMustInput = dp.isMustInput();
        String numberCaption = null;
        SXSSFCell numberCell = null;
        String importTag = rightField;
        String importTagName = "";
        // The tag after the dot picks the localized label shown in the caption and tooltip. Tags
        // other than number, name and empnumber leave the label empty.
        if (SWCStringUtils.equals(importTag,"number")) {
            importTagName = ResManager.loadKDString("编码", "ExportHelper_3", "swc-hsas-business");
        } else if (SWCStringUtils.equals(importTag,"name")) {
            importTagName = ResManager.loadKDString("名称", "ExportHelper_4", "swc-hsas-business");
        } else if (SWCStringUtils.equals(importTag,"empnumber")) {
            importTagName = ResManager.loadKDString("工号", "ExportHelper_3", "swc-hsas-business");
        }
        if (isMustInput) {
            // Example: a mandatory property "org" with tag "number" gives "*<display>.<label> #
            // <entityKey>.org.number".
            numberCaption = "*" + dp.getDisplayName() + "." + importTagName + " # " + entityType.getName()
                    + "." + dp.getName() + "." + importTag;
            numberCell = createCell(fieldRow, lastCellNum, style.getTitleMustInputStyle());
        } else {
            numberCaption = dp.getDisplayName() + "." + importTagName + " # " + entityType.getName()
                    + "." + dp.getName() + "." + importTag;
            numberCell = createCell(fieldRow, lastCellNum, style.getTitleStyle());
        }
        CellStyle columnStyle = getColumnStyle(wb, style, dp);
        sheet.setDefaultColumnStyle(lastCellNum, columnStyle);
        sheet.setColumnWidth(lastCellNum, calcColumnWidth(numberCaption));
        // A DOCUMENT hyperlink with no target is used only to carry the tooltip shown when
        // hovering over the title cell.
        XSSFHyperlink numberTips = (XSSFHyperlink)wb.getCreationHelper()
                .createHyperlink(HyperlinkType.DOCUMENT);
        numberTips.setTooltip(
                ResManager.loadKDString("基础资料，支持录入{0}", "ExportHelper_5", "swc-hsas-business", importTagName));
        numberCell.setCellValue(numberCaption);
        numberCell.setHyperlink(numberTips);
    }

    private static XSSFHyperlink getFieldCellHyperLink(SXSSFWorkbook wb, DynamicProperty dp) {
        XSSFHyperlink tips = (XSSFHyperlink)wb.getCreationHelper()
                .createHyperlink(HyperlinkType.DOCUMENT);
        // Text-like properties share one tooltip. Properties matching none of these types get a
        // null link, so their title cell has no tooltip.
        if ((dp instanceof TextProp) || (dp instanceof LargeTextProp) || (dp instanceof VarcharProp)
                || (dp instanceof MuliLangTextProp)) {
            tips.setTooltip(ResManager.loadKDString("文本",
                    "ExportHelper_6", "swc-hsas-business"));
        } else if (dp instanceof AdminDivisionProp) {
            tips.setTooltip(ResManager.loadKDString("文本，示例：中国/广东/深圳/南山/科技园",
                    "ExportHelper_7", "swc-hsas-business"));
        } else if (dp instanceof DecimalProp) {
            tips.setTooltip(ResManager.loadKDString("数字",
                    "ExportHelper_8", "swc-hsas-business"));
        } else if (dp instanceof DateProp) {
            tips.setTooltip(ResManager.loadKDString("日期，示例：2018-05-01",
                    "ExportHelper_9", "swc-hsas-business"));
        } else if (dp instanceof DateTimeProp) {
            tips.setTooltip(ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00",
                    "ExportHelper_10", "swc-hsas-business"));
        } else if (dp instanceof BooleanProp) {
            tips.setTooltip(ResManager.loadKDString("选项，是/否",
                    "ExportHelper_11", "swc-hsas-business"));
        } else {
            tips = null;
        }
        return tips;
    }


    private static CellStyle getColumnStyle(SXSSFWorkbook wb, ExportSheetStyle style,
                                     DynamicProperty dp) {
        // Date, datetime and decimal columns get their matching style; everything else is
        // formatted as text.
        if (dp instanceof DateProp) {
            return style.getDateStyle();
        } else if (dp instanceof DateTimeProp) {
            return style.getDatetimeStyle();
        } else if (dp instanceof DecimalProp) {
            return style.getDecimalStyle(wb, null);
        }
        return style.getTextStyle();
    }

    /**
     * A null style is allowed; createFieldCell passes null and sets the real style right after.
     */
    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 计算建议列宽
     */
    private static int calcColumnWidth(String caption) {
        // POI column widths are in 1/256 of a character, and UTF-8 byte length counts each CJK
        // character as three. Example: "abc" gives 768 and a two-character Chinese caption gives
        // 1536.
        return 256 * caption.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * 获得一行，不存在时创建
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        // Returns the existing row if there is one, so repeated writes to the same index share a
        // row.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 写入Excel文件
     *
     * @return 临时文件URL
     */
    public static String writeFile(SXSSFWorkbook wb, String mainEntityId) throws IOException {
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory before the bytes are handed to the cache.
            wb.write(outputStream);
            outputStream.flush();
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            String fileName;
            // Switching on a null String throws NullPointerException, so mainEntityId must be
            // non-null.
            switch (mainEntityId) {
                case "hsas_person":
                    fileName = ResManager.loadKDString("计薪人员引入_{0}{1}", "ExportHelper_12",
                            "swc-hsas-business", SWCDateTimeUtils.format(new Date(), "YYYYMM"),
                            EXCEL_SUFFIX);
                    break;
                case "hsas_salaryfile":
                    fileName = ResManager.loadKDString("数据模板_人员薪资档案引入模板_{0}{1}",
                            "ExportHelper_13", "swc-hsas-business",
                            SWCDateTimeUtils.format(new Date(), "MMdd"), EXCEL_SUFFIX);
                    break;
                default:
                    // Entities without a dedicated name get "_" + id + "_" + the formatted current
                    // date + ".xlsx".
                    fileName = "_" + mainEntityId + "_"
                    + SWCDateTimeUtils.format(new Date(), "YYYYMM") + EXCEL_SUFFIX;
                    break;
            }

            // Returns the URL produced by the temp file cache for these bytes; the finally block
            // closes both streams whether this succeeds or throws.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                inputStream, 10000);
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    /**
     * 在sheet页上写入数据(0:实体名;1:提示行;2:标题行)
     *
     * @return 已写入的行数
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet,
            ImportEntityRel importEntityRel) {
        // 创建一个隐藏的辅助sheet页用于存放下拉数据
        SXSSFSheet dropDownHiddenSheet = wb.createSheet("dropdown_items_sheet");
        // The hidden sheet's index is looked up by name, so the workbook must not already have a
        // sheet called "dropdown_items_sheet".
        wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
        /* 导入模板sheet页样式准备 */
        ExportSheetStyle style = new ExportSheetStyle(wb);
        // 写入第0~1行数据的第一格(0:实体名;1:提示行)
        writeHeader(wb, sheet, style, importEntityRel);
        // 写入第2行数据(2:标题行)
        writeEntityField(wb, sheet, dropDownHiddenSheet, style, importEntityRel);
        // getLastRowNum is 0-based; after rows 0 to 2 it is 2, so 3 is returned, the first row
        // free for data.
        return sheet.getLastRowNum() + 1;
    }
}
