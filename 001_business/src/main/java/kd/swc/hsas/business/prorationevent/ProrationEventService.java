/*
 * Creates and abandons per-person proration event records ("hsas_prorationevent") for salary
 * files. Generation runs in a fixed order. It maps each salary file to its payroll group, picks
 * the group version whose effective range covers the proration date, and collects generation rules
 * from scene entries that have proration calculation on. It then matches each request's change
 * reason against those rules' entries, drops combinations already stored as active, and saves the
 * rest in a new transaction. The private steps share failMap, noGenerateMap, failRequestSet and
 * salaryFileRelMap, which earlier steps fill or shrink for later ones. Abandonment checks status
 * and references before setting eventstatus to "2".
 */
package kd.swc.hsas.business.prorationevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 分段事件：服务端操作实现类
 */
public class ProrationEventService {
	private static final Log logger = LogFactory.getLog(ProrationEventService.class);

	/**
	 * Result code meaning the event was created, or the abandonment passed every check.
	 */
	private static final int SUCCESS_CODE = 200;

	/**
	 * Result code meaning nothing was generated for a configuration reason (no version entry with
	 * proration calculation, or no rule for the change reason) rather than a validation failure.
	 */
	private static final int NO_GENERATE_CODE = 300;

	/**
	 * Result code for validation failures: no matching payroll group version, all events already
	 * exist, or abandonment checks failed.
	 */
	private static final int FAIL_CODE = 400;

	/**
	 * 人员分段事件自动生成，自动创建并返回匹配结果
	 * 
	 * @param request，分段事件信息列表，list<Map<String,Object>>
	 *            格式：[{salaryFile:salaryFileId,personChange:personChangeId,
	 *            changeReason:changeReasonId,prorationDate:date}……]
	 * @return 自动匹配结果列表，list<Map<String,Object>>,格式：[{salaryFile:
	 *         salaryFileId,personChange:personChangeId, success:true/false,
	 *         message:string,code:number}]
	 */
	public List<Map<String, Object>> autoGenrateEvent(List<Map<String, Object>> request) {
		CalHelper.printLog("autoGenrateEvent start,request=>", request);
		List<Map<String, Object>> response = new ArrayList<>(request.size());

		// Duplicate salary file ids collapse here, so each file is queried once. A non-Long
		// "salaryFile" value fails with ClassCastException.
		Set<Long> salaryFileIdSet = request.stream().map(obj -> {
			return (Long) obj.get("salaryFile");
		}).collect(Collectors.toSet());

		// 核算档案和薪资核算组关系
		Map<Long, Long> salaryFileRelMap = getSalaryFileRelMap(salaryFileIdSet);
		// 档案有效性校验错误信息结果
		Map<Long, String> failMap = new HashMap<>(16);
		// 不生成人员分段事件
		Map<Long, String> noGenerateMap = new HashMap<>(16);
		// 未匹配到薪资核算组版本的请求
		Set<Map<String, Object>> failRequestSet = Collections.newSetFromMap(new IdentityHashMap<>(16));
		// 匹配薪资核算组生效版本
		DynamicObjectCollection payRollData = matchPayRollGrpVersionData(salaryFileRelMap, request, failMap,
				failRequestSet);

		// Each row is one scene entry of a matched version, so the same rule id can appear many
		// times; the set collapses them before the rule query.
		Set<Long> genRuleIdSet = payRollData.stream().map(obj -> {
			return obj.getLong("payrollsceneentry.prorationgenrule.id");
		}).collect(Collectors.toSet());

		// 获取生成规则中的变动原因分录
		Map<Long, Map<Long, DynamicObject>> ruleMap = getProrationGenRuleData(genRuleIdSet);
		// 获取核算档案和事件生成规则关系
		Map<Long, Set<Long>> fileGenRuleRelMap = getSalaryFileGenRuleRelMap(payRollData, salaryFileRelMap,
				noGenerateMap);
		// 匹配生成规则和变动原因
		List<Map<String, Object>> successList = matchGenRule(request, ruleMap, fileGenRuleRelMap, response, failMap,
				noGenerateMap, failRequestSet);
		// 校验是否已存在数据
		DynamicObjectCollection prorationEventList = checkIsExistInDb(successList, response);

		// requiresNew runs the save in its own transaction, independent of any caller transaction.
		// A failure rolls back only this save and is rethrown as KDBizException, so the caller
		// never gets a partial response.
		TXHandle txHandle = TX.requiresNew();
		try {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
			// When every candidate already exists or nothing matched, no save is attempted.
			if (prorationEventList.size() > 0) {
				helper.save(prorationEventList);
			}
		} catch (Exception e) {
			logger.error("save error", e);
			txHandle.markRollback();
			throw new KDBizException(e.getMessage());
		} finally {
			txHandle.close();
		}
		return response;
	}

