/*
 * Helpers for a salary data import flow. They turn spreadsheet column letters into zero-based
 * indexes and build item column headers from a migration template. They also keep import task
 * status and counts in step with the temporary data, report pre-deal and import progress to caches
 * and background tasks, and fill temporary and verify-detail records from parsed rows.
 * getColumnHeadList reads template entries, resolves each item through addItemValue, attaches
 * column indexes from getExcelRowIndexByTitle, and caches the result as JSON per task and
 * template. Progress is only fed back after a bgTaskId has been put in the "bggroud_taskid_" cache
 * for the same key.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 导入任务工具类
 */
public class ImportTaskUtils {
	private static final Log logger = LogFactory.getLog(ImportTaskUtils.class);

	/**
	 * Item-type prefixes joined to an item id to make keys unique across the four item tables,
	 * e.g. SL with id 12 gives "sl12".
	 */
	public static final String FT = "ft";
	public static final String SL = "sl";
	public static final String BS = "bs";
	public static final String SP = "sp";

	/**
	 * 根据列名获取excel中对应的列索引
	 *
	 * @param columnTitle
	 * @return
	 */
	public static int getExcelRowIndexByTitle(final String columnTitle) {
		// Reads the title as bijective base-26 letters and subtracts one at the end: "A" gives 0,
		// "Z" gives 25, "AA" gives 1*26+1-1 = 26. Only uppercase A–Z give meaningful results, an
		// empty title returns -1, and a null title throws.
		final int n = columnTitle.length();
		int num = 0;
		for (int i = 0; i < n; i++) {
			num *= 26;
			// A的ascll码是65
			num += columnTitle.charAt(i) - (int) 'A' + 1;
		}
		return num-1;
	}

