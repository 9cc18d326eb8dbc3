/*
 * Runs cloud collaboration tasks and rules for payroll act groups and turns each run into a map
 * with success, data and msg keys. executeCloudCollaTask can hold a distributed lock per key, so
 * calls with the same key run one at a time. doExecuteCloudCollaTask then walks the task-centre
 * entries in order. Before each doCollaRule call it writes that entry's values into the shared
 * paramMap and passes on the results collected so far. doCollaRule builds a
 * CollaRuleExecuteContext, runs it through StandardCloudCollaTaskExecuteHelper and turns any
 * exception into an error map.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cloudcolla.StandardCloudCollaTaskExecuteHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * @description: 人力云协同任务执行帮助类
 */
public class HSASCloudCollaExecuteHelper {

    private static final Log LOGGER = LogFactory.getLog(HSASCloudCollaExecuteHelper.class);

    private HSASCloudCollaExecuteHelper() {

    }

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call.
     */
    private static class Load {

        private static final HSASCloudCollaExecuteHelper INSTANCE = new HSASCloudCollaExecuteHelper();
    }

    public final static HSASCloudCollaExecuteHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 执行人力云协同任务
     *
     * @param paramMap paramMap
     * @return 结果
     */
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> paramMap) {
        String key = (String) paramMap.get("key");
        // Without a key there is no lock, and concurrent calls run unrestricted.
        if (SWCStringUtils.isEmpty(key)) {
            return this.doExecuteCloudCollaTask(paramMap);
        }
        // The lock name includes the key, so only calls with the same key wait for each other.
        String lockKey = "executeCloudCollaTask_" + key;
        DLock lock = DLock.create(lockKey);
        // 等待超时后强制释放锁再重新加锁
        if (!lock.tryLock(10000L)) {
            // tryLock waits up to 10000 ms, which is 10 seconds, before the lock is forced free.
            DLock.forceUnlock(lockKey);
            lock.lock();
        }
        // The finally block releases the lock even when the run throws.
        try {
            return this.doExecuteCloudCollaTask(paramMap);
        } finally {
            this.releaseLock(key, lock);
        }
    }

    private void releaseLock(String key, DLock lock) {
        lock.unlock();
    }

    private Map<Long, Map<String, Object>> doExecuteCloudCollaTask(Map<String, Object> paramMap) {
        List<Map<String, Object>> entryDatas = (List<Map<String, Object>>) paramMap.get("taskCenterEntryData");
        if (CollectionUtils.isEmpty(entryDatas)) {
            // 必须有一个任务
            return null;
        }
        // This same list is put into paramMap on every pass, so each entry's rule can read the
        // data of all earlier entries.
        List<Map<String, Object>> exeResultList = new ArrayList<>(entryDatas.size());
        Map<Long, Map<String, Object>> result = new HashMap<>(entryDatas.size());
        for (int i = 0; i < entryDatas.size(); i++) {
            Map<String, Object> entryData = entryDatas.get(i);
            Long payRollActGrpId = (Long) entryData.get("payRollActGrpId");
            Long centerEntId = (Long) entryData.get("centerEntId");
            // A missing isManualVerify flag counts as false, which gives ruleDataSource 0; true
            // gives 1.
            Boolean isManualVerify = (Boolean) entryData.getOrDefault("isManualVerify", Boolean.FALSE);
            // paramMap is changed in place, so after the loop the caller's map holds the values of
            // the last entry processed.
            paramMap.put("payRollActGrpId", payRollActGrpId);
            paramMap.put("centerEntId", centerEntId);
            paramMap.put("ruleDataSource", isManualVerify ? 1 : 0);
            paramMap.put("preExeResult", exeResultList);
            Map<String, Object> executeCloudCollaTask = this.doCollaRule(paramMap);
            // Results are keyed by centerEntId; a repeated id overwrites the earlier result.
            result.put(centerEntId, executeCloudCollaTask);
            // 记录执行结果，供后续任务使用
            exeResultList.add((Map<String, Object>) executeCloudCollaTask.get("data"));
            // Example: with three entries where the second fails and has stopAfterFail true, the
            // result holds two entries and the third never runs.
            if (!(Boolean) executeCloudCollaTask.get("success") && (Boolean) entryData.get("stopAfterFail")) {
                LOGGER.info("[colla]:stop after fail,payRollActGrpId={},centerEntId={}", payRollActGrpId, centerEntId);
                break;
            }
        }
        return result;
    }

    /**
     * 执行人力云协同规则
     *
     * @param paramMap paramMap
     * @return 结果
     */
    public Map<String, Object> executeCollaRule(Map<String, Object> paramMap) {
        List<Map<String, Object>> collaRules = (List<Map<String, Object>>) paramMap.get("collaRules");
        if (CollectionUtils.isEmpty(collaRules)) {
            // 必须有一个规则
            return null;
        }
        Map<Long, Map<String, Object>> result = new HashMap<>(collaRules.size());
        for (int i = 0; i < collaRules.size(); i++) {
            Map<String, Object> collaRule = collaRules.get(i);
            Long payRollActGrpId = (Long) collaRule.get("payRollActGrpId");
            paramMap.put("payRollActGrpId", payRollActGrpId);
            // Each rule map, not paramMap, is handed to doCollaRule, so it must carry everything
            // the context builder needs.
            Map<String, Object> executeCloudCollaTask = this.doCollaRule(collaRule);
            result.put(payRollActGrpId, executeCloudCollaTask);
            // The loop stops at the first failed rule; that failure is still recorded in the
            // result.
            if (!(Boolean) executeCloudCollaTask.get("success")) {
                LOGGER.info("[colla]:executeCollaRule fail,payRollActGrpId={},payRollActGrpId={}", payRollActGrpId);
                break;
            }
        }
        // The outer map always reports success; the outcome of each rule is found in the inner map
        // stored under its payroll act group id.
        return success(result);
    }

    private Map<String, Object> doCollaRule(Map<String, Object> paramMap) {
        try {
            CollaRuleExecuteContext collaExecuteInfo = HSASCloudCollaRuleConstructHelper.getInstance().constructCollaRuleExecuteContext(paramMap);
            if (collaExecuteInfo == null) {
                // When no context can be built, the result is an error with an empty message.
                return error("");
            }
            Map<String, Object> exeResult = new StandardCloudCollaTaskExecuteHelper(collaExecuteInfo).executeCloudCollaTask();
            Boolean success = (Boolean) exeResult.get("success");
            // A missing success flag counts as failure.
            if (success == null || !success) {
                return error((String) exeResult.get("msg"));
            }
            // The data returned is the context's own execution result, not the map returned by the
            // executor.
            return success(collaExecuteInfo.getExeResult());
        } catch (Exception e) {
            // Catching every exception lets the calling loops record the failure and decide
            // whether to continue.
            return error(e.getMessage());
        }
    }

    private Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("msg", null);
        return result;
    }

    private Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", null);
        result.put("msg", msg);
        return result;
    }

}