	/**
	 * The filter uses "in" over separate id sets, a cross product that can return stored events
	 * for combinations not requested. The exact combination is checked later with getMapKey.
	 * Response entries are grouped per person change, not per request.
	 */
	private DynamicObjectCollection checkIsExistInDb(List<Map<String, Object>> successList,
			List<Map<String, Object>> response) {
		// 提取生成规则ID、档案ID、变动原因ID、分段日期
		Set<Long> genRuleIdSet = new HashSet<>(successList.size());
		Set<Long> fileIdSet = new HashSet<>(successList.size());
		Set<Long> reasonIdSet = new HashSet<>(successList.size());
		Set<Date> prorationDateSet = new HashSet<>(successList.size());

		successList.forEach(obj -> {
			genRuleIdSet.add((Long) obj.get("prorationGenRule"));
			fileIdSet.add((Long) obj.get("salaryFile"));
			reasonIdSet.add((Long) obj.get("changeReason"));
			prorationDateSet.add((Date) obj.get("prorationDate"));
		});

		// 过滤条件： 核算档案+生成规则+变动原因+分段日期
		QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
		filter.and("prorationgenrule.id", "in", genRuleIdSet);
		filter.and("changereason.id", "in", reasonIdSet);
		// Only active events (status "1") count as existing. Abandoned ones (status "2", set by
		// the abandon path below) do not block generating the same event again.
		filter.and("eventstatus", "=", "1");
		// 查询满足以上条件的人员分段事件
		QFilter dateFilter = null;
		// The distinct proration dates are joined with OR into one sub-filter, which is then ANDed
		// with the id conditions.
		for (Date temp : prorationDateSet) {
			if (dateFilter == null) {
				dateFilter = new QFilter("prorationdate", "=", temp);
			} else {
				dateFilter.or("prorationdate", "=", temp);
			}
		}
		filter.and(dateFilter);
		// Lookups below use getMapKey, so they only hit when this map's keys share that salary
		// file, rule, reason and date format.
		Map<String, DynamicObject> eventMap = ProrationEventUtils.getProrationEventMap(filter);

		DynamicObjectCollection prorationEventList = new DynamicObjectCollection();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_prorationevent");

		// One person change can yield several candidates, one per matched rule, and is reported
		// once in the response.
		Map<Long, List<Map<String, Object>>> dataMap = successList.stream()
				.collect(Collectors.groupingBy((obj) -> (Long) obj.get("personChange")));
		String msg = ResManager.loadKDString(
				"已存在相同档案、相同分段日期、相同变动原因和相同分段类型的数据。",
				"ProrationEventService_0", "swc-hsas-business");

		boolean noCheckPassflag = true;
		Map<String, Object> resultMap = null;
		for (Entry<Long, List<Map<String, Object>>> entry : dataMap.entrySet()) {
			// Reset per group: it stays true only if every candidate of the person change already
			// exists. For example, two matched rules with one already stored gives one new event,
			// and the group still reports success.
			noCheckPassflag = true;
			Long salaryFileId = null;
			Long personChangeId = null;
			for (Map<String, Object> tempMap : entry.getValue()) {
				// salaryFile and personChange in the response come from the last candidate of the
				// group. All candidates share personChange, since that is the grouping key.
				salaryFileId = (Long) tempMap.get("salaryFile");
				personChangeId = (Long) tempMap.get("personChange");

				// 存在人员分段事件标识
				if (eventMap.containsKey(getMapKey(tempMap))) {
					continue;
				}
				// 关联同类人员分段事件不存在，生成新事件实体加入集合中
				prorationEventList.add(createProrationEventObj(type, tempMap));
				noCheckPassflag = false;

			}
			// 返回数据构造
			resultMap = new HashMap<>(4);
			resultMap.put("salaryFile", salaryFileId);
			resultMap.put("personChange", personChangeId);
			if (noCheckPassflag) {
				// 人员分段事件均已存在
				resultMap.put("success", Boolean.FALSE);
				resultMap.put("code", FAIL_CODE);
				resultMap.put("message", msg);
			} else {
				resultMap.put("success", Boolean.TRUE);
				resultMap.put("message", "");
				resultMap.put("code", SUCCESS_CODE);
			}
			response.add(resultMap);
		}

		return prorationEventList;
	}