	/**
	 * The id filter is always applied, and the optional extra filter can only narrow it, so at
	 * most the template with this id is returned.
	 */
	public static DynamicObject getMigrationTplData(Long migrationTplId, String fields, QFilter qFilter) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
		QFilter filter = new QFilter("id", "=", migrationTplId);
		if (qFilter != null) {
			filter.and(qFilter);
		}
		return helper.queryOne(fields, new QFilter[] { filter });
	}

	/**
	 * 获取固定列名的list
	 *
	 * @return
	 */
	public static List<String> getFixColumnNameList() {
		// Positions 0 to 10 here match the rowMap keys read by setTemporaryValueForHisDataImoport,
		// so reordering this list breaks that mapping. A leading "*" marks a mandatory column.
		List<String> fixColumnNameList = new ArrayList<>(11);
		fixColumnNameList.add(PresetItemEnum.CALTASK.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.PAYROLLGROUP.getImportColumnName());
		fixColumnNameList.add(PresetItemEnum.PAYROLLSCENE.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.CALPERIOD_TYPE.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.CALPERIOD.getImportColumnName());
		fixColumnNameList.add(PresetItemEnum.PAYTIME.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.EMP_NUMBER.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.NAME.getImportColumnName());
		fixColumnNameList.add(PresetItemEnum.SALARYFILE_NUMBER.getImportColumnName());
		fixColumnNameList.add(PresetItemEnum.ADMINORG.getImportColumnName());
		fixColumnNameList.add(PresetItemEnum.EMPGROUP.getImportColumnName());
		return fixColumnNameList;
	}

	/**
	 * 获取数据导入方案 - 通用+追加固定列名的list
	 *
	 * @return
	 */
	public static List<String> getFixColumnNameForCommonList() {
		// The four starred columns line up with rowMap keys 0 to 3 in setTemporaryValueForCommon.
		// The capacity of 11 is only an initial size.
		List<String> fixColumnNameList = new ArrayList<>(11);
		fixColumnNameList.add("*" + PresetItemEnum.CALTASK_COMMON_AND_ADD.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.NAME_COMMON_AND_ADD.getImportColumnName());
		fixColumnNameList.add("*" + PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getImportColumnName());
		return fixColumnNameList;
	}

	/**
	 * 获取项目列的相关信息（优先从缓存读取）
	 *
	 * @param migrationtplId
	 * @param importTaskId
	 * @return
	 */
	public static List<Map<String, String>> getColumnHeadList(Long migrationtplId, Long importTaskId) {
		// Each result map holds name, datatypeid, id, key, itemType and columnIndex, all as
		// strings, in template entry order.
		List<Map<String, String>> columnHeadList = new ArrayList<>(10);

		// The cache is used only when both ids are non-null and non-zero, under a key such as
		// "5_7" for task 5 and template 7. A cached list is returned as is, so template edits are
		// not seen while that entry exists.
		if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
			String cacheKey = importTaskId + "_" + migrationtplId;
			ISWCAppCache appCache = SWCAppCache.get(cacheKey);
			String json = appCache.get("columnHeadList", String.class);
			if (SWCStringUtils.isNotEmpty(json)) {
				columnHeadList = (List<Map<String, String>>) SerializationUtils.fromJsonString(json, List.class);
				return columnHeadList;
			}
		}
		DynamicObjectCollection list = getMigrationTplDataList(migrationtplId);
		if (list.size() == 0) {
			return columnHeadList;
		}
		List<String> itemList = new ArrayList<>(10);
		Map<String, Map<String, String>> itemMap = new HashMap<>(list.size());
		Set<Long> ftItemSet = new HashSet<>(16);
		Set<Long> slItemSet = new HashSet<>(16);
		Set<Long> spItemSet = new HashSet<>(16);
		Set<Long> bsItemSet = new HashSet<>(16);
		Map<String, Integer> indexMap = new HashMap<>(16);
		// Item types "4", "1", "3" and "2" map to the fetch, salary, biz and support prefixes, and
		// any other type is ignored. If one item appears twice, itemList gets the key twice while
		// indexMap keeps only the later column.
		for (DynamicObject obj : list) {
			final String itemType = obj.getString("hsas_migrationtplent.itemtype");
			final Long itemId = obj.getLong("hsas_migrationtplent.itemid");
			if ("4".equals(itemType)) {
				itemList.add(FT + itemId);
				indexMap.put(FT + itemId, ImportTaskUtils.getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
				ftItemSet.add(itemId);
			} else if ("1".equals(itemType)) {
				itemList.add(SL + itemId);
				indexMap.put(SL + itemId, ImportTaskUtils.getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
				slItemSet.add(itemId);
			} else if ("3".equals(itemType)) {
				itemList.add(BS + itemId);
				indexMap.put(BS + itemId, ImportTaskUtils.getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
				bsItemSet.add(itemId);
			} else if ("2".equals(itemType)) {
				itemList.add(SP + itemId);
				indexMap.put(SP + itemId, ImportTaskUtils.getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
				spItemSet.add(itemId);
			}
		}
		// One query is made per non-empty type set, each filling itemMap with prefixed keys.
		addItemValue(ftItemSet, FT, itemMap, "hsbs_fetchitem", "4");
		addItemValue(slItemSet, SL, itemMap, "hsbs_salaryitem", "1");
		addItemValue(bsItemSet, BS, itemMap, "hsbs_bizitem", "3");
		addItemValue(spItemSet, SP, itemMap, "hsbs_supportitem", "2");
		// Early returns skip the cache write below, so empty results are recomputed on each call.
		if (itemMap.size() == 0) {
			return columnHeadList;
		}
		Integer columnIndex = null;
		Map<String, String> tempMap = null;
		// Iterating itemList keeps template order. Keys whose item was not found in its item table
		// are dropped, so the result can be shorter than the template entry list.
		for (String key : itemList) {
			tempMap = itemMap.get(key);
			if (tempMap == null) {
				continue;
			}
			columnIndex = indexMap.get(key);
			// A duplicated key reuses the same map object, so its columnIndex is the same in both
			// list positions.
			tempMap.put("columnIndex", String.valueOf(columnIndex));
			columnHeadList.add(tempMap);
		}
		// Written under the same condition as the read above, so calls without both ids never
		// touch the cache.
		if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
			String cacheKey = importTaskId + "_" + migrationtplId;
			ISWCAppCache appCache = SWCAppCache.get(cacheKey);
			appCache.put("columnHeadList", SerializationUtils.toJsonString(columnHeadList));
		}
		return columnHeadList;
	}

	/**
	 * 根据key，分别从hsbs_fetchitem，hsbs_salaryitem，hsbs_bizitem，hsbs_supportitem等查询对应的key和value信息
	 *
	 * @param itemSet
	 * @param itemKey
	 * @param itemMap
	 * @param entityId
	 * @param itemType
	 */
	private static void addItemValue(Set<Long> itemSet, String itemKey, Map<String, Map<String, String>> itemMap, String entityId, String itemType) {
		// An empty set returns at once, avoiding an "in" query with no values.
		if (itemSet.size() == 0) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
		String fields = "id,datatype.id,name";
		// Each row is stored under its prefix plus id, the same key getColumnHeadList builds, so
		// the lookup there matches.
		DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] { new QFilter("id", "in", itemSet) });
		Map<String, String> tempMap = null;
		for (DynamicObject obj : result) {
			tempMap = new HashMap<>(16);
			tempMap.put("name", obj.getString("name"));
			tempMap.put("datatypeid", String.valueOf(obj.getLong("datatype.id")));
			tempMap.put("id", String.valueOf(obj.getLong("id")));
			tempMap.put("key", itemKey + obj.getLong("id"));
			tempMap.put("itemType", itemType);
			itemMap.put(itemKey + obj.getLong("id"), tempMap);

		}
	}

	/**
	 * Entries of item type "0" are excluded, and sorting by entry seq gives the order the column
	 * headers follow.
	 */
	private static DynamicObjectCollection getMigrationTplDataList(Long migrationtplId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
		String fields = "hsas_migrationtplent.itemtype,hsas_migrationtplent.itemid,hsas_migrationtplent.matchcolumn";
		QFilter qFilter = new QFilter("id", "=", migrationtplId);
		qFilter.and("hsas_migrationtplent.itemtype", "!=", "0");
		return helper.queryOriginalCollection(fields, new QFilter[] { qFilter }, "hsas_migrationtplent.seq asc");
	}

	/**
	 * 构造与[startDate, endDate]日期区间有交集的生效期间过滤条件
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static QFilter getDateFilter(Date startDate, Date endDate) {
		// The time parts become 00:00:00 and 23:59:59 so whole days count. The filter matches
		// records with bsed <= end and either bsled >= start or no bsled, so a null end date is
		// open-ended. For example, a record that starts before the range and ends on its first day
		// still matches.
		startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
		endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
		QFilter filter = new QFilter("bsed", "<=", endDate);
		QFilter bsledFilter = new QFilter("bsled", ">=", startDate);
		bsledFilter.or(QFilter.isNull("bsled"));
		filter.and(bsledFilter);
		return filter;
	}

	/**
	 * 更新导入任务状态
	 * 
	 * @param importTaskId
	 */
	public static void updateImportTaskStatus(Long importTaskId) {
		// Status codes as used here: datastatus "5" counts as written. taskstatus becomes "0" when
		// no rows remain, "2" when every remaining row is written, and is otherwise left unchanged
		// while the count is refreshed.
		SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");
		QFilter filter = new QFilter("importtask", "=", importTaskId);
		int count = temporaryHelper.count(new QFilter[] { filter });
		// 导入的数据已全部删除时，将任务状态置为0
		if (count == 0) {
			updateImportTaskByDelete(importTaskId, "0", count);
			return;
		}
		QFilter statusFilter = new QFilter("datastatus", "=", "5");
		int writedCount = temporaryHelper.count(new QFilter[] { filter, statusFilter });
		// 删除部分的情况，已写入的数据个数与导入的数据个数相同时，将任务状态置为2
		if (count == writedCount) {
			updateImportTaskByDelete(importTaskId, "2", count);
			return;
		}
		// 删除部分的情况，只更新总数
		updateImportTaskByDelete(importTaskId, null, count);
	}

	/**
	 * 根据传入信息更新任务状态
	 * 
	 * @param importTaskId
	 * @param taskStatus
	 * @param count
	 */
	private static void updateImportTaskByDelete(Long importTaskId, String taskStatus, int count) {
		// taskStatus null means only count, modifytime and modifier change. The task is loaded by
		// id before being updated.
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
		DynamicObject task = taskHelper.queryOne(importTaskId);
		if (taskStatus != null) {
			task.set("taskstatus", taskStatus);
		}
		task.set("count", count);
		task.set("modifytime", new Date());
		task.set("modifier", RequestContext.get().getCurrUserId());
		taskHelper.updateOne(task);
	}

	/**
	 * 将导入任务状态更新为传入的状态
	 * 
	 * @param importTaskId
	 * @param taskStatus
	 */
	public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
		// Unlike the overload above, count is not touched; only status, modify time and modifier
		// are written.
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
		DynamicObject task = taskHelper.queryOne(importTaskId);
		task.set("taskstatus", taskStatus);
		task.set("modifytime", new Date());
		task.set("modifier", RequestContext.get().getCurrUserId());
		taskHelper.updateOne(task);
	}

	@SuppressWarnings("rawtypes")
	public static synchronized boolean updatePreDaalProgress(int successCount, int failCount, Long verifyRecordId) {
		boolean isFinish = false;
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
		String fields = "id,failcount,sucesscount,totalcount,endtime,status,modifytime";
		DynamicObject result = helper.queryOne(fields, verifyRecordId);
		// 更新中间表状态
		int dbSuccCount = result.getInt("sucesscount") + successCount;
		int dbFailCount = result.getInt("failcount") + failCount;
		int sumCount = dbSuccCount + dbFailCount;
		int totalCount = result.getInt("totalcount");
		if (sumCount == totalCount) {
			isFinish = true;
			result.set("endtime", new Date());
			result.set("status", "2");
		}
		result.set("sucesscount", dbSuccCount);
		result.set("failcount", dbFailCount);
		result.set("modifytime", new Date());
		helper.updateOne(result);

		// 更新缓存中的成功、失败数量
		ISWCAppCache appCache = SWCAppCache.get(String.format("datapredeal_cache_%s", verifyRecordId));
		appCache.put("successCount", dbSuccCount);
		appCache.put("failCount", dbFailCount);

		// 更新异步任务进度条
		ISWCAppCache bgAppCache = SWCAppCache.get(String.format("bggroud_taskid_%s", verifyRecordId));
		String bgTaskId = bgAppCache.get("bgTaskId", String.class);
		if (SWCStringUtils.isNotEmpty(bgTaskId)) {
			int progress = 0;
			if (isFinish) {
				progress = 100;
			} else {
				progress = sumCount * 100 / totalCount;
				if (progress == 100) {
					progress = 99;
				}
			}
			HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
		}
		return isFinish;
	}

	@SuppressWarnings("rawtypes")
	public static synchronized void updateImportDataProgress(int successCount, int failCount, String cacheKey, String fileUrl) {
		// Counts for this path live only in the cache, and missing counts start from zero. fileUrl
		// is overwritten only when a non-null value is passed.
		ISWCAppCache appCache = SWCAppCache.get(String.format("import_cache_%s", cacheKey));
		Integer existSuccCount = appCache.get("successCount", Integer.class);
		Integer existFailCount = appCache.get("failCount", Integer.class);
		if (existSuccCount == null) {
			existSuccCount = 0;
		}
		if (existFailCount == null) {
			existFailCount = 0;
		}
		existSuccCount = existSuccCount + successCount;
		existFailCount = existFailCount + failCount;
		appCache.put("successCount", existSuccCount);
		appCache.put("failCount", existFailCount);
		if (fileUrl != null) {
			appCache.put("fileUrl", fileUrl);
		}
		Integer sumCount = existSuccCount + existFailCount;

		// 更新异步任务进度条
		ISWCAppCache bgAppCache = SWCAppCache.get(String.format("bggroud_taskid_%s", cacheKey));
		String bgTaskId = bgAppCache.get("bgTaskId", String.class);
		if (SWCStringUtils.isNotEmpty(bgTaskId)) {
			// A missing totalCount is treated as 0, which returns without feedback, but the
			// updated counts have already been stored.
			Integer totalCount = bgAppCache.get("totalCount", Integer.class) == null ? 0 : bgAppCache.get("totalCount", Integer.class);
			int progress = 0;
			if (totalCount == 0) {
				return;
			} else {
				// equals compares the Integer values. For example, a sum of 40 with a total of 40
				// gives 100, while 39 of 40 gives 97.
				if (sumCount.equals(totalCount)) {
					progress = 100;
				} else {
					progress = sumCount * 100 / totalCount;
					if (progress == 100) {
						progress = 99;
					}
				}
			}
			HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
		}
	}

	/**
	 * 判断数据前置处理是否已被取消
	 *
	 * @param cacheKey
	 * @return
	 */
	public static boolean isCancelPreDeal(Long cacheKey) {
		// The flag lives under "isCancel_<id>" inside the "datapredeal_cache_<id>" cache. A
		// missing flag counts as not cancelled.
		String key = String.format("datapredeal_cache_%s", cacheKey);
		ISWCAppCache appCache = SWCAppCache.get(key);
		Boolean flag = appCache.get(String.format("isCancel_%s", cacheKey), Boolean.class);
		if (flag != null && flag == true) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取校验结果明细对象
	 *
	 * @param type
	 * @param temporary
	 * @param failType
	 * @param verifyRecordId
	 * @return
	 */
	public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary, String failType, ImportTaskFailMsgEnum faileTypeEnum,
			Long verifyRecordId) {
		// Builds an unsaved instance of the given type, so the caller must persist it. failmsg
		// takes the enum code and errorelement its error element, while failType is stored as
		// passed.
		DynamicObject verifyObj = (DynamicObject) type.createInstance();
		verifyObj.set("verifyrecord", verifyRecordId);
		verifyObj.set("temporarydata", temporary.getLong("id"));
		verifyObj.set("creator", RequestContext.get().getCurrUserId());
		verifyObj.set("createtime", new Date());
		verifyObj.set("modifier", RequestContext.get().getCurrUserId());
		verifyObj.set("modifytime", new Date());
		verifyObj.set("name", temporary.getString("empname"));
		verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));
		verifyObj.set("caltaskname", temporary.getString("caltaskname"));
		verifyObj.set("failtype", failType);
		verifyObj.set("failmsg", faileTypeEnum.getCode());
		verifyObj.set("errorelement", faileTypeEnum.getErrorElement());
		return verifyObj;
	}

	/**
	 * 设置过渡表固定列的值
	 *
	 * @param temporary
	 * @param rowMap
	 */
	public static void setTemporaryValueForHisDataImoport(DynamicObject temporary, Map<Integer, Object> rowMap, Map<String, DynamicObject> adminOrgMap) {
		// rowMap keys follow getFixColumnNameList order. A missing task name or employee group
		// becomes a single space, and a missing payroll scene becomes 0L. Key 9 is used only to
		// look up the admin org, which is set only when the map is non-null and contains that key.
		temporary.set("caltaskname", rowMap.get(0) == null ? " " : rowMap.get(0));
		temporary.set("payrollgroup", rowMap.get(1));
		temporary.set("payrollscene", rowMap.get(2) == null ? 0L : rowMap.get(2));
		temporary.set("periodtypename", rowMap.get(3));
		temporary.set("periodname", rowMap.get(4));
		temporary.set("paydate", rowMap.get(5));
		temporary.set("empnumber", rowMap.get(6));
		temporary.set("empname", rowMap.get(7));
		temporary.set("filenumber", rowMap.get(8));
		temporary.set("empgroupname", rowMap.get(10) == null ? " " : rowMap.get(10));
		if (adminOrgMap == null) {
			return;
		}
		DynamicObject adminOrg = adminOrgMap.get(rowMap.get(9));
		if (adminOrg != null) {
			temporary.set("adminorgname", adminOrg.getString("name"));
			temporary.set("adminorg", adminOrg.getLong("id"));
		}
	}

	/**
	 * 设置追加的薪酬档案或通用导入固定列的值（核算任务，人员，薪资核算组，业务场景）
	 *
	 * @param temporary
	 * @param rowMap
	 */
	public static void setTemporaryValueForCommon(DynamicObject temporary, Map<Integer, Object> rowMap) {
		// Keys -1 and -2 lie below the range getExcelRowIndexByTitle yields for letter titles, so
		// payroll group and scene are not read from a lettered column here.
		temporary.set("caltaskname", rowMap.get(0));
		temporary.set("payrollgroup", rowMap.get(-1));
		temporary.set("payrollscene", rowMap.get(-2));
		temporary.set("empnumber", rowMap.get(1));
		temporary.set("empname", rowMap.get(2));
		temporary.set("filenumber", rowMap.get(3));
	}

	/**
	 * 获取项目与单元格值对应的分录集合
	 *
	 * @param rowMap
	 * @param columnIndexMap
	 * @param entryType
	 * @return
	 */
	public static DynamicObjectCollection getItemEntryList(Map<Integer, Object> rowMap, Map<Integer, List<Map<String, String>>> columnIndexMap, EntityType entryType) {
		// Each non-null cell makes one entry per item mapped to its column, all sharing that cell
		// value, and null cells add nothing. seq starts at 0 and runs on across columns in
		// columnIndexMap iteration order; for example, column 3 with two items and column 5 with
		// one gives seq 0, 1 and 2.
		DynamicObjectCollection itemEntryList = new DynamicObjectCollection();
		Object itemValue = null;
		DynamicObject item = null;
		int seq = 0;
		for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
			itemValue = rowMap.get(entry.getKey());
			if (itemValue == null) {
				continue;
			}
			for (Map<String, String> itemMap : entry.getValue()) {
				item = (DynamicObject) entryType.createInstance();
				item.set("itemvalue", itemValue);
				item.set("itemtype", itemMap.get("itemType"));
				item.set("seq", seq);
				item.set("itemid", Long.valueOf(itemMap.get("id")));
				item.set("datatype", Long.valueOf(itemMap.get("datatypeid")));
				seq++;
				itemEntryList.add(item);
			}
		}
		return itemEntryList;
	}
}
