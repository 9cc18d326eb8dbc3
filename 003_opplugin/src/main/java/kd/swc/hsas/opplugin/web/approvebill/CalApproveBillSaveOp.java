/*
 * Syncs calculation-person states and pay detail records with a bill's edited entry list when the
 * bill is saved from its form. The form leaves three id lists in a page cache keyed by the page
 * id. Records still on the bill become waiting for approval. Removed records become not-passed or
 * audited and are passed to updatePayDetail with bill id 0. Pay details for the kept records are
 * then updated with the bill id or with 0, depending on the bill's template. Saves from any other
 * source return without changes.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 审批单保存插件
 */
public class CalApproveBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	// 保存操作时需要更新核算结果的状态
    	OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String source = variables.get("source");
        // Only form saves have the page cache filled, so saves from a list or elsewhere skip all
        // status and pay-detail work.
        if (!"FormBill".equals(source)) {
            return;
        }
        String pageId = variables.get("pageid");
        // The cache is scoped to the page id. The keys read from it (entryCalTableIds,
        // deleteCalTableIds, updatePayDetailCalPersons) must have been written before save is
        // triggered.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        List<Long> allCalPersonIdList = (List<Long>) appCache.get("entryCalTableIds", List.class);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> calTaskIdSet = new ArrayList<>(16);
        // When several entities are saved, the id of the last one is the one used.
        Long approveBillId = 0L;
        for (DynamicObject dataEntity : dataEntities) {
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
            approveBillId =  dataEntity.getLong("id");
        }
        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
        	// 保存的时候更新已有的核算人员状态为待审核
        	// 被删除的核算人员置为已审批未通过或已审核
        	updateCalPersonStateToWait(allCalPersonIdList);
            updateCalPersonStateToAudit(appCache, calTaskIdSet);
            // Pay-detail templates update only the cached updatePayDetailCalPersons ids, with this
            // bill's id, and do nothing when that set is empty or missing. Other templates pass
            // every kept id with 0.
            if (ApproveBillService.isPayDetail(dataEntities[0].getDynamicObject("approvebilltplv"))) {
                Set<Long> updatePayDetailCalPersonIds = (Set<Long>) appCache.get("updatePayDetailCalPersons", Set.class);
                if (!CollectionUtils.isEmpty(updatePayDetailCalPersonIds)) {
                    List<Long> calPersonIdList = new ArrayList<>(updatePayDetailCalPersonIds);
                    ApproveBillService.updatePayDetail(approveBillId, calPersonIdList);
                }
            } else {
                ApproveBillService.updatePayDetail(0L, allCalPersonIdList);
            }
        }
    }
    /**
     * The deleted ids are cached as strings and parsed to Long here. A null or empty list returns
     * before any lookup or save.
     */
    protected void updateCalPersonStateToAudit(ISWCAppCache appCache, List<Long> calTaskIdSet) {
        List<String> deleteCalPersonStrIds = (List<String>) appCache.get("deleteCalTableIds", List.class);
        List<Long> deleteCalPersonIds = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(deleteCalPersonStrIds)) {
            return;
        }
        deleteCalPersonStrIds.forEach(v -> deleteCalPersonIds.add(Long.parseLong(v)));
        // 获取未通过审批结果人员
        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
        Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
        // unAuditCalPersonMap is passed in empty and read afterwards alongside the returned map.
        Map<Long, Integer> calPersonMap =  approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);
        // 更新被删除的核算人员状态
        saveCalPersonStatus(deleteCalPersonIds, unAuditCalPersonMap, calPersonMap);
        // 将对应的工资记录恢复为正常状态
        ApproveBillService.updatePayDetail(0L, deleteCalPersonIds);
    }

    /**
     * 将被删除的核算人员置为已审批未通过或已审核
     */
    protected void saveCalPersonStatus(List<Long> deleteCalPersonIds, Map<Long, Integer> unAuditCalPersonMap, Map<Long, Integer> calPersonMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", deleteCalPersonIds);
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[]{filter});
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else{
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        helper.save(queryResults);
    }

    protected void updateCalPersonStateToWait(List<Long> allCalPersonIdList){
        // A null or empty list returns before any query, so nothing is saved.
        if (CollectionUtils.isEmpty(allCalPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", allCalPersonIdList);
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[]{filter});
        // Every matched record is set to waiting for approval whatever its current status.
        for (DynamicObject dynamicObject : queryResults) {
            dynamicObject.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        helper.save(queryResults);
    }
}