	/**
	 * Builds an unsaved event from a candidate map produced by getSuccessMap. The rule's proration
	 * type and items are copied onto the event.
	 */
	private DynamicObject createProrationEventObj(DynamicObjectType type, Map<String, Object> tempMap) {
		DynamicObject event = (DynamicObject) type.createInstance();
		event.set("salaryfile", tempMap.get("salaryFile"));
		event.set("prorationgenrule", tempMap.get("prorationGenRule"));
		event.set("changereason", tempMap.get("changeReason"));
		event.set("prorationdate", tempMap.get("prorationDate"));
		// 写入人员变动事件
		event.set("personchange", tempMap.get("personChange"));
		event.set("prorationtype", tempMap.get("prorationType"));
		// 处理分段事件多基础资料类型字段
		ProrationEventUtils.setMulBaseDataFieldValue(
				(DynamicObjectCollection) tempMap.get("prorationItem"), event);
		// 来源：系统生成
		event.set("source", "2");
		event.set("eventstatus", "1");
		event.set("referencestatus", "1");
		event.set("createtime", new Date());
		event.set("modifytime", new Date());
		// Creator and modifier are the user of the current request context.
		event.set("creator", RequestContext.get().getCurrUserId());
		event.set("modifier", RequestContext.get().getCurrUserId());
		return event;
	}

	/**
	 * Identity of an event: salary file, rule, reason and proration date joined with "@;@". The
	 * date is cut to yyyy-MM-dd, so two dates on the same day with different times give the same
	 * key.
	 */
	private String getMapKey(Map<String, Object> tempMap) {
		return tempMap.get("salaryFile") + "@;@" + tempMap.get("prorationGenRule") + "@;@"
				+ tempMap.get("changeReason") + "@;@"
				+ SWCDateTimeUtils.format((Date) tempMap.get("prorationDate"), "yyyy-MM-dd");
	}

