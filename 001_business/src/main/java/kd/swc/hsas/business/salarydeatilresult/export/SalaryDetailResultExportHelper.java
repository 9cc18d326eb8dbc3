/*
 * Writes payroll calculation results into a streaming Excel sheet in three stages, each taking a
 * start row and returning the next free row: a block of task summary rows, a header row, then one
 * data row per record. The header list is built by HeadMapToListMap, and the content stage builds
 * it again the same way, so both stages put each field in the same column. A caller-owned
 * columnWidthMap is shared by all three stages and only ever grows. The content stage reads that
 * map for every column it fills, so the header stage must run first for the same map. In import
 * mode the content stage also puts dropdown validation on the action type column.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * @Description 薪资核算结果导出辅助类
 */
public class SalaryDetailResultExportHelper {
	/**
	 * Map key under which each item info map holds its data type ("text", "date", "num" or
	 * "amount"); used by the content writer, the style builder and the style cache key.
	 */
	private  final static Object DATATYPE = "dataType";
	
	/**
	 * 写任务基本信息
	 * @param sheet
	 * @param taskInfo
	 * @param columnWidthMap
	 * @param row
	 * @return
	 */
	public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap, int row) {   
    	//核算任务  薪资核算组  薪资起始日期 薪资所属年月 核算币别 汇率日期
    	SXSSFRow headRow = sheet.createRow(row);
    	// Writes six label/value rows, labels in column 0 and task values in column 1, and returns
    	// the row after the last one; for example row = 3 returns 9.
    	SXSSFCell cell = headRow.createCell(0);
    	//核算任务
		String cellValue = ResManager.loadKDString("核算任务", "SalaryDetailResultExportHelper_12", "swc-hsas-business", new Object[0]);
		cell.setCellValue(cellValue);
		// The first row sets column widths without comparing. Every later row unboxes
		// columnWidthMap.get(0) and get(1), so these two puts must come first or the comparisons
		// would fail on a missing entry.
		columnWidthMap.put(0, getColumnWidth(cellValue));
		
    	cell = headRow.createCell(1);
    	cellValue = taskInfo.getString("name");
    	cell.setCellValue(cellValue);
    	columnWidthMap.put(1, getColumnWidth(cellValue));
    	row++;
    	//薪资核算组
    	headRow = sheet.createRow(row);
    	cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_13", "swc-hsas-business", new Object[0]);
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(0)) {
    		columnWidthMap.put(0, getColumnWidth(cellValue));
    	}
    	cell = headRow.createCell(1);
    	//薪资核算组名称
    	cellValue = taskInfo.getString("payrollgroupv.name");
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(1)) {
    		columnWidthMap.put(1, getColumnWidth(cellValue));
    	}
    	row++;
    	//薪资起始日期
    	headRow = sheet.createRow(row);
    	cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资起始日期", "SalaryDetailResultExportHelper_14", "swc-hsas-business", new Object[0]);
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(0)) {
    		columnWidthMap.put(0, getColumnWidth(cellValue));
    	}
    	cell = headRow.createCell(1);
    	Date startDate = taskInfo.getDate("STARTDATE");
		Date endDate = taskInfo.getDate("ENDDATE");
		// The salary period is shown as one text "start - end" with both dates in yyyy.MM.dd form.
		cellValue = SWCDateTimeUtils.format(startDate, "yyyy.MM.dd") + " - " + SWCDateTimeUtils.format(endDate, "yyyy.MM.dd");
		cell.setCellValue(cellValue);
		if(getColumnWidth(cellValue) > columnWidthMap.get(1)) {
    		columnWidthMap.put(1, getColumnWidth(cellValue));
    	}
		row++;
		//薪资所属年月
		headRow = sheet.createRow(row);
    	cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("薪资所属年月", "SalaryDetailResultExportHelper_15", "swc-hsas-business", new Object[0]);
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(0)) {
    		columnWidthMap.put(0, getColumnWidth(cellValue));
    	}
    	cell = headRow.createCell(1);
    	Date payRollDate = taskInfo.getDate("payrolldate");
    	cellValue = SWCDateTimeUtils.format(payRollDate, "yyyy-MM");
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(1)) {
    		columnWidthMap.put(1, getColumnWidth(cellValue));
    	}
    	row++;
    	//核算币别
		headRow = sheet.createRow(row);
    	cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("核算币别", "SalaryDetailResultExportHelper_16", "swc-hsas-business", new Object[0]);
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(0)) {
    		columnWidthMap.put(0, getColumnWidth(cellValue));
    	}
    	cell = headRow.createCell(1);
    	String currencyName = taskInfo.getString("payrollgroupv.currency.name");
    	String currencyNumber = taskInfo.getString("payrollgroupv.currency.number");
    	// The currency number sits in full-width parentheses after the currency name.
    	cellValue = currencyName + "（" + currencyNumber + "）";
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(1)) {
    		columnWidthMap.put(1, getColumnWidth(cellValue));
    	}
    	row++;
    	//汇率日期
		headRow = sheet.createRow(row);
    	cell = headRow.createCell(0);
		cellValue = ResManager.loadKDString("汇率日期", "SalaryDetailResultExportHelper_17", "swc-hsas-business", new Object[0]);
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(0)) {
    		columnWidthMap.put(0, getColumnWidth(cellValue));
    	}
    	cell = headRow.createCell(1);
    	Date exrateDate = taskInfo.getDate("exratedate");
    	cellValue = SWCDateTimeUtils.format(exrateDate, "yyyy.MM.dd");
    	cell.setCellValue(cellValue);
    	if(getColumnWidth(cellValue) > columnWidthMap.get(1)) {
    		columnWidthMap.put(1, getColumnWidth(cellValue));
    	}
    	row++;
		return row;
	}

	/**
	 * 获取Excel单元格的大概宽度, 按UTF-8字节长度乘以一个倍数
	 * @param value  值
	 * @return 字节长度 * 倍数
	 */
	public static int getColumnWidth(String value) {
		// Estimates the width as the UTF-8 byte count times a factor that falls as the text gets
		// longer. "核算任务" is 12 bytes (3 per CJK character), so it gets factor 75 and a width of
		// 900. A 45-byte text gets factor 55, so 2475. The value must not be null.
		int width = 0;
		int flag = 1;
		try {
			width = value.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this fallback of 30 bytes (factor 60) should not be
			// reached in practice.
			width = 30;
		}
		if (width >= 0 && width < 20) {
			flag = 75;
		} else if (width >= 20 && width < 30) {
			flag = 65;
		} else if (width >= 30 && width < 40) {
			flag = 60;
		} else if (width >= 40 && width < 55) {
			flag = 55;
		} else {
			flag = 50;
		}
		return width = width * flag;
	}

	/**
	 * 写Excel头部
	 * @param sheet 
	 * @param headData 对应表头的数据库字段名:名字描述
	 * @param gridItemInfo
	 * @param columnWidthMap 列宽map
	 * @param currRowIndex 当前行
	 * @return 当前行号
	 */
	public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headData, Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, int currRowIndex) {
		// Builds the ordered column list, then writes it as one header row at currRowIndex and
		// returns currRowIndex + 1.
		List<Map<String, String>> headList = HeadMapToListMap(headData,gridItemInfo);
		return createHeadColumn(sheet.getWorkbook(), sheet, headList, gridItemInfo, columnWidthMap, currRowIndex);
	}
	
	/**
	 * 写表头
	 * @param wb
	 * @param sheet
	 * @param headList
	 * @param gridItemInfo
	 * @param columnWidthMap
	 * @param currRowIndex
	 * @return 当前行号
	 */
	private int createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList, Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, int currRowIndex) {
		SXSSFRow headRow = sheet.createRow(currRowIndex);
		int headSize = headList.size();
		// Only a header key exactly equal to "salaryfileNum" gets red text. Custom item keys are
		// lowercased, so only a fixed column can match.
		Set<String> mustColumn = Sets.newHashSet("salaryfileNum");
		for (int i = 0; i < headSize; i++) {
			// A null entry leaves its column empty, but the index still counts, so later columns
			// keep their positions.
			if (null != headList.get(i)) {
				SXSSFCell cell = headRow.createCell(i);
				String headString = headList.get(i).get("value");
				String headKey = headList.get(i).get("key");
				cell.setCellValue(headString);
				// A column with no recorded width gets this header's width. Otherwise the wider of
				// the two is kept. Either way every written column gets an entry, which the
				// content writer relies on.
				if(columnWidthMap.get(i) == null) {
					columnWidthMap.put(i, getColumnWidth(headString));
				}else if(getColumnWidth(headString) > columnWidthMap.get(i)){
					columnWidthMap.put(i, getColumnWidth(headString));
				}
				// A fresh style is built for each header cell, so the red font set below changes
				// only this cell.
				CellStyle headColumnStyle = getHeadColumnStyle(wb);
				if (mustColumn.contains(headKey)) {
					Font font = wb.createFont();
					font.setColor(Font.COLOR_RED);
					headColumnStyle.setFont(font);
				}
				cell.setCellStyle(headColumnStyle);
			}
		}
		return ++currRowIndex;

	}
	/**
	 * 表头样式
	 * @param wb 
	 * @return
	 */
	private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
		// Header cells get a thin border on all sides, a solid light grey fill and centred text.
		CellStyle headColumnStyle = wb.createCellStyle();
		headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
		headColumnStyle.setBorderBottom(BorderStyle.THIN);// 下边框
		headColumnStyle.setBorderTop(BorderStyle.THIN);// 上边框
		headColumnStyle.setBorderLeft(BorderStyle.THIN);// 左边框
		headColumnStyle.setBorderRight(BorderStyle.THIN);// 右边框
		// 框：浅灰色，背景色
		headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		// 框：填充模式
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 隐藏
        headColumnStyle.setHidden(true);
		return headColumnStyle;
	}
	
	/**
	 * Map转List 保证顺序 固定表头和自定义表头的字符串,显示顺序
	 * @param headData 对应表头的数据库字段名:名字描述
	 * @param gridItemInfo
	 * @return 表头list
	 */
	public List<Map<String,String>> HeadMapToListMap(Map<String, String> headData,Map<String, Map<String, Object>> gridItemInfo) {
		// Puts the fixed columns first, in headData's own iteration order, then the custom items
		// sorted by ascending "seq". Each list entry holds "key" (the field key used to look up
		// record values) and "value" (the header text).
		List<Map<String, String>> list = new LinkedList<>();
		// 将自定义的表头排序
		List<Map<String, Object>> tplList = new ArrayList<Map<String, Object>>(10);

		for (Map<String, Object> tplMap : gridItemInfo.values()) {
			tplList.add(tplMap);
		}
		// 排序 .seq值小的值，排到list前面去
		Collections.sort(tplList, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				// Each item map must carry an Integer "seq". For example, seqs 5, 1, 3 give the
				// order 1, 3, 5.
				int seq1 = (int) o1.get("seq");
				int seq2 = (int) o2.get("seq");
				return (seq1 - seq2);
			}
		});
		for (Map.Entry<String, String> entry : headData.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Any headData key that is also a gridItemInfo key is skipped here, because every item
			// is appended below from tplList.
			if (!isFixField(key, gridItemInfo)) {//固定表头
				continue;
			}
			Map<String, String> temp = new HashMap<String, String>(16);
			temp.put("key", key);
			temp.put("value", value);
			list.add(temp);
		}
		//自定义表头替换key格式,添加key和value
		for (Map<String, Object> tplMap : tplList) {
			String number = (String) tplMap.get("uniquecode");
			String name = (String) tplMap.get("name");
			Map<String, String> temp = new HashMap<String, String>(16);
			// Custom keys are normalised by removing underscores and lowercasing, so uniquecode
			// "SA_001" becomes key "sa001". Records and getItemInfo use the same form.
			String fieldKey = number.replace("_", "").toLowerCase();
			temp.put("key", fieldKey);
			temp.put("value", name);
			list.add(temp);
		}
		return list;
	}
	
	/**
	 * 是否是固定表头
	 * @param gridItemInfo
	 * 
	 * @return 是 true
	 */
	public boolean isFixField(String number, Map<String, Map<String, Object>> gridItemInfo) {
		if (gridItemInfo.containsKey(number)) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param sheet
	 * @param beginIndex 开行位置
	 * @param pageKey 分页key
	 * @param pageName 
	 * @param exportDataList 分页数据
	 * @param headData 对应表头的数据库字段名:名字描述
	 * @param gridItemInfo
	 * @param columnWidthMap 列宽map
	 * @param isImport 是否导入
	 * @return
	 */
	public Sheet write2ExportContent(SXSSFSheet sheet, Integer beginIndex, String pageKey, String pageName, List<Map<String, Object>> exportDataList, Map<String, String> headData,
			Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean isImport) {
		// Rebuilds the header list with the same ordering as write2ExportHead so each value lands
		// under its header. The sheet is returned as given.
		List<Map<String, String>> headList = HeadMapToListMap(headData,gridItemInfo);
		 createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList, gridItemInfo, columnWidthMap, isImport);
		return sheet;
	}

	/**
	 * 写文件列
	 * @param wb wb
	 * @param sheet sheet
	 * @param beginIndex 开始行
	 * @param exportDataList 导出数据
	 * @param headList 表头
	 * @param gridItemInfo 行项目
	 * @param columnWidthMap 列宽
	 * @param isImport 是否导入
	 */
	private static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList, List<Map<String, String>> headList,
			Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap, boolean isImport) {
		// An empty list writes nothing, and in that case no validation is added even in import
		// mode.
		if (exportDataList.isEmpty()) {
			return;
		}
		// Caches styles by the key from getCellStyleKey, so cells with the same type, scale and
		// sign share one CellStyle instead of creating a new one per cell.
		Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
		boolean isAllowEdit = false;
		//可修改单元格
		CellRangeAddressList allowModifyCellList = new CellRangeAddressList();
		//不可修改单元格
		CellRangeAddressList forbidModifyCellList = new CellRangeAddressList();
		// The localised "overwrite" text serves both as the written value of editable action cells
		// and as the first dropdown option, so the two always match.
		String cover = ResManager.loadKDString("覆盖", "SalaryDetailResultExportHelper_1", "swc-hsas-business", new Object[0]);
		// Record i goes to row beginIndex + i; beginIndex 8 with three records fills rows 8, 9 and
		// 10. A missing "isallowedit" flag reads as false.
		for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
			SXSSFRow contentRow = sheet.createRow(rowIndex);
			Map<String, Object> exportDataMap = null;
			exportDataMap = exportDataList.get(rowIndex - beginIndex);
			//是否允许编辑
			isAllowEdit = MapUtils.getBooleanValue(exportDataMap, "isallowedit");
			for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
				SXSSFCell columnCell = contentRow.createCell(columnIndex);
				String key = headList.get(columnIndex).get("key");
				if (null != key) {
					//获取数据（key为表头）
					Object value = exportDataMap.get(key);
					//如果是导入且key是操作类型，需要设置数据校验
					if(isImport && "actiontype".equals(key)) {
						// In import mode the action type cell ignores the record's own value. An
						// editable row shows "overwrite" and joins the dropdown range; any other
						// row shows "--" and joins the locked range.
						CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex, columnIndex, columnIndex);
						//允许编辑的操作类型值为覆盖  不允许的值为--
		                if(isAllowEdit) {
		                	value = cover;
		                	allowModifyCellList.addCellRangeAddress(region);
		                }else {
		                	value = "--";
		                	forbidModifyCellList.addCellRangeAddress(region);
		                }
					}
					
					// A null or empty value leaves the cell created but with no value and no
					// style.
					if (null != value && !SWCStringUtils.isEmpty(value.toString())) {
						//根据表头key获取行项目信息
						Map<String, Object> itemInfo = getItemInfo(gridItemInfo, key);
						// The currency sign for a field is read from the record under the key plus
						// "_sign"; for "sa001" that is "sa001_sign".
						String sign = (String) exportDataMap.get(key + "_sign");
						//获取单元格样式key
						String cellStyleKey = getCellStyleKey(itemInfo, sign);
						//获取单元格样式
						CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
						if (defaultStyle == null) {
							//创建单元格样式
							defaultStyle = getDefaultCellStyle(itemInfo, sign, wb);
							//存入map
							cellStyleMap.put(cellStyleKey, defaultStyle);
						}
						String dataType = "";
						// With no item info, the type comes from the value's class: String gives
						// text, Date gives date, BigDecimal gives num, and Boolean becomes
						// localised yes/no text. Any other class keeps an empty type, which is
						// written through String.valueOf as a string.
						if (null == itemInfo) {
							// 没找到的按值类型处理，如果value是布尔型，需要转换成是和否 按照国际化处理
							if (value instanceof String) {
								dataType = "text";
							} else if (value instanceof Date) {
								dataType = "date";
							} else if (value instanceof BigDecimal) {
								dataType = "num";
							} else if (value instanceof Boolean) {
								boolean boolVal = (boolean) value;
								if (boolVal) {
									value = ResManager.loadKDString("是", "SalaryDetailResultExportHelper_4", "swc-hsas-business", new Object[0]);
								} else {
									value = ResManager.loadKDString("否", "SalaryDetailResultExportHelper_5", "swc-hsas-business", new Object[0]);
								}
								dataType = "text";
							}
						} else {
							dataType = (String) itemInfo.get(DATATYPE);
						}
						//薪资档案状态（停发 正常）特殊处理
						if ("salaryfilev.paystatus".equals(key)) {
							// Pay status codes "0" and "1" become localised stop/normal text.
							// Other values pass through unchanged.
							String strVal = String.valueOf(value);
							if (SWCStringUtils.equals(strVal, "0")) {
								value = ResManager.loadKDString("停止算薪", "SalaryDetailResultExportHelper_6", "swc-hsas-business", new Object[0]);
							} else if (SWCStringUtils.equals(strVal, "1")) {
								value = ResManager.loadKDString("正常算薪", "SalaryDetailResultExportHelper_7", "swc-hsas-business", new Object[0]);
							}
						}
						//是否主职 （是 否）特殊处理
						if ("empposorgrelhrv.isprimary".equals(key)) {
							// Primary position codes "1" and "0" become localised yes/no text.
							String strVal = String.valueOf(value);
							if (SWCStringUtils.equals(strVal, "1")) {
								value = ResManager.loadKDString("是", "SalaryDetailResultExportHelper_4", "swc-hsas-business", new Object[0]);
							} else if (SWCStringUtils.equals(strVal, "0")) {
								value = ResManager.loadKDString("否", "SalaryDetailResultExportHelper_5", "swc-hsas-business", new Object[0]);
							}
						}
						//试用期时长单位处理（1：个月，2：周，3：天，4：-）
						if ("trialperiodv.probationunit".equals(key)) {
							// Probation unit codes become localised text: 1 is month, 2 is week, 3
							// is day. Code 4 becomes the char '-', which is later written as the
							// string "-".
							String strVal = String.valueOf(value);
							if (SWCStringUtils.equals(strVal, "4")) {
								value = '-';
							} else if (SWCStringUtils.equals(strVal, "1")) {
								value = ResManager.loadKDString("个月", "SalaryDetailResultExportHelper_9", "swc-hsas-business", new Object[0]);
							} else if (SWCStringUtils.equals(strVal, "2")) {
								value = ResManager.loadKDString("周", "SalaryDetailResultExportHelper_10", "swc-hsas-business", new Object[0]);
							} else if (SWCStringUtils.equals(strVal, "3")) {
								value = ResManager.loadKDString("天", "SalaryDetailResultExportHelper_11", "swc-hsas-business", new Object[0]);
							}
						}
						parseCellValue(columnCell, value, dataType);
						//处理列宽
						if(value != null && getColumnWidth(String.valueOf(value)) > columnWidthMap.get(columnIndex)) {
							 // The column keeps the larger of its current width and this value's
							 // width. This line unboxes the entry the header writer stored for the
							 // column, so a column with no entry cannot be widened here.
							 columnWidthMap.put(columnIndex, getColumnWidth(String.valueOf(value)));
						}
						// The cell type follows the resolved data type, so num and amount cells
						// stay numeric and every other type becomes a string.
						columnCell.setCellType(getCellType(dataType));
						columnCell.setCellStyle(defaultStyle);
					}
				}
			}
		}
		//如果是导入，需要添加校验
		if(isImport) {
			//校验集合
			List<Map<String, Object>> validationList = new ArrayList<Map<String, Object>>(10);
			//校验map为下拉的范围值：参数
			if(allowModifyCellList.getCellRangeAddresses().length > 0) {
				// Editable action cells get a two-option dropdown, overwrite and the localised
				// "accumulate", plus a prompt telling the user to clear the cell before entering
				// an accumulate value.
				Map<String, Object> validationMap = new HashMap<>(16);
				//参数：对应前台下拉框里的值
				String[] option = {cover,  ResManager.loadKDString("累加", "SalaryDetailResultExportHelper_2", "swc-hsas-business", new Object[0])};
				validationMap.put("option", option);
				validationMap.put("celllist", allowModifyCellList);
				validationMap.put("tips", ResManager.loadKDString("操作类型为累加时，请先清空单元格数据再填写累加值。", "SalaryDetailResultExportHelper_3", "swc-hsas-business", new Object[0]));
				validationList.add(validationMap);
			}
			
			if(forbidModifyCellList.getCellRangeAddresses().length > 0) {
				Map<String, Object> validationMap = new HashMap<>(16);
				//参数：对应前台下拉框里的值
				String[] option = {"--"};
				validationMap.put("option", option);
				validationMap.put("celllist", forbidModifyCellList);
				validationList.add(validationMap);
			}
			//增加数据校验
			addValidation(sheet,validationList);
		}
	}

	/**
	 * 根据表头key获取行项目信息
	 * @param gridItemInfo
	 * @param key
	 * @return 行项目信息
	 */
	public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
		// Scans every item and returns the first one whose key, normalised like the header keys,
		// equals the given key; "SA_001" matches "sa001". Returns null if none matches. This is a
		// linear scan for every filled cell.
		for (Map.Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
			String itemKey = entry.getKey();
			if (SWCStringUtils.equals(key, itemKey.replace("_", "").toLowerCase())) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 添加数据校验
	 * 
	 * @param sheet
	 *            sheet
	 * @param validationList
	 */
	private static void addValidation(SXSSFSheet sheet, List<Map<String, Object>> validationList) {
		// Each map becomes one explicit-list validation over its cell ranges. The "option" entry
		// must be a String array and "celllist" a CellRangeAddressList.
		for (Map<String, Object> validationMap : validationList) {
			String[] option = (String[]) validationMap.get("option");
			CellRangeAddressList cellList = (CellRangeAddressList) validationMap.get("celllist");
			String tips = (String) validationMap.get("tips");
			DataValidationConstraint constraint = sheet.getDataValidationHelper().createExplicitListConstraint(option);
			DataValidation validation = sheet.getDataValidationHelper().createValidation(constraint, cellList);
			// The prompt box is shown only when tips are given, so the locked range gets no
			// prompt.
			if (SWCStringUtils.isNotEmpty(tips)) {
				validation.createPromptBox("", tips);
				validation.setShowPromptBox(true);
			}

			// XSSF and other validation implementations read the drop-down arrow flag in opposite
			// senses, hence the two settings. Only the XSSF branch turns on the error box, which
			// rejects typed values not in the list.
			if (validation instanceof XSSFDataValidation) {
				validation.setSuppressDropDownArrow(true);
				validation.setShowErrorBox(true);
			} else {
				validation.setSuppressDropDownArrow(false);
			}
			sheet.addValidationData(validation);
		}
	}
	
	/**
	 * 将值转化成Excel中Cell值
	 * 
	 * @param cell
	 *            Cell
	 * @param value
	 *            数值
	 * @param dataType
	 *            数据类型
	 */
	public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {
		// Writes the value as the type requires. Date values are always written as yyyy-MM-dd
		// text, not as date serials, which matches getCellType returning STRING for dates.
		if (SWCStringUtils.equals(dataType, "text")) {
			cell.setCellValue(value.toString());
		} else if (SWCStringUtils.equals(dataType, "date")) {
			String fmt = "yyyy-MM-dd";
			if (value instanceof Date) {
				String dateStr = SWCDateTimeUtils.format((Date) value, fmt);
				cell.setCellValue(dateStr);
			} else if (value instanceof Number) {
				// A Number is taken as epoch milliseconds. Its string form must be an integer for
				// Long.parseLong to accept it.
				long dataLong = Long.parseLong(value.toString());
				Date dateValue = new Date(dataLong);
				String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
				cell.setCellValue(dateStr);
			} else if (value instanceof String) {
				String valueStr = (String)value;
				cell.setCellValue(valueStr);
			} else {
				cell.setCellValue(value.toString());
			}
		} else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
			// Num and amount values go through their string form into a double. Values with more
			// significant digits than a double holds are rounded.
			cell.setCellValue(Double.parseDouble(value.toString()));
		} else {
			// An empty or unknown type falls back to String.valueOf, so a null value here becomes
			// the text "null".
			cell.setCellValue(String.valueOf(value));
		}
	}
	
	/**
	 * 根据字段属性信息获取单元格类型
	 * 
	 * @param dataType
	 *            数据类型，区分日期，金额，数值，等字段
	 * @return 单元格类型
	 */
	public static CellType getCellType(String dataType) {
		// Only num and amount give NUMERIC. Empty, date, text and any unknown type give STRING.
		if (SWCStringUtils.isEmpty(dataType)) {
			return CellType.STRING;
		}
		if (SWCStringUtils.equals(dataType, "num")) {
			return CellType.NUMERIC;
		} else if (SWCStringUtils.equals(dataType, "date")) {
			return CellType.STRING;
		} else if (SWCStringUtils.equals(dataType, "amount")) {
			return CellType.NUMERIC;
		} else {
			return CellType.STRING;
		}
	}
	
	/**
	 * 导出模版时，根据表头形成样式规则
	 * @param itemInfoMap 行项目数据
	 * @param sign 符号
	 * @param wb wb
	 * @return cellStyle
	 */
	public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap, String sign, SXSSFWorkbook wb) {
		// A missing item or an empty type falls back to text, the same defaulting getCellStyleKey
		// uses, so one cache key always maps to one kind of style. Num and amount items must carry
		// an Integer "scale", because it is unboxed into an int when the format is built.
		String dataType = "";
		Integer scale = 0;
		CellStyle cellStyle = wb.createCellStyle();;
		if (null == itemInfoMap) {
			//默认文本
			dataType = "text";
		} else {
			dataType = (String) itemInfoMap.get(DATATYPE);
			scale = (Integer) itemInfoMap.get("scale");
		}
		if (SWCStringUtils.isEmpty(dataType)) {
			dataType = "text";
		}
		if (SWCStringUtils.equals(dataType, "num")) {
			getNumberCellStyle(wb, cellStyle, scale);
		} else if (SWCStringUtils.equals(dataType, "date")) {
			getDateCellStyle(wb, cellStyle);
		} else if (SWCStringUtils.equals(dataType, "amount")) {
			getAmountCellStyle(wb, cellStyle, sign, scale);
		} else {
			getStringCellStyle(wb, cellStyle);
		}
		return cellStyle;
	}
	
	/**
	 * 获取文本单元格样式
	 * @param wb wb
	 * @param cellStyle cellStyle
	 */
	private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		//水平
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //垂直方向
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
		// "@" is Excel's text number format, so Excel keeps these cells as text.
		String styleStr = "@";
		cellStyle.setDataFormat(format.getFormat(styleStr));
	}
	
	/**
	 * 获取金额单元格样式
	 * @param wb wb
	 * @param cellStyle cellStyle
	 * @param sign 符号
	 * @param scale 小数位数
	 */
	private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
		// The sign is a literal prefix to the format, and a null or empty sign becomes no prefix.
		// For example, sign "$" with scale 2 gives "$#,##0.00", and scale 0 gives "$#,##0".
		if (SWCStringUtils.isEmpty(sign)) {
			sign = "";
		}
		DataFormat format = wb.createDataFormat();
		String styleStr = sign + "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	/**
	 * 获取日期单元格样式
	 * @param wb wb
	 * @param cellStyle cellStyle
	 */
	private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		//水平
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //垂直方向
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
		String styleStr = "yyyy-MM-dd";
		cellStyle.setDataFormat(format.getFormat(styleStr));

	}

	/**
	 * 获取数字单元格样式
	 * @param wb wb
	 * @param cellStyle cellStyle
	 * @param scale 小数位数
	 */
	private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
		// Builds a grouped format with scale decimal places; scale 3 gives "#,##0.000". A scale of
		// 0 or less gives no decimal point.
		DataFormat format = wb.createDataFormat();
		String styleStr = "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	/**
	 * 获取行项目类型、精度、货币符号用#拼接的字符串
	 * @param itemInfoMap 行项目
	 * @param sign 符号
	 * @return cellStyleKey
	 */
	public static String getCellStyleKey(Map<String, Object> itemInfoMap, String sign) {
		// Builds "type#scale#sign". An amount item with scale 2 and sign "$" gives "amount#2#$",
		// and a value with no item and a null sign gives "text#0#null".
		StringBuilder keyBuilder = new StringBuilder();
		String dataType = "";
		Integer scale = 0;
		if (null == itemInfoMap) {
			dataType = "text";
		} else {
			dataType = (String) itemInfoMap.get(DATATYPE);
			scale = (Integer) itemInfoMap.get("scale");
		}
		if (SWCStringUtils.isEmpty(dataType)) {
			dataType = "text";
		}
		keyBuilder.append(dataType);
		keyBuilder.append('#');
		keyBuilder.append(scale);
		keyBuilder.append('#');
		// The sign is part of the key for every type, so text cells with different signs get
		// separate but identical styles.
		keyBuilder.append(sign);
		return keyBuilder.toString();
	}
}
