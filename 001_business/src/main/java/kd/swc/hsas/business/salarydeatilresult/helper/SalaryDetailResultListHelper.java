/*
 * Builds the column metadata and the form parameters behind a salary detail result list. The
 * instance methods read a result template and its payroll task, sort the template's result items
 * by unique-code prefix, and query each kind's own definition table. They merge the results into
 * one map keyed by unique code, holding name, number, show type, storage type, length, scale,
 * sequence and, for amounts, the payroll group's currency. Two public readers keep their maps in
 * the page cache, so only the first call per page and key reaches the database. The static methods
 * build a modal template picker and then the person list page, storing the chosen template id in
 * an app cache under that page's id.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salaryresultlist.helper.HSASCalResultListHelper;
import kd.swc.hsas.common.enums.CalResultTplColorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 薪资明细结果帮助类
 */
public class SalaryDetailResultListHelper {

	/**
	 * 获取固定的字段
	 * 
	 * @return
	 */
	public Map<String, String> getFixedCloum() {

		// A LinkedHashMap keeps the three fixed columns in the order filenumber, name, empnumber,
		// and callers such as getExportHeaders append their own columns after them in this order.
		Map<String, String> fixedCloumMap = new LinkedHashMap<String, String>(3);
		LocaleString salaryfilevStr = new LocaleString(
				ResManager.loadKDString("档案编号", "SalaryDetailResultListHelper_0", "swc-hsas-business", new Object[0]));
		// Keys are entity field names and values are the localized captions, so the same map
		// serves as both a field list and a header list.
		fixedCloumMap.put("filenumber", salaryfilevStr.toString());
		LocaleString nameStr = new LocaleString(
				ResManager.loadKDString("姓名", "SalaryDetailResultListHelper_1", "swc-hsas-business", new Object[0]));
		fixedCloumMap.put("name", nameStr.toString());
		LocaleString empnumberStr = new LocaleString(
				ResManager.loadKDString("工号", "SalaryDetailResultListHelper_3", "swc-hsas-business", new Object[0]));
		fixedCloumMap.put("empnumber", empnumberStr.toString());

		return fixedCloumMap;

	}

	/**
	 * 生成核算人员查询hsas_calperson的SQL
	 * 
	 * @param calPersonInfo
	 * @return
	 */
	public String buildCalPersonSql(Map<String, String> calPersonInfo) {

		// The result is a comma-separated select field list, not a full SQL statement. It always
		// starts with the three fixed fields plus salaryfilev.id. For example, keys {name,
		// salaryfilev.adminorg.name, dept} give
		// "filenumber,name,empnumber,salaryfilev.id,salaryfilev.adminorg.name,adminorg.name,dept".
		StringBuilder sb = new StringBuilder();
		sb.append("filenumber,name,empnumber,salaryfilev.id");

		Map<String, String> fixedCloum = this.getFixedCloum();

		for (Entry<String, String> entry : calPersonInfo.entrySet()) {

			String field = entry.getKey();
			// Keys that are already fixed columns are skipped so they are not selected twice.
			if (fixedCloum.containsKey(field)) {
				continue;
			}
			sb.append(',').append(entry.getKey());

			// For these two file-version fields the same name is also selected directly from the
			// person record. The continue skips the second check, since a key can match only one
			// of them.
			if (SWCStringUtils.equals("salaryfilev.adminorg.name", field)) {
				sb.append(',').append("adminorg.name");
				continue;
			}

			if (SWCStringUtils.equals("salaryfilev.empgroup.name", field)) {
				sb.append(',').append("empgroup.name");
			}
		}

		return sb.toString();
	}

	/**
	 * 创建列
	 * 
	 * @param key
	 * @param caption
	 * @param colIndex
	 * @return
	 */
	public ListColumn createListColumn(String key, String caption, int colIndex) {

		// The one key is used as column key, list field key and field name, so the column binds to
		// the field of the same name; colIndex sets its display order.
		ListColumn col = new ListColumn();
		col.setCaption(new LocaleString(caption));
		col.setKey(key);
		col.setListFieldKey(key);
		col.setFieldName(key);
		col.setSeq(colIndex);

		return col;
	}

	/**
	 * 设置前景色
	 * 
	 * @param dy
	 * @param column
	 * @param colorMap
	 */
	public void setFontColor(DynamicObject dy, ListColumn column, Map<Long, String> colorMap) {

		// The color is looked up by the row's calcolor.id. A row whose id is not in colorMap gets
		// a null color, which is passed to the column as it is.
		String color = colorMap.get(dy.getLong("calcolor.id"));
		column.setForeColor(color);
	}

	/**
	 * 获取核算人员列表字段信息
	 * 
	 * @param calResultTplId
	 * @param view
	 * @return
	 */
	public Map<String, String> getCalPersonListInfo(Long calResultTplId, IFormView view) {

		// The cache key is the page id followed by the template id, so each page and template pair
		// loads the payroll list columns once.
		SWCPageCache pageCache = new SWCPageCache(view);
		String cacheKey = view.getPageId() + calResultTplId;
		Map<String, String> itemMap = new LinkedHashMap<String, String>();
		// The empty LinkedHashMap is only there to supply the class the cache uses to read the
		// value back. A null result means a cache miss.
		itemMap = (Map<String, String>) pageCache.get(cacheKey, itemMap.getClass());
		if (itemMap != null) {
			return itemMap;
		}
		// Whatever the database load returns, including an empty map for a missing template, is
		// cached and returned on later calls from the same page.
		itemMap = getCalPersonListFormDB(calResultTplId, view);
		pageCache.put(cacheKey, itemMap);
		return itemMap;

	}