	/**
	 * 按变动原因匹配生成规则分录，返回匹配成功的数据
	 * 
	 * @param request
	 * @param ruleMap
	 * @param fileGenRuleRelMap
	 * @param response
	 * @param failMap
	 */
	private List<Map<String, Object>> matchGenRule(List<Map<String, Object>> request,
			Map<Long, Map<Long, DynamicObject>> ruleMap, Map<Long, Set<Long>> fileGenRuleRelMap,
			List<Map<String, Object>> response, Map<Long, String> failMap, Map<Long, String> noGenerateMap,
			Set<Map<String, Object>> failRequestSet) {

		// For each request, either adds one failure to the response or adds one success entry per
		// generation rule of the file whose entries contain the request's change reason. Success
		// entries are only reported later, after the duplicate check.
		Long salaryFileId = null;
		Set<Long> ruleIdSet = null;
		List<Map<String, Object>> successList = new ArrayList<>(10);

		Map<Long, DynamicObject> reasonMap = null;
		String msg = ResManager.loadKDString(
				"根据变动原因，未匹配到对应的分段事件生成规则，无法生成人员分段事件。", "ProrationEventService_3",
				"swc-hsas-business");
		DynamicObject reasonObj = null;
		boolean isMatch = false;
		String errorMsg = null;
		for (Map<String, Object> tempMap : request) {
			salaryFileId = (Long) tempMap.get("salaryFile");
			ruleIdSet = fileGenRuleRelMap.get(salaryFileId);

			// Skipped if the file has no rule set (no version or no proration-enabled entry) or if
			// this specific request missed a version by date. A file's other requests whose dates
			// did match still go on.
			if (ruleIdSet == null || failRequestSet.contains(tempMap)) {
				Map<String, Object> resultMap = new HashMap<>(4);
				resultMap.put("salaryFile", salaryFileId);
				resultMap.put("personChange", tempMap.get("personChange"));
				resultMap.put("success", Boolean.FALSE);
				// A validation failure from the version match takes precedence, so a file recorded
				// in both maps reports code 400, not 300.
				errorMsg = failMap.get(salaryFileId);
				if (errorMsg != null) {
					resultMap.put("message", errorMsg);
					resultMap.put("code", FAIL_CODE);
				} else {
					resultMap.put("message", noGenerateMap.get(salaryFileId));
					resultMap.put("code", NO_GENERATE_CODE);
				}
				response.add(resultMap);
				continue;
			}

			isMatch = false;
			// 循环规则找到规则中是否存在对应记录
			for (Long ruleId : ruleIdSet) {
				reasonMap = ruleMap.get(ruleId);
				if (reasonMap == null) {
					continue;
				}

				// Rule entries are keyed by change reason id in getProrationGenRuleData, so this
				// is a direct lookup.
				reasonObj = reasonMap.get((Long) tempMap.get("changeReason"));
				if (reasonObj == null) {
					continue;
				}
				// 匹配到数据
				isMatch = true;
				// 存入集合，不存在数据库中，创建人员分段事件
				successList.add(getSuccessMap(tempMap, reasonObj, ruleId, salaryFileId));
			}

			// 不存在规则生成匹配记录，该校验根据变动原因匹配
			if (!isMatch) {
				Map<String, Object> resultMap = new HashMap<>(5);
				resultMap.put("salaryFile", salaryFileId);
				resultMap.put("personChange", tempMap.get("personChange"));
				resultMap.put("success", Boolean.FALSE);
				resultMap.put("code", NO_GENERATE_CODE);
				resultMap.put("message", msg);
				response.add(resultMap);
			}
		}
		return successList;
	}

	/**
	 * 匹配成功的数据，返回值构造
	 * 
	 * @param tempMap
	 * @param reasonObj
	 * @return
	 */
	private Map<String, Object> getSuccessMap(Map<String, Object> tempMap, DynamicObject reasonObj, Long ruleId,
			Long salaryFileId) {
		Map<String, Object> result = new HashMap<>(16);
		result.put("salaryFile", salaryFileId);
		result.put("prorationGenRule", ruleId);
		// The reason id is read back from the rule entry; it equals the request's reason because
		// it was the lookup key.
		result.put("changeReason", reasonObj.getLong("changereason.id"));
		result.put("prorationDate", tempMap.get("prorationDate"));
		// 根据匹配到的变动原因，写入分段类型
		result.put("prorationType", reasonObj.getString("prorationtype"));
		// 根据匹配到的变动原因，写入分段项
		result.put("prorationItem", reasonObj.getDynamicObjectCollection("prorationitem"));
		result.put("personChange", tempMap.get("personChange"));

		return result;
	}

