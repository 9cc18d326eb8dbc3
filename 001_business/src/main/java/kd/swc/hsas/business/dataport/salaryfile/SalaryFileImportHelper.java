/*
 * Builds the salary file import template. It creates a visible sheet and a hidden sheet for
 * dropdown items, and ExportHelper writes the header and field rows. Row 2 is then scanned, with
 * each cell's field key taken from the text after its last '#'. Keys with tips get a tooltip
 * hyperlink and the tip text in the same column of row 1. Keys in the must-fill map get their
 * leading '*' and title style adjusted. The workbook is written out and ExportHelper's result
 * returned, or null on an IOException.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.ExportHelper;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class SalaryFileImportHelper {

    public static final Log logger = LogFactory.getLog(SalaryFileImportHelper.class);

    /**
     * Returns what ExportHelper.writeFile gives for the main entity id; an IOException from any
     * step is logged and null is returned.
     */
    public static String getImportTemplate(ImportEntityRel importEntityRel) {


        SXSSFWorkbook wb;
        try {
            wb = new SXSSFWorkbook();
            SXSSFSheet sheet = wb.createSheet("sheet1");
            SXSSFSheet dropDownHiddenSheet = wb.createSheet("dropdown_items_sheet");
            // The dropdown sheet is hidden through the index looked up by its name.
            wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
            ExportSheetStyle style = new ExportSheetStyle(wb);
            ExportHelper.writeHeader(wb, sheet, style, importEntityRel);
            ExportHelper.writeEntityField(wb, sheet, dropDownHiddenSheet, style, importEntityRel);
            // Both passes read rows already written, so they must run after writeHeader and
            // writeEntityField.
            addExtentTips(wb, sheet);
            setMustFill(wb, sheet);
            return ExportHelper.writeFile(wb, importEntityRel.getMainEntity().getEntityId());
        } catch (IOException e) {
            logger.error(e);
        }
        return null;
    }

    private static void setMustFill(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Expects row 2 to hold one field cell per column; on a streaming sheet getRow only
        // returns rows still held in memory.
        SXSSFRow row = sheet.getRow(2);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            SXSSFCell cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            // Example: "Effective date#hsas_salaryfile.bsed" gives the key "hsas_salaryfile.bsed";
            // text with no '#' is used whole. Trimming and lowercasing let keys differing only in
            // case or spacing match.
            String[] split = cellValue.split("#");
            int length = split.length;
            String key = split[length-1].trim().toLowerCase();
            if(getMustFillField().containsKey(key)){
                Boolean isMust = getMustFillField().get(key);
                // Adds '*' and the must-input style to required fields that lack it; every value
                // in the current map is FALSE, so only the removal branch below can take effect.
                if(isMust && !cellValue.startsWith("*")){
                    cell.setCellValue("*" + cellValue);
                    cell.setCellStyle(new ExportSheetStyle(wb).getTitleMustInputStyle());
                }
                if(!isMust && cellValue.startsWith("*")){
                    // Drops the leading '*' and restores the plain title style so optional fields
                    // do not look required.
                    cell.setCellValue(cellValue.substring(1));
                    cell.setCellStyle(new ExportSheetStyle(wb).getTitleStyle());
                }
            }
        }
    }

    private static void addExtentTips(SXSSFWorkbook wb, SXSSFSheet sheet) {
        SXSSFRow row = sheet.getRow(2);
        SXSSFRow tipsRow = sheet.getRow(1);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            SXSSFCell cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            String[] split = cellValue.split("#");
            int length = split.length;
            String key = split[length-1].trim().toLowerCase();
            if(getTipsMap().containsKey(key)){
                // A document-type hyperlink is used here only to carry the tooltip text.
                XSSFHyperlink tips = (XSSFHyperlink)wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
                String cellTips = getTipsMap().get(key);
                tips.setTooltip(cellTips);
                cell.setHyperlink(tips);
                //结构化提示内容到sheet
                SXSSFCell tipsCell = tipsRow.getCell(i);
                if (tipsCell == null) {
                    tipsCell = tipsRow.createCell(i);
                }
                XSSFRichTextString tipsRichText = new XSSFRichTextString(cellTips);
                tipsCell.setCellStyle(new ExportSheetStyle(wb).getTextHighLightStyle());
                tipsCell.setCellValue(tipsRichText);
            }
        }
    }

    /**
     * Keys are lowercase because they are compared with lowercased header keys; texts are
     * localized through ResManager by resource id. A new map is built on each call.
     */
    private static Map<String,String> getTipsMap(){
        Map<String,String> resultMap = new HashMap<>(16);
        resultMap.put("hsas_salaryfile.number", ResManager.loadKDString("添加新数据时，档案编号非必填；更新已有薪资档案时，档案编号必填。",
                "SalaryFileImportHelper_0", "swc-hsas-business", new Object[0]));
        resultMap.put("hsas_salaryfile.depemp.number", ResManager.loadKDString("请填写计薪人员任职经历的业务编码；若不填写，则默认取员工最新的主任职。",
                "SalaryFileImportHelper_1", "swc-hsas-business", new Object[0]));
        resultMap.put("hsas_salaryfile.adminorg.number", ResManager.loadKDString("若不填写挂靠行政组织，则默认取岗位的行政组织。",
                "SalaryFileImportHelper_2", "swc-hsas-business", new Object[0]));
        resultMap.put("hsas_salaryfile.bsed", ResManager.loadKDString("若不填写生效日期，则默认取岗位的开始日期。",
                "SalaryFileImportHelper_3", "swc-hsas-business", new Object[0]));
        return resultMap;
    }

    /**
     * FALSE marks fields as optional; a TRUE entry would make setMustFill add the '*' marker.
     */
    private static Map<String, Boolean> getMustFillField(){
        Map<String, Boolean> mustFillField = new HashMap<>();
        mustFillField.put("hsas_salaryfile.depemp.number", Boolean.FALSE);
        mustFillField.put("hsas_salaryfile.adminorg.number", Boolean.FALSE);
        mustFillField.put("hsas_salaryfile.bsed", Boolean.FALSE);
        return mustFillField;
    }

}