	private Map<String, String> getCalPersonListFormDB(Long calResultTplId, IFormView view) {

		// Maps each payroll list entry's field id to its caption, in entry order. If two entries
		// share a field id, the later caption wins and the position of the first is kept.
		Map<String, String> tempMap = new LinkedHashMap<String, String>(16);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
		String queryField = "id,number,name,uniquecode,payrolllist.fieldname,payrolllist.alias,payrolllist.field,ishighlight,highlightcolor";
		QFilter filter = new QFilter("id", "=", calResultTplId);
		DynamicObject tplData = helper.queryOne(queryField, new QFilter[] { filter });

		if (tplData == null) {
			return tempMap;
		}
		// 设置高亮
		if (tplData.getBoolean("ishighlight") && SWCStringUtils.isNotEmpty(tplData.getString("highlightcolor"))) {
			// The template's highlight color code is matched against the enum codes, and the first
			// match's style is put in the view's page cache under "highlightcolor". An unknown
			// code stores nothing. Because getCalPersonListInfo returns early on a cache hit, this
			// side effect happens only on the first load.
			String highLightColor = tplData.getString("highlightcolor");
			for (CalResultTplColorEnum calResultTplColorEnum : CalResultTplColorEnum.values()) {
				if (SWCStringUtils.equals(calResultTplColorEnum.getCode(), highLightColor)) {
					view.getPageCache().put("highlightcolor", calResultTplColorEnum.getColorStyle());
					break;
				}

			}
		}

		DynamicObjectCollection payRollList = tplData.getDynamicObjectCollection("payrolllist");
		// A template without payroll list entries yields an empty map, though the highlight color
		// above may already have been set.
		if (payRollList == null || payRollList.size() == 0) {
			return tempMap;
		}

		for (DynamicObject payRollObj : payRollList) {
			String fieldName = payRollObj.getString("fieldname");
			String alias = payRollObj.getString("alias");
			String fieldId = payRollObj.getString("field");
			if (SWCStringUtils.isEmpty(alias)) {
				// The alias replaces the field name only when it is non-empty.
				tempMap.put(fieldId, fieldName);
			} else {
				tempMap.put(fieldId, alias);
			}
		}
		return tempMap;
	}

	/**
	 * 获取薪资模板数据
	 * 
	 * @param calResultTplId
	 * @param view
	 * @param calTaskId
	 * @return
	 */
	public Map<String, Map<String, Object>> getCalResultTplInfo(Long calResultTplId, IFormView view, Long calTaskId) {

		// The key also includes the task id, because amount scales, currency and total or net
		// salary flags depend on the task's payroll group and calculation rule.
		SWCPageCache pageCache = new SWCPageCache(view);
		String cacheKey = view.getPageId() + calResultTplId + calTaskId;
		Map<String, Map<String, Object>> itemMap = new LinkedHashMap<String, Map<String, Object>>();
		itemMap = (Map<String, Map<String, Object>>) pageCache.get(cacheKey, itemMap.getClass());
		if (itemMap != null) {
			return itemMap;
		}
		DynamicObject taskInfo = this.getTaskInfo(calTaskId);
		// On this path itemMap still holds the cache-miss result, which is null. So a missing task
		// makes the method return null rather than an empty map, and nothing is cached.
		if (SWCObjectUtils.isEmpty(taskInfo)) {
			return itemMap;
		}
		itemMap = getCalResultTplFormDB(calResultTplId, taskInfo);
		pageCache.put(cacheKey, itemMap);
		return itemMap;
	}

	private Map<String, Map<String, Object>> getCalResultTplFormDB(Long calResultTplId, DynamicObject taskInfo) {

		// Insertion order follows the kind order used below, not the template's sequence; each
		// entry's "seq" value carries the template order for callers that sort.
		Map<String, Map<String, Object>> tempMap = new LinkedHashMap<String, Map<String, Object>>(16);
		// 获取薪资核算币别
		DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");
		// The payroll group's currency id, number, name and amount precision are passed to every
		// item whose type is amount, so all amounts share the group's currency.
		Long calCurrencyId = calCurrency.getLong("id");
		String calCurrencyNum = calCurrency.getString("number");
		String calCurrencyName = calCurrency.getString("name");
		int currencyAmtprecision = taskInfo.getInt("payrollgroupv.currency.amtprecision");

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
		// Only the result list entry's unique code, alias and sequence are used here; each item's
		// definition comes from its own kind's table.
		String queryField = "id,number,name,uniquecode,resultlist.itemunicodeid,resultlist.resultalias,resultlist.seq";
		QFilter filter = new QFilter("id", "=", calResultTplId);
		DynamicObject tplData = helper.queryOne(queryField, new QFilter[] { filter });
		if (tplData == null) {
			return tempMap;
		}
		DynamicObjectCollection resultDatas = tplData.getDynamicObjectCollection("resultlist");
		if (resultDatas == null || resultDatas.size() == 0) {
			return tempMap;
		}
		// Both maps are keyed by unique code and are shared by every per-kind loader, to replace
		// names with aliases and to attach sequence numbers.
		Map<String, Integer> seqMap = getSeqByDynamicObject(resultDatas);
		Map<String, String> aliasMap = getAliasByDynamicObject(resultDatas);
		// FT_
		List<String> ftList = new ArrayList<String>(10);
		// SL_ ,SI_
		List<String> slList = new ArrayList<String>(10);
		// BS_
		List<String> bsList = new ArrayList<String>(10);
		// SD_
		List<String> sdList = new ArrayList<String>(10);
		// SP_
		List<String> spList = new ArrayList<String>(10);
		// AC_
		List<String> acList = new ArrayList<String>(10);

		// Each code goes to the first prefix that matches, and SL_ and SI_ codes share one list
		// because both live in the salary item table. Codes with any other prefix fall into no
		// list and never reach the result map.
		for (DynamicObject dataObj : resultDatas) {

			String uniqueCode = dataObj.getString("itemunicodeid");
			if (uniqueCode.startsWith("FT_")) {
				ftList.add(uniqueCode);
			} else if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
				slList.add(uniqueCode);
			} else if (uniqueCode.startsWith("BS_")) {
				bsList.add(uniqueCode);
			} else if (uniqueCode.startsWith("SD_")) {
				sdList.add(uniqueCode);
			} else if (uniqueCode.startsWith("SP_")) {
				spList.add(uniqueCode);
			} else if (uniqueCode.startsWith("AC_")) {
				acList.add(uniqueCode);
			}
		}

