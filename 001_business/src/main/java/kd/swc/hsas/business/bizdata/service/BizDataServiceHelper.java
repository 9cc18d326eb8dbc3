/*
 * Handles batched requests for payroll business data, each a map with a "data" list, to add or
 * replace records, move their end date, abandon or delete them, and report their usage count or
 * usage period. Every request item is checked for required fields, value range, matched salary
 * file and business-item use organisation. Items are then routed to the recurring or the
 * non-recurring entity by the business item's cycle flag, and writes go through
 * SWCDataServiceHelper inside TX.requiresNew blocks. Each public entry returns a map of success,
 * message and a result list of per-code status and error code. One helper instance is re-pointed
 * from the recurring to the non-recurring entity mid-call, so the recurring phase must run first.
 * An afterBizDataList extension hook may replace the lists before they are saved.
 */
package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService;
import kd.sdk.swc.hsas.common.events.bizdata.AfterBizDataListEvent;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class BizDataServiceHelper {

	public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

	/**
	 * Person-change entries are sent in pages of this size; for example, 2500 entries go out as
	 * pages of 1000, 1000 and 500.
	 */
	private static final int PERSONCHANGE_BATCHSIZE = 1000;

	/**
	 * Page count and entry count of the most recent person-change batch, overwritten by each
	 * getBizDataList call that queues one; the asynchronous sender works from local copies, not
	 * from these fields.
	 */
	private int pageNum;
	private int totalSize;

	/**
	 * 同步业务数据
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> synBizData(Map<String, Object> params) {
		// With this flag off, each item must carry depempid and employeeid, and its salary file is
		// found by matching the organisation person.
		boolean bySalaryFile = false;
		return dealBizData(params, bySalaryFile);
	}

	/**
	 * 根据薪资档案id同步业务数据
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> synBizDataBySalaryFile(Map<String, Object> params) {
		// With this flag on, each item names its salary file directly through salaryfileid, which
		// must pass filterSalaryFileById.
		boolean bySalaryFile = true;
		return dealBizData(params, bySalaryFile);
	}

	/**
	 * 同步业务数据
	 * 
	 * @param params
	 * @return
	 */
	private Map<String, Object> dealBizData(Map<String, Object> params, boolean bySalaryFile) {
		// Pipeline for both sync entries: required-field check, value validation, salary-file
		// resolution, use-organisation check, recurring/non-recurring split, recurring saves in
		// rounds, non-recurring save, then process-record save. A code that fails any step is
		// added to errorIdentifyNums, and every later step skips that code. Results gathered
		// before the save phase go straight into resultList, and save results are appended from
		// dataRsList.
		List<Map<String, Object>> resultList = new ArrayList<>(params.size());

		Date earliestBsed = null;
		Date lastBsled = null;
		if (bySalaryFile) {
			log.info("synBizDataBySalaryFile params is :" + JSON.toJSON(params));
		} else {
			log.info("synBizData params is :" + JSON.toJSON(params));
		}
		String operate = MapUtils.getString(params, "operate");
		String opSystem = MapUtils.getString(params, "opsystem");
		// The request must carry a "data" list of item maps; the loop below iterates it without a
		// null check.
		List<Map<String, Object>> addBizDataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		Map<String, Object> salaryFileParamMap = null;
		List<Map<String, Object>> salaryFileParamList = new ArrayList<>(10);
		List<Map<String, Object>> validateParamList = new ArrayList<>(10);
		Map<String, Object> validateParamMap = null;

		List<Map<String, Object>> mustInputCheckSuccList = new ArrayList<>(10);
		// Collects every bizdatacode that has failed so far; getBizDataList and
		// getBizDataRecordList consult it, and getBizDataList adds to it.
		Set<String> errorIdentifyNums = new HashSet<>(16);
		for (Map<String, Object> bizdata : addBizDataMapList) {
			// 先校验必录项
			Boolean aBoolean = checkBizDataMustInput(operate, bizdata, bySalaryFile);
			String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");

			// An item missing a required field gets 1080 and is excluded from validateParamList
			// and salaryFileParamList, so validation and salary-file matching only see complete
			// items.
			if (!aBoolean) {
				Map<String, Object> failMap = new HashMap<>();
				failMap.put("bizdatacode", bizDataCode);
				failMap.put("status", "0");
				failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
				failMap.put("calpayrollid", null);
				failMap.put("salaryfileid", null);
				resultList.add(failMap);
				errorIdentifyNums.add(bizDataCode);
				continue;
			}

			mustInputCheckSuccList.add(bizdata);
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
			// A new parameter map per item; it is filled and queued only in organisation-person
			// mode, because the salary-file mode matches by id later.
			salaryFileParamMap = new HashMap<>(2);
			if (!bySalaryFile) {
				salaryFileParamMap.put("depEmpId", MapUtils.getLong(bizdata, "depempid"));
				salaryFileParamList.add(salaryFileParamMap);
			}
			// Carries only the keys validateDataValue and getBizItemProp read, keyed by
			// bizdatacode so results can be joined back to items.
			validateParamMap = new HashMap<>(4);
			validateParamMap.put("bizdatacode", MapUtils.getString(bizdata, "bizdatacode"));
			validateParamMap.put("bizitemid", bizItemId);
			validateParamMap.put("value", MapUtils.getString(bizdata, "value"));
			validateParamMap.put("isencrypted", MapUtils.getString(bizdata, "isencrypted"));
			validateParamMap.put("currencyid", MapUtils.getLong(bizdata, "currencyid"));
			validateParamMap.put("propdatalist", bizdata.get("propdatalist"));
			validateParamList.add(validateParamMap);
		}

		// Loaded once and reused: validation checks property values against it, and getBizDataList
		// uses it to build the readable property text.
		Map<Long, DynamicObject> bizItemPropMap = getBizItemProp(validateParamList);

		// 业务校验
		Map<String, Object> validateResultMap = validateDataValue(validateParamList, bizItemPropMap);
		Map<String, Object> propErrorMap = new HashMap<>(16);
		// errorCodeMap holds only failed codes, so a missing entry means the item passed;
		// propErrorMap receives the per-property detail lists keyed by code.
		Map<String, String> errorCodeMap = fetchErrorCode(validateResultMap, propErrorMap);
		Map<Long, DynamicObject> collectFileMap = new HashMap<>(salaryFileParamList.size());
		Map<Long, Map<String, Object>> depEmpMap = new HashMap<>(16);
		Set<Long> salaryFileIdSet = new HashSet<>(16);
		SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();

		if (bySalaryFile) {
			// Ids come from every input item, including those that failed the required-field
			// check; an item whose id is not in the returned set fails below with 3010.
			Set<Long> checkFileIdSet = addBizDataMapList.stream().map(p -> (Long) p.get("salaryfileid"))
					.collect(Collectors.toSet());
			salaryFileIdSet = salaryFileHelper.filterSalaryFileById(checkFileIdSet);
		} else {
			// 校验组织人对应的薪资档案
			List<Map<String, Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(salaryFileParamList,
					collectFileMap);
			// Keyed by depEmpId; if two results share a key, the merge function keeps the first.
			depEmpMap = salaryFileRsMap.stream()
					.collect(Collectors.toMap(map -> (Long) map.get("depEmpId"), map -> map, (k1, k2) -> k1));
		}

		Map<Long, DynamicObject> collectBizItemMap = new HashMap<>(bizItemSet.size());
		// Besides the id-to-cycle map, this fills collectBizItemMap with the queried item objects,
		// which checkMatchSalaryFile needs for ctrlstrategy.
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet, collectBizItemMap);
		log.info("bizItemMap is :" + JSON.toJSON(bizItemMap));

		// Item id to the set of organisations allowed to use it, read by checkMatchSalaryFile.
		Map<Long, Set<Long>> bizItemOrgIdSetMap = queryBizItemUseOrg(new ArrayList<>(bizItemSet));
		List<Map<String, Object>> recurSuccList = new ArrayList<>(10);
		List<Map<String, Object>> nonRecurSuccList = new ArrayList<>(10);

		// Checks run in a fixed order for each surviving item: validation error, then salary-file
		// resolution, then the recurring-with-operate-"2" rule, and the first failure ends that
		// item.
		for (Map<String, Object> paramMap : mustInputCheckSuccList) {
			String bizDataCode = MapUtils.getString(paramMap, "bizdatacode");
			Map<String, Object> failMap = new HashMap<>();
			failMap.put("bizdatacode", bizDataCode);
			String errorCode = errorCodeMap.get(bizDataCode);
			if (!SWCStringUtils.isEmpty(errorCode)) {
				failMap.put("status", "0");
				failMap.put("errorcode", errorCode);
				failMap.put("calpayrollid", null);
				failMap.put("salaryfileid", null);

				// Per-property failures are attached under properrorinfo only when validation
				// produced a detail list for this code.
				List<Map<String, Object>> propErrorList = (List<Map<String, Object>>) propErrorMap.get(bizDataCode);
				if (propErrorList != null && propErrorList.size() > 0) {
					failMap.put("properrorinfo", propErrorList);
				}

				resultList.add(failMap);
				errorIdentifyNums.add(bizDataCode);
				continue;
			}

			if (bySalaryFile) {
				Long salaryFileId = MapUtils.getLong(paramMap, "salaryfileid");
				if (!salaryFileIdSet.contains(salaryFileId)) {
					failMap.put("status", "0");
					failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_3010.getCode());
					failMap.put("calpayrollid", null);
					failMap.put("salaryfileid", null);
					resultList.add(failMap);
					errorIdentifyNums.add(bizDataCode);
					continue;
				}
			} else {
				// 校验匹配到的薪资档案
				if (!checkMatchSalaryFile(resultList, depEmpMap, paramMap, failMap, collectFileMap, bizItemOrgIdSetMap,
						collectBizItemMap)) {
					errorIdentifyNums.add(bizDataCode);
					continue;
				}
			}

			setEarliestAndLastDate(earliestBsed, lastBsled, paramMap);
			Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
			Boolean isRecur = bizItemMap.get(bizItemId);
			if (isRecur) {
				// Operate "2" replaces stored data, and for recurring items it is rejected with
				// 1005, so replacement only reaches non-recurring data.
				if (SWCStringUtils.equals(operate, "2")) {
					failMap.put("status", "0");
					failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1005.getCode());
					failMap.put("calpayrollid", null);
					failMap.put("salaryfileid", null);
					resultList.add(failMap);
					errorIdentifyNums.add(bizDataCode);
					continue;
				}
				recurSuccList.add(paramMap);
			} else {
				nonRecurSuccList.add(paramMap);
			}
		}

		log.info("recurSuccList size  is :" + recurSuccList.size());
		log.info("nonrecurSuccList size is :" + nonRecurSuccList.size());
		Map<String, Object> resultMap = new HashMap<>(3);
		List<Map<String, Object>> dataRsList = new ArrayList<>(params.size());

		try {
			// The helper starts on the recurring entity and is switched to the non-recurring one
			// at the second phase; reordering these phases would save recurring items into the
			// wrong entity.
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");

			if (recurSuccList.size() > 0) {
				// 按照业务项目+薪资档案分组
				List<List<Map<String, Object>>> bizDataList = getRecurBizDataList(recurSuccList);
				for (List<Map<String, Object>> recurParamList : bizDataList) {
					getBizDataList(helper, recurParamList, dataRsList, operate, opSystem, Boolean.TRUE,
							errorIdentifyNums, bizItemPropMap);
				}
			}

			if (nonRecurSuccList.size() > 0) {
				helper.setEntityName("hsas_nonrecurbizdata");
				getBizDataList(helper, nonRecurSuccList, dataRsList, operate, opSystem, Boolean.FALSE,
						errorIdentifyNums, bizItemPropMap);
			}

			// Process records are built after the non-recurring save, so codes that getBizDataList
			// rejected are already in errorIdentifyNums and get no record.
			List<Map<String, Object>> bizDataRecordMapList = (List<Map<String, Object>>) params.get("data_record");
			if (bizDataRecordMapList != null && bizDataRecordMapList.size() > 0) {
				getBizDataRecordList(bizDataRecordMapList, nonRecurSuccList, errorIdentifyNums);
			}

			resultMap.put("success", true);
			resultMap.put("message", "ok");
			resultList.addAll(dataRsList);
		} catch (Exception e) {
			// Only results already collected in dataRsList are turned into 2020 failures; failures
			// recorded before the save phase keep their own codes.
			for (Map<String, Object> rsMap : dataRsList) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_2020.getCode());
				resultList.add(rsMap);
			}
			resultMap.put("success", false);
			resultMap.put("message", e.toString());
		} finally {
			// The result list is attached whether or not an exception was caught, so callers
			// always find a "result" key.
			resultMap.put("result", resultList);
		}
		log.info("synBizData result is :" + JSON.toJSON(resultMap));
		return resultMap;
	}

	/**
	 * Builds hsas_bizdatarecord rows from the request's data_record list. A row is built only when
	 * its bizdatarecord id equals the bizdatarecord value of a non-recurring item that reached the
	 * save phase, and it takes that item's salary file. Entries with no such match are dropped
	 * without a result entry.
	 */
	private void getBizDataRecordList(List<Map<String, Object>> bizDataRecordMapList,
			List<Map<String, Object>> nonRecurSuccList, Set<String> errorIdentifyNums) {
		// Keyed by process-record id; when two items carry the same record id, the later item's
		// salary file wins.
		Map<Long, Long> cacheSalaryFileRecordIdMap = new HashMap<>(nonRecurSuccList.size());
		for (Map<String, Object> nonRecurSuccMap : nonRecurSuccList) {
			Long recordId = MapUtils.getLong(nonRecurSuccMap, "bizdatarecord");
			Long salaryFileId = MapUtils.getLong(nonRecurSuccMap, "salaryfileid");
			cacheSalaryFileRecordIdMap.put(recordId, salaryFileId);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
		List<DynamicObject> saveArray = new ArrayList<>(bizDataRecordMapList.size());
		for (int i = 0; i < bizDataRecordMapList.size(); i++) {
			Map<String, Object> bizDataRecordMap = bizDataRecordMapList.get(i);
			// Skips codes that failed anywhere earlier, including failures added by getBizDataList
			// during the save.
			if (errorIdentifyNums.contains(bizDataRecordMap.get("bizdatacode"))) {
				continue;
			}
			DynamicObject recordObj = helper.generateEmptyDynamicObject();
			Long bizDataRecord = (Long) bizDataRecordMap.get("bizdatarecord");
			Long salaryFileId = cacheSalaryFileRecordIdMap.get(bizDataRecord);
			if (salaryFileId != null) {
				recordObj.set("salaryfile", salaryFileId);

				if (bizDataRecord != null) {
					// The record keeps the id the request supplied, which is the same value the
					// non-recurring item stored in its bizdatarecord field.
					recordObj.set("id", bizDataRecord);
				}

				String bizDataCode = (String) bizDataRecordMap.get("bizdatacode");
				if (SWCStringUtils.isNotEmpty(bizDataCode)) {
					recordObj.set("identifynumber", bizDataCode);
				}

				String batchCode = (String) bizDataRecordMap.get("batchcode");
				if (SWCStringUtils.isNotEmpty(batchCode)) {
					recordObj.set("batchnumber", batchCode);
				}

				Long bizDataAccessTplId = (Long) bizDataRecordMap.get("bizdataaccesstplid");
				if (bizDataAccessTplId != null) {
					recordObj.set("bizdataaccesstpl", bizDataAccessTplId);
				}

				String dataSources = (String) bizDataRecordMap.get("datasources");
				if (SWCStringUtils.isNotEmpty(dataSources)) {
					recordObj.set("datasources", dataSources);
				}

				String srcSystem = (String) bizDataRecordMap.get("srcsystem");
				if (SWCStringUtils.isNotEmpty(srcSystem)) {
					recordObj.set("srcsystem", srcSystem);
				}

				Long calFrequencyId = (Long) bizDataRecordMap.get("calfrequencyid");
				if (calFrequencyId != null) {
					recordObj.set("frequency", calFrequencyId);
				}

				Long currencyId = (Long) bizDataRecordMap.get("currencyid");
				if (currencyId != null) {
					recordObj.set("currency", currencyId);
				}

				// Dates are cut to the day via yyyy-MM-dd and written back into the request map;
				// on a ParseException the untruncated date is still stored.
				Date bsed = (Date) bizDataRecordMap.get("bsed");
				if (bsed != null) {
					try {
						bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
						bizDataRecordMap.put("bsed", bsed);
					} catch (ParseException e) {
						log.info("bizdatarecord bsed formate error!");
					}
					recordObj.set("bsed", bsed);
				}
				Date bsled = (Date) bizDataRecordMap.get("bsled");
				if (bsled != null) {
					try {
						bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
						bizDataRecordMap.put("bsled", bsled);
					} catch (ParseException e) {
						log.info("bizdatarecord bsled formate error!");
					}
					recordObj.set("bsled", bsled);
				}
				// 设置审核状态
				recordObj.set("auditstatus", "C");
				// Fills any field still empty from same-named keys in the request map, so
				// extension fields sent by the caller are stored too.
				commSetExtPropValue(recordObj, bizDataRecordMap);
				saveArray.add(recordObj);
			}
		}

		// 发布AfterBizDataListEvent事件
		AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(null, saveArray);
		invokeAfterBizDataList(afterBizDataListEvent);
		saveArray = afterBizDataListEvent.getBizDataRecordList();

		if (saveArray != null && saveArray.size() > 0) {
			DynamicObject[] saveObjs = new DynamicObject[saveArray.size()];
			for (int i = 0; i < saveArray.size(); i++) {
				saveObjs[i] = saveArray.get(i);
			}
			helper.save(saveObjs);
		}
	}

	/**
	 * Sorts recurring items by start date and groups them by "salaryfileid-bizitemid", then deals
	 * each group's items into rounds by position. Example: file 7/item 3 has items starting on the
	 * 1st and the 20th, and file 8/item 3 has one starting on the 10th; round 0 holds 7-3 (1st)
	 * and 8-3 (10th), and round 1 holds 7-3 (20th). Saving round by round lets each later item's
	 * overlap check run against the earlier ones already written.
	 */
	@NotNull
	private List<List<Map<String, Object>>> getRecurBizDataList(List<Map<String, Object>> recurSuccList) {
		recurSuccList.sort((o1, o2) -> {
			if (o1 == null || o2 == null || o1.get("bsed") == null || o2.get("bsed") == null) {
				return 1;
			}
			return ((Date) o1.get("bsed")).compareTo((Date) o2.get("bsed"));
		});
		// The key uses the salaryfileid written back by checkMatchSalaryFile in
		// organisation-person mode, or the caller's id in salary-file mode.
		Map<String, List<Map<String, Object>>> map = recurSuccList.stream()
				.collect(Collectors.groupingBy(data -> data.get("salaryfileid") + "-" + data.get("bizitemid")));
		List<List<Map<String, Object>>> bizDataList = new ArrayList<>(10);
		// Group order comes from HashMap iteration and is unspecified; only the order within a
		// group follows the start date.
		for (Entry entry : map.entrySet()) {
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) entry.getValue();
			for (int index = 0; index < dataList.size(); index++) {
				List<Map<String, Object>> subList;
				if (bizDataList.size() <= index) {
					subList = new ArrayList<>();
					bizDataList.add(subList);
				} else {
					subList = bizDataList.get(index);
				}
				subList.add(dataList.get(index));
			}
		}
		return bizDataList;
	}

	/**
	 * Resolves the organisation person's salary file from matchSalaryFile's output, which carries
	 * queryRowCount and matchSalaryFileId. No entry or zero rows gives 1032, more than one row
	 * gives 1033, and a file organisation outside the item's use organisations gives 1034. Each
	 * failure appends failMap to resultList and returns false. On success the matched id is
	 * written into paramMap under salaryfileid.
	 */
	private boolean checkMatchSalaryFile(List<Map<String, Object>> resultList,
			Map<Long, Map<String, Object>> depEmpMap, Map<String, Object> paramMap, Map<String, Object> failMap,
			Map<Long, DynamicObject> collectFileMap, Map<Long, Set<Long>> bizItemOrgIdSetMap,
			Map<Long, DynamicObject> collectBizItemMap) {
		Long depEmpId = MapUtils.getLong(paramMap, "depempid");
		Map<String, Object> resultMap = depEmpMap.get(depEmpId);
		if (SWCObjectUtils.isEmpty(resultMap)) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile resultMap is empty!");
			return false;
		}

		// A result map that is present must carry queryRowCount, since it is unboxed for the
		// comparisons below.
		Integer queryRowCount = (Integer) resultMap.get("queryRowCount");
		if (0 == queryRowCount) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount is 0!");
			return false;
		}

		if (queryRowCount > 1) {
			failMap.put("status", "0");
			failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1033.getCode());
			failMap.put("calpayrollid", null);
			failMap.put("salaryfileid", null);
			resultList.add(failMap);
			log.info("checkMatchSalaryFile queryRowCount > 1!");
			return false;
		}

		Long salaryFileId = (Long) resultMap.get("matchSalaryFileId");
		// 查询是否能够被业务项目使用
		Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
		DynamicObject salaryFile = collectFileMap.get(salaryFileId);
		DynamicObject bizItem = collectBizItemMap.get(bizItemId);
		// The use-organisation check runs only when the file object was collected, and it is
		// skipped for items whose ctrlstrategy is "5".
		if (salaryFile != null && !SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")) {
			Long orgId = salaryFile.getLong("org.id");
			Set<Long> bizItemOrgIdSet = bizItemOrgIdSetMap.get(bizItemId);
			// An item with no use-organisation rows at all fails the same way as one whose set
			// lacks the file's organisation.
			if (CollectionUtils.isEmpty(bizItemOrgIdSet) || !bizItemOrgIdSet.contains(orgId)) {
				failMap.put("status", "0");
				failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1034.getCode());
				failMap.put("calpayrollid", null);
				failMap.put("salaryfileid", null);
				resultList.add(failMap);
				return false;
			}
		}

		paramMap.put("salaryfileid", salaryFileId);
		return true;
	}

	/**
	 * 更新失效日期
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> updateBlsed(Map<String, Object> params) {
		// Only recurring data can have its end date moved. Items whose business item is
		// non-recurring, or is not found (Boolean.TRUE.equals is false for null), get 1099 without
		// any query. recurParamMap is keyed by code, so a repeated code keeps its last map but
		// appears twice in recurList.
		log.info("updateBlsed params is :" + JSON.toJSON(params));
		List<Map<String, Object>> updateBlsedList = (List<Map<String, Object>>) params.get("data");
		String opsystem = MapUtils.getString(params, "opsystem");
		Set<Long> bizItemSet = new HashSet<>(16);

		for (Map<String, Object> bizdata : updateBlsedList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		log.info("bizItem isrecur Map:" + JSON.toJSON(bizItemMap));

		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		Map<String, Map<String, Object>> recurParamMap = new HashMap<>(16);
		for (Map<String, Object> dataMap : updateBlsedList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String bizDataCode = MapUtils.getString(dataMap, "bizdatacode");
			if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
				recurList.add(bizDataCode);
				recurParamMap.put(bizDataCode, dataMap);
			} else {
				nonRecurList.add(bizDataCode);
			}
		}

		log.info("recurList size  is :" + recurList.size());
		log.info("nonRecurList size is :" + nonRecurList.size());

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			updateBizDataBsled(helper, recurList, recurParamMap, resultList, opsystem);
		}

		if (nonRecurList.size() > 0) {
			for (String bizDataCode : nonRecurList) {
				Map<String, Object> resltMap = new HashMap<>(3);
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1099.getCode());
				resltMap.put("bizdatacode", bizDataCode);
				resultList.add(resltMap);
			}
		}

		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", true);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("updateBlsed result is :" + JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * Loads stored rows by code and opsystem, then checks each requested code in turn. An unknown
	 * code gets 1020, a new end date before the stored start gets 1060, and an overlap with
	 * another row of the same file and item gets 1075. Passing rows get the new bsled and opsystem
	 * and are written in one update, whose outcome is reported for every row in that batch.
	 */
	private void updateBizDataBsled(SWCDataServiceHelper helper, List<String> bizDataList,
			Map<String, Map<String, Object>> paramMap, List<Map<String, Object>> resultList, String opsystem) {
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, false);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);

		Set<Long> salaryFileIdSet = new HashSet<>(16);
		Set<Long> bizItemIdSet = new HashSet<>(16);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			// When several stored rows share an identifynumber, only the last one queried is kept
			// and checked.
			identifynumBizdataMap.put(identifynum, bizData);
			bizDataIdList.add(bizData.getLong("id"));
			Long salaryFileId = bizData.getLong("salaryfile.id");
			Long bizItemId = bizData.getLong("bizitem.id");
			salaryFileIdSet.add(salaryFileId);
			bizItemIdSet.add(bizItemId);
		}

		log.info("bizDataIdList  is :" + JSON.toJSONString(bizDataIdList));
		log.info("identifynumBizdataMap keyset is :" + JSON.toJSONString(identifynumBizdataMap.keySet()));
		BizDataHelper bizDataHelper = new BizDataHelper();
		// Stored rows grouped by salary file and business item, used below to test whether the new
		// period collides with sibling rows.
		Table<Long, Long, Set<DynamicObject>> failMap = bizDataHelper.checkBizDateUpdateBsledFailTable(helper,
				salaryFileIdSet, bizItemIdSet);

		List<DynamicObject> updateDysList = new ArrayList<>(10);
		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(3);
			log.info("bizDataCode is :" + bizDataCode);
			resltMap.put("bizdatacode", bizDataCode);
			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
				resultList.add(resltMap);
				continue;
			}
			DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);

			// 判断bsed>bsled
			Date bsed = bizDataObj.getDate("bsed");
			if (bsed != null) {
				try {
					bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
				} catch (ParseException e) {
					log.info("updateBizDataBsled bsed formatDateToDate error!");
				}
			}
			Map<String, Object> param = paramMap.get(bizDataCode);
			Date bsled = (Date) param.get("bsled");
			if (bsled != null) {
				try {
					bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
				} catch (ParseException e) {
					log.info("updateBizDataBsled bsled formatDateToDate error!");
				}
			}
			// Only a strictly later start fails: a start on the 10th with a new end on the 5th
			// gives 1060, while equal days pass. A null requested end skips this check and is
			// stored as null.
			if (bsled != null && bsed != null) {
				if (bsed.compareTo(bsled) > 0) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
					resultList.add(resltMap);
					continue;
				}
			}

			// 校验与同档案同业务项目的其他数据是否重叠
			Long salaryFileId = bizDataObj.getLong("salaryfile.id");
			Long bizItemId = bizDataObj.getLong("bizitem.id");
			long updateId = bizDataObj.getLong("id");

			Set<DynamicObject> bizDataIdSet = failMap.get(salaryFileId, bizItemId);
			// A false return from checkUpdateBsledIsOverlap fails the code with 1075; the row's
			// own id is passed so it is not compared with itself.
			if (!bizDataHelper.checkUpdateBsledIsOverlap(updateId, bsled, bsed, bizDataIdSet)) {
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1075.getCode());
				resultList.add(resltMap);
				continue;
			}

			bizDataObj.set("bsled", bsled);
			bizDataObj.set("opsystem", opsystem);
			updateDysList.add(bizDataObj);
		}

		if (updateDysList.size() > 0) {
			String statusFlag = "";
			String code = null;
			try {
				helper.update(updateDysList.toArray(new DynamicObject[updateDysList.size()]));
				statusFlag = "1";
			} catch (Exception e) {
				statusFlag = "0";
				code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
			} finally {
				// Runs after success or failure: each row in the update batch gets status "1" with
				// a null code, or "0" with 2020.
				for (DynamicObject updateBizData : updateDysList) {
					Map<String, Object> resltMap = new HashMap<>(3);
					resltMap.put("bizdatacode", updateBizData.getString("identifynumber"));
					resltMap.put("status", statusFlag);
					resltMap.put("errorcode", code);
					resultList.add(resltMap);
				}
			}
		}
	}

	/**
	 * 删除业务数据
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> delBizData(Map<String, Object> param) {
		// An empty data list returns success false with a null result. If no listed business item
		// exists, the reply is success true with a single map, not a list, carrying 1022.
		// Otherwise codes are split by cycle flag, and codes whose item is unknown are skipped
		// with no result. Recurring codes are processed first; then the helper switches to the
		// non-recurring entity.
		log.info("delBizData params is :" + JSON.toJSON(param));
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) param.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);

		Map<String, Object> responseMap = new HashMap<>(3);
		if (CollectionUtils.isEmpty(dataMapList)) {
			responseMap.put("success", false);
			responseMap.put("message", "data is empty");
			responseMap.put("result", null);
			return responseMap;
		}

		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);

		if (bizItemMap.isEmpty() || bizItemMap.size() == 0) {
			responseMap.put("success", true);
			responseMap.put("message", "ok");
			Map<String, Object> resltMap = new HashMap<>(2);
			resltMap.put("status", "0");
			resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
			responseMap.put("result", resltMap);
			return responseMap;
		}

		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			// A code whose business item was not found is neither abandoned nor deleted and gets
			// no result entry.
			if (bizItemMap.get(bizItem) == null) {
				continue;
			}
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}

		// 需要校验对象的实例数据
		Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(dataMapList.size());
		// Records which business items each code was sent with; for example, code A sent with
		// items 3 and 4 maps to {3, 4}, and stored rows of A under any other item are rejected
		// later.
		for (Map<String, Object> dataMap : dataMapList) {
			String bizDataCode = (String) dataMap.get("bizdatacode");
			Long bizItemId = (Long) dataMap.get("bizitemid");
			Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
			if (bizItemIdSet == null) {
				bizItemIdSet = new HashSet<>(16);
			}
			bizItemIdSet.add(bizItemId);
			cacheBizDataCodeAndBizItem.put(bizDataCode, bizItemIdSet);
		}

		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		String operate = MapUtils.getString(param, "operate");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		String opsystem = MapUtils.getString(param, "opsystem");
		if (recurList.size() > 0) {
			boolean isRecur = true;
			abandonOrDelBizData(helper, operate, recurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem);
		}

		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			boolean isRecur = false;
			abandonOrDelBizData(helper, operate, nonRecurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem);
		}

		responseMap.put("success", true);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("delBizData result is :" + JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * 查询算薪使用情况
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> queryUsageCount(Map<String, Object> params) {
		// Items whose business item is recurring are queried in the recurring entity; all others,
		// including unknown items, go to the non-recurring one. The result holds one usagecount
		// per code, or -1 when the code is not stored under the given opsystem.
		log.info("queryUsageCount params is :" + JSON.toJSON(params));
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);

		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);

		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}

		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			queryBizDataUsageCountAll(helper, recurList, resultList, opsystem);
		}

		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsageCountAll(helper, nonRecurList, resultList, opsystem);
		}

		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", true);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsageCount result is :" + JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * 查询算薪期间
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
		// Uses the same recurring/non-recurring split as queryUsageCount, but reports the payroll
		// period each stored row was used in.
		log.info("queryUsagePeriod params is :" + JSON.toJSON(params));
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);

		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);

		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (Boolean.TRUE.equals(bizItemMap.get(bizItem))) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}

		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			queryBizDataUsagePeriod(helper, recurList, resultList, opsystem);
		}

		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsagePeriod(helper, nonRecurList, resultList, opsystem);
		}

		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", true);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsagePeriod result is :" + JSON.toJSON(responseMap));
		return responseMap;
	}

	/**
	 * Returns one of three result shapes. With no stored rows, every code gets usageperiod -1.
	 * With stored rows but no period link, every code gets null period fields, including codes
	 * that were not found. With links, each code gets -1 if missing, or the linked period's id,
	 * name and end date, or only its code when unlinked.
	 */
	private void queryBizDataUsagePeriod(SWCDataServiceHelper helper, List<String> bizDataList,
			List<Map<String, Object>> resultList, String opsystem) {
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, false);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifyNum = bizData.getString("identifynumber");
			identifynumBizdataMap.put(identifyNum, bizData);
			bizDataIdList.add(bizData.getLong("id"));
		}

		if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0) {
			BizDataHelper bizDataHelper = new BizDataHelper();
			// Keyed by business-data id; each value exposes calperiod.id, calperiod.name and
			// calperiod.enddate.
			Map<Long, DynamicObject> calTaskBizDataRelMap = bizDataHelper.getCalPeriodAndBizDataRel(bizDataIdList);
			if (calTaskBizDataRelMap != null && calTaskBizDataRelMap.size() > 0) {
				for (String bizDataCode : bizDataList) {
					Map<String, Object> resltMap = new HashMap<>(4);
					resltMap.put("bizdatacode", bizDataCode);

					if (!identifynumBizdataMap.containsKey(bizDataCode)) {
						// 不存在
						resltMap.put("usageperiod", -1);
						resltMap.put("periodname", null);
						resltMap.put("enddate", null);
						resultList.add(resltMap);
						continue;
					}

					DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
					Long bizDataId = bizDataObj.getLong("id");
					DynamicObject calPeriod = calTaskBizDataRelMap.get(bizDataId);
					if (!SWCObjectUtils.isEmpty(calPeriod)) {
						resltMap.put("usageperiod", calPeriod.getLong("calperiod.id"));
						resltMap.put("periodname", calPeriod.getString("calperiod.name"));
						resltMap.put("enddate", calPeriod.getDate("calperiod.enddate"));
					}
					resultList.add(resltMap);
				}
				return;
			}

			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(4);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usageperiod", null);
				resltMap.put("periodname", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
			}
			return;
		}

		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(4);
			resltMap.put("bizdatacode", bizDataCode);
			resltMap.put("usageperiod", -1);
			resltMap.put("periodname", null);
			resltMap.put("enddate", null);
			resultList.add(resltMap);
		}
	}

	/**
	 * Splits large code lists so each query's IN list stays below the orm.opt.in.threshold system
	 * property, 2000 by default. Lists at or above the threshold are cut into chunks of threshold
	 * minus one. For example, 4500 codes with the default become chunks of 1999, 1999 and 502. A
	 * non-numeric property value makes parseInt throw.
	 */
	private void queryBizDataUsageCountAll(SWCDataServiceHelper helper, List<String> bizDataList,
			List<Map<String, Object>> resultList, String opsystem) {
		Integer threshold = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
		if (bizDataList.size() >= threshold) {
			List<List<String>> partitionList = Lists.partition(bizDataList, threshold - 1);
			for (List<String> subList : partitionList) {
				queryBizDataUsageCount(helper, subList, resultList, opsystem);
			}
		} else {
			queryBizDataUsageCount(helper, bizDataList, resultList, opsystem);
		}
	}

	/**
	 * Sums usagecount over all stored rows sharing a code under this opsystem, since one code can
	 * exist under several rows. A code repeated in the request is answered once, and a code with
	 * no rows gets -1.
	 */
	private void queryBizDataUsageCount(SWCDataServiceHelper helper, List<String> bizDataList,
			List<Map<String, Object>> resultList, String opsystem) {
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, false);
		Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			List<DynamicObject> subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
			subList.add(bizData);
			identifynumBizdataMap.put(identifynum, subList);
		}

		if (identifynumBizdataMap != null && identifynumBizdataMap.size() > 0) {
			Set<String> processedBizData = new HashSet<>(bizDataList.size());
			for (String bizDataCode : bizDataList) {
				if (processedBizData.contains(bizDataCode)) {
					continue;
				}
				processedBizData.add(bizDataCode);

				Map<String, Object> resltMap = new HashMap<>(3);
				resltMap.put("bizdatacode", bizDataCode);

				if (!identifynumBizdataMap.containsKey(bizDataCode)) {
					// 不存在
					resltMap.put("usagecount", -1);
					resultList.add(resltMap);
					continue;
				}

				List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
				int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
				resltMap.put("usagecount", usageCount);
				resultList.add(resltMap);
			}
			return;
		}

		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(2);
			resltMap.put("bizdatacode", bizDataCode);
			resltMap.put("usagecount", -1);
			resultList.add(resltMap);
		}
	}

	/**
	 * Applies operate E, LD or LDE to the stored rows for each code. Stored rows whose business
	 * item was not sent with that code get a 1022 map without a bizdatacode and are left out. Per
	 * code: no remaining rows gives 1020; E needs every row in audit status C (else 1041) and then
	 * sets F; LD needs zero total usage (else 1050) and status C (else 1041); LDE abandons used
	 * codes and deletes unused ones, tagging each result with the path taken. Passing codes are
	 * handed to the recurring or non-recurring executor.
	 */
	private void abandonOrDelBizData(SWCDataServiceHelper helper, String operate, List<String> bizDataList,
			List<Map<String, Object>> resultList, String opsystem, boolean isRecur,
			Map<String, Set<Long>> cacheBizDataCodeAndBizItem) {
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur);
		List<DynamicObject> filterBizDataList = new ArrayList<>(bizDataColl.length);
		for (DynamicObject bizDataObj : bizDataColl) {
			String identifyNumber = bizDataObj.getString("identifynumber");
			long bizItemId = bizDataObj.getLong("bizitem.id");
			Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(identifyNumber);
			if (cacheBizItemIdSet == null || !cacheBizItemIdSet.contains(bizItemId)) {
				Map<String, Object> resltMap = new HashMap<>(2);
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
				resultList.add(resltMap);
			} else {
				filterBizDataList.add(bizDataObj);
			}
		}

		// 获取业务数据对应的过程数据信息
		DynamicObject[] bizDataRecordColl = getBizDataRecordColl(bizDataList, opsystem);
		Map<String, DynamicObject> identifynumBizDataRecordMap = new HashMap<>(16);
		if (null != bizDataRecordColl && bizDataRecordColl.length > 0) {
			identifynumBizDataRecordMap = Arrays.stream(bizDataRecordColl)
					.collect(Collectors.toMap(dy -> dy.getString("identifynumber"), dy -> dy, (k1, k2) -> k1));
		}

		Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(filterBizDataList.size());
		List<DynamicObject> subList = null;
		for (DynamicObject bizData : filterBizDataList) {
			String identifynum = bizData.getString("identifynumber");
			subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
			subList.add(bizData);
			identifynumBizdataMap.put(identifynum, subList);
		}
		Set<String> processedBizData = new HashSet<>(bizDataList.size());
		List<DynamicObject> opBizDataRecordList = new ArrayList<>(identifynumBizDataRecordMap.size());
		List<DynamicObject> opBizDataList = new ArrayList<>(bizDataList.size());
		List<DynamicObject> delBizDataList = new ArrayList<>(bizDataList.size());
		List<DynamicObject> delBizDataRecordList = new ArrayList<>(bizDataList.size());
		List<DynamicObject> abandonBizDataList = new ArrayList<>(bizDataList.size());
		List<DynamicObject> abandonBizDataRecordList = new ArrayList<>(bizDataList.size());
		for (String bizDataCode : bizDataList) {
			if (processedBizData.contains(bizDataCode)) {
				continue;
			}
			processedBizData.add(bizDataCode);
			Map<String, Object> resltMap = new HashMap<>(3);
			resltMap.put("bizdatacode", bizDataCode);

			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				// 不存在
				resltMap.put("status", "0");
				resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
				resultList.add(resltMap);
				continue;
			}

			// 是否已算薪
			List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
			// Total usage over all rows of the code decides the LD rejection and the LDE branch.
			int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
			DynamicObject bizDataRecord = identifynumBizDataRecordMap.get(bizDataCode);
			if (SWCStringUtils.equals(operate, "E")) { // 废除
				if (!isAllAuditPassStatus(bizDataObjs)) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
					resultList.add(resltMap);
					continue;
				}

				for (DynamicObject bizDataObj : bizDataObjs) {
					bizDataObj.set("auditstatus", "F");
					bizDataObj.set("opsystem", opsystem);
					bizDataObj.set("opreason", bizDataObj.getString("opreason"));
				}
				if (Objects.nonNull(bizDataRecord)) {
					bizDataRecord.set("auditstatus", "F");
					bizDataRecord.set("opsystem", opsystem);
					bizDataRecord.set("opreason", bizDataRecord.getString("opreason"));
				}
			} else if (SWCStringUtils.equals(operate, "LD")) { // 逻辑删除
				if (usageCount > 0) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
					resultList.add(resltMap);
					continue;
				}

				if (!isAllAuditPassStatus(bizDataObjs)) {
					resltMap.put("status", "0");
					resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
					resultList.add(resltMap);
					continue;
				}
			} else if (SWCStringUtils.equals(operate, "LDE")) { // 逻辑删除按未算薪废除已算薪处理
				// Used data under LDE takes the abandon path, so its failures and results carry
				// operate "E".
				if (usageCount > 0) {
					if (!isAllAuditPassStatus(bizDataObjs)) {
						resltMap.put("status", "0");
						resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
						resltMap.put("operate", "E");
						resultList.add(resltMap);
						continue;
					}
					for (DynamicObject bizDataObj : bizDataObjs) {
						bizDataObj.set("auditstatus", "F");
						bizDataObj.set("opsystem", opsystem);
						bizDataObj.set("opreason", bizDataObj.getString("opreason"));
					}
					if (Objects.nonNull(bizDataRecord)) {
						bizDataRecord.set("auditstatus", "F");
						bizDataRecord.set("opsystem", opsystem);
						bizDataRecord.set("opreason", bizDataRecord.getString("opreason"));
					}
					abandonBizDataList.addAll(bizDataObjs);
					if (Objects.nonNull(bizDataRecord)) {
						abandonBizDataRecordList.add(bizDataRecord);
					}
				} else {
					if (!isAllAuditPassStatus(bizDataObjs)) {
						resltMap.put("status", "0");
						resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1041.getCode());
						resltMap.put("operate", "LD");
						resultList.add(resltMap);
						continue;
					}
					delBizDataList.addAll(bizDataObjs);
					if (Objects.nonNull(bizDataRecord)) {
						delBizDataRecordList.add(bizDataRecord);
					}
				}
			}
			// Every code that reaches this point is acted on, together with its process record if
			// one was found.
			opBizDataList.addAll(bizDataObjs);
			if (Objects.nonNull(bizDataRecord)) {
				opBizDataRecordList.add(bizDataRecord);
			}
		}

		if (isRecur) {
			recurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList,
					delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
		} else {
			nonRecurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList,
					delBizDataRecordList, abandonBizDataList, abandonBizDataRecordList, resultList);
		}
	}

	/**
	 * Executes the recurring changes in one new transaction. Rows linked to a person change are
	 * first sent to PersonChangeService.abandonPersonChange. A failed call, or a success with no
	 * details, gives 1101 to every row passed in; a failed detail gives 1101 to that row only; a
	 * succeeded detail adds the row to otherBizDataList. E updates otherBizDataList, LD deletes
	 * it, and LDE deletes or updates its own lists minus codes already in resultList. Any
	 * exception marks the transaction for rollback and reports 2020.
	 */
	private void recurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate,
			SWCDataServiceHelper helper, List<DynamicObject> opBizDataRecordList, List<DynamicObject> delBizDataList,
			List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
			List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
		// 执行更新
		String statusFlag = "";
		String code = null;
		List<DynamicObject> filterDelBizDataList = new ArrayList<>(10);
		List<DynamicObject> filterAbandonBizDataList = new ArrayList<>(10);
		Set<String> filterBizDataSet = new HashSet<>(16);
		SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
		// Opened before any write and closed in finally; markRollback in the catch undoes every
		// update and delete made here.
		TXHandle txHandle = TX.requiresNew();
		try {
			log.info("abandonOrDelBizData opBizDataList size is:{}", opBizDataList.size());
			if (opBizDataList.size() > 0) {
				// 校验逻辑删除对象的数据实例
				Map<Long, DynamicObject> cacheBizDataInfoMap = new HashMap<>(opBizDataList.size());
				for (DynamicObject bizDataObj : opBizDataList) {
					cacheBizDataInfoMap.put(bizDataObj.getLong("id"), bizDataObj);
				}
				Map<Long, String> cacheBizDataMap = new HashMap<>(16);
				List<DynamicObject> otherBizDataList = new ArrayList<>(10);
				// Fills cacheBizDataMap with every row's code and otherBizDataList with rows that
				// have no person-change link.
				List<Map<String, Object>> personChangeList = getPersonChangeInfo(opBizDataList, cacheBizDataMap,
						otherBizDataList);
				if (personChangeList.size() > 0) {
					PersonChangeService personChangeService = new PersonChangeService();
					Map<String, Object> abandonResultMap = personChangeService.abandonPersonChange("2", personChangeList);
					Boolean successFlag = (Boolean) abandonResultMap.get("success");
					if (successFlag != null && !successFlag) {
						for (Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
							Map<String, Object> resltMap = new HashMap<>(5);
							resltMap.put("status", "0");
							resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
							resltMap.put("bizdatacode", entry.getValue());
							resultList.add(resltMap);
						}
					} else if (successFlag != null && successFlag) {
						List<Map<String, Object>> detailResultList = (List<Map<String, Object>>) abandonResultMap.get("result");
						if (detailResultList != null && detailResultList.size() != 0) {
							for (Map<String, Object> detailResultMap : detailResultList) {
								Boolean detailSuccessFlag = (Boolean) detailResultMap.get("success");
								if (detailSuccessFlag != null && !detailSuccessFlag) {
									Long bizDataId = (Long) detailResultMap.get("bizDataId");
									Map<String, Object> resltMap = new HashMap<>(5);
									resltMap.put("status", "0");
									resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
									resltMap.put("bizdatacode", cacheBizDataMap.get(bizDataId));
									resultList.add(resltMap);
								} else if (detailSuccessFlag != null && detailSuccessFlag) {
									Long bizDataId = (Long) detailResultMap.get("bizDataId");
									if (cacheBizDataInfoMap.get(bizDataId) != null) {
										otherBizDataList.add(cacheBizDataInfoMap.get(bizDataId));
									}
								}
							}
						} else {
							for (Entry<Long, String> entry : cacheBizDataMap.entrySet()) {
								Map<String, Object> resltMap = new HashMap<>(5);
								resltMap.put("status", "0");
								resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1101.getCode());
								resltMap.put("bizdatacode", entry.getValue());
								resultList.add(resltMap);
							}
						}

					}
				}
				// Every code already reported, by earlier checks or by the person-change step, is
				// excluded from the write lists and from the success results below; a 1022 map
				// adds null here.
				for (Map<String, Object> resultMap : resultList) {
					filterBizDataSet.add((String) resultMap.get("bizdatacode"));
				}

				if (SWCStringUtils.equals(operate, "E")) {
					if (otherBizDataList.size() > 0) {
						helper.update(otherBizDataList.toArray(new DynamicObject[otherBizDataList.size()]));
					}
					if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
						recordHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
					}
				} else if (SWCStringUtils.equals(operate, "LD")) {
					// 逻辑删除
					log.info("abandonOrDelBizData operate is LD");
					// Only rows without a person-change link, or whose abandonment succeeded, are
					// deleted; process records of all acted codes are deleted.
					Object[] dataPks = otherBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
					log.info("abandonOrDelBizData prepare delete dataPks");
					helper.delete(dataPks);
					log.info("abandonOrDelBizData  opBizDataRecordList size is:{}", opBizDataRecordList.size());
					if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
						Object[] recordPks = opBizDataRecordList.stream().map(record -> record.getLong("id"))
								.toArray();
						log.info("abandonOrDelBizData prepare delete recordPks");
						recordHelper.delete(recordPks);
					}
				} else if (SWCStringUtils.equals(operate, "LDE")) { // 逻辑删除按未算薪废除已算薪处理
					// 逻辑删除
					if (delBizDataList.size() > 0) {
						for (DynamicObject delBizDataObj : delBizDataList) {
							String identifyNum = delBizDataObj.getString("identifynumber");
							if (!filterBizDataSet.contains(identifyNum)) {
								filterDelBizDataList.add(delBizDataObj);
							}
						}
						if (filterDelBizDataList.size() > 0) {
							log.info("delBizData operate is LDE");
							Object[] dataPks = filterDelBizDataList.stream().map(bizData -> bizData.getLong("id"))
									.toArray();
							log.info("delBizData prepare delete dataPks LDE");
							helper.delete(dataPks);
						}
					}
					if (delBizDataRecordList.size() > 0) {
						Object[] recordPks = delBizDataRecordList.stream().map(record -> record.getLong("id"))
								.toArray();
						log.info("delBizData prepare delete recordPks LDE");
						recordHelper.delete(recordPks);
					}

					// 废除
					if (abandonBizDataList.size() > 0) {
						for (DynamicObject abandonBizDataObj : abandonBizDataList) {
							String identifyNum = abandonBizDataObj.getString("identifynumber");
							if (!filterBizDataSet.contains(identifyNum)) {
								filterAbandonBizDataList.add(abandonBizDataObj);
							}
						}
						if (filterAbandonBizDataList.size() > 0) {
							helper.update(
									filterAbandonBizDataList.toArray(new DynamicObject[filterAbandonBizDataList.size()]));
						}
					}
					if (abandonBizDataRecordList.size() > 0) {
						recordHelper
								.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
					}
				}
			}
			statusFlag = "1";
			code = null;
		} catch (Exception e) {
			statusFlag = "0";
			code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
			log.error("abandonOrDelBizData() error {}:" + e);
			txHandle.markRollback();
		} finally {
			// E and LD report one result per acted row not already reported, so a code held by
			// several rows gets several entries.
			if (SWCStringUtils.equals(operate, "E") || SWCStringUtils.equals(operate, "LD")) {
				for (DynamicObject opBizData : opBizDataList) {
					String bizdatacode = opBizData.getString("identifynumber");
					if (!filterBizDataSet.contains(bizdatacode)) {
						Map<String, Object> resltMap = new HashMap<>(3);
						resltMap.put("bizdatacode", bizdatacode);
						resltMap.put("status", statusFlag);
						resltMap.put("errorcode", code);
						resultList.add(resltMap);
					}
				}
			} else if (SWCStringUtils.equals(operate, "LDE")) {
				if (filterDelBizDataList.size() > 0) {
					for (DynamicObject delBizData : filterDelBizDataList) {
						Map<String, Object> resltMap = new HashMap<>(4);
						resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
						resltMap.put("status", statusFlag);
						resltMap.put("errorcode", code);
						resltMap.put("operate", "LD");
						resultList.add(resltMap);
					}
				}
				if (filterAbandonBizDataList.size() > 0) {
					for (DynamicObject abandonBizData : filterAbandonBizDataList) {
						Map<String, Object> resltMap = new HashMap<>(4);
						resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
						resltMap.put("status", statusFlag);
						resltMap.put("errorcode", code);
						resltMap.put("operate", "E");
						resultList.add(resltMap);
					}
				}
			}
			txHandle.close();
		}
	}

	/**
	 * Caches every row's id-to-code pair. A row with a nonzero salaryadjustrsn or action id
	 * becomes an abandonment request of {bizDataId, cycle 1}; a row where both are 0 goes straight
	 * to otherBizDataList.
	 */
	private List<Map<String, Object>> getPersonChangeInfo(List<DynamicObject> opBizDataList,
			Map<Long, String> cacheBizDataMap, List<DynamicObject> otherBizDataList) {
		List<Map<String, Object>> personChangeList = new ArrayList<>(opBizDataList.size());
		for (DynamicObject bizDataObj : opBizDataList) {
			long bizDataId = bizDataObj.getLong("id");
			String identifyNum = bizDataObj.getString("identifynumber");
			cacheBizDataMap.put(bizDataId, identifyNum);
			long salaryadjustrsn = bizDataObj.getLong("salaryadjustrsn.id");
			long action = bizDataObj.getLong("action.id");
			if (salaryadjustrsn != 0 || action != 0) {
				Map<String, Object> personChangeMap = new HashMap<>(3);
				personChangeMap.put("bizDataId", bizDataId);
				personChangeMap.put("cycle", 1);
				personChangeList.add(personChangeMap);
			} else {
				otherBizDataList.add(bizDataObj);
			}
		}
		return personChangeList;
	}

	/**
	 * Executes the same operations as the recurring path in one new transaction, without the
	 * person-change step or any filtering: E updates all acted rows and records, LD deletes them,
	 * and LDE deletes its delete lists and updates its abandon lists. An exception rolls
	 * everything back and reports 2020 for every reported row.
	 */
	private void nonRecurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate,
			SWCDataServiceHelper helper, List<DynamicObject> opBizDataRecordList, List<DynamicObject> delBizDataList,
			List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
			List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
		// 执行更新
		String statusFlag = "";
		String code = null;
		TXHandle txHandle = TX.requiresNew();
		try {
			log.info("abandonOrDelBizData opBizDataList size is:{}", opBizDataList.size());
			if (opBizDataList.size() > 0) {
				SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
				if (SWCStringUtils.equals(operate, "E")) {
					helper.update(opBizDataList.toArray(new DynamicObject[opBizDataList.size()]));
					if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
						recordHelper.update(opBizDataRecordList.toArray(new DynamicObject[opBizDataRecordList.size()]));
					}
				} else if (SWCStringUtils.equals(operate, "LD")) {
					// 逻辑删除
					log.info("abandonOrDelBizData operate is LD");
					Object[] dataPks = opBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
					log.info("abandonOrDelBizData prepare delete dataPks");
					helper.delete(dataPks);
					log.info("abandonOrDelBizData  opBizDataRecordList size is:{}", opBizDataRecordList.size());
					if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
						Object[] recordPks = opBizDataRecordList.stream().map(record -> record.getLong("id"))
								.toArray();
						log.info("abandonOrDelBizData prepare delete recordPks");
						recordHelper.delete(recordPks);
					}
				} else if (SWCStringUtils.equals(operate, "LDE")) { // 逻辑删除按未算薪废除已算薪处理
					// 逻辑删除
					if (delBizDataList.size() > 0) {
						log.info("delBizData operate is LDE");
						Object[] dataPks = delBizDataList.stream().map(bizData -> bizData.getLong("id")).toArray();
						log.info("delBizData prepare delete dataPks LDE");
						helper.delete(dataPks);
					}
					if (delBizDataRecordList.size() > 0) {
						Object[] recordPks = delBizDataRecordList.stream().map(record -> record.getLong("id"))
								.toArray();
						log.info("delBizData prepare delete recordPks LDE");
						recordHelper.delete(recordPks);
					}

					// 废除
					if (abandonBizDataList.size() > 0) {
						helper.update(abandonBizDataList.toArray(new DynamicObject[abandonBizDataList.size()]));
					}
					if (abandonBizDataRecordList.size() > 0) {
						recordHelper
								.update(abandonBizDataRecordList.toArray(new DynamicObject[abandonBizDataRecordList.size()]));
					}
				}
			}
			statusFlag = "1";
			code = null;
		} catch (Exception e) {
			statusFlag = "0";
			code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
			log.error("abandonOrDelBizData() error {}:" + e);
			txHandle.markRollback();
		} finally {
			// Non-LDE operates report one result per acted row; LDE reports the delete and abandon
			// rows separately, tagged LD and E.
			if (!SWCStringUtils.equals(operate, "LDE")) {
				for (DynamicObject opBizData : opBizDataList) {
					Map<String, Object> resltMap = new HashMap<>(3);
					resltMap.put("bizdatacode", opBizData.getString("identifynumber"));
					resltMap.put("status", statusFlag);
					resltMap.put("errorcode", code);
					resultList.add(resltMap);
				}
			} else {
				if (delBizDataList.size() > 0) {
					for (DynamicObject delBizData : delBizDataList) {
						Map<String, Object> resltMap = new HashMap<>(4);
						resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
						resltMap.put("status", statusFlag);
						resltMap.put("errorcode", code);
						resltMap.put("operate", "LD");
						resultList.add(resltMap);
					}
				}
				if (abandonBizDataList.size() > 0) {
					for (DynamicObject abandonBizData : abandonBizDataList) {
						Map<String, Object> resltMap = new HashMap<>(4);
						resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
						resltMap.put("status", statusFlag);
						resltMap.put("errorcode", code);
						resltMap.put("operate", "E");
						resultList.add(resltMap);
					}
				}
			}
			txHandle.close();
		}
	}

	/**
	 * 判断审核状态是否为C
	 * 
	 * @param bizDataObjs
	 * @return
	 */
	private boolean isAllAuditPassStatus(List<DynamicObject> bizDataObjs) {
		// An empty list returns true; a single row in any status other than C makes the whole code
		// fail.
		for (DynamicObject bizDataObj : bizDataObjs) {
			String status = bizDataObj.getString("auditstatus");
			if (!SWCStringUtils.equals(status, "C")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验必录项
	 * 
	 * @param bizDataMap
	 * @return
	 */
	private Boolean checkBizDataMustInput(String operate, Map<String, Object> bizDataMap, boolean bySalaryFile) {
		// Checks every required field instead of stopping at the first gap, so the log line names
		// all missing labels; the localized labels are used only for that log. Operate "1"
		// additionally requires datasources and srcsystem.
		Boolean flag = Boolean.TRUE;
		StringBuilder stringBuilder = new StringBuilder();
		if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "bizdatacode"))) {
			flag = Boolean.FALSE;
			stringBuilder.append(ResManager.loadKDString("【前端业务数据唯一识别码】", "BizDataServiceHelper_0",
					"swc-hsas-business", new Object[0]));
		}
		if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "batchcode"))) {
			flag = Boolean.FALSE;
			stringBuilder.append(ResManager.loadKDString("【批次号】", "BizDataServiceHelper_1", "swc-hsas-business",
					new Object[0]));
		}
		if (bySalaryFile) {
			// salaryfileid
			if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "salaryfileid"))) {
				flag = Boolean.FALSE;
				stringBuilder.append(ResManager.loadKDString("【薪资档案】", "BizDataServiceHelper_10", "swc-hsas-business",
						new Object[0]));
			}
		} else {
			if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "depempid"))) {
				flag = Boolean.FALSE;
				stringBuilder.append(ResManager.loadKDString("【组织人】", "BizDataServiceHelper_3", "swc-hsas-business",
						new Object[0]));
			}
			if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "employeeid"))) {
				flag = Boolean.FALSE;
				stringBuilder.append(ResManager.loadKDString("【企业人】", "BizDataServiceHelper_9", "swc-hsas-business",
						new Object[0]));
			}
		}
		if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "bizitemid"))) {
			flag = Boolean.FALSE;
			stringBuilder.append(ResManager.loadKDString("【业务项目】", "BizDataServiceHelper_6", "swc-hsas-business",
					new Object[0]));
		}
		if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "value"))) {
			flag = Boolean.FALSE;
			stringBuilder.append(ResManager.loadKDString("【值】", "BizDataServiceHelper_7", "swc-hsas-business",
					new Object[0]));
		}
		if (SWCObjectUtils.isEmpty(bizDataMap.get("bsed"))) {
			flag = Boolean.FALSE;
			stringBuilder.append(ResManager.loadKDString("【生效日期】", "BizDataServiceHelper_8", "swc-hsas-business",
					new Object[0]));
		}
		if (SWCStringUtils.equals(operate, "1")) { // 新增操作
			if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "datasources"))) {
				flag = Boolean.FALSE;
				stringBuilder.append(ResManager.loadKDString("【数据来源】", "BizDataServiceHelper_4", "swc-hsas-business",
						new Object[0]));
			}
			if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "srcsystem"))) {
				flag = Boolean.FALSE;
				stringBuilder.append(ResManager.loadKDString("【前端系统】", "BizDataServiceHelper_5", "swc-hsas-business",
						new Object[0]));
			}
		}

		// 校验字段属性
		List<Map<String, Object>> propDataList = (List<Map<String, Object>>) bizDataMap.get("propdatalist");
		if (propDataList != null && propDataList.size() > 0) {
			// Property entries are scanned only up to the first faulty one, so at most one pair of
			// property labels is logged.
			boolean isNeedBreak = false;
			for (Map<String, Object> propDataMap : propDataList) {
				if (SWCObjectUtils.isEmpty(MapUtils.getLong(propDataMap, "bizitempropid"))) {
					flag = Boolean.FALSE;
					stringBuilder.append(ResManager.loadKDString("【业务项目属性】", "BizDataServiceHelper_11",
							"swc-hsas-business", new Object[0]));
					isNeedBreak = true;
				}

				if (SWCStringUtils.isEmpty(MapUtils.getString(propDataMap, "propvalue"))) {
					flag = Boolean.FALSE;
					stringBuilder.append(ResManager.loadKDString("【业务项目属性值】", "BizDataServiceHelper_12",
							"swc-hsas-business", new Object[0]));
					isNeedBreak = true;
				}

				if (isNeedBreak) {
					break;
				}
			}
		}

		if (!flag) {
			log.info("must input verification failed, bizDataCode : "
					+ new StringBuilder(String.valueOf(MapUtils.getString(bizDataMap, "bizdatacode"))).append(stringBuilder)
							.append(" is empty!"));
		}

		return flag;
	}

	/**
	 * Builds and saves one batch of new rows. Operate "2" requires a stored row with zero usage;
	 * other operates require the code to be new (1010). Each row then needs its salary file (1032)
	 * with a first start date (1031), and recurring rows must pass the overlap check (1035).
	 * Passing rows get a reserved id and all fields; recurring rows add person-change info and
	 * property entries, non-recurring rows add organisation fields. The batch is saved in a new
	 * transaction that also updates adjusted sibling rows and queues person-change generation.
	 */
	private void getBizDataList(SWCDataServiceHelper helper, List<Map<String, Object>> bizDataMapList,
			List<Map<String, Object>> dataRsList, String operate, String opsystem, Boolean isRecur,
			Set<String> errorIdentifyNums, Map<Long, DynamicObject> bizItemPropMap) {
		List<DynamicObject> bizDataList = new ArrayList<>(bizDataMapList.size());
		long[] bizDataIds = null;
		if (isRecur) {
			// Reserves one id per input map; an id is consumed only when a row is built, so
			// rejected items leave trailing ids unused.
			bizDataIds = DB.genLongIds("hsas_recurbizdata", bizDataMapList.size());
		} else {
			bizDataIds = DB.genLongIds("hsas_nonrecurbizdata", bizDataMapList.size());
		}
		List<String> bizDataCodes = new ArrayList<>(10);
		Set<Long> salaryFileIds = new HashSet<>(bizDataMapList.size());
		Set<Long> bizItemIds = new HashSet<>(bizDataMapList.size());
		BizDataHelper bizDataHelper = new BizDataHelper();
		for (Map<String, Object> bizDataMap : bizDataMapList) {
			String identifynumber = MapUtils.getString(bizDataMap, "bizdatacode");
			bizDataCodes.add(identifynumber);
			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");
			salaryFileIds.add(salaryFileId);
			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");
			bizItemIds.add(bizItemId);
		}

		Table<Long, Long, List<DynamicObject>> recurBizData = null;
		if (isRecur) {
			recurBizData = bizDataHelper.getRecurBizData(salaryFileIds, bizItemIds);
		}

		Map<Long, DynamicObject> salaryFileDataMap = getSalaryFileData(salaryFileIds);
		// Stored rows are looked up by code and opsystem; for operate "2" the same array is
		// deleted before the replacements are saved.
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataCodes, opsystem, false);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			identifynumBizdataMap.put(identifynum, bizData);
		}

		List<DynamicObject> allUpdateBsledList = new ArrayList<>(10);
		log.info("bizDataMapList size is:" + bizDataMapList.size());

		List<Map<String, Object>> personChangeInfoList = new ArrayList<>(10);

		int bizDataIdIndex = 0;
		for (Map<String, Object> bizDataMap : bizDataMapList) {
			String identifyNum = MapUtils.getString(bizDataMap, "bizdatacode");
			// Skips codes that failed in dealBizData or earlier in this call, including in earlier
			// recurring rounds.
			if (errorIdentifyNums.contains(identifyNum)) {
				continue;
			}

			// Dates are cut to the day and written back into the map, so the row fields set from
			// the map below carry the truncated values.
			Date bsed = (Date) bizDataMap.get("bsed");
			if (bsed != null) {
				try {
					bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
					bizDataMap.put("bsed", bsed);
				} catch (ParseException e) {
					log.info("getBizDataList bsed formatDateToDate error!");
				}
			}
			Date bsled = (Date) bizDataMap.get("bsled");
			if (bsled != null) {
				try {
					bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
					bizDataMap.put("bsled", bsled);
				} catch (ParseException e) {
					log.info("getBizDataList bsled formatDateToDate error!");
				}
			}

			Long salaryFileId = MapUtils.getLong(bizDataMap, "salaryfileid");
			Long bizItemGroupId = MapUtils.getLong(bizDataMap, "bizdataaccesstplid");
			String batchcode = MapUtils.getString(bizDataMap, "batchcode");
			Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");
			Long bizDataRecordId = MapUtils.getLong(bizDataMap, "bizdatarecord");
			List<Map<String, Object>> propdatalist = (List<Map<String, Object>>) bizDataMap.get("propdatalist");

			Map<String, Object> rsMap = new HashMap<>(16);
			rsMap.put("bizdatacode", identifyNum);
			rsMap.put("salaryfileid", salaryFileId);

			// The code must already be stored under this opsystem, otherwise 1020.
			if (SWCStringUtils.equals(operate, "2")) { // 修正
				if (!identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("correct bizdata ,bizdatacode not find!");
					continue;
				}

				DynamicObject dyObj = identifynumBizdataMap.get(identifyNum);
				int usageCount = dyObj.getInt("usagecount");
				// 修正时，使用次数必须为0
				if (usageCount > 0) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					continue;
				}
			} else { // 新增
				// Any operate other than "2" is treated as an add, and an add must not reuse a
				// stored code.
				if (identifynumBizdataMap.containsKey(identifyNum)) {
					rsMap.put("status", "0");
					rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
					dataRsList.add(rsMap);
					errorIdentifyNums.add(identifyNum);
					log.info("add new bizdata ,bizdatacode already exists!");
					continue;
				}
			}

			DynamicObject salaryFileObj = salaryFileDataMap.get(salaryFileId);
			if (SWCObjectUtils.isEmpty(salaryFileObj)) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);
				continue;
			}
			// The salary file's payroll group id is returned to the caller as calpayrollid and
			// stored on the row.
			Long calpayrollid = salaryFileObj.getLong("payrollgroup.id");
			rsMap.put("calpayrollid", calpayrollid);
			log.info("calpayrollid is ：" + calpayrollid);
			Date firstBsed = salaryFileObj.getDate("firstbsed");
			log.info("get firstBsed value is:" + firstBsed);
			if (firstBsed == null) {
				rsMap.put("status", "0");
				rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1031.getCode());
				dataRsList.add(rsMap);
				errorIdentifyNums.add(identifyNum);
				continue;
			}

			List<DynamicObject> needUpdateBsledList = null;
			if (isRecur && recurBizData != null) {
				log.info("start to recurBizData!");
				List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
				if (dynamicObjects != null && dynamicObjects.size() > 0) {
					log.info("recurBizData start get errorIdentifyNumList!");
					// Any code returned as conflicting with the stored recurring rows of this file
					// and item fails the new row with 1035.
					List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled,
							dynamicObjects, identifyNum);
					log.info("recurBizData get errorIdentifyNumList size:" + errorIdentifyNumList.size());
					if (errorIdentifyNumList.size() > 0) {
						log.info("start get errorIdentifyNumList size!");
						rsMap.put("status", "0");
						rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1035.getCode());
						dataRsList.add(rsMap);
						errorIdentifyNums.add(identifyNum);
						continue;
					}
				}
				log.info("recurBizData start get needUpdateBsledList!");
				// Stored rows whose end date must change to make room for the new row are
				// collected and updated after the new rows are saved.
				needUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData, salaryFileId, bizItemId, bsed,
						bsled);
				log.info("need needUpdateBsledList value is:" + needUpdateBsledList);
				if (needUpdateBsledList != null && needUpdateBsledList.size() > 0) {
					allUpdateBsledList.addAll(needUpdateBsledList);
				}
			}

			DynamicObject bizDataObj = helper.generateEmptyDynamicObject();
			String dataValue = null;
			// Encrypted values are decoded before storing; validateDataValue already gave
			// undecodable values 1091, so those codes never reach here.
			if (null != bizDataMap.get("isencrypted") && MapUtils.getBoolean(bizDataMap, "isencrypted")) {
				log.info("get start Encrypters decode value");
				dataValue = Encrypters.decode(MapUtils.getString(bizDataMap, "value"));
				log.info("get Encrypters decode value end");
			} else {
				log.info("get start MapUtils value");
				dataValue = MapUtils.getString(bizDataMap, "value");
				log.info("get MapUtils value is:" + dataValue);
			}

			Long bizDataId = bizDataIds[bizDataIdIndex];
			bizDataObj.set("id", bizDataId);
			bizDataObj.set("identifynumber", identifyNum);
			bizDataObj.set("opsystem", opsystem);
			bizDataObj.set("batchnumber", batchcode);
			bizDataObj.set("bizdataaccesstpl", bizItemGroupId);
			bizDataObj.set("salaryfile", salaryFileId);
			bizDataObj.set("bizitem", bizItemId);
			bizDataObj.set("currency", MapUtils.getLong(bizDataMap, "currencyid"));
			bizDataObj.set("bsed", bizDataMap.get("bsed"));
			bizDataObj.set("bsled", bizDataMap.get("bsled"));
			bizDataObj.set("description", MapUtils.getString(bizDataMap, "description"));
			bizDataObj.set("datavalue", dataValue);
			bizDataObj.set("datasources", MapUtils.getString(bizDataMap, "datasources"));
			bizDataObj.set("srcsystem", MapUtils.getString(bizDataMap, "srcsystem"));
			bizDataObj.set("auditstatus", "C");
			bizDataObj.set("employee", MapUtils.getLong(bizDataMap, "employeeid"));
			bizDataObj.set("depemp", MapUtils.getLong(bizDataMap, "depempid"));
			bizDataObj.set("frequency", MapUtils.getLong(bizDataMap, "calfrequencyid"));
			bizDataObj.set("payrollgroupid", calpayrollid);
			// The unique code is derived from the bizdatacode together with the business item, so
			// one code can exist once per item.
			bizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNum, bizItemId));

			if (isRecur) {
				// Salary-adjust reason and action are stored whenever nonzero, but a person-change
				// request is queued only for operate "1".
				Map<String, Object> personChangeInfo = MapUtils.getMap(bizDataMap, "personchangeinfo");
				if (personChangeInfo != null && personChangeInfo.size() > 0) {
					Long salaryadjustrsn = MapUtils.getLong(personChangeInfo, "salaryadjustrsn");
					boolean needSave = false;
					if (salaryadjustrsn != null && salaryadjustrsn != 0) {
						bizDataObj.set("salaryadjustrsn", salaryadjustrsn);
						needSave = true;
					}
					Long action = MapUtils.getLong(personChangeInfo, "action");
					if (action != null && action != 0) {
						bizDataObj.set("action", action);
						needSave = true;
					}

					if (needSave && operate.equals("1")) {
						Map<String, Object> personChangeInfoMap = new HashMap<>(16);
						personChangeInfoMap.put("salaryFileId", salaryFileId);
						if (salaryadjustrsn != null && salaryadjustrsn != 0) {
							personChangeInfoMap.put("salaryAdjustRsnId", salaryadjustrsn);
						}
						if (action != null && action != 0) {
							personChangeInfoMap.put("actionId", action);
						}
						personChangeInfoMap.put("bizDataCode", identifyNum);
						personChangeInfoMap.put("cycle", 1);
						personChangeInfoMap.put("bizDataId", bizDataId);
						personChangeInfoMap.put("changeDate", bizDataMap.get("bsed"));
						personChangeInfoList.add(personChangeInfoMap);
					}
				}

				// 固定字段的属性值分录，属性值为：属性1:属性值;属性2:属性值;...
				StringBuilder propSb = new StringBuilder();
				DynamicObjectCollection propValEntry = helper.generateEmptyEntryCollection(bizDataObj,
						"recurbizpropentry");
				// For props named A with value 5 and B with value x, propval becomes "A：5；B：x";
				// props absent from bizItemPropMap still get an entry row but no text.
				if (propdatalist != null && propdatalist.size() > 0) {
					int size = propdatalist.size();
					for (int i = 0; i < size; i++) {
						Map<String, Object> propdatamap = propdatalist.get(i);
						Long bizitempropid = MapUtils.getLong(propdatamap, "bizitempropid");
						String propvalue = MapUtils.getString(propdatamap, "propvalue");
						DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
						propValObj.set("bizitemprop", bizitempropid);
						propValObj.set("propdatavalue", propvalue);
						propValEntry.add(propValObj);
						DynamicObject propObj = bizItemPropMap.get(bizitempropid);
						if (!SWCObjectUtils.isEmpty(propObj)) {
							propSb.append(propObj.getString("name")).append('：').append(propvalue);
							if (i != (size - 1)) {
								propSb.append('；');
							}
						}
					}
				}
				if (propValEntry.size() > 0) {
					bizDataObj.set("recurbizpropentry", propValEntry);
					bizDataObj.set("propval", propSb.toString());
				}
			} else {
				bizDataObj.set("org", salaryFileObj.getLong("org.id"));
				bizDataObj.set("payrollgroup", calpayrollid);
				bizDataObj.set("payrollregion", salaryFileObj.getLong("payrollregion.id"));
				bizDataObj.set("adminorg", salaryFileObj.getLong("adminorg.id"));
				bizDataObj.set("empgroup", salaryFileObj.getLong("empgroup.id"));
				// Without a supplied record id the row stores its own id negated, for example id
				// 900 stores -900; a supplied id is the one getBizDataRecordList later gives the
				// process record.
				if (bizDataRecordId == null) {
					bizDataObj.set("bizdatarecord", -bizDataId);
				} else {
					bizDataObj.set("bizdatarecord", bizDataRecordId);
				}
			}

			commSetExtPropValue(bizDataObj, bizDataMap);
			bizDataList.add(bizDataObj);
			// The id index advances only after a row is built, keeping reserved ids contiguous
			// over the built rows.
			bizDataIdIndex++;
		}
		log.info("add bizDataList size is :" + bizDataList.size());
		// The extension may replace the list; the replacement is what gets filtered and saved.
		AfterBizDataListEvent afterBizDataListEvent = new AfterBizDataListEvent(bizDataList, null);
		invokeAfterBizDataList(afterBizDataListEvent);
		bizDataList = afterBizDataListEvent.getBizDataList();

		String status = "";
		String code = null;
		// Computed after the loop so it includes codes rejected in this call.
		boolean errorIdNumsNotNull = CollectionUtils.isNotEmpty(errorIdentifyNums);
		if (bizDataList.size() > 0) {
			TXHandle txHandle = TX.requiresNew();
			try {
				if (errorIdNumsNotNull) {
					// Filters again after the extension hook, because the hook may have returned
					// rows for failed codes.
					bizDataList = bizDataList.stream()
							.filter((bizData) -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
							.collect(Collectors.toList());
				}
				// Old rows are deleted before the replacements are saved, and rows of codes that
				// failed stay in place.
				if (bizDataColl.length > 0 && operate.equals("2")) { // 修正
					if (errorIdNumsNotNull) {
						List<DynamicObject> bizDataCollNew = Arrays.stream(bizDataColl).filter(
								(bizData) -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
								.collect(Collectors.toList());
						bizDataColl = bizDataCollNew.toArray(new DynamicObject[bizDataCollNew.size()]);
					}
					helper.delete(bizDataColl);
				}
				helper.save(bizDataList.toArray(new DynamicObject[bizDataList.size()]));

				if (null != allUpdateBsledList && allUpdateBsledList.size() > 0) {
					helper.update(allUpdateBsledList.toArray(new DynamicObject[allUpdateBsledList.size()]));
				}
				if (personChangeInfoList.size() > 0) {
					this.totalSize = personChangeInfoList.size();

					// Rounds the page count up: 2500 entries give 2 full pages plus 1, so 3.
					int totalPage = 0;
					if (totalSize % PERSONCHANGE_BATCHSIZE == 0) {
						totalPage = totalSize / PERSONCHANGE_BATCHSIZE;
					} else {
						totalPage = totalSize / PERSONCHANGE_BATCHSIZE + 1;
					}
					this.pageNum = totalPage;

					// 异步任务使用本批次的分页数据，避免被后续批次覆盖
					int batchTotalSize = totalSize;
					int batchPageNum = totalPage;
					// The request context is copied so the pool thread runs person-change
					// generation under the caller's user and tenant context.
					RequestContext ctx = RequestContext.copyAndSet(RequestContext.get());
					ThreadPools.executeOnce("BIZDATA_PERSONCHANGE_EVENT", () -> {
						RequestContext.copyAndSet(ctx);
						PersonChangeService personChangeService = new PersonChangeService();
						for (int i = 0; i < batchPageNum; i++) {
							List<Map<String, Object>> sendList = null;
							// The last page ends at the total, so 2500 entries are sent as
							// [0,1000), [1000,2000) and [2000,2500).
							if (i == batchPageNum - 1) {
								sendList = personChangeInfoList.subList(i * PERSONCHANGE_BATCHSIZE, batchTotalSize);
							} else {
								sendList = personChangeInfoList.subList(i * PERSONCHANGE_BATCHSIZE,
										(i + 1) * PERSONCHANGE_BATCHSIZE);
							}
							personChangeService.genPersonChangeForBizData(sendList);
						}
					});
				}
				status = "1";
				log.info("excute save DB success !");
			} catch (Exception e) {
				// A database message containing "duplicate key" (checked in lower case) maps to
				// 1010, the same code as an add whose code already exists; any other failure maps
				// to 2020.
				String errorMsg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
				status = "0";
				if (errorMsg.contains("duplicate key")) {
					code = BizDataFailStatusEnum.FAILSTATUS_1010.getCode();
					log.error("Duplicate key Exception!!");
				} else {
					code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
				}
				log.error("excute save DB fail !");
				txHandle.markRollback();
			} finally {
				// Every row in the saved list gets the same status and code, because the batch is
				// saved or rolled back as a whole.
				for (DynamicObject bizDataObj : bizDataList) {
					Map<String, Object> rsMap = new HashMap<>();
					rsMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
					rsMap.put("calpayrollid", bizDataObj.getLong("payrollgroupid"));
					rsMap.put("salaryfileid", bizDataObj.getLong("salaryfile"));
					rsMap.put("status", status);
					rsMap.put("errorcode", code);
					dataRsList.add(rsMap);
				}
			}
			txHandle.close();
		}
	}

	/**
	 * Wraps the default BizDataSynExtService in an HR plugin proxy for the afterBizDataList
	 * extension point; callers read the lists back from the event afterwards, since a registered
	 * service may replace them.
	 */
	private void invokeAfterBizDataList(AfterBizDataListEvent args) {
		IBizDataSynExtService ExtService = new BizDataSynExtService();
		HRPluginProxy<IBizDataSynExtService> hrPluginProxy = HRPlugInProxyFactory.create(ExtService,
				IBizDataSynExtService.class,
				"kd.sdk.swc.hsas.business.extpoint.bizdata.IBizDataSynExtService#afterBizDataList", null);
		hrPluginProxy.callReplaceIfPresent(service -> {
			service.afterBizDataList(args);
			return null;
		});
	}

	/**
	 * For each field of the object's entity metadata, fills the field from the request map only if
	 * its current value is null, 0L or an empty string. Base-data fields are looked up under the
	 * field name plus "id"; for example, the currency field reads "currencyid". Values already set
	 * are never overwritten.
	 */
	private void commSetExtPropValue(DynamicObject bizDataObj, Map<String, Object> bizDataMap) {
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType(bizDataObj.getDataEntityType().getName());
		Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
		for (Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
			String propkey = field.getKey();
			Object bizVal = bizDataObj.get(propkey);
			boolean bizValIsNull = bizVal == null;
			if (bizVal instanceof Long && (Long) bizVal == 0) {
				bizValIsNull = true;
			}
			if (bizVal instanceof String && SWCStringUtils.isEmpty((String) bizVal)) {
				bizValIsNull = true;
			}
			if (field.getValue() instanceof BasedataProp) {
				propkey = field.getKey() + "id";
			}

			Object mapVal = bizDataMap.get(propkey);
			if (bizValIsNull && mapVal != null) {
				bizDataObj.set(field.getKey(), mapVal);
			}
		}
	}

	/**
	 * One query for all salary files by id; ids not found are absent from the map, and their items
	 * fail with 1032.
	 */
	private Map<Long, DynamicObject> getSalaryFileData(Set<Long> salaryFileIds) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter filter = new QFilter("id", "in", salaryFileIds);
		DynamicObject[] salaryFileColl = helper.query(
				"id, firstbsed, payrollgroup, org.id, payrollregion.id, adminorg.id, empgroup.id", new QFilter[] { filter });
		Map<Long, DynamicObject> salaryFileDataMap = new HashMap<>(salaryFileColl.length);
		for (DynamicObject salaryFile : salaryFileColl) {
			salaryFileDataMap.put(salaryFile.getLong("id"), salaryFile);
		}
		return salaryFileDataMap;
	}

	/**
	 * Matches rows by code and opsystem; the recurring variant also loads salaryadjustrsn and
	 * action, which the person-change step needs.
	 */
	private DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, List<String> bizDataCodes, String opsystem,
			boolean isRecur) {
		QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
		filter.and("opsystem", "=", opsystem);
		if (isRecur) {
			return helper.query(
					"id, identifynumber, usagecount, auditstatus, bsed, bsled, opsystem, salaryfile, bizitem, opreason, salaryadjustrsn, action",
					new QFilter[] { filter });
		} else {
			return helper.query(
					"id, identifynumber, usagecount, auditstatus, bsed, bsled, opsystem, salaryfile, bizitem, opreason",
					new QFilter[] { filter });
		}
	}

	private void setEarliestAndLastDate(Date earliestBsed, Date lastBsled, Map<String, Object> paramMap) {
		Date bsed = (Date) paramMap.get("bsed");
		Date bsled = (Date) paramMap.get("blsed");
		if (earliestBsed == null || bsed.before(earliestBsed)) {
			earliestBsed = bsed;
		}

		if (lastBsled == null || bsled.after(lastBsled)) {
			lastBsled = bsled;
		}
	}

	/**
	 * Maps each found business item's id to its cycle flag; ids that are not found are absent, so
	 * callers get null for them. When collectBizItemMap is given, it also receives the full item
	 * objects.
	 */
	private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet, Map<Long, DynamicObject> collectBizItemMap) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		QFilter filter = new QFilter("id", "in", bizItemSet);
		DynamicObject[] bizItemColl = helper.query("id,cycle,ctrlstrategy,bizitempropentry.bizitemprop",
				new QFilter[] { filter });
		Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
		for (DynamicObject bizItem : bizItemColl) {
			Boolean isRecurItem = bizItem.getBoolean("cycle");
			bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
			if (collectBizItemMap != null) {
				collectBizItemMap.put(bizItem.getLong("id"), bizItem);
			}
		}
		return bizItemIsRecurMap;
	}

	private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
		return getBizItemMap(bizItemSet, null);
	}

	/**
	 * 校验数据范围
	 * 
	 * @param params
	 * @return
	 */
	public Map<String, Object> validateDataValue(List<Map<String, Object>> params,
			Map<Long, DynamicObject> bizItemPropMap) {
		// Loads the referenced business items that are audited (C) and enabled, plus the
		// currencies used, then checks each item. An unknown or disabled item gets 1021, and an
		// undecodable encrypted value gets 1091. Each type id then has its own rules, and property
		// values are checked only when the main value passed. Status is an Integer, 1 or 0; the
		// outer map always reports success true.
		log.info("validateDataValue params is :" + JSON.toJSON(params));

		// 获取业务项目
		Set<Long> bizItemIdSet = new HashSet<>(16);
		Set<Long> usedCurrencySet = new HashSet<>(16);
		for (Map<String, Object> param : params) {
			Long bizItemId = MapUtils.getLong(param, "bizitemid");
			bizItemIdSet.add(bizItemId);
			Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
			usedCurrencySet.add(usedCurrencyId);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		String selectField = "id, datatype,datatype.id, datalength, minvalue, isminvalnull, maxvalue, ismaxvalnull, earliestdate, lastdate, scalelimit, currency,bizitempropentry.bizitemprop";
		QFilter filter = new QFilter("id", "in", bizItemIdSet);
		filter.and("status", "=", "C");
		filter.and("enable", "=", "1");
		DynamicObject[] bizItemColl = helper.query(selectField, new QFilter[] { filter });
		Map<Long, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.length);
		for (DynamicObject bizItemObj : bizItemColl) {
			bizItemMap.put(bizItemObj.getLong("id"), bizItemObj);
		}

		// 获取币别精度
		helper.setEntityName("bd_currency");
		String selectFields = "id,amtprecision";
		DynamicObject[] currencyColl = helper.queryOriginalArray(selectFields,
				new QFilter[] { new QFilter("id", "in", usedCurrencySet) });
		Map<Long, DynamicObject> useCurrencyMap = new HashMap<>(currencyColl.length);
		for (DynamicObject currency : currencyColl) {
			useCurrencyMap.put(currency.getLong("id"), currency);
		}

		List<Map<String, Object>> resultList = new ArrayList<>(params.size());
		Map<String, Object> resultMap = null;

		for (Map<String, Object> param : params) {
			String bizDataCode = MapUtils.getString(param, "bizdatacode");
			Long bizItemId = MapUtils.getLong(param, "bizitemid");
			resultMap = new HashMap<>(4);
			resultMap.put("bizdatacode", bizDataCode);
			resultMap.put("bizitemid", bizItemId);
			resultMap.put("status", 1);
			resultMap.put("errorcode", null);

			DynamicObject bizItemObj = bizItemMap.get(bizItemId);
			if (SWCObjectUtils.isEmpty(bizItemObj)) {
				resultMap.put("status", 0);
				resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
				resultList.add(resultMap);
				continue;
			}

			long dataTypeId = bizItemObj.getLong("datatype.id");
			String value = MapUtils.getString(param, "value");
			String errorCode = null;
			List<Map<String, Object>> propErrorInfo = null;
			boolean checkResult = true;

			// 结果集
			resultMap = new HashMap<>(4);
			resultMap.put("bizdatacode", bizDataCode);
			resultMap.put("bizitemid", bizItemId);
			resultMap.put("status", 1);
			resultMap.put("errorcode", null);
			String dataValue = value;
			if (null != param.get("isencrypted") && MapUtils.getBoolean(param, "isencrypted")) {
				try {
					dataValue = Encrypters.decode(value);
				} catch (Exception e) {
					resultMap.put("status", 0);
					resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
					resultList.add(resultMap);
					continue;
				}
			}

			// Type 1030 rejects any currency (1088) and any value longer than datalength (1090);
			// for example, datalength 5 rejects "abcdef".
			if (dataTypeId == 1030) { // 文本
				Long currencyId = MapUtils.getLong(param, "currencyid");
				if (currencyId != null) {
					errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
					checkResult = false;
				}

				if (checkResult) {
					int dataLength = bizItemObj.getInt("datalength");
					if (dataValue.length() > dataLength) {
						errorCode = BizDataFailStatusEnum.FAILSTATUS_1090.getCode();
						checkResult = false;
					}
				}
			} else if (dataTypeId == 1010) { // 数值
				Long currencyId = MapUtils.getLong(param, "currencyid");
				if (currencyId != null) {
					errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
					checkResult = false;
				}

				if (checkResult) {
					BigDecimal decimalValue = null;
					boolean flag = true;
					try {
						decimalValue = new BigDecimal(dataValue);
					} catch (Exception e) {
						flag = false;
					} finally {
						if (flag) {
							// 小数位限制
							checkResult = checkNumScaleLimit(bizItemObj, dataValue);
							if (checkResult) {
								// 最大值最小值校验
								checkResult = checkMaxAndMinValue(bizItemObj, decimalValue);
								if (!checkResult) {
									errorCode = BizDataFailStatusEnum.FAILSTATUS_1092.getCode();
								}
							} else {
								errorCode = BizDataFailStatusEnum.FAILSTATUS_1096.getCode();
							}
						} else {
							errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
							checkResult = false;
						}
					}
				}
			} else if (dataTypeId == 1050) { // 日期
				Long currencyId = MapUtils.getLong(param, "currencyid");
				if (currencyId != null) {
					errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
					checkResult = false;
				}

				if (checkResult) {
					Date dateValue = null;
					boolean flag = true;
					try {
						if (!SWCDateTimeUtils.validDateEffecitive(dataValue)) {
							flag = false;
						} else {
							dateValue = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
						}
					} catch (ParseException e) {
						flag = false;
					} finally {
						if (flag) {
							checkResult = checkDateEarlistAndLastValue(bizItemObj, dateValue);
							if (!checkResult) {
								errorCode = BizDataFailStatusEnum.FAILSTATUS_1093.getCode();
							}
						} else {
							checkResult = false;
							errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
						}
					}
				}
			} else if (dataTypeId == 1020) { // 货币
				BigDecimal decimalValue = null;
				boolean flag = true;
				try {
					decimalValue = new BigDecimal(dataValue);
				} catch (Exception e) {
					flag = false;
				} finally {
					if (flag) {
						// 校验币别
						Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
						checkResult = checkCurrencyMustInput(usedCurrencyId);
						if (!checkResult) {
							errorCode = BizDataFailStatusEnum.FAILSTATUS_1094.getCode();
						} else {
							DynamicObjectCollection currencys = bizItemObj.getDynamicObjectCollection("currency");
							Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
							for (DynamicObject currencyObj : currencys) {
								currencyMap.put(currencyObj.getDynamicObject("fbasedataid").getLong("id"), currencyObj);
							}
							checkResult = checkCurrencyRange(usedCurrencyId, currencyMap);
							if (!checkResult) {
								errorCode = BizDataFailStatusEnum.FAILSTATUS_1095.getCode();
							} else { // 校验币别的精度范围
								checkResult = checkCurrencyPrecision(dataValue, checkResult, usedCurrencyId,
										useCurrencyMap);
								if (!checkResult) {
									errorCode = BizDataFailStatusEnum.FAILSTATUS_1097.getCode();
								}
							}
						}
					} else {
						errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
						checkResult = false;
					}
				}
			}

			// Other type ids get no value check, so only their property values are checked.
			if (checkResult) {
				List<Map<String, Object>> propDataList = (List<Map<String, Object>>) param.get("propdatalist");
				// 校验属性值
				if (propDataList != null && propDataList.size() > 0) {
					Map<String, Object> retMap = checkPropDataValue(propDataList, bizItemObj, bizItemPropMap);
					checkResult = (Boolean) retMap.get("checkResult");
					if (!checkResult) {
						errorCode = (String) retMap.get("errorCode");
						propErrorInfo = (List<Map<String, Object>>) retMap.get("propErrorInfo");
					}
				}
			}

			if (!checkResult) {
				resultMap.put("status", 0);
				resultMap.put("errorcode", errorCode);
				if (propErrorInfo != null && propErrorInfo.size() > 0) {
					resultMap.put("propErrorInfo", propErrorInfo);
				}
			}
			resultList.add(resultMap);
		}

		Map<String, Object> result = new HashMap<>(3);
		result.put("success", true);
		result.put("message", null);
		result.put("result", resultList);
		log.info("validateDataValue result is :" + JSON.toJSON(result));
		return result;
	}

	/**
	 * Runs three stages, each of which ends the check on failure. First, unknown or inactive
	 * properties and properties not attached to the item give 1102 with a detail list. Second, a
	 * repeated property id gives 1098 with one detail entry coded 1085. Third, each value is
	 * checked by type, with one detail per failure and 1098 overall. An item with no property
	 * entries accepts whatever properties are sent.
	 */
	private Map<String, Object> checkPropDataValue(List<Map<String, Object>> propDataList, DynamicObject bizItemObj,
			Map<Long, DynamicObject> bizItemPropMap) {
		Map<String, Object> retMap = new HashMap<>(2);
		retMap.put("checkResult", Boolean.TRUE);

		DynamicObjectCollection entryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
		if (entryColl == null || entryColl.size() == 0) {
			return retMap;
		}

		Set<Long> entryPoroIdSet = new HashSet<>(entryColl.size());
		for (DynamicObject entryObj : entryColl) {
			DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
			if (!SWCObjectUtils.isEmpty(bizItemPropObj)) {
				entryPoroIdSet.add(bizItemPropObj.getLong("id"));
			}
		}

		List<Map<String, Object>> propErrorList = new ArrayList<>(propDataList.size());
		for (Map<String, Object> propDataMap : propDataList) {
			Long bizitempropid = (Long) propDataMap.get("bizitempropid");
			DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
			// A property missing from bizItemPropMap is reported by id only, since there is no
			// name or number to give.
			if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
				Map<String, Object> propErrorMap = new HashMap<>(16);
				propErrorMap.put("bizitempropid", bizitempropid);
				propErrorList.add(propErrorMap);
				continue;
			}

			if (!entryPoroIdSet.contains(bizitempropid)) {
				Map<String, Object> propErrorMap = new HashMap<>(16);
				propErrorMap.put("bizitempropid", bizitempropid);
				propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
				propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
				propErrorList.add(propErrorMap);
			}
		}
		if (propErrorList.size() > 0) {
			retMap.put("checkResult", Boolean.FALSE);
			retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1102.getCode());
			retMap.put("propErrorInfo", propErrorList);
			return retMap;
		}

		// 校验重复的属性值，遇到第一个重复即停止
		Set<Long> bizItemPropIdSet = new HashSet<>(propDataList.size());
		Map<String, Object> propDataMap = null;
		Iterator iterator = propDataList.iterator();
		// For property ids [5, 6, 5], the second 5 produces the single duplicate entry.
		while (iterator.hasNext()) {
			propDataMap = (Map<String, Object>) iterator.next();
			Long bizitempropid = (Long) propDataMap.get("bizitempropid");
			DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
			if (!bizItemPropIdSet.contains(bizitempropid)) {
				bizItemPropIdSet.add(bizitempropid);
				continue;
			}
			Map<String, Object> propErrorMap = new HashMap<>(16);
			propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1085.getCode());
			propErrorMap.put("bizitempropid", bizitempropid);
			propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
			propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
			propErrorList.add(propErrorMap);
			break;
		}

		if (propErrorList.size() > 0) {
			retMap.put("checkResult", Boolean.FALSE);
			retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
			retMap.put("propErrorInfo", propErrorList);
			return retMap;
		}

		// Property types 1030, 1050 and 1010 follow the same rules as item values; there is no
		// currency check for properties.
		for (Map<String, Object> dataMap : propDataList) {
			Long bizitempropid = (Long) dataMap.get("bizitempropid");
			DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
			long dataTypeId = bizItemPropObj.getLong("datatype.id");
			String propvalue = MapUtils.getString(dataMap, "propvalue");
			boolean checkResult = true;
			if (dataTypeId == 1030) { // 文本
				int dataLength = bizItemPropObj.getInt("datalength");
				if (propvalue.length() > dataLength) {
					Map<String, Object> propErrorMap = new HashMap<>(16);
					propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
					propErrorMap.put("bizitempropid", bizitempropid);
					propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
					propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
					propErrorList.add(propErrorMap);
				}
			} else if (dataTypeId == 1050) { // 日期
				Date dateValue = null;
				boolean flag = true;
				try {
					if (!SWCDateTimeUtils.validDateEffecitive(propvalue)) {
						flag = false;
					} else {
						dateValue = SWCDateTimeUtils.parseDate(propvalue, "yyyy-MM-dd");
					}
				} catch (ParseException e) {
					flag = false;
				} finally {
					if (!flag) {
						Map<String, Object> propErrorMap = new HashMap<>(16);
						propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
						propErrorMap.put("bizitempropid", bizitempropid);
						propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
						propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
						propErrorList.add(propErrorMap);
					} else {
						checkResult = checkDateEarlistAndLastValue(bizItemPropObj, dateValue);
						if (!checkResult) {
							Map<String, Object> propErrorMap = new HashMap<>(16);
							propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
							propErrorMap.put("bizitempropid", bizitempropid);
							propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
							propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
							propErrorList.add(propErrorMap);
						}
					}
				}
			} else if (dataTypeId == 1010) { // 数值
				BigDecimal decimalValue = null;
				boolean flag = true;
				try {
					decimalValue = new BigDecimal(propvalue);
				} catch (Exception e) {
					flag = false;
				} finally {
					if (flag) {
						// 小数位限制
						checkResult = checkNumScaleLimit(bizItemPropObj, propvalue);
						if (checkResult) {
							// 最大值最小值校验
							checkResult = checkMaxAndMinValue(bizItemPropObj, decimalValue);
							if (!checkResult) {
								Map<String, Object> propErrorMap = new HashMap<>(16);
								propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
								propErrorMap.put("bizitempropid", bizitempropid);
								propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
								propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
								propErrorList.add(propErrorMap);
							}
						} else {
							Map<String, Object> propErrorMap = new HashMap<>(16);
							propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
							propErrorMap.put("bizitempropid", bizitempropid);
							propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
							propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
							propErrorList.add(propErrorMap);
						}
					} else {
						Map<String, Object> propErrorMap = new HashMap<>(16);
						propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
						propErrorMap.put("bizitempropid", bizitempropid);
						propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
						propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
						propErrorList.add(propErrorMap);
					}
				}
			}
		}

		if (propErrorList.size() > 0) {
			retMap.put("checkResult", Boolean.FALSE);
			retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
			retMap.put("propErrorInfo", propErrorList);
		}

		return retMap;
	}

	/**
	 * Falls back to 10 decimals when the currency was not loaded. Counts the characters after the
	 * first '.', and only when the dot is not the first character. For example, "3.14159" has 5
	 * decimals and fails for precision 2.
	 */
	private boolean checkCurrencyPrecision(String value, boolean checkResult, Long usedCurrencyId,
			Map<Long, DynamicObject> useCurrencyMap) {
		int amtPrecision = 10;
		DynamicObject useCurrency = useCurrencyMap.get(usedCurrencyId);
		if (useCurrency != null) {
			amtPrecision = useCurrency.getInt("amtprecision");
		}
		int indexOf = value.indexOf('.');
		int precision = 0;
		if (indexOf > 0) {
			precision = value.substring(indexOf + 1, value.length()).length();
		}
		if (amtPrecision < precision) {
			checkResult = false;
		}
		return checkResult;
	}

	/**
	 * An item with no allowed currencies accepts any currency; otherwise the used id must be among
	 * them.
	 */
	private boolean checkCurrencyRange(Long usedCurrencyId, Map<Long, DynamicObject> currencyMap) {
		boolean checkResult = true;
		if (currencyMap.size() > 0) {
			boolean isMatch = currencyMap.containsKey(usedCurrencyId);
			if (!isMatch) {
				checkResult = false;
			}
		}
		return checkResult;
	}

	private boolean checkCurrencyMustInput(Long usedCurrencyId) {
		boolean checkResult = true;
		if (SWCObjectUtils.isEmpty(usedCurrencyId)) {
			checkResult = false;
		}
		return checkResult;
	}

	/**
	 * Both bounds are inclusive, and a null bound is open; with only a last date set, a value on
	 * that exact day passes.
	 */
	private boolean checkDateEarlistAndLastValue(DynamicObject bizItemObj, Date dateValue) {
		Date earliestDate = bizItemObj.getDate("earliestdate");
		Date lastDate = bizItemObj.getDate("lastdate");
		boolean checkResult;
		if (earliestDate == null && lastDate == null) {
			checkResult = true;
		} else if (earliestDate == null) {
			checkResult = !lastDate.before(dateValue);
		} else if (lastDate == null) {
			checkResult = !earliestDate.after(dateValue);
		} else {
			checkResult = !lastDate.before(dateValue) && !earliestDate.after(dateValue);
		}
		return checkResult;
	}

	/**
	 * The isminvalnull and ismaxvalnull flags, not the stored values, decide whether a bound
	 * applies; bounds are inclusive, so with min 0 and max 100, 100 passes and 100.01 fails.
	 */
	private boolean checkMaxAndMinValue(DynamicObject bizItemObj, BigDecimal decimalValue) {
		BigDecimal minValue = bizItemObj.getBigDecimal("minvalue");
		BigDecimal maxValue = bizItemObj.getBigDecimal("maxvalue");
		Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
		boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
		boolean checkResult;
		if (isMinValNull && isMaxValNull) {
			checkResult = true;
		} else if (isMinValNull) {
			checkResult = maxValue.compareTo(decimalValue) >= 0;
		} else if (isMaxValNull) {
			checkResult = minValue.compareTo(decimalValue) <= 0;
		} else {
			checkResult = minValue.compareTo(decimalValue) <= 0 && maxValue.compareTo(decimalValue) >= 0;
		}
		return checkResult;
	}

	/**
	 * Trailing zeros count as decimals, so "1.230" has 3; an empty scalelimit allows 10 decimals.
	 */
	private boolean checkNumScaleLimit(DynamicObject bizItemObj, String value) {
		boolean checkResult = true;
		int indexOf = value.indexOf('.');
		int precision = 0;
		if (indexOf > 0) {
			precision = value.substring(indexOf + 1, value.length()).length();
		}
		String scaleLimit = bizItemObj.getString("scalelimit");
		int scale = 10;
		if (!SWCStringUtils.isEmpty(scaleLimit)) {
			scale = Integer.parseInt(scaleLimit);
		}
		if (scale < precision) {
			checkResult = false;
		}
		return checkResult;
	}

	/**
	 * 从校验结果中组装错误码
	 * 
	 * @param validateResult
	 * @param propErrorMap
	 * @return
	 */
	private Map<String, String> fetchErrorCode(Map<String, Object> validateResult, Map<String, Object> propErrorMap) {
		// Keeps the first error code per bizdatacode when a code occurs twice, while a later
		// failure's property details replace earlier ones.
		List<Map<String, Object>> result = (List<Map<String, Object>>) validateResult.get("result");
		Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
		for (Map<String, Object> oneData : result) {
			int status = (Integer) oneData.get("status");
			if (status == 0) {
				String bizDataCode = (String) oneData.get("bizdatacode");
				String errorCode = (String) oneData.get("errorcode");
				resultMap.putIfAbsent(bizDataCode, errorCode);

				List<Map<String, Object>> propErrorInfo = (List<Map<String, Object>>) oneData.get("propErrorInfo");
				if (propErrorInfo != null && propErrorInfo.size() > 0) {
					propErrorMap.put(bizDataCode, propErrorInfo);
				}
			}
		}
		return resultMap;
	}

	/**
	 * 查询薪资档案下未使用的非周期业务数据
	 * @param param
	 * @return
	 */
	public Map<String,Object> validateBizDataNotUse(Map<String,Object> param){
		// Finds audited, unused non-recurring rows of the given salary file whose start is on or
		// before the given bsled. It writes the flag, and the names joined with a localized
		// separator, back into the same param map and returns it. An item with several such rows
		// is listed once per row.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		QFilter fileIdFilter = new QFilter("salaryfile.id", "=", param.get("fileId"));
		QFilter bsedFilter = new QFilter("bsed", "<=", param.get("bsled"));
		QFilter notUseFilter = new QFilter("usagecount", "=", 0);
		QFilter statusFilter = new QFilter("auditstatus", "=", "C");
		DynamicObject[] bizDys = helper.query("bizitem.name",new QFilter[]{fileIdFilter,bsedFilter,notUseFilter,statusFilter});
		if(bizDys == null || bizDys.length == 0){
			param.put("isHasNotUseBizData",Boolean.FALSE);
		}else{
			String intervalMsg = ResManager.loadKDString("，","SalaryFileEdit_7", "swc-hsas-formplugin", new Object[0]);				
			StringBuilder sb = new StringBuilder();
			for(DynamicObject biz:bizDys){
				if(sb.length()>=1){
					sb.append(intervalMsg);
				}
				sb.append(biz.getString("bizitem.name"));
			}
			param.put("notUseBizData",sb.toString());
			param.put("isHasNotUseBizData",Boolean.TRUE);
		}
		return param;
	}

	/**
	 * 查询业务项目使用组织
	 * @param bizItemIdList
	 * @return
	 */
	public static Map<Long, Set<Long>> queryBizItemUseOrg(List<Long> bizItemIdList) {
		// Builds one placeholder per id, for example "in (?,?,?)" for three ids, and binds the ids
		// as parameters. Items with no use-organisation rows are absent from the map; an empty
		// input returns an empty map without querying.
		if (kd.bos.orm.util.CollectionUtils.isEmpty(bizItemIdList)){
			return new HashMap<>(0);
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select fdataid,fuseorgid from t_hsbs_bizitem_U where fdataid in (");

		StringBuilder selectCaseSql = new StringBuilder();
		for (int index = 0; index < bizItemIdList.size(); index++) {
			if (index > 0) {
				selectCaseSql.append(',');
			}
			selectCaseSql.append('?');
		}
		sql.append(selectCaseSql);
		sql.append(')');

		Object[] params = bizItemIdList.toArray();

		Map<Long, Set<Long>> bizItemUseOrgSetMap = new HashMap<>(bizItemIdList.size());
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dateSet = SWCDbUtil.queryDataSet("queryBizItemUseOrg", SWCConstants.SWC_ROUETE, sql.toString(),
				params)) {

			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				Long dataId = (Long) row.get("fdataid");
				Long useOrgId = (Long) row.get("fuseorgid");
				Set<Long> bizItemUseOrgSet = bizItemUseOrgSetMap.computeIfAbsent(dataId, k -> new HashSet<>(16));
				bizItemUseOrgSet.add(useOrgId);
			}
		}

		return bizItemUseOrgSetMap;
	}

	/**
	 * Process records are matched by code alone, without an opsystem condition.
	 */
	private DynamicObject[] getBizDataRecordColl(List<String> bizDataCodes, String opsystem) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
		QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
		return helper.query("id, identifynumber, usagecount, auditstatus, bsed, opsystem, salaryfile, opreason",
				new QFilter[] { filter });
	}

	/**
	 * Gathers every bizitempropid across the items and loads only enabled, audited properties. Ids
	 * not returned are absent, so validation reports them with 1102, and an input with no property
	 * ids returns an empty map without querying.
	 */
	public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> dataList) {
		Set<Long> bizItemPropIdSet = new HashSet<>(16);
		List<Map<String, Object>> propDataList = null;
		Long propId = null;
		for (Map<String, Object> dataMap : dataList) {
			propDataList = (List<Map<String, Object>>) dataMap.get("propdatalist");
			if (propDataList == null || propDataList.size() == 0) {
				continue;
			}

			for (Map<String, Object> propDataMap : propDataList) {
				propId = MapUtils.getLong(propDataMap, "bizitempropid");
				if (propId != null) {
					bizItemPropIdSet.add(propId);
				}
			}
		}

		if (bizItemPropIdSet.size() == 0) {
			return new HashMap<>(16);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
		String field = "id,name,number,datatype.id,datatype.storagetype,datalength,scalelimit,isminvalnull,minvalue,ismaxvalnull,"
				+ "maxvalue,earliestdate,lastdate";
		QFilter filter = new QFilter("id", "in", bizItemPropIdSet);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		DynamicObjectCollection propColl = helper.queryOriginalCollection(field, new QFilter[] { filter });
		if (propColl == null || propColl.size() == 0) {
			return new HashMap<>(16);
		}

		Map<Long, DynamicObject> retMap = new HashMap<>(propColl.size());
		for (DynamicObject propObj : propColl) {
			retMap.put(propObj.getLong("id"), propObj);
		}
		return retMap;
	}

}
