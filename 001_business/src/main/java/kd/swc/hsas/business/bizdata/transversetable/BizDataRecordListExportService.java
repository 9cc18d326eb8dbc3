/*
 * Turns business data records into spreadsheet rows and writes them with POI's streaming workbook.
 * getExportData loads one page of hsas_bizdatarecord records and flattens each into a map keyed by
 * column key. It then merges in non-business item values fetched by record id. getExportHeaders
 * builds an ordered key-to-label map, write2ExportHead writes it as row 0, and write2ExportContent
 * writes the data maps beneath it. Both writers take column positions from the header map's
 * iteration order, so the same map must be passed to both for values to line up with their titles.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordDataSourceEnum;
import kd.swc.hsbp.common.enums.BizDataRecordSrcSystem;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BizDataRecordListExportService {

    /**
     * Used by createContentColumn to log every exported value and its item info.
     */
    protected final static Log logger = LogFactory.getLog(BizDataRecordListExportService.class);

    /**
     * Map key under which item info maps carry their data type, read by the style and cell type
     * logic.
     */
    private final static Object DATATYPE = "dataType";

    /**
     * Returns one map per loaded record, holding the fixed columns, a running "fseq", the record
     * "id" and any item values keyed by lowercased item number.
     */
    public List<Map<String,Object>> getExportData(QFilter[] filters, Long bizItemGroupId,int currentPage,int pageSize)
    {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Record ids are collected so the non-business item values for the whole page can be
        // fetched in one batch afterwards.
        Set<Long> bizDataRecordIdSet = new HashSet<>(16);

        //构造业务数据记录的查询语句
        String fields=buildExportQuerySql();
        //查询业务数据记录
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_bizdatarecord",fields,filters,"id desc",currentPage,pageSize);

        int size = coll.length;
        // Sequence numbers continue across pages, e.g. currentPage 2 with pageSize 100 numbers the
        // first row 201.
        int seq=currentPage*pageSize+1;
        for (int i = 0; i < size; i++) {
            DynamicObject bizDataRecordObj = coll[i];
            //非业务数据Cache
            bizDataRecordIdSet.add(bizDataRecordObj.getLong("id"));

            Map<String,Object> valueMap = new HashMap<>(30);
            //取出已有的值
            buildBizDataRecordData(valueMap,bizDataRecordObj);
            valueMap.put("fseq",seq);
            // The "id" entry is what buildBizItemData uses to attach item values to this row.
            valueMap.put("id",bizDataRecordObj.getLong("id"));
            seq++;
            dataList.add(valueMap);
        }

        //通过记录id,查询非业务数据
        BizDataRecordListHelper bizDataRecordListHelper=new BizDataRecordListHelper();
        DynamicObject[] nonBizDatas = bizDataRecordListHelper.getNonBizDataRecordDatasByIds(bizDataRecordIdSet);
        // A null or empty result leaves the rows with only their fixed columns.
        if(nonBizDatas!=null && nonBizDatas.length > 0) {
            buildBizItemData(dataList,nonBizDatas);
        }

        return dataList;
    }

    /**
     * Groups item values by owning record id, then copies each record's values into the row map
     * carrying that id.
     */
    private void buildBizItemData(List<Map<String,Object>> dataList,DynamicObject[] nonBizDatas) {

        Map<Long,Map<String,String>> cacheNonBizDataMap = new HashMap<>(16);
        //将数据获取出来放入缓存中
        for (DynamicObject nonBizDataObj :nonBizDatas) {
            DynamicObject bizItemObj = nonBizDataObj.getDynamicObject("bizitem");
            // Item rows without a linked item are skipped, so they never produce a column value.
            if(SWCObjectUtils.isEmpty(bizItemObj)){
                continue;
            }
            String bizItemNumber = bizItemObj.getString("number");
            long bizDataRecordId = nonBizDataObj.getLong("bizdatarecord");
            String bizItemVal = nonBizDataObj.getString("datavalue");
            //非业务数据Cache
            Map<String, String> valMap = cacheNonBizDataMap.get(bizDataRecordId);
            // A new map is made the first time a record id is seen; a later value for the same
            // item number on the same record overwrites the earlier one.
            if(valMap == null || valMap.size() == 0) {
                valMap = new HashMap<>(1);
            }
            valMap.put(bizItemNumber,bizItemVal);
            cacheNonBizDataMap.put(bizDataRecordId,valMap);
        }

        //将取出的值赋予已有的值
        for (Map<String, Object> bizDataRecordMap :dataList) {
            // Rows without an "id" cannot be matched and are left unchanged.
            Long bizDataRecordId = (Long)bizDataRecordMap.get("id");
            if(bizDataRecordId == null) {
                continue;
            }
            Map<String, String> valMap = cacheNonBizDataMap.get(bizDataRecordId);
            if(valMap == null || valMap.size() == 0) {
                continue;
            }
            for (Map.Entry<String,String>  entry : valMap.entrySet()) {
                String bizItemNumber = entry.getKey();
                String bizItemVal = entry.getValue();
                // Lowercased so the key matches the item column keys that getExportHeaders also
                // lowercases.
                bizDataRecordMap.put(bizItemNumber.toLowerCase(),bizItemVal);
            }
        }
    }

    /**
     * beginIndex is the sheet row index of the first data row; header entries whose key has no
     * value in a row leave that cell blank.
     */
    public Sheet write2ExportContent(SXSSFSheet sheet, Integer beginIndex,List<Map<String,Object>> exportDataList,Map<String,String> headerMap,Map<String,Map<String,Object>> bizItemDetailMap) {
        List<Map<String,String>> headList = HeadMapToListMap(headerMap);
        createContentColumn(sheet.getWorkbook(),sheet,beginIndex,exportDataList,headList,bizItemDetailMap);
        return sheet;
    }

    private void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet,Integer beginIndex,List<Map<String,Object>> exportDataList,List<Map<String,String>> headList,Map<String,Map<String,Object>> bizItemDetailMap) {
        // An empty list writes no rows at all.
        if (exportDataList.isEmpty()){
            return;
        }


        // Style cache for this call only, keyed by getCellStyleKey, so every cell with the same
        // data type and scale shares one CellStyle instead of creating one per cell.
        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
        for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            Map<String, Object> exportDataMap = null;
            exportDataMap = exportDataList.get(rowIndex - beginIndex);
            for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                // The cell is created before the checks below, so skipped values still leave an
                // empty cell in their column.
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = headList.get(columnIndex).get("key");
                if (null == key) {
                    continue;
                }

                Object value = exportDataMap.get(key);
                // Missing or empty-text values leave the cell blank and unstyled.
                if (null == value) {
                    continue;
                }
                if (SWCStringUtils.isEmpty(value.toString())) {
                    continue;
                }

                //使用量为0时，导出文件该列不显示
                if(SWCStringUtils.equals(key,"usagecount")) {
                    // The cast relies on usagecount being stored as an int by
                    // buildBizDataRecordData; a count of 0 is shown as a blank cell.
                    int usageCount = (int) value;
                    if(usageCount == 0) {
                        continue;
                    }
                }

                // Null for fixed columns and for keys with no matching item, which selects the
                // "text#0" style below.
                Map<String, Object> itemInfo = getItemInfo(bizItemDetailMap,key);

                if(value!=null) {
                    logger.info("bizitem value is :{} , bizitem iteminfo is:{}", value,itemInfo);
                }

                //获取属于这个属性的样式对象
                String cellStyleKey = getCellStyleKey(itemInfo);
                CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                if (defaultStyle == null) {
                    // The first cell with a given key builds the style; later cells with the same
                    // key reuse it.
                    defaultStyle = getDefaultCellStyle(itemInfo,wb);
                    cellStyleMap.put(cellStyleKey, defaultStyle);
                }


                // Without item info the type is inferred from the value: String gives text, Date
                // gives date, BigDecimal gives num, and anything else keeps "", which
                // parseCellValue writes with String.valueOf and getCellType maps to STRING.
                String dataType = "";
                if(null == itemInfo){
                    if(value instanceof  String) {
                        dataType="text";
                    }
                    else if(value instanceof Date) {
                        dataType="date";
                    }
                    else if(value instanceof BigDecimal) {
                        dataType="num";
                    }
                }
                else {
                    // With item info its declared type wins, e.g. "amount", regardless of the
                    // value's Java class.
                    dataType=(String)itemInfo.get(DATATYPE);
                    logger.info("bizitem number is:{}",key);
                }





                //设置单元格格式
                parseCellValue(columnCell,value,dataType);
                columnCell.setCellType(getCellType(dataType)); // 设置cell类型
                columnCell.setCellStyle(defaultStyle); //设置cell样式

            }
        }
    }


    /**
     * Builds a new style on every call, choosing the format from the data type: num and amount get
     * a thousands pattern with scale decimals, date gets yyyy-MM-dd, and anything else, including
     * a null map or empty type, gets text.
     */
    public CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap,SXSSFWorkbook wb){

        String dataType="";
        Integer scale = 0;
        CellStyle cellStyle = wb.createCellStyle();
        // 如果没有ItemInfo(非业务数据)也要提供默认样式
        if(null == itemInfoMap){
            dataType="text";
        }
        else {
            dataType=(String)itemInfoMap.get(DATATYPE);
            // Scale is only read from item info; without it the default 0 applies.
            scale = (Integer) itemInfoMap.get("scale");
        }
        if(SWCStringUtils.isEmpty(dataType)){
            dataType="text"; // string 和 integer以及可以处理
        }
        if (SWCStringUtils.equals(dataType, "num")) {
            getNumberCellStyle(wb,cellStyle, scale);
        } else if (SWCStringUtils.equals(dataType, "date")) {
            getDateCellStyle(wb,cellStyle);

        } else if (SWCStringUtils.equals(dataType, "amount")) {
            getAmountCellStyle(wb,cellStyle,scale);
        } else {
            //字符串和整数都是
            getStringCellStyle(wb,cellStyle);
        }
        return cellStyle;
    }

    /**
     * "@" is the spreadsheet text format, so values stay as typed text rather than being
     * reinterpreted as numbers or dates.
     */
    private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        String styleStr = "@";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Builds "#,##0" plus scale zeros, e.g. scale 2 gives "#,##0.00" and scale 0 or below gives
     * "#,##0"; unlike the text and date styles no alignment is set.
     */
    private void getAmountCellStyle(SXSSFWorkbook wb,CellStyle cellStyle,int scale) {
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        //如果是小数位大于0，添加小数部分的格式
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * Left and centre aligned with a yyyy-MM-dd format, the same pattern parseCellValue uses when
     * turning dates into text.
     */
    private static void getDateCellStyle(SXSSFWorkbook wb,CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        String styleStr = "yyyy-MM-dd";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Same pattern rule as the amount style, e.g. scale 3 gives "#,##0.000".
     */
    private void getNumberCellStyle(SXSSFWorkbook wb,CellStyle cellStyle, int scale) {
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        //如果是小数位大于0，添加小数部分的格式
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }


   //用于生成该cell对应的Style的key，格式为 dataType#scale
    public static String getCellStyleKey(Map<String, Object> itemInfoMap) {
        StringBuilder keyBuilder = new StringBuilder();

        String dataType="";
        Integer scale = 0;
        // 如果没有ItemInfo(非业务数据 除了单据体列 也提供样式)
        if(null == itemInfoMap){
            dataType="text";
        }
        else {
            dataType=(String)itemInfoMap.get(DATATYPE);
            scale = (Integer) itemInfoMap.get("scale");
        }
        if(SWCStringUtils.isEmpty(dataType)){
            dataType="text";
        }

        keyBuilder.append(dataType);
        keyBuilder.append('#');
        keyBuilder.append(scale);

        return keyBuilder.toString();
    }

    /**
     * Scans every entry and lowercases each item key before comparing, so "ABC01" matches column
     * key "abc01"; the first match wins, and a null or empty map or no match gives null.
     */
    private Map<String,Object> getItemInfo(Map<String,Map<String,Object>> itemInfo,String key) {
        if(itemInfo==null || itemInfo.size() == 0 ) {
            return null;
        }

        for (Map.Entry<String, Map<String, Object>> entry : itemInfo.entrySet()) {
            //字段number
            String itemKey = entry.getKey();
            if(SWCStringUtils.equals(key,itemKey.toLowerCase())){
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Only num and amount become NUMERIC; date, text, empty and unknown types all become STRING.
     */
    public static CellType getCellType(String dataType){

        if(SWCStringUtils.isEmpty(dataType)){
            return CellType.STRING;
        }
        if(SWCStringUtils.equals(dataType,"num")){
            return CellType.NUMERIC;
        }
        else if(SWCStringUtils.equals(dataType,"date")){
            return CellType.STRING;
        }
        else if(SWCStringUtils.equals(dataType,"amount")){
            return CellType.NUMERIC;
        }
        else{
            return CellType.STRING;
        }
    }

    /**
     * Writes the value according to the data type; dates are written as formatted text rather than
     * spreadsheet dates.
     */
    private void parseCellValue(SXSSFCell cell,Object value,String dataType) {
        if (SWCStringUtils.equals(dataType, "text")) {//字符串/默认
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, "date")) {//日期
            String fmt = "yyyy-MM-dd";
            //先判断是不是日期类型
            if(value instanceof Date){
                String dateStr = SWCDateTimeUtils.format((Date) value, fmt);
                cell.setCellValue(dateStr);
            }
            //再判断是否是数字
            else if(value instanceof  Number) {
                // A numeric date is read as epoch milliseconds; Long.parseLong rejects any
                // toString with a decimal point, e.g. "1.5", with a NumberFormatException.
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            }
            else if(value instanceof  String) {
                String valueStr = (String)value;
                cell.setCellValue(valueStr);
            }
            else {
                cell.setCellValue(value.toString());
            }


        } else if (SWCStringUtils.equals(dataType, "num")||SWCStringUtils.equals(dataType, "amount")) {//数字和金额
            // Parsed from the value's text, so a non-numeric value under a num or amount item
            // throws NumberFormatException.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * Copies the fixed columns from one record, keyed exactly as in getExportHeaders; status,
     * source and system codes become descriptions, and dates are stored as formatted strings, so
     * they export as text.
     */
    private void buildBizDataRecordData(Map<String,Object> valueMap, DynamicObject bizDataRecordObj)
    {
        //薪资档案
        String salaryfileName = bizDataRecordObj.getString("salaryfile.name");
        valueMap.put("salaryfile.name",salaryfileName);
        //工号
        String salaryfileEmployeeEmpnumber = bizDataRecordObj.getString("salaryfile.employee.empnumber");
        valueMap.put("salaryfile.employee.empnumber",salaryfileEmployeeEmpnumber);
        //薪资档案编号
        String salaryfileNumber = bizDataRecordObj.getString("salaryfile.number");
        valueMap.put("salaryfile.number",salaryfileNumber);
        //币别
        String currencyName = bizDataRecordObj.getString("currency.name");
        valueMap.put("currency.name",currencyName);
        //生效日期
        Date  bsed = bizDataRecordObj.getDate("bsed");
        valueMap.put("bsed", SWCDateTimeUtils.format(bsed,"yyyy-MM-dd"));
        //频率
        String frequencyName = bizDataRecordObj.getString("frequency.name");
        valueMap.put("frequency.name",frequencyName);
        //备注
        String description = bizDataRecordObj.getString("description");
        valueMap.put("description",description);
        //数据状态
        String auditstatus = bizDataRecordObj.getString("auditstatus");
        // The stored code is replaced by its enum description, so the sheet shows text rather than
        // the code.
        valueMap.put("auditstatus",BizDataRecordAuditStateEnum.getDesc(auditstatus));
        //使用次数
        int usagecount = bizDataRecordObj.getInt("usagecount");
        // Kept as an int, since createContentColumn casts this value back to int to blank zero
        // counts.
        valueMap.put("usagecount",usagecount);
        //薪资核算组
        String salaryfilePayrollgroupName = bizDataRecordObj.getString("salaryfile.payrollgroup.name");
        valueMap.put("salaryfile.payrollgroup.name",salaryfilePayrollgroupName);
        //发薪管理属地
        String salaryfilePayrollregionName = bizDataRecordObj.getString("salaryfile.payrollregion.name");
        valueMap.put("salaryfile.payrollregion.name",salaryfilePayrollregionName);
        //挂靠行政组织
        String salaryfileAdminorgName = bizDataRecordObj.getString("salaryfile.adminorg.name");
        valueMap.put("salaryfile.adminorg.name",salaryfileAdminorgName);
        //计薪人员组
        String salaryfileEmpgroupName = bizDataRecordObj.getString("salaryfile.empgroup.name");
        valueMap.put("salaryfile.empgroup.name",salaryfileEmpgroupName);
        //数据来源
        String datasources = bizDataRecordObj.getString("datasources");
        valueMap.put("datasources",BizDataRecordDataSourceEnum.getDesc(datasources));
        //批次号
        String batchnumber = bizDataRecordObj.getString("batchnumber");
        valueMap.put("batchnumber",batchnumber);
        //业务数据识别号
        String identifynumber = bizDataRecordObj.getString("identifynumber");
        valueMap.put("identifynumber",identifynumber);
        //前端系统
        String srcsystem = bizDataRecordObj.getString("srcsystem");
        valueMap.put("srcsystem",BizDataRecordSrcSystem.getDesc(srcsystem));
        //业务数据模板
        String bizdataaccesstplName = bizDataRecordObj.getString("bizdataaccesstpl.name");
        valueMap.put("bizdataaccesstpl.name",bizdataaccesstplName);
        //创建时间
        Date  createtime = bizDataRecordObj.getDate("createtime");
        // Unlike bsed, this keeps the time of day as well.
        valueMap.put("createtime", SWCDateTimeUtils.format(createtime,"yyyy-MM-dd HH:mm:ss"));
        //异常说明
        String opreason = bizDataRecordObj.getString("opreason");
        valueMap.put("opreason",opreason);
    }

    /**
     * The dotted paths read in buildBizDataRecordData, such as salaryfile.name, go through the
     * reference fields listed here.
     */
    private String buildExportQuerySql() {
        //查询需要字段
        String fields="salaryfile,currency,bsed,frequency,description,auditstatus,usagecount,datasources,batchnumber,identifynumber,srcsystem," +
                "bizdataaccesstpl,createtime,opreason";
        return fields;
    }

    /**
     * The LinkedHashMap order is the column order: sequence, name, employee number and salary file
     * number first, then one column per item in bizItemColl order, then the remaining fixed
     * columns.
     */
    public  Map<String,String> getExportHeaders(DynamicObjectCollection bizItemColl) {
        //将自己设置的字段以及数据库查出来的列放入map中
        Map<String, String> headerMap = new LinkedHashMap<>(30);
        //序号
        headerMap.put("fseq", ResManager.loadKDString("序号", "BizDataRecordListExportService_0", "swc-hsas-business"));
        //姓名
        headerMap.put("salaryfile.name", ResManager.loadKDString("姓名", "BizDataRecordListExportService_1", "swc-hsas-business"));
        //工号
        headerMap.put("salaryfile.employee.empnumber", ResManager.loadKDString("工号", "BizDataRecordListExportService_2", "swc-hsas-business"));
        //薪资档案编号
        headerMap.put("salaryfile.number", ResManager.loadKDString("薪资档案", "BizDataRecordListExportService_3", "swc-hsas-business"));
        //导出业务项的值


        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            // Entries without a linked item add no column.
            if(SWCObjectUtils.isEmpty(bizItemInfo)){
                continue;
            }
            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            // Lowercased to match buildBizItemData; a repeated item number keeps its first
            // position and takes the later name.
            headerMap.put(bizItemNumber.toLowerCase(), bizItemName);
        }
        //币别
        headerMap.put("currency.name", ResManager.loadKDString("币别", "BizDataRecordListExportService_4", "swc-hsas-business"));
        //生效日期
        headerMap.put("bsed", ResManager.loadKDString("生效日期", "BizDataRecordListExportService_5", "swc-hsas-business"));
        //频率
        headerMap.put("frequency.name", ResManager.loadKDString("频度", "BizDataRecordListExportService_6", "swc-hsas-business"));
        //备注
        headerMap.put("description", ResManager.loadKDString("备注", "BizDataRecordListExportService_7", "swc-hsas-business"));
        //数据状态
        headerMap.put("auditstatus", ResManager.loadKDString("数据状态", "BizDataRecordListExportService_8", "swc-hsas-business"));
        //使用次数
        headerMap.put("usagecount", ResManager.loadKDString("使用次数", "BizDataRecordListExportService_9", "swc-hsas-business"));
        //薪资核算组
        headerMap.put("salaryfile.payrollgroup.name", ResManager.loadKDString("薪资核算组", "BizDataRecordListExportService_10", "swc-hsas-business"));
        //发薪管理属地
        headerMap.put("salaryfile.payrollregion.name", ResManager.loadKDString("发薪管理属地", "BizDataRecordListExportService_11", "swc-hsas-business"));
        //挂靠行政组织
        headerMap.put("salaryfile.adminorg.name", ResManager.loadKDString("挂靠行政组织", "BizDataRecordListExportService_12", "swc-hsas-business"));
        //计薪人员组
        headerMap.put("salaryfile.empgroup.name", ResManager.loadKDString("计薪人员组", "BizDataRecordListExportService_13", "swc-hsas-business"));
        //数据来源
        headerMap.put("datasources", ResManager.loadKDString("数据来源", "BizDataRecordListExportService_14", "swc-hsas-business"));
        //批次号
        headerMap.put("batchnumber", ResManager.loadKDString("批次号", "BizDataRecordListExportService_15", "swc-hsas-business"));
        //业务数据识别号
        headerMap.put("identifynumber", ResManager.loadKDString("业务数据识别号", "BizDataRecordListExportService_16", "swc-hsas-business"));
        //前端系统
        headerMap.put("srcsystem", ResManager.loadKDString("前端系统", "BizDataRecordListExportService_17", "swc-hsas-business"));
        //业务数据模板
        headerMap.put("bizdataaccesstpl.name", ResManager.loadKDString("业务数据模板", "BizDataRecordListExportService_18", "swc-hsas-business"));
        //创建时间
        headerMap.put("createtime", ResManager.loadKDString("创建时间", "BizDataRecordListExportService_19", "swc-hsas-business"));
        //异常说明
        headerMap.put("opreason", ResManager.loadKDString("异常说明", "BizDataRecordListExportService_20", "swc-hsas-business"));

        return headerMap;
    }

    /**
     * The header always goes in row 0, so content written from beginIndex 1 sits directly beneath
     * it.
     */
    public Sheet write2ExportHead(SXSSFSheet sheet,Map<String,String> headerMap) {
        List<Map<String,String>> headList = HeadMapToListMap(headerMap);
        createHeadColumn(sheet.getWorkbook(),sheet,headList);
        return sheet;
    }


    private void createHeadColumn(SXSSFWorkbook wb,SXSSFSheet sheet,List<Map<String,String>> headList)
    {

        // Fixed header row index.
        int row=0;

        SXSSFRow headRow = sheet.createRow(row);

        int headSize = headList.size();

        for(int i =0; i < headSize; i++)
        {
            // HeadMapToListMap never adds null entries, so each header entry gets a cell.
            if(null != headList.get(i))
            {
                SXSSFCell cell = headRow.createCell(i);
                //获取需要导出的excel的列标题
                String headString = headList.get(i).get("value");
                cell.setCellValue(headString);
                //设置标题行的样式
                CellStyle headColumnStyle = getHeadColumnStyle(wb);
                cell.setCellStyle(headColumnStyle);

            }

        }
    }

    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb){
        CellStyle headColumnStyle = wb.createCellStyle();
        //设置边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN); //下边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);//上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);//左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        //设置背景颜色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        headColumnStyle.setAlignment(HorizontalAlignment.LEFT);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // The hidden flag only takes effect when the sheet is protected.
        headColumnStyle.setHidden(true);
        return headColumnStyle;

    }


    /**
     * Converts the header map into a list of {"key", "value"} maps in iteration order; a list
     * index becomes that column's index in both the header and content rows.
     */
    public List<Map<String,String>> HeadMapToListMap(Map<String,String> headData) {
        List<Map<String,String>> list = new LinkedList<>();

        for (Map.Entry<String, String> entry : headData.entrySet()) {
            Map<String,String> itemMap = new HashMap<>(2);
            itemMap.put("key",entry.getKey());
            itemMap.put("value",entry.getValue());
            list.add(itemMap);
        }

        return list;
    }

    /**
     * True when the number is not a key of gridItemInfo; unlike getItemInfo the match is exact and
     * case-sensitive.
     */
    public boolean isFixField(String number,Map<String, Map<String, Object>> gridItemInfo) {
        if(gridItemInfo.containsKey(number)) {
            return false;
        }
        else {
            return true;
        }
    }

}
