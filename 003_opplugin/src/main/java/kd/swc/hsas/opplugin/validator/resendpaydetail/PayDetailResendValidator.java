/*
 * Decides which salary payment details can be paid out again and accumulates the outcome across
 * validator calls in an app cache scoped by the "pageId" operation variable. validate gathers
 * calculation person ids from the entities and merges them into the cached "totalCalPersonSet".
 * getResendPayDetail then queries non-abandoned payment details, drops persons whose details fail
 * the resend conditions and groups the rest by calculation task. The error flag is stored as
 * "isError", and the grouping is appended to the cached "calTaskPersonIdMap", so repeated calls
 * extend earlier results.
 */
package kd.swc.hsas.opplugin.validator.resendpaydetail;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailPayEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资明细再次发放校验器
 */
public class PayDetailResendValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		// A set, so entities sharing a calculation person produce one id.
		Set<Long> calPersons = new HashSet<>(16);
		for (ExtendedDataEntity entity : entities) {
			long calPersonId = entity.getDataEntity().getLong("calpersonid");
			calPersons.add(calPersonId);
		}
		OperateOption option = this.getOption();
		Map<String, String> varMap = option.getVariables();
		String pageId = varMap.get("pageId");
		// The cache key comes from the caller's "pageId" variable, so calls from the same page
		// share the stored sets and maps.
		ISWCAppCache appCache = SWCAppCache.get(pageId);
		String totalSetString = appCache.get("totalCalPersonSet", String.class);
		Set<Long> totalSet;
		if (SWCStringUtils.isEmpty(totalSetString)) {
			// 创建新的集合
			totalSet = new HashSet<>(16);
		} else {
			totalSet = JSON.parseObject(totalSetString, Set.class);
		}
		// All gathered ids go into the total set before filtering, so it also holds persons later
		// rejected as not resendable.
		totalSet.addAll(calPersons);
		appCache.put("totalCalPersonSet", JSON.toJSONString(totalSet));
		
		Map<Long, Set<Long>> calTaskMap = new HashMap<>(16);
		// The call shrinks calPersons in place and fills calTaskMap, both of which the steps below
		// depend on.
		boolean isHaveError = this.getResendPayDetail(calPersons, calTaskMap);
		// Overwritten on every call rather than combined with an earlier value.
		appCache.put("isError", isHaveError);
		// When no person is resendable the entities are cleared and the cached task map is left
		// unchanged.
		if(calPersons.isEmpty()){
			setDataEntities(null);
			return;
		}
		String calTaskPersonIdMap = appCache.get("calTaskPersonIdMap", String.class);
		Map<Long, List<Long>> calTaskIdMap;
		if (SWCStringUtils.isEmpty(calTaskPersonIdMap)) {
			calTaskIdMap = new HashMap<>(16);
		} else {
			calTaskIdMap = JSON.parseObject(calTaskPersonIdMap, Map.class);
		}
		// Lists are appended to, not replaced, so a person validated again in a later call is
		// added again under the same task.
		calTaskMap.forEach((k, v) -> {
			List<Long> idList = calTaskIdMap.getOrDefault(k, new ArrayList<>());
			idList.addAll(v);
			calTaskIdMap.put(k, idList);
		});
		appCache.put("calTaskPersonIdMap", JSON.toJSONString(calTaskIdMap));
	}

	/**
	 * 校验工资明细是否可以再次发放，不可再次发放的核算人员从calPersons中移除，
	 * 可再次发放的按核算任务归集到calTaskMap
	 */
	private boolean getResendPayDetail(Set<Long> calPersons, Map<Long, Set<Long>> calTaskMap) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		// An empty input returns true without querying, so the caller records an error flag.
		if (calPersons.isEmpty()) {
			return true;
		}
		QFilter calTableFilter = new QFilter("calpersonid", "in", calPersons);
		// Only rows whose abandoned status is false are read.
		QFilter abandonedFilter = new QFilter("abandonedstatus", "in", false);
		DynamicObject[] query = helper.query("caltask.id,calpersonid,paystate,bankofferstatus,onholdstatus,agencypaystate,abandonedstatus,acctmodifybill,approvebill.id,approvebill.billstatus", new QFilter[] { calTableFilter, abandonedFilter });
		// With no matching detail rows every person is dropped and true is returned.
		if(query.length == 0){
			calPersons.clear();
			return true;
		}
		boolean isHaveError = false;
		for (DynamicObject dynamicObject : query) {
			long calPersonId = dynamicObject.getLong("calpersonid");
			String approveStatus = dynamicObject.getString("approvebill.billstatus");
			String payState = dynamicObject.getString("paystate");
			String bankOfferStatus = dynamicObject.getString("bankofferstatus");
			String onHoldStatus = dynamicObject.getString("onholdstatus");
			String agencyPayState = dynamicObject.getString("agencypaystate");
			Boolean abandonedStatus = dynamicObject.getBoolean("abandonedstatus");
			String modifyBillStatus = dynamicObject.getString("acctmodifybill.billstatus");
			// Resendable only if pay state is OBLIGATION, or SAVE with approval status empty, E, C
			// or F; agency pay state is NOT_GENERATE; bank offer status is in BankOfferEnum's
			// array; the row is not abandoned; hold status is empty or the release code; and the
			// modify bill status is empty or E.
			boolean isResend = (PayDetailPayEnum.OBLIGATION.getCode().equals(payState) || (PayDetailPayEnum.SAVE.getCode().equals(payState)
					&& (SWCStringUtils.isEmpty(approveStatus) || "E".equals(approveStatus)
							|| "C".equals(approveStatus) || "F".equals(approveStatus))))
					&& (AgencyPayStateEnum.NOT_GENERATE.getCode().equals(agencyPayState)) && BankOfferEnum.getBankOfferArray().contains(bankOfferStatus)
					&& !abandonedStatus && (SWCStringUtils.isEmpty(onHoldStatus) || String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus))
					&& (SWCStringUtils.isEmpty(modifyBillStatus) || "E".equals(modifyBillStatus));
			if (!isResend) {
				// One failing row removes the person even if another of that person's rows passes;
				// e.g. person 7 with one passing and one failing row ends up excluded.
				calPersons.remove(calPersonId);
				isHaveError = true;
			}
			// Stops scanning once no persons remain, since nothing further can be removed.
			if(calPersons.isEmpty()){
				break;
			}
		}

		// A second full pass groups the rows of surviving persons by task, so a person with rows
		// in two tasks appears under both.
		for (DynamicObject dynamicObject : query) {
			long calPersonId = dynamicObject.getLong("calpersonid");
			if (calPersons.contains(calPersonId)) {
				long calTaskId = dynamicObject.getLong("caltask.id");
				Set<Long> list = calTaskMap.getOrDefault(calTaskId, new HashSet<>(16));
				list.add(calPersonId);
				calTaskMap.put(calTaskId, list);
			}
		}
		return isHaveError;
	}
}