		// Each kind is queried only when it has codes, and the call order FT, SL/SI, BS, SD, SP,
		// AC fixes the key order in the returned LinkedHashMap.
		if (ftList != null && ftList.size() > 0) {
			this.getFTItemData(helper, queryField, filter, ftList, aliasMap, seqMap, tempMap);
		}

		// The rule version's total and net salary item ids let getSLItemData flag the matching
		// salary items.
		Long totalSalaryId = taskInfo.getLong("calrulev.totalsalary.id");
		Long netSalaryId = taskInfo.getLong("calrulev.netsalary.id");

		if (slList != null && slList.size() > 0) {
			this.getSLItemData(slList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId, calCurrencyNum,
					calCurrencyName, totalSalaryId, netSalaryId, taskInfo.getLong("calrulev.id"), tempMap);
		}

		if (bsList != null && bsList.size() > 0) {
			this.getBSItemData(helper, queryField, filter, bsList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId,
					calCurrencyNum, calCurrencyName, tempMap);
		}

		if (sdList != null && sdList.size() > 0) {
			this.getSDItemData(helper, queryField, filter, sdList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId,
					calCurrencyNum, calCurrencyName, tempMap);
		}

		if (spList != null && spList.size() > 0) {
			this.getSPItemData(helper, queryField, filter, spList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId,
					calCurrencyNum, calCurrencyName, tempMap);
		}