	/**
	 * 分录去重： 获取核算档案和事件生成规则关系Map
	 * 
	 * @param payRollData
	 * @param salaryFileRelMap
	 * @param noGenerateMap
	 * @return
	 */
	private Map<Long, Set<Long>> getSalaryFileGenRuleRelMap(DynamicObjectCollection payRollData,
			Map<Long, Long> salaryFileRelMap, Map<Long, String> noGenerateMap) {
		// Files still in salaryFileRelMap had at least one version. A file gets no rule set when
		// none of its matched versions has a scene entry with proration calculation on.
		Map<Long, Set<Long>> fileGenRuleRelMap = new HashMap<>(salaryFileRelMap.size());
		// 分录分组
		Map<Long, List<DynamicObject>> payRollMap = payRollData.stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("boid")));
		String msg = ResManager.loadKDString(
				"匹配到薪资核算组版本数据的薪资核算场景分录中，分段计算值设置为不分段计算，无法生成人员分段事件。",
				"ProrationEventService_2", "swc-hsas-business");
		List<DynamicObject> tempList = null;
		for (Entry<Long, Long> entry : salaryFileRelMap.entrySet()) {
			tempList = payRollMap.get(entry.getValue());
			if (tempList == null) {
				// 不存在开启分段计算的数据
				noGenerateMap.put(entry.getKey(), msg);
				continue;
			}
			fileGenRuleRelMap.put(entry.getKey(), removeRepeatData(tempList));
		}

		return fileGenRuleRelMap;
	}

	private Set<Long> removeRepeatData(List<DynamicObject> entryList) {
		// Scene entries of a payroll group can point at the same rule, and the set keeps each rule
		// id once.
		Set<Long> genRuleIdSet = new HashSet<>(entryList.size());
		for (DynamicObject obj : entryList) {
			genRuleIdSet.add(obj.getLong("payrollsceneentry.prorationgenrule.id"));
		}
		return genRuleIdSet;
	}

	/**
	 * 查询分段事件生成分录获取
	 * 
	 * @param genRuleIdSet
	 * @return
	 */
	private Map<Long, Map<Long, DynamicObject>> getProrationGenRuleData(Set<Long> genRuleIdSet) {
		// Returns rule id to (change reason id to rule entry). If one rule lists the same reason
		// twice, the later entry replaces the earlier. Rules without an entry collection are left
		// out and skipped during matching.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");
		String fields = "id,entryentity,changereason,prorationtype,prorationitem";
		DynamicObject[] result = helper.query(fields, new QFilter[] { new QFilter("id", "in", genRuleIdSet) });
		Map<Long, Map<Long, DynamicObject>> ruleMap = new HashMap<>(result.length);
		Map<Long, DynamicObject> reasonMap = null;
		DynamicObjectCollection entryList = null;

		for (DynamicObject rule : result) {
			entryList = rule.getDynamicObjectCollection("entryentity");
			if (entryList != null) {
				reasonMap = new HashMap<>(16);
				ruleMap.put(rule.getLong("id"), reasonMap);
				for (DynamicObject entry : entryList) {
					reasonMap.put(entry.getLong("changereason.id"), entry);
				}
			}
		}
		return ruleMap;
	}

	/**
	 * 根据核算档案和分段日期筛选出适用的薪资核算组版本
	 * 
	 * @param salaryFileRelMap
	 * @param request
	 * @param failMap
	 * @return
	 */
	private DynamicObjectCollection matchPayRollGrpVersionData(Map<Long, Long> salaryFileRelMap,
			List<Map<String, Object>> request, Map<Long, String> failMap, Set<Map<String, Object>> failRequestSet) {
		// Besides returning scene entry rows of the matched versions, this step fills failMap and
		// failRequestSet and removes unmatched files from the caller's salaryFileRelMap.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
		// 过滤生效、有效、最新版本的历史薪资核算组版本
		QFilter filter = new QFilter("boid", "in", salaryFileRelMap.values());
		filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
		// Restricts the query to the history version records that BaseDataHisHelper treats as
		// valid.
		BaseDataHisHelper.addHisVerFilter(filter);

		String fields = "id,boid,bsed,bsled";
		// Sorting by bsed descending means the version with the latest start is checked first, and
		// the first version covering the date wins.
		DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] { filter },
				"boid desc,bsed desc");
		// 根据薪资核算组boid分组
		Map<Long, List<DynamicObject>> payRollGrpMap = result.stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("boid")));

		String msg = ResManager.loadKDString(
				"没有匹配到薪资核算组版本，无法生成分段事件。", "ProrationEventService_1",
				"swc-hsas-business");
		List<DynamicObject> payRollList = null;
		Long salaryFileId = null;
		Long tempPayRollId = null;
		Set<Long> payRollIdSet = new HashSet<>(request.size());
		Date prorationDate = null;
		boolean isMatch = false;
		// 筛选出适用的版本
		for (Map<String, Object> tempMap : request) {
			salaryFileId = (Long) tempMap.get("salaryFile");
			// A file missing from "hsas_salaryfile" has no entry here; the lookup gives null and
			// takes the no-version branch.
			tempPayRollId = salaryFileRelMap.get(salaryFileId);
			payRollList = payRollGrpMap.get(tempPayRollId);

			if (payRollList == null) {
				logger.info("salaryFile:{} is not match payRollGrp Version", salaryFileId);
				failMap.put(salaryFileId, msg);
				// Only a file with no version at all is removed. A file whose versions exist but
				// miss this date stays, and its other requests can still match.
				salaryFileRelMap.remove(salaryFileId);
				continue;
			}

			isMatch = false;
			prorationDate = (Date) tempMap.get("prorationDate");
			// 分段日期位于版本生效开始日期和生效结束日期之间
			for (DynamicObject payRoll : payRollList) {
				// Both ends are inclusive: bsed <= prorationDate <= bsled. For a version running
				// from the 1st to the 31st of a month, a date on the 31st matches.
				if ((!payRoll.getDate("bsed").after(prorationDate)) && (!payRoll.getDate("bsled").before(prorationDate))) {
					payRollIdSet.add(payRoll.getLong("id"));
					isMatch = true;
					break;
				}
			}
			if (!isMatch) {
				// 档案不存在薪资核算组版本
				failMap.put(salaryFileId, msg);
				// The identity set records this exact request map, because other requests of the
				// same file may have matched.
				failRequestSet.add(tempMap);
			}
		}

		// 提取数据
		filter = new QFilter("id", "in", payRollIdSet);
		// 过滤分录：开启分段计算
		filter.and("payrollsceneentry.prorationcal", "=", "1");
		fields = "id,boid,payrollsceneentry.prorationgenrule.id";
		return helper.queryOriginalCollection(fields, new QFilter[] { filter });
	}

	/**
	 * 根据核算档案集合，获取核算档案、薪资核算组ID Map
	 * 
	 * @param salaryFileIdSet
	 * @return
	 */
	private Map<Long, Long> getSalaryFileRelMap(Set<Long> salaryFileIdSet) {
		// Files not found are simply absent from the map. Later steps treat them as having no
		// payroll group version.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter filter = new QFilter("id", "in", salaryFileIdSet);
		String fields = "id,payrollgroup.id";
		DynamicObjectCollection salaryFileData = helper.queryOriginalCollection(fields, new QFilter[] { filter });
		return salaryFileData.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> {
			return obj.getLong("payrollgroup.id");
		}));
	}

	/**
	 * 批量废弃人员分段事件
	 * 
	 * @param request
	 *            请求参数，List<Map<String,Long>>,格式：[{salaryFile:
	 *            核算档案ID，personChange：变动事件ID}……]
	 * @return 废弃结果，List<Map<String,Object>>,格式：[{salaryFile:核算档案ID, personChange：
	 *         变动事件ID, success:true/false, code:number, message:string}……]
	 */
	public List<Map<String, Object>> abandonProrationEvent(List<Map<String, Long>> request) {
		logger.info("abandonProrationEvent start,request => {}", request.toString());
		List<Map<String, Object>> response = new ArrayList<>(request.size());
		// Pairs are queried as two independent "in" sets. Extra events for unrequested
		// combinations can come back, but only requested keys are looked up in checkEventStatus.
		Set<Long> salaryFileIdSet = new HashSet<>(16);
		Set<Long> personChangeIdSet = new HashSet<>(16);
		for (Map<String, Long> tempMap : request) {
			salaryFileIdSet.add(tempMap.get("salaryFile"));
			personChangeIdSet.add(tempMap.get("personChange"));
		}

		// 合法性校验错误信息： key:核算档案-变动记录，value:错误信息;错误信息
		Map<String, String> errorMap = new HashMap<>(16);
		// 被引用人员分段事件
		Map<Long, DynamicObject> prorationEventRelMap = new HashMap<>(16);
		// 更新数据实体集合
		DynamicObjectCollection successCollection = new DynamicObjectCollection();
		// 查询条件：核算档案和变动事件
		QFilter filter = new QFilter("salaryfile", "in", salaryFileIdSet);
		filter.and("personchange", "in", personChangeIdSet);
		String fields = "id,salaryfile.id,personchange,eventstatus,referencestatus,modifytime,modifier";
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
		// 根据核算档案和变动事件记录
		DynamicObject[] eventData = helper.query(fields, new QFilter[] { filter });
		// With no events at all, every request fails with the not-found message and nothing is
		// updated.
		if (eventData == null || eventData.length == 0) {
			// 该变动记录没有找到对应的人员分段事件记录
			Map<String, Object> resultMap = null;
			String notFoundMsg = ResManager.loadKDString(
					"该变动记录没有找到对应的人员分段事件。",
					"ProrationEventService_6", "swc-hsas-business");
			for (Map<String, Long> tempMap : request) {
				resultMap = new HashMap<>(5);
				resultMap.put("success", Boolean.FALSE);
				resultMap.put("code", FAIL_CODE);
				resultMap.put("message", notFoundMsg);
				resultMap.put("salaryFile", tempMap.get("salaryFile"));
				resultMap.put("personChange", tempMap.get("personChange"));
				response.add(resultMap);
			}
			return response;
		}
		// 校验事件状态、引用状态
		checkEventStatus(errorMap, prorationEventRelMap, successCollection, eventData, request);
		// 校验是否被引用
		checkReference(errorMap, prorationEventRelMap, successCollection);

		Map<String, Object> resultMap = null;
		String errorMsg = null;
		for (Map<String, Long> tempMap : request) {
			resultMap = new HashMap<>(5);
			// Keys use "salaryFile-personChange", the same format both check methods write. A pair
			// with an error fails even if other events of that pair are still updated below.
			errorMsg = errorMap.get(tempMap.get("salaryFile") + "-" + tempMap.get("personChange"));
			if (SWCStringUtils.isNotEmpty(errorMsg)) {
				// 校验不通过，返回错误信息
				resultMap.put("success", Boolean.FALSE);
				resultMap.put("code", FAIL_CODE);
				resultMap.put("message", errorMsg);
			} else {
				resultMap.put("success", Boolean.TRUE);
				resultMap.put("code", SUCCESS_CODE);
				resultMap.put("message", null);
			}
			resultMap.put("salaryFile", tempMap.get("salaryFile"));
			resultMap.put("personChange", tempMap.get("personChange"));
			response.add(resultMap);
		}

		// Unlike generation, TX.required joins an existing transaction if present. The response is
		// already built, but it is returned only if the update succeeds.
		TXHandle txHandle = TX.required();
		try {
			if (successCollection.size() > 0) {
				// 事务中
				DynamicObject[] updateArray = new DynamicObject[successCollection.size()];
				successCollection.toArray(updateArray);
				// Persists the eventstatus, modifytime and modifier changes made by both checks.
				helper.update(updateArray);
			}
		} catch (Exception e) {
			logger.error("abandonProrationEvent error", e);
			txHandle.markRollback();
			throw new KDBizException(e.getMessage());
		} finally {
			txHandle.close();
		}
		logger.info("abandonProrationEvent end,response => {}", response.toString());
		return response;
	}

	// 校验人员分段事件是否被引用，被引用流程终止，记录错误信息；否则，将状态置为已废弃，添加到更新实体集合中
	private void checkReference(Map<String, String> errorMap, Map<Long, DynamicObject> prorationEventRelMap,
			DynamicObjectCollection successCollection) {
		// Nothing was marked as referenced, so no reference lookup is needed.
		if (prorationEventRelMap.size() == 0) {
			return;
		}

		// 查询人员分段事件被引用情况
		Map<Long, List<DynamicObject>> relMap = ProrationEventUtils
				.getProrationEventRelMap(prorationEventRelMap.keySet());
		List<DynamicObject> relList = null;
		String key = null;
		String msg = null;
		String existMsg = null;
		for (Entry<Long, DynamicObject> entry : prorationEventRelMap.entrySet()) {
			relList = relMap.get(entry.getKey());
			// An event marked as referenced whose lookup returns nothing is abandoned like an
			// unreferenced one.
			if (relList == null || relList.size() == 0) {
				// 经校验没有被引用，事件状态置为废弃
				entry.getValue().set("eventstatus", "2");
				entry.getValue().set("modifytime", new Date());
				entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
				successCollection.add(entry.getValue());
			} else {
				// 该人员分段事件被仍在处理中的核算任务引用，请先删除该核算人员或废弃核算任务。
				key = entry.getValue().getLong("salaryfile.id") + "-" + entry.getValue().getLong("personchange");
				msg = ResManager.loadKDString(
						"该人员分段事件被仍在处理中的核算任务“{0}”引用，请先删除该核算人员或废弃核算任务。",
						"ProrationEventService_5", "swc-hsas-business",
						ProrationEventUtils.getCalTaskName(relList));
				existMsg = errorMap.get(key);
				// Several referenced events under one pair, or an earlier error for it, are joined
				// with ";" into one message.
				if (SWCStringUtils.isNotEmpty(existMsg)) {
					existMsg = existMsg + ";" + msg;
				} else {
					existMsg = msg;
				}
				errorMap.put(key, existMsg);
			}
		}

	}

	// 校验需要废弃的人员分段事件是否存在、事件状态是否已废弃、引用状态是否引用
	private void checkEventStatus(Map<String, String> errorMap, Map<Long, DynamicObject> prorationEventRelMap,
			DynamicObjectCollection successCollection, DynamicObject[] eventData, List<Map<String, Long>> request) {
		// Groups the loaded events by the same "salaryFile-personChange" key the request uses, so
		// one pair can hold several events.
		Map<String, List<DynamicObject>> eventMap = Arrays.asList(eventData).stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("salaryfile.id") + "-" + obj.getLong("personchange")));
		List<DynamicObject> tempList = null;
		String key = null;
		String msg = ResManager.loadKDString("该人员分段事件已废弃，不能再废弃。",
				"ProrationEventService_4", "swc-hsas-business");
		// 校验每个废弃信息
		for (Map<String, Long> tempMap : request) {
			key = tempMap.get("salaryFile") + "-" + tempMap.get("personChange");
			tempList = eventMap.get(key);
			// A request pair with no stored event gets the not-found error, and its other checks
			// are skipped.
			if (tempList == null) {
				// 未找到对应的人员分段事件，记录错误信息
				errorMap.put(key,
						ResManager.loadKDString(
								"该变动记录没有找到对应的人员分段事件。",
								"ProrationEventService_6", "swc-hsas-business"));
				continue;
			}

			for (DynamicObject obj : tempList) {
				// Three outcomes per event: already abandoned gives an error; referenced
				// (referencestatus "2") is deferred to checkReference; otherwise the event is
				// abandoned now.
				if ("2".equals(obj.getString("eventstatus"))) {
					// 人员分段事件已废弃
					errorMap.put(obj.getLong("salaryfile.id") + "-" + obj.getLong("personchange"), msg);
				} else if ("2".equals(obj.getString("referencestatus"))) {
					// 可废弃状态，且存在引用状态
					prorationEventRelMap.put(obj.getLong("id"), obj);
				} else {
					// 可废弃、非引用状态，事件状态置为废弃
					obj.set("eventstatus", "2");
					obj.set("modifytime", new Date());
					obj.set("modifier", RequestContext.get().getCurrUserId());
					// 添加到更新实体集合中
					successCollection.add(obj);
				}
			}
		}
	}
}