		if (acList != null && acList.size() > 0) {
			this.getAccItemData(helper, queryField, filter, acList, aliasMap, currencyAmtprecision, calCurrencyId, seqMap,
					calCurrencyNum, calCurrencyName, tempMap);
		}
		return tempMap;

	}

	private void getAccItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> acList,
			Map<String, String> aliasMap, int currencyAmtprecision, Long calCurrencyId, Map<String, Integer> seqMap,
			String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {
		// The helper, query fields and filter passed in are replaced at once, so the caller's
		// values only fill the parameter slots. Accumulators are read from their own entity by
		// unique code.
		helper = new SWCDataServiceHelper("hsas_accumulator");
		// 累计值名称，编码，ID，类型编码，标识码，精度
		queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,dataprecision.scale";
		filter = new QFilter("uniquecode", "in", acList);
		DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter });
		for (DynamicObject resultObj : result) {
			String name = resultObj.getString("name");
			String uniqueCode = resultObj.getString("uniquecode");
			// A non-empty template alias replaces the accumulator's own name. An empty alias keeps
			// the record's name.
			String alias = this.getAlias(uniqueCode, aliasMap);
			if (SWCStringUtils.isNotEmpty(alias)) {
				// 别名不为空，替换名称
				name = alias;
			}

			Map<String, Object> dataMap = new HashMap<String, Object>(16);
			// ID
			Long id = resultObj.getLong("id");
			// Accumulator and business item entries carry an "id"; fetch, support and standard
			// item entries do not.
			dataMap.put("id", id);
			// 名称
			dataMap.put("name", name);
			// 标识码
			dataMap.put("uniquecode", uniqueCode);
			// 编码
			String number = resultObj.getString("number");
			dataMap.put("number", number);
			// 类型标识码
			String showType = resultObj.getString("datatype.showtype");
			dataMap.put("showType", showType);
			// 存储类型标识码
			String dataType = resultObj.getString("datatype.storagetype");
			dataMap.put("dataType", dataType);

			// Number types get a fixed length of 13 and the precision record's scale. Amount types
			// get length 13, the group currency's precision as scale and the currency fields, with
			// the id stored as a string. Any other show type gets neither length nor scale.
			if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
				// 数值
				dataMap.put("dataLength", 13);
				Integer scale = resultObj.getInt("dataprecision.scale");
				if (scale != null) {
					dataMap.put("scale", scale);
				}
			} else if (SWCStringUtils.equals(showType, SWCShowType.AMOUNT.getCode())) {
				// 金额
				dataMap.put("dataLength", 13);
				dataMap.put("scale", currencyAmtprecision);
				dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
				dataMap.put("calCurrencyNum", calCurrencyNum);
				dataMap.put("calCurrencyName", calCurrencyName);
			}

			// Codes not in the template's result list, or stored without a sequence, get 0.
			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);

			tempMap.put(uniqueCode, dataMap);
		}
	}

	/**
	 * Returns the template sequence for the code, or 0 when the map has no value for it.
	 */
	private int getSeq(String uniqueCode, Map<String, Integer> seqMap) {
		Integer seq = seqMap.get(uniqueCode);
		if (seq != null) {
			return seq;
		}
		return 0;
	}

	private String getAlias(String uniqueCode, Map<String, String> aliasMap) {

		// Returns null both when the code is absent and when its stored alias is null, and callers
		// treat both as no alias through isNotEmpty.
		return aliasMap.get(uniqueCode);
	}

	private void getSPItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> spList,
			Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId,
			String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {

		// Support items are read from their own entity. Unlike accumulators they also select
		// datalength, so text types can take the item's own length.
		helper = new SWCDataServiceHelper("hsbs_supportitem");
		// 支持项名称，编码，ID，类型编码，标识码，长度，精度
		queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,datalength,dataprecision.scale";
		filter = new QFilter("uniquecode", "in", spList);
		DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter });
		for (DynamicObject resultObj : result) {
			String name = resultObj.getString("name");
			String uniqueCode = resultObj.getString("uniquecode");
			String alias = this.getAlias(uniqueCode, aliasMap);
			if (SWCStringUtils.isNotEmpty(alias)) {
				// 别名不为空，替换名称
				name = alias;
			}

			Map<String, Object> dataMap = new HashMap<String, Object>(16);

			// 名称
			dataMap.put("name", name);
			// 标识码
			dataMap.put("uniquecode", uniqueCode);
			// 编码
			String number = resultObj.getString("number");
			dataMap.put("number", number);
			// 类型标识码
			String showType = resultObj.getString("datatype.showtype");
			dataMap.put("showType", showType);
			// 存储类型标识码
			String dataType = resultObj.getString("datatype.storagetype");
			dataMap.put("dataType", dataType);

			// Number types get length 13 and the precision scale. Text types get the item's
			// datalength and no scale. Amount types get length 13, the currency precision and the
			// currency fields.
			if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
				// 数值
				dataMap.put("dataLength", 13);
				Integer scale = resultObj.getInt("dataprecision.scale");
				if (scale != null) {
					dataMap.put("scale", scale);
				}
			} else if (SWCStringUtils.equals(showType, SWCShowType.TEXT.getCode())) {
				// 文本
				Integer dataLength = resultObj.getInt("datalength");
				dataMap.put("dataLength", dataLength);
			} else if (SWCStringUtils.equals(showType, SWCShowType.AMOUNT.getCode())) {
				// 金额
				dataMap.put("dataLength", 13);
				dataMap.put("scale", currencyAmtprecision);
				dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
				dataMap.put("calCurrencyNum", calCurrencyNum);
				dataMap.put("calCurrencyName", calCurrencyName);
			}

			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);

			tempMap.put(uniqueCode, dataMap);
		}

	}

	private void getSDItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> sdList,
			Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId,
			String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {

		// Standard items have no data type of their own, so every one is stored as an amount with
		// the group currency fields set without condition.
		helper = new SWCDataServiceHelper("hsbs_standarditem");
		// 标准薪资项名称，编码，ID，标识码，币别
		queryField = "id,number,name,uniquecode,currency,currency.amtprecision";
		filter = new QFilter("uniquecode", "in", sdList);
		DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter });
		for (DynamicObject resultObj : result) {
			String name = resultObj.getString("name");
			String uniqueCode = resultObj.getString("uniquecode");
			String alias = this.getAlias(uniqueCode, aliasMap);
			if (SWCStringUtils.isNotEmpty(alias)) {
				// 别名不为空，替换名称
				name = alias;
			}

			Map<String, Object> dataMap = new HashMap<String, Object>(16);

			// 名称
			dataMap.put("name", name);
			// 标识码
			dataMap.put("uniquecode", uniqueCode);
			// 编码
			String number = resultObj.getString("number");
			dataMap.put("number", number);

			// 标准薪资项的类型肯定是金额类型
			dataMap.put("showType", SWCShowType.AMOUNT.getCode());
			dataMap.put("dataType", SWCShowType.AMOUNT.getCode());
			dataMap.put("dataLength", 13);
			Integer amtprecision = resultObj.getInt("currency.amtprecision");
			// Scale starts at 2 and is replaced by the payroll group currency's precision whenever
			// the item's own currency precision is not null. The item's own precision only decides
			// whether that override happens, and its value is not stored.
			dataMap.put("scale", 2);
			if (amtprecision != null) {
				dataMap.put("scale", currencyAmtprecision);
			}

			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);
			dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
			dataMap.put("calCurrencyNum", calCurrencyNum);
			dataMap.put("calCurrencyName", calCurrencyName);

			tempMap.put(uniqueCode, dataMap);
		}

	}

	private void getBSItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> bsList,
			Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId,
			String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {

		// Business items are read with their length and a scale limit text instead of a precision
		// record.
		helper = new SWCDataServiceHelper("hsbs_bizitem");
		// 业务相关项名称，编码，ID，类型编码，标识码，长度，精度
		queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,datalength,scalelimit";
		filter = new QFilter("uniquecode", "in", bsList);
		DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter });
		for (DynamicObject resultObj : result) {
			String name = resultObj.getString("name");
			String uniqueCode = resultObj.getString("uniquecode");
			String alias = this.getAlias(uniqueCode, aliasMap);
			if (SWCStringUtils.isNotEmpty(alias)) {
				// 别名不为空，替换名称
				name = alias;
			}

			Map<String, Object> dataMap = new HashMap<String, Object>(16);
			// ID
			dataMap.put("id", resultObj.getLong("id"));
			// 名称
			dataMap.put("name", name);
			// 标识码
			dataMap.put("uniquecode", uniqueCode);
			// 编码
			String number = resultObj.getString("number");
			dataMap.put("number", number);
			// 类型标识码
			String showType = resultObj.getString("datatype.showtype");
			dataMap.put("showType", showType);
			// 存储类型标识码
			String dataType = resultObj.getString("datatype.storagetype");
			dataMap.put("dataType", dataType);
			// 文本长度
			Integer dataLength = resultObj.getInt("datalength");
			// The record's length is kept when present, and the scale defaults to 10. The type
			// branches below may override both.
			if (dataLength != null) {
				dataMap.put("dataLength", dataLength);
			}
			dataMap.put("scale", 10);

			// Unlike the other kinds, this branch tests the storage type rather than the show
			// type.
			if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
				// 金额
				dataMap.put("dataLength", 13);
				dataMap.put("scale", currencyAmtprecision);
				dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
				dataMap.put("calCurrencyNum", calCurrencyNum);
				dataMap.put("calCurrencyName", calCurrencyName);
			} else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
				// 数值
				dataMap.put("dataLength", 13);
				// The scale limit is stored as text. For example, "4" gives scale 4 and an empty
				// value leaves the default of 10. A value that is not a whole number makes
				// Integer.parseInt throw NumberFormatException.
				String scaleLimit = resultObj.getString("scalelimit");
				if (SWCStringUtils.isNotEmpty(scaleLimit)) {
					dataMap.put("scale", Integer.parseInt(scaleLimit));
				}
			}

			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);

			tempMap.put(uniqueCode, dataMap);
		}
	}

	private void getSLItemData(List<String> slList, Map<String, String> aliasMap, Map<String, Integer> seqMap,
			int currencyAmtprecision, Long calCurrencyId, String calCurrencyNum, String calCurrencyName, Long totalSalaryId,
			Long netSalaryId, Long calRuleId, Map<String, Map<String, Object>> tempMap) {

		// SL_,SI_的字段是在薪酬项目档案表中
		String sql = this.getRuleItemSql(slList);
		// The SQL joins the entries of the task's calculation rule, so a unique code comes back on
		// several rows only when that rule lists the item more than once. A later row replaces the
		// value but keeps the position of the first row.
		ResultSetHandler<Map<String, Map<String, Object>>> res = rs -> {
			// A LinkedHashMap keeps the row order of the query, which sorts by rule entry
			// sequence. Each row gets a new itemData map, so the reused locals above it never leak
			// between entries.
			Map<String, Map<String, Object>> slTempMap = new LinkedHashMap<String, Map<String, Object>>(16);
			int dataLength = 0;
			int scale = 0;
			Long id = 0L;
			Long dataroundId = 0L;
			Long dataTypeId = 0L;
			String number = "";
			String name = "";

			String storagetype = "";
			String showType = "";
			String dataTypeName = "";
			boolean ispayoutitem = false;
			Map<String, Object> itemData = null;
			while (rs.next()) {
				id = rs.getLong("itemId");
				number = rs.getString("itemNum");
				name = rs.getString("itemName");
				String uniquecode = rs.getString("uniquecode");
				// The template alias replaces the localized item name only when non-empty.
				String alias = this.getAlias(uniquecode, aliasMap);
				if (SWCStringUtils.isNotEmpty(alias)) {
					name = alias;
				}
				storagetype = rs.getString("storagetype");
				showType = rs.getString("showType");
				dataLength = rs.getInt("dataLen");
				scale = rs.getInt("scale");
				dataroundId = rs.getLong("dataroundid");
				// Only the text "1" counts as a payout item. Items with no entry in the rule come
				// back from the left join without a value, so they are false.
				ispayoutitem = SWCStringUtils.equals(rs.getString("ispayoutitem"), "1") ? true : false;

				dataTypeId = rs.getLong("dataTypeId");
				dataTypeName = rs.getString("dataTypeName");

				itemData = Maps.newHashMapWithExpectedSize(32);
				itemData.put("id", id);
				itemData.put("number", number);
				itemData.put("name", name);
				itemData.put("dataType", storagetype);
				itemData.put("showType", showType);
				itemData.put("dataTypeId", dataTypeId);
				itemData.put("dataTypeName", dataTypeName);
				itemData.put("dataLength", dataLength);

				// This branch also tests storage type. Amounts take the group currency's precision
				// and fields, and everything else takes the scale from the item's precision
				// record.
				if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), storagetype)) {
					// 金额
					itemData.put("scale", currencyAmtprecision);
					itemData.put("calCurrencyId", String.valueOf(calCurrencyId));
					itemData.put("calCurrencyNum", calCurrencyNum);
					itemData.put("calCurrencyName", calCurrencyName);
				} else {
					itemData.put("scale", scale);
				}
				itemData.put("dataroundId", dataroundId);
				itemData.put("ispayoutitem", ispayoutitem);
				// These flags are true only when the item id equals the rule version's total or
				// net salary id. When the task has no such id, equals returns false.
				itemData.put("istotalsalary", id.equals(totalSalaryId));
				itemData.put("isnetsalary", id.equals(netSalaryId));

				slTempMap.put(uniquecode, itemData);
			}
			return slTempMap;
		};

		// The current request locale fills both language placeholders, so item and data type names
		// come from the user's language table.
		String locale = String.valueOf(RequestContext.get().getLang().getLocale());
		// 参数顺序：两个语言参数、计算规则，其后是标识码
		Object[] params = new Object[slList.size() + 3];
		params[0] = locale;
		params[1] = locale;
		params[2] = calRuleId;
		for (int i = 0; i < slList.size(); i++) {
			params[i + 3] = slList.get(i);
		}
		// The handler builds the map while the result set is open, and this method then adds the
		// sequence and unique code to each entry.
		Map<String, Map<String, Object>> itemMap = SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql, params, res);

		// Entries go into the shared result map in query order, and the template sequence travels
		// in "seq".
		for (Entry<String, Map<String, Object>> entry : itemMap.entrySet()) {
			String uniqueCode = entry.getKey();
			Map<String, Object> dataMap = entry.getValue();
			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);
			dataMap.put("uniquecode", uniqueCode);
			tempMap.put(uniqueCode, dataMap);
		}

	}

	/**
	 * 获取薪酬规则的薪资项目查询SQL
	 * 
	 * @param uniqueCodeList
	 * @return
	 */
	private String getRuleItemSql(List<String> uniqueCodeList) {

		// Builds one placeholder per code, for example "(?,?,?)" for three codes. The only caller
		// runs it when the list is not empty, so the IN clause always has at least one
		// placeholder.
		StringBuilder uniqueCodeSb = new StringBuilder();
		uniqueCodeSb.append('(');
		int size = uniqueCodeList.size();
		for (int i = 0; i < size; i++) {
			uniqueCodeSb.append('?');
			if (i != size - 1) {
				uniqueCodeSb.append(',');
			}
		}
		uniqueCodeSb.append(')');

		StringBuilder sb = new StringBuilder();

		// The column aliases here must match the names read in the getSLItemData handler, such as
		// itemId, itemNum, dataLen, storagetype, showType and scale.
		sb.append(
				"select item.fid itemId,item.fnumber itemNum,item.funiquecode uniquecode,item.fdatalength dataLen,item.fdataroundid dataroundid,item.fproratesummarytype proratesummarytype,");
		sb.append("ruleItem.fispayoutitem ispayoutitem,").append(SWCConstants.NEW_LINE);
		// The localized name is used when it exists for the locale, and otherwise the item's base
		// name.
		sb.append(
				" case when item_l.fname is null THEN  item.fname else item_l.fname end as itemName, dataType.fid dataTypeId,datatype_l.fname dataTypeName, dataType.fstoragetype storagetype, dataType.fshowtype showType, t_precion.fscale scale")
				.append(SWCConstants.NEW_LINE);
		sb.append("  from t_hsbs_salaryitem item").append(SWCConstants.NEW_LINE);
		sb.append("  left join t_hsbs_salaryitem_l item_l on item.fid=item_l.fid and item_l.flocaleid=?")
				.append(SWCConstants.NEW_LINE);
		sb.append("  left join t_hsbs_datatype dataType on item.fdatatypeid=dataType.fid").append(SWCConstants.NEW_LINE);
		sb.append(
				"  left join t_hsbs_datatype_l dataType_l on dataType.fid=dataType_l.fid and dataType_l.flocaleid=?")
				.append(SWCConstants.NEW_LINE);
		sb.append("  left join t_hsbs_dataprecision t_precion on item.fdataprecisionid=t_precion.fid")
				.append(SWCConstants.NEW_LINE);
		// The rule entry join is a left join keyed by the bound rule version id, so an item the
		// rule does not list is still returned, with no payout flag and no sequence.
		sb.append("  left join t_hsas_calruleitementry ruleItem on item.fid=ruleItem.fsalaryitemid and ruleItem.fid=?")
				.append(SWCConstants.NEW_LINE);

		sb.append("  left join t_hsas_calrule calRule on ruleItem.fid=calRule.fid").append(SWCConstants.NEW_LINE);
		sb.append(" where item.funiquecode in ").append(uniqueCodeSb).append(SWCConstants.NEW_LINE);
		// Sorting by rule entry sequence sets the order of the returned map. Items outside the
		// rule have no sequence, so their place depends on how the database sorts empty values.
		sb.append("  order by ruleItem.fseq").append(SWCConstants.NEW_LINE);
		return sb.toString();
	}

	private void getFTItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> ftList,
			Map<String, String> aliasMap, Map<String, Integer> seqMap, Map<String, Map<String, Object>> tempMap) {

		// Fetch items get fixed sizes and no currency, because the query reads no length or
		// precision for them.
		helper = new SWCDataServiceHelper("hsbs_fetchitem");
		queryField = "id,number,name,datatype.showtype,datatype.storagetype,uniquecode";
		filter = new QFilter("uniquecode", "in", ftList);
		DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter });
		for (DynamicObject resultObj : result) {
			String name = resultObj.getString("name");
			String uniqueCode = resultObj.getString("uniquecode");
			String alias = this.getAlias(uniqueCode, aliasMap);
			if (SWCStringUtils.isNotEmpty(alias)) {
				// 别名不为空，替换名称
				name = alias;
			}
			Map<String, Object> dataMap = new HashMap<String, Object>(16);
			// 名称
			dataMap.put("name", name);
			// 标识码
			dataMap.put("uniquecode", uniqueCode);
			String itemNumber = resultObj.getString("number");
			dataMap.put("number", itemNumber);
			String showType = resultObj.getString("datatype.showtype");
			dataMap.put("showType", showType);

			String dataType = resultObj.getString("datatype.storagetype");
			dataMap.put("dataType", dataType);

			// Number types are fixed at length 13 and scale 10, and text at length 50. Other types
			// get no length or scale.
			if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
				// 数值
				dataMap.put("dataLength", 13);
				dataMap.put("scale", 10);
			} else if (SWCStringUtils.equals(showType, SWCShowType.TEXT.getCode())) {
				// 文本
				dataMap.put("dataLength", 50);
			}

			int seq = this.getSeq(uniqueCode, seqMap);
			dataMap.put("seq", seq);

			tempMap.put(uniqueCode, dataMap);
		}
	}

	/**
	 * 获取数据类型
	 * 
	 * @param fieldType
	 * @return
	 */
	public String getBCDataType(String fieldType) {

		// Maps a Java field type name to a show type code: "BigDecimal" to number, "Date" to date,
		// and any other name to text.
		if (SWCStringUtils.equals(fieldType, "BigDecimal")) {
			return SWCShowType.NUM.getCode();
		} else if (SWCStringUtils.equals(fieldType, "Date")) {
			return SWCShowType.DATE.getCode();
		} else {
			return SWCShowType.TEXT.getCode();
		}

	}

	/**
	 * 获取别名
	 * 
	 * @param resultDatas
	 * @return
	 */
	private Map<String, String> getAliasByDynamicObject(DynamicObjectCollection resultDatas) {
		// Aliases are stored even when null or empty, so lookups return the same null as for an
		// absent code. A duplicate code keeps the last entry's alias.
		Map<String, String> retMap = new HashMap<String, String>(16);
		if (resultDatas == null || resultDatas.size() == 0) {
			return retMap;
		}
		for (DynamicObject resultData : resultDatas) {
			String resultUnicode = resultData.getString("itemunicodeid");
			String alias = resultData.getString("resultalias");
			retMap.put(resultUnicode, alias);
		}
		return retMap;
	}

	/**
	 * 获取Seq
	 * 
	 * @param resultDatas
	 * @return
	 */
	private Map<String, Integer> getSeqByDynamicObject(DynamicObjectCollection resultDatas) {
		// A duplicate code keeps the last entry's sequence.
		Map<String, Integer> retMap = new HashMap<String, Integer>(16);
		if (resultDatas == null || resultDatas.size() == 0) {
			return retMap;
		}
		for (DynamicObject resultData : resultDatas) {
			String resultUnicode = resultData.getString("itemunicodeid");
			Integer seq = resultData.getInt("seq");
			retMap.put(resultUnicode, seq);
		}
		return retMap;
	}

	public DynamicObject getTaskInfo(Long calTaskId) {

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Besides display fields, this selects the currency precision and the total and net salary
		// ids that getCalResultTplFormDB needs.
		String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,"
				+ "calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.totalsalary.id,calrulev.netsalary.id,"
				+ "calrulev.bsled,payrolldate,calcount,period.name,payrollgroupv.currency.amtprecision";

		QFilter taskFilter = new QFilter("id", "=", calTaskId);
		QFilter[] filters = { taskFilter };
		return helper.queryOne(field, filters);
	}

	/**
	 * 根据薪资核算组版本Id查询薪资核算组ID
	 * 
	 * @param payRollGroupVid 薪资核算组版本ID
	 */
	public long getPayGroupIdByVid(long payRollGroupVid) {
		// Looks up the payroll group version by id and returns its boid, the id shared by all
		// versions of the group.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
		String queryField = "id,number,boid";
		QFilter filter = new QFilter("id", "=", payRollGroupVid);
		DynamicObject result = helper.queryOne(queryField, new QFilter[] { filter });
		return result.getLong("boid");
	}

	/**
	 * 获取薪资模板
	 * 
	 * @param payRollGroupId 薪资核算组Id
	 * @return
	 */
	public DynamicObjectCollection getCalResultTpl(Long payRollGroupId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
		String queryField = "id,number,name";
		// Only templates that are submitted (status C), enabled, linked to the given payroll group
		// and already in effect are returned. The effective date is compared with today without
		// time.
		QFilter filter = new QFilter("status", "=", "C");
		filter.and(new QFilter("enable", "=", "1"));
		filter.and("payrollgroups.fbasedataid_id", "=", payRollGroupId); // 薪资核算组
		filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
		return helper.queryOriginalCollection(queryField, new QFilter[] { filter });
	}

	/**
	 * 获取导入模板默认显示的列
	 * 
	 * @param calResultTplId
	 * @return
	 */
	public Map<String, String> getExportHeaders(long calResultTplId, String pageId, boolean isImport,
			Map<String, Map<String, Object>> gridItemInfo, Map<String, String> payRollListInfo) {

		// Headers start with the fixed columns, then the payroll list columns, then the result
		// items. A key seen again replaces the caption but keeps the first position in the
		// LinkedHashMap.
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		Map<String, String> headerMap = helper.getFixedCloum();

		for (Entry<String, String> entry : payRollListInfo.entrySet()) {
			headerMap.put(entry.getKey(), entry.getValue());
		}

		Iterator<Map<String, Object>> it = gridItemInfo.values().iterator();

		String number = "";
		String name = "";
		boolean allowResultCover = false;
		while (it.hasNext()) {

			Map<String, Object> itemMap = it.next();
			number = MapUtils.getString(itemMap, "uniquecode");
			name = MapUtils.getString(itemMap, "name");

			// For import, only items whose "allowresultcover" flag is true become columns. Commons
			// MapUtils.getBooleanValue gives false when the key is missing, so unflagged items are
			// left out. For export every item is added.
			if (isImport) {
				allowResultCover = MapUtils.getBooleanValue(itemMap, "allowresultcover");
				if (allowResultCover) {
					headerMap.put(number, name);
				}

				continue;

			}
			headerMap.put(number, name);

		}

		return headerMap;
	}

	/**
	 * @param parentPageId
	 * @param calTaskId
	 * @return
	 */
	public ListShowParameter getCalTableListForm(String parentPageId, long calTaskId, Long calResultTplId) {

		Map<String, String> taskInfo = this.getTaskInfoToMap(calTaskId);
		// A task that cannot be found makes the caller get null instead of a parameter.
		if (taskInfo == null) {
			return null;
		}

		ListShowParameter showParameter = new ListShowParameter();
		// 默认核算任务列表插件，查询核算人员列表
		showParameter.setFormId("hsas_calpersonlist");
		showParameter.setBillFormId("hsas_calperson");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setHasRight(true);

		// The values are passed as strings from getTaskInfoToMap, except the task id and the
		// booleans. Some keys are renamed on the way: calTimes comes from calCount and calPeriodId
		// from calPeriodVId, which holds period.id.
		showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
		showParameter.setCustomParam("payrolltaskdataid", calTaskId);
		showParameter.setCustomParam("org", taskInfo.get("orgId"));
		showParameter.setCustomParam("name", taskInfo.get("name"));
		showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
		showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
		showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));

		showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
		showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
		showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
		showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
		showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));

		showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
		showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
		showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
		showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
		showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
		showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
		showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
		// These flags open the list read-only, split into pages, showing non-cover items and
		// hiding salary item columns.
		showParameter.setCustomParam("isEdit", Boolean.FALSE);
		showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
		showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
		showParameter.setCustomParam("notShowColumns", null);
		showParameter.setCustomParam("editColumns", null);
		showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);

		// The page id is deterministic, for example "P1bill100tpl200" for parent P1, task 100 and
		// template 200. openCalResultDetailPage uses it as the key for the template id.
		showParameter.setPageId(parentPageId + "bill" + calTaskId + "tpl" + calResultTplId);

		return showParameter;

	}

	/**
	 * 根据计算任务Id获取相关信息的Map
	 * 
	 * @param taskId 计算任务Id
	 * @return Map
	 */
	private Map<String, String> getTaskInfoToMap(Long taskId) {
		// Reads the task by its primary key and turns the fields the person list needs into a
		// string map.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

		Map<String, String> map = new HashMap<>(16);

		// "number" is selected here because "payrolltaskdatanumber" is read from it below.
		DynamicObject dy = helper.queryOne(
				"number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,"
						+ "payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id",
				taskId);

		if (null == dy) {
			return null;
		}

		String orgStr = dy.getString("org.id");
		String name = dy.getString("name");
		String startDate = dy.getString("startdate");
		String endDate = dy.getString("enddate");
		String calCount = dy.getString("calcount");
		String calRuleId = dy.getString("calrule.id");
		String calRuleVId = dy.getString("calrulev.id");
		String orgName = dy.getString("org.name");
		String taskstatus = dy.getString("taskstatus");
		String calListViewVid = dy.getString("callistviewv.id");
		// The country id is read as a number and then stored in its string form.
		long countryId = dy.getLong("country.id");
		String calTaskType = dy.getString("tasktype");
		String payRollSceneId = dy.getString("payrollscenev.id");
		String calPeriodId = dy.getString("period.id");

		map.put("payrolltaskdatanumber", dy.getString("number"));
		map.put("orgId", orgStr);
		map.put("name", name);
		map.put("startdate", startDate);
		map.put("enddate", endDate);
		map.put("calCount", calCount);
		map.put("calRuleId", calRuleId);
		map.put("calRuleVId", calRuleVId);
		map.put("orgName", orgName);
		map.put("taskstatus", taskstatus);
		map.put("countryId", String.valueOf(countryId));
		map.put("payrollgroup", dy.getString("payrollgroup.id"));
		map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
		map.put("payrolldate", dy.getString("payrolldate"));
		map.put("calTaskType", calTaskType);
		map.put("payRollSceneVId", payRollSceneId);
		map.put("calPeriodVId", calPeriodId);
		map.put("calListViewVid", calListViewVid);

		return map;
	}

	/**
	 * 打开薪资明细结果
	 * 
	 * @param calResultTplId
	 * @param calTaskId
	 * @param parentPageId
	 */
	public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {

		// Builds the person list parameter through an instance and passes on its null when the
		// task does not exist.
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		FormShowParameter showParameter = helper.getCalTableListForm(parentPageId, calTaskId, calResultTplId);
		if (showParameter == null) {
			return null;
		}

		// 缓存模板ID
		ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
		String pageId = showParameter.getPageId();
		appCache.put(pageId + "_calResultTplCache", calResultTplId);

		showParameter.setCaption(
				ResManager.loadKDString("薪资明细结果", "HSASCalResultDetailPlugin_2", "swc-hsas-formplugin", new Object[0]));
		// "pageType" tells the opened list that it shows a salary detail result page.
		showParameter.setCustomParam("pageType", "salaryDetailResultPage");

		return showParameter;

	}

	/**
	 * 模板参数
	 * 
	 * @param calTaskId
	 * @param calResultTpls
	 * @return
	 */
	public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTpls) {
		
		// With no templates to choose from, no picker parameter is built.
		if(calResultTpls == null || calResultTpls.size() == 0) {
        	return null;
        }
		
		Map<String, Object> calMessage = getCalMessage(calTaskId);

		// The task's payroll group version is resolved to the group's base id, because templates
		// are linked to the group and not to a version.
		long payRollGroupVid = MapUtils.getLong(calMessage, "payRollGroupVid");
		long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);

		// Applies the same conditions as getCalResultTpl, so the picker lists only submitted,
		// enabled templates of the group that are already in effect.
		QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId); // 薪资核算组
		filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
		filter.and("status", "=", "C"); // 数据状态为“已提交” 数据
		filter.and("enable", "=", "1"); // 启用状态为“启用”的数据
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(filter);

		ListShowParameter showParameter = new ListShowParameter();
		// The first template flagged as default is preselected. When none is flagged the returned
		// 0 leaves nothing selected.
		long defaultTplId = getDefaultTplId(calResultTpls);
		if(defaultTplId>0) {
			showParameter.setSelectedRow(defaultTplId);
		}
		showParameter.setBillFormId("hsas_calresulttpl");
		showParameter.setFormId("bos_listf7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("选择模板", "HSASCalResultDetailPlugin_1", "swc-hsas-formplugin", new Object[0]));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// The template list opens as a modal single-select lookup dialog of 960 by 580 pixels.
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(false);
		showParameter.setShowTitle(false);
		showParameter.setHasRight(true);

		return showParameter;
	}
	
	private static long getDefaultTplId(DynamicObjectCollection calResultTpls) {
		
		for(DynamicObject dataObj:calResultTpls) {
			String isDefault = dataObj.getString("isdefault");
			// The first template marked default ("1") is taken as the default.
			if(SWCStringUtils.equals(isDefault, "1")) {
				return dataObj.getLong("id");
			}
		}
		// 0 means no default template, and the caller treats any value above 0 as an id to
		// preselect.
		return 0;
		
	}
	

	/**
	 * 获取薪资模板
	 * 
	 * @param calTaskId
	 * @return
	 */
	public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {

		// This static overload returns the template records for the task's payroll group, while
		// the instance method of the same name returns the item metadata map.
		Map<String, Object> calMessage = getCalMessage(calTaskId);

		long payRollGroupVid = MapUtils.getLong(calMessage, "payRollGroupVid");
		long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);

		CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();

		DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);

		return calResultTpls;
	}

	private static Map<String, Object> getCalMessage(Long calTaskId) {
		// Returns an empty map when the task is missing. Otherwise it holds display strings and
		// the group version and rule version ids.
		Map<String, Object> map = new HashMap<String, Object>();
		DynamicObject taskInfo = getTaskInfoObj(calTaskId);

		if (taskInfo == null) {
			return map;
		}

		String taskName = taskInfo.getString("name");

		String payRollGroupName = taskInfo.getString("payrollgroupv.name");
		Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
		String groupbredStr = SWCDateTimeUtils.format(groupbred, "yyyyMMdd");

		String calRuleName = taskInfo.getString("calrulev.name");
		Date rulebred = taskInfo.getDate("calrulev.bsed");
		// A rule version without a start date gives an empty string, so the rule name below ends
		// in a single space.
		String rulebredStr;
		if (rulebred != null) {
			rulebredStr = SWCDateTimeUtils.format(rulebred, "yyyyMMdd");
		} else {
			rulebredStr = "";
		}
		Date payRollDate = taskInfo.getDate("payrolldate");

		String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
		// Group and rule names are shown as the name, a space and the yyyyMMdd start date.
		payRollGroupName = String.format("%s %s", payRollGroupName, groupbredStr);
		calRuleName = String.format("%s %s", calRuleName, rulebredStr);
		// The period info is always stored as an empty string.
		String periodInfo = "";
		map.put("taskName", taskName);
		map.put("payRollGroupName", payRollGroupName);
		map.put("payRollGroupVid", taskInfo.getLong("payrollgroupv.id"));

		map.put("calRuleName", calRuleName);
		map.put("calRuleVid", taskInfo.getLong("calrulev.id"));
		map.put("periodInfo", periodInfo);
		map.put("payRollDateStr", payRollDateStr);
		Long orgId = taskInfo.getLong("org.id");
		// The org id is added only when the task returns one.
		if (orgId != null) {
			map.put("orgId", orgId);
		}
		return map;
	}

	private static DynamicObject getTaskInfoObj(Long calTaskId) {

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Compared with getTaskInfo, this query also selects org.id but omits the currency
		// precision and the total and net salary ids.
		String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,"
				+ "calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled,payrolldate,calcount,period.name,org.id";

		QFilter taskFilter = new QFilter("id", "=", calTaskId);
		QFilter[] filters = { taskFilter };
		return helper.queryOne(field, filters);
	}

}
