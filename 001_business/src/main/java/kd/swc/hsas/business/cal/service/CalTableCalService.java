/*
 * Starts and stops payroll calculation runs for a task, and builds or compares the formula and
 * data-grade version data those runs use. cal filters the chosen calculation persons by status and
 * runs the pre-tax check. In one new transaction it then saves a calculation record, batches and
 * details, stores run state in an app cache keyed by the record id, and calls the hscs calculate
 * service. cancelCal reads the person list back from that cache key, or from the database. It
 * checks each batch for rollback order and tax state, swaps the task's OP_CAL lock for CANCEL_CAL,
 * marks details and request as stopped and calls the hscs cancelCal service. The remaining public
 * methods turn rule, formula and grade rows into maps keyed by names such as formulabaseMap,
 * formulaVidAndGradeVidMap and formulaVidList, which later steps read back by the same names.
 */
package kd.swc.hsas.business.cal.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state; its only field is a static logger, so instances can be created per
 * call, and all shared state lives in the database and in SWCAppCache entries.
 */
public class CalTableCalService {

    private static final Log logger = LogFactory.getLog(CalTableCalService.class);
    /**
     * Operation type written on hsas_caloperation rows created by cancelCal; saveCalOperationData
     * writes "1" for a normal run instead.
     */
    private static final String OPERATIONTYPE_CANCEL = "7";

    /**
     * Returns calpersonidList (the ids that passed the status filter), calCount and calRecordId.
     * Ids whose calstatus is not enabled in calModeMap are dropped before any other step, so
     * calCount can be smaller than calPersonIdList. Any failure inside the transaction is logged,
     * rolled back and rethrown wrapped in a new Exception.
     */
    public Map<String, Object> cal(List<Long> calPersonIdList, Long calTaskId, String calType,
                                   Integer salaryItemCount,
                                   String calVersionNo, Map<String, String> calModeMap,
                                   Long taxItemSchemeVid, boolean resultCheck,
                                   CalPersonSplit split, String batchnum,
                                   String cacheUUID)
            throws Exception {
        logger.info("CalTableCalService.cal begin,calTaskId = {}", calTaskId);
        Map<String, Object> calMap = new HashMap<>(5);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        // Appends a calstatus IN condition built from calModeMap, so only persons in an enabled
        // state are loaded; calModeMap must not be null.
        addQFilter(qFilter, calModeMap);
        logger.info("query calPerson start");
        DynamicObject[] calPersonArray = calPersonHelper.query("id,calstatus,salaryfile.id",
                new QFilter[] {qFilter});
        logger.info("query calPerson end");
        // The task row supplies country.id for the cache and the opentaxcal rule read by the tax
        // check; it is also updated and saved later in this method.
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);

        // The record id is generated before anything is saved so that the cache keys, progress
        // keys and the hsas_calrecord primary key all share one value.
        Long recordId = getCalRecordPkId();

        // This cache, keyed SWC_CAL_<recordId>, is how cancelCal later finds the persons of this
        // run; both methods build the key the same way.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        ISWCAppCache calProgressAppCache = SWCAppCache
                .get(String.format("CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        Map<String, String> oldCalStatusMap = new HashMap<>(calPersonArray.length);
        Map<String, Long> calPersonFileRelMap = new HashMap<>(calPersonArray.length);
        List<Long> canCalPersonIdList = new ArrayList<>(calPersonArray.length);
        // Each map is keyed by the person id turned into a String, while canCalPersonIdList keeps
        // the Long ids in query order.
        for (DynamicObject obj : calPersonArray) {
            oldCalStatusMap.put(String.valueOf(obj.getLong("id")), obj.getString("calstatus"));
            calPersonFileRelMap.put(String.valueOf(obj.getLong("id")), obj.getLong("salaryfile.id"));
            canCalPersonIdList.add(obj.getLong("id"));
        }
        // 判断是否开启税务计算
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTaskInfo);

        //预扣税计算前运行选中薪资档案的前置校验
        PreCalCheckService checkService = new PreCalCheckService(calTaskId, recordId);
        // The result map must hold calBatchDataList, calBatchIdList and calDetailList; every
        // detail row returned here is counted as a failed person in failCount.
        Map<String, Object> resultMap = checkService.handlePreTaxCal(calPersonArray, calModeMap, openTaxCal, split);
        DynamicObjectCollection calBatchDataList = (DynamicObjectCollection)resultMap.get("calBatchDataList");
        List<String> calBatchIdList = (List<String>)resultMap.get("calBatchIdList");
        DynamicObjectCollection calDetailList = (DynamicObjectCollection)resultMap.get("calDetailList");
        int failCount = calDetailList.size();
        // Progress counters start at zero done and failCount failed; the tax key is seeded only
        // when tax calculation is enabled for the task, while the pretax and record keys are
        // always seeded.
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format("pretax_cal_progress_%s",
                recordId));
        if (openTaxCal) {
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format("tax_cal_progress_%s",
                    recordId));
        }
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format("calrecord_progress_%s",
                recordId));
        calMap.put("calpersonidList", canCalPersonIdList);
        calMap.put("calCount", calPersonArray.length);
        calMap.put("calRecordId", recordId);
        // requiresNew makes every save in this block commit or roll back on its own, apart from
        // any caller transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            logger.info("begin save data");
            // 保存记录
            boolean isFinish = saveCalRecordData(calTaskId, recordId, calPersonArray.length, salaryItemCount, failCount,
                    calVersionNo, batchnum);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
            if (calBatchDataList.size() > 0) {
                helper.save(calBatchDataList);
            }
            if (calDetailList != null && calDetailList.size() > 0) {
                helper.setEntityName("hsas_caldetail");
                helper.save(calDetailList);
            }
            // The early return still runs the finally block, so the transaction closes and the
            // task lock is released again after saveCalRecordData already released it.
            if (isFinish) {
                cacheFinishPerson(cacheUUID, calPersonArray.length);
                return calMap;
            }
            // Writes back the person objects that went through handlePreTaxCal before the task row
            // is changed.
            calPersonHelper.update(calPersonArray);
            helper.setEntityName("hsas_calpayrolltask");
            // The task takes this run's version number. taxitemschemev is replaced only when a vid
            // is passed, so null keeps the stored value.
            calTaskInfo.set("calversionno", calVersionNo);
            if (taxItemSchemeVid != null) {
                calTaskInfo.set("taxitemschemev", taxItemSchemeVid);
            }
            helper.updateOne(calTaskInfo);

            saveCalOperationData(recordId);
            // These entries are written before the calculate service is invoked. The person id
            // list under cache_calPersonIdList_Key_<recordId> is what cancelCal reads first.
            appCache.put("calversionno", calVersionNo);
            appCache.put("calPersonFileRelMap", calPersonFileRelMap);
            appCache.put("oldCalStatusMap", oldCalStatusMap);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("countryId", String.valueOf(calTaskInfo.getLong("country.id")));
            appCache.put(String.format("cache_calPersonIdList_Key_%s", recordId), canCalPersonIdList);
            logger.info("end save data");
            // Remote call to the hscs calculate service with task id, record id, calc type and the
            // result-check flag; an exception here rolls back every save above.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calculate",
                    new Object[] {calTaskId, recordId, calType, resultCheck});
            cacheFinishPerson(cacheUUID, calPersonArray.length);
            logger.info("CalTableCalService.cal end,calTaskId = {}", calTaskId);
        } catch (Exception e) {
            // On failure the transaction is marked for rollback and the cache entries written
            // above are removed, so cancelCal falls back to the database. The countryId entry and
            // the progress counters are left in place.
            logger.error("cal fail", e);
            txHandle.markRollback();
            appCache.remove("calBatchIdList");
            appCache.remove("calversionno");
            appCache.remove("calPersonFileRelMap");
            appCache.remove("oldCalStatusMap");
            appCache.remove(String.format("cache_calPersonIdList_Key_%s", recordId));
            throw new Exception(e);
        } finally {
            // Closing the handle commits or rolls back. The OP_CAL lock on the task id is then
            // released on success, early return or failure alike.
            txHandle.close();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        return calMap;
    }

    /**
     * 缓存已完成的人数
     *
     * @param cacheUUID 缓存标识
     * @param finishCount 本次完成人数
     */
    private void cacheFinishPerson(String cacheUUID, int finishCount) {
        // Adds this call's count to a per-user counter keyed by cacheUUID; a null cacheUUID skips
        // counting. For example, a stored 200 plus a finishCount of 50 stores 250, and a missing
        // entry starts from 0.
        if (cacheUUID == null) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String cacheKey = String.format("finish_cal_check_%s", cacheUUID);
        Integer totalFinishCount = appCache.get(cacheKey, Integer.class);
        if (totalFinishCount == null) {
            totalFinishCount = 0;
        }
        totalFinishCount = totalFinishCount + finishCount;
        appCache.put(cacheKey, totalFinishCount);
    }

    /**
     * Takes the next long id from the platform id generator for table t_hsas_calrecord.
     */
    private long getCalRecordPkId() {
        return DB.genLongId("t_hsas_calrecord");
    }

    /**
     * Loads one hsas_calpayrolltask row by id with the fields later read by cal, cancelCal and the
     * tax check, including calrulev.opentaxcal and country.id.
     */
    private DynamicObject getCalTaskInfo(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields =
                "id,number,name,startdate,enddate,country.id,paydate,payrollgroupv.currency.id,taxitemschemev,calversionno,calrulev.opentaxcal";
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * A missing flag or any value other than "0" enables its states. For example, {errorstate:"0"}
     * yields UNCAL, PARTIAL_CALED and ALL_CALED, while an empty map yields all eight codes. With
     * all four flags set to "0" the IN list is empty.
     */
    private void addQFilter(QFilter qFilter, Map<String, String> calModeMap) {
        List<String> calStatusList = new ArrayList<>(10);
        if (!SWCStringUtils.equals("0", calModeMap.get("uncalstate"))) {
            calStatusList.add(CalStateEnum.UNCAL.getCode());
        }
        if (!SWCStringUtils.equals("0", calModeMap.get("partialcaledstate"))) {
            calStatusList.add(CalStateEnum.PARTIAL_CALED.getCode());
        }
        if (!SWCStringUtils.equals("0", calModeMap.get("errorstate"))) {
            calStatusList.add(CalStateEnum.PRECAL_ERROR.getCode());
            calStatusList.add(CalStateEnum.PUSHTAX_ERROR.getCode());
            calStatusList.add(CalStateEnum.TAXCAL_ERROR.getCode());
            calStatusList.add(CalStateEnum.PULLTAX_ERROR.getCode());
            calStatusList.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        }
        if (!SWCStringUtils.equals("0", calModeMap.get("caledstate"))) {
            calStatusList.add(CalStateEnum.ALL_CALED.getCode());
        }
        qFilter.and("calstatus", "in", calStatusList);
    }

    /**
     * 保存薪酬计算记录
     *
     * @return 是否已结束（全部人员失败）
     */
    private boolean saveCalRecordData(Long calTaskId, Long calRecordId, int totalCount, Integer salaryItemCount,
                                      int failCount, String calVersionNo, String batchnum) {
        // Builds the hsas_calrecord row with operation type "1", sets the start, create and modify
        // times to the same instant, and stores the current user as creator and modifier.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", totalCount);
        calRecord.set("failcount", failCount);
        calRecord.set("starttime", nowDate);
        boolean isFinish = false;
        // Every person failing the pre-check sets calstatus "2" and ends the run now; otherwise
        // the record is saved with "1" and the request queues.
        if (totalCount == failCount) {
            calRecord.set("calstatus", "2");
            isFinish = true;
        } else {
            calRecord.set("calstatus", "1");
        }
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "1");
        calRecord.set("calversionno", calVersionNo);
        calRecordHelper.saveOne(calRecord);
        // One calculation request per record is saved with the person total, type "cal", the
        // chosen status and the batch number.
        CalRequestHelper.saveCalRequest(calTaskId, totalCount, "cal",
                isFinish ? CalRequestStatusEnum.FINISHED.getCode() : CalRequestStatusEnum.QUEUING.getCode(), calRecordId,
                batchnum);
        // A finished run releases the OP_CAL lock here, because cal returns without calling the
        // calculate service.
        if (isFinish) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        return isFinish;
    }

    /**
     * Logs one operation of type "1" for the record; start, end, create and modify times are taken
     * from separate Date calls at save time.
     */
    private void saveCalOperationData(Long recordId) {
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", recordId);
        operationObj.set("optype", "1");
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", new Date());
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", userId);
        operationObj.set("modifier", userId);
        calOperationHelper.saveOne(operationObj);
    }

    /**
     * Chooses where a run's person ids come from when the cache has none: stop-calc records
     * (optype "2") use the task's persons in CANCELCALING state, and every other record uses its
     * detail rows.
     */
    private List<Long> getCalPersonIdListByRecord(Long calTaskId, DynamicObject calRecord) {
        List<Long> calPersonIdList = null;

        // 如果为终止计算获取终止中的人员
        if ("2".equals(calRecord.getString("optype"))) {
            QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
            qFilter.and("calstatus", "=", CalStateEnum.CANCELCALING.getCode());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            // Selects by task and status only, not by record id, so every person of the task that
            // is in CANCELCALING state is returned.
            DynamicObjectCollection calPersonData = helper.queryOriginalCollection("id", new QFilter[] {qFilter});
            calPersonIdList = calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        } else {// 计算或回滚记录计算人员
            calPersonIdList = getCaPersonIdListFromCalDetail(calTaskId, calRecord.getLong("id"));
        }
        return calPersonIdList;
    }

    @NotNull
    private List<Long> getCaPersonIdListFromCalDetail(Long calTaskId, Long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("record.id", "=", calRecordId);
        DynamicObjectCollection calDetailList = helper
                .queryOriginalCollection("id,calpersonid", new QFilter[] {filter});
        // Maps each detail row of this task and record to its calpersonid; an empty result gives
        // an empty list, never null.
        return calDetailList.stream().map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
    }

    /**
     * Skips the tax check and returns an empty map when the rule's opentaxcal is empty or "0".
     * Otherwise it returns rollBackCalCheck's map, and batchCheck treats any entry as a block.
     */
    private Map<String, String> checkTaxDataStatus(List<Long> calPersonIdList, DynamicObject calTaskInfo,
                                                   Long calRecordId) {
        Map<String, String> resultMap = new HashMap<>(16);
        String openTaxCal = calTaskInfo.getString("calrulev.opentaxcal");
        if (SWCStringUtils.isEmpty(openTaxCal) || SWCStringUtils.equals("0", openTaxCal)) {
            // 未开启
            return resultMap;
        }
        return CalTableCalHelper.rollBackCalCheck(calPersonIdList, calTaskInfo, calRecordId);
    }

    /**
     * 检查是否重复点击
     *
     * @param calRecordId 计算记录id
     * @param appCache 缓存
     * @return 是否重复点击 true不能操作，false 可以操作
     */
    private boolean checkIsRepeatClick(Long calRecordId, ISWCAppCache appCache) {
        // Guards stop requests per record under a distributed lock waited on for up to 60 s. The
        // first call stores the time and allows the stop. A later call within 300000 ms (5
        // minutes) is refused; for example, a second click 120 s after the first gives 120000 and
        // returns true. A gap above 5 minutes or a negative gap resets the time and allows.
        // Failing to get the lock, or any exception, also allows.
        String lockKey = "_checkIsRepeatClick_" + calRecordId;
        Date nowDate = new Date();
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(60000)) {
                Long cacheStopTime = appCache.get("firstOperateStopCal", Long.class);
                if (cacheStopTime == null) {
                    appCache.put("firstOperateStopCal", nowDate.getTime());
                    return false;
                }
                long differTime = nowDate.getTime() - cacheStopTime;
                if (differTime > 300000 || differTime < 0) {
                    appCache.put("firstOperateStopCal", nowDate.getTime());
                    return false;
                }
                return true;
            }
            // 获取不到锁时直接可以操作
            return false;
        } catch (Exception ex) {
            logger.error("batchExtractTask create dlock error", ex);
        }
        return false;
    }

    /**
     * Returns an empty map on success. A refusal or failure fills msg with a localized text and
     * level with an ErrorLevel value. Checks run before any lock or write, so a refused request
     * changes nothing but the repeat-click timestamp.
     */
    public Map<String, String> cancelCal(Long calRecordId, Long calTaskId) {
        logger.info("CalTableCalService.cancelCal start,calRecordId = {}", calRecordId);
        Date startDate = new Date();
        Map<String, String> resultMap = new HashMap<>(16);
        // The record is read once and passed to the person lookup and to every batchCheck call.
        DynamicObject calRecord = getCalRecordObj(calRecordId);

        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        // 防止重复点击终止计算
        if (checkIsRepeatClick(calRecordId, appCache)) {
            resultMap.put("msg", ResManager.loadKDString("终止失败，对于同一个计算请求5分钟内仅允许终止一次。",
                    "CalTableCalService_0", "swc-hsas-business", new Object[0]));
            resultMap.put("level", String.valueOf(ErrorLevel.Warning.getValue()));
            return resultMap;
        }
        // Prefers the id list cal cached for this record. When it is missing or empty, the
        // database is used and isFromCache becomes false, which changes how assembleRecordObj
        // resets the counts.
        List<Long> calPersonIdList =
                (List<Long>)appCache.get(String.format("cache_calPersonIdList_Key_%s", calRecordId), List.class);
        boolean isFromCache = true;
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            calPersonIdList = getCalPersonIdListByRecord(calTaskId, calRecord);
            isFromCache = false;
        }
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
        // 校验薪酬计算
        List<List<Long>> allBatchIdList = SWCListUtils.split(calPersonIdList, 5000);
        for (List<Long> currentBatchIdList : allBatchIdList) {
            if (!batchCheck(resultMap, currentBatchIdList, calTaskInfo, calRecord)) {
                return resultMap;
            }
        }

        // Swaps the task locks: the calculation lock is released, then the stop lock is taken on
        // the same task id.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        // The operation row is built before the transaction. Its starttime is the method's entry
        // time and its endtime is the time it is built here.
        DynamicObject operationObj = assembleOperationObj(calRecordId, calOperationHelper, startDate);
        // Updates run in chunks of 30000 ids, because each chunk becomes one IN list of
        // placeholders in batchUpdateCalDetail.
        List<List<Long>> spliteCalPersonList = SWCListUtils.split(calPersonIdList, 30000);
        TXHandle txHandle = TX.requiresNew();
        try {
            // 标识为正在终止计算
            appCache.put(String.format("isCancel_%s", calRecordId), Boolean.TRUE);
            for (List<Long> tempIdList : spliteCalPersonList) {
                // 批量更新caldetail
                batchUpdateCalDetail(tempIdList, calRecordId);
            }
            // 更新请求状态
            CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.STOPPED.getCode());
            // 更新计算记录
            updateCalRecordData(calRecordId, isFromCache, calPersonIdList);
            calOperationHelper.saveOne(operationObj);

            // With persons to stop, the hscs cancelCal service gets the list and the "stopcal"
            // marker, and this method leaves the CANCEL_CAL lock held. With an empty list the lock
            // is released here, since no remote stop runs.
            if (!SWCListUtils.isEmpty(calPersonIdList)) {
                logger.info("invokeSWCService  IHSCSService cancelCal");
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
                        new Object[] {calTaskId, calRecordId, calPersonIdList, "stopcal"});
            } else {
                logger.info("calpersonidlist is empty");
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            }
        } catch (Exception e) {
            // Undoes the stop flag and the repeat-click timestamp so that a retry within 5 minutes
            // is not refused. It then rolls back the detail, request and record updates, releases
            // the stop lock and reports the exception message.
            logger.error("cancelCal error", e);
            appCache.remove(String.format("isCancel_%s", calRecordId));
            appCache.remove("firstOperateStopCal");
            txHandle.markRollback();
            // 释放终止计算锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            resultMap.put("msg", String.format(ResManager.loadKDString("终止计算失败，错误原因为%s。",
                    "CalTableCalService_3", "swc-hsas-business", new Object[0]), e.getMessage()));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
        } finally {
            txHandle.close();
        }
        logger.info("CalTableCalService.cancelCal end,calRecordId = {}", calRecordId);
        return resultMap;
    }

    /**
     * Serializes record updates with a per-record distributed lock held for up to 120 s, and
     * re-reads the record inside the lock so it starts from the latest stored values. If the lock
     * is not obtained, the update is skipped with an error log and no exception.
     */
    private void updateCalRecordData(Long calRecordId, boolean isFromCache, List<Long> calPersonIdList) {
        logger.info("updateCalRecordData start");
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(120000)) {
                DynamicObject calRecord = getCalRecordObj(calRecordId);
                assembleRecordObj(calRecord, isFromCache, calPersonIdList);
                SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
                calRecordHelper.updateOne(calRecord);
            } else {
                logger.error("updateCalRecord tryLock fail,recordId={}", calRecordId);
            }
        } finally {
            // unlock runs in finally whether or not tryLock succeeded.
            lock.unlock();
        }
        logger.info("updateCalRecordData end");
    }

    /**
     * Returns true only when both checks pass; on false, resultMap already holds msg and level for
     * the caller.
     */
    private boolean batchCheck(Map<String, String> resultMap, List<Long> currentBatchIdList, DynamicObject calTaskInfo,
                               DynamicObject calRecord) {
        logger.info("batchCheck start");
        long calTaskId = calTaskInfo.getLong("id");
        long calRecordId = calRecord.getLong("id");
        // 回滚校验累计表中是否有新计算任务的数据
        Set<String> calTaskNameSet = checkAccIndexIsMax(currentBatchIdList, calTaskId);
        if (calTaskNameSet.size() > 0) {
            resultMap.put("msg", ResManager.loadKDString("终止计算-回滚校验失败，请按计算的倒序回滚，上次计算的核算任务为{0}",
                    "CalTableCalService_4", "swc-hsas-business",
                    new Object[] {SWCListUtils.join(calTaskNameSet, ",")}));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return false;
        }
        // The tax check applies only to records with optype "1" and a non-empty chunk.
        if ("1".equals(calRecord.getString("optype")) && currentBatchIdList.size() > 0) {
            Map<String, String> taxCheckResult = checkTaxDataStatus(currentBatchIdList, calTaskInfo, calRecordId);
            if (taxCheckResult.size() > 0) {
                resultMap.putAll(taxCheckResult);
                return false;
            }
        }
        logger.info("batchCheck end");

        return true;
    }

    /**
     * Sets FCALSTATUS to '4' and blanks the failure type, message and element columns on this
     * record's detail rows for the given persons. An empty list binds the single "?" to 0L, so the
     * placeholder and parameter counts always match.
     */
    private void batchUpdateCalDetail(List<Long> calPersonIdList, Long calRecordId) {
        String calDetailSql =
                "UPDATE T_HSAS_CALDETAIL SET FCALSTATUS = '4',FFAILTYPE = ' ',FFAILMSG = ' ',FERRORELEMENT = ' ' WHERE  FRECORDID = "
                        + calRecordId + " AND FCALPERSONID IN (" + buildSqlParamReplaceChar(calPersonIdList) + ")";
        Object[] params = null;
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            params = new Object[] {0L};

        } else {
            params = new Object[calPersonIdList.size()];
            calPersonIdList.toArray(params);
        }
        SWCDbUtil.execute(SWCConstants.SWC_ROUETE, calDetailSql, params);
    }

    /**
     * Builds one "?" per id joined by commas, for example 3 ids give "?,?,?". An empty or null
     * list gives a single "?".
     */
    private String buildSqlParamReplaceChar(List<Long> calPersonIdList) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return "?";
        }
        StringBuilder param = new StringBuilder();
        for (Long id : calPersonIdList) {
            param.append('?').append(',');
        }
        // Cuts off the trailing comma added by the last loop step.
        return param.substring(0, param.length() - 1);
    }

    /**
     * For each person and each accumulator touched by this task, compares this task's index with
     * the highest index any other task recorded on the same accumulator. For example, if P's
     * accumulator A has index 2 here and another task T2 has index 3, T2's name is added. The
     * break stops after the first hit per person.
     */
    private Set<String> checkAccIndexIsMax(List<Long> calPersonIdList, Long calTaskId) {
        Set<String> calTaskNameSet = new HashSet<>(16);
        if (calPersonIdList.size() == 0) {
            return calTaskNameSet;
        }
        DynamicObjectCollection accDetailsList = getAccDetailsData(calPersonIdList, calTaskId);
        if (accDetailsList.size() == 0) {
            return calTaskNameSet;
        }
        List<Long> accResultIdList =
                accDetailsList.stream().map(obj -> obj.getLong("accresult.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> maxIndexAccMap = getMaxIndexAccMap(accResultIdList, calTaskId);
        Map<Long, Map<Long, DynamicObject>> accDetailMap = getAccDetailMap(accDetailsList);
        DynamicObject tempAcc = null;
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : accDetailMap.entrySet()) {
            for (Map.Entry<Long, DynamicObject> accEntry : entry.getValue().entrySet()) {
                tempAcc = maxIndexAccMap.get(accEntry.getKey());
                if (tempAcc != null && tempAcc.getInt("index") > accEntry.getValue().getInt("index")
                        && tempAcc.getLong("caltask.id") != accEntry.getValue().getLong("caltask.id")) {
                    calTaskNameSet.add(tempAcc.getString("caltask.name"));
                    break;
                }
            }
        }
        return calTaskNameSet;
    }

    private Map<Long, Map<Long, DynamicObject>> getAccDetailMap(DynamicObjectCollection accDetailsList) {
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : accDetailsList) {
            // Groups rows by person, then by accumulator result id; a later row for the same pair
            // replaces the earlier one.
            tempMap = accDetailMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            tempMap.put(obj.getLong("accresult.id"), obj);
            accDetailMap.put(obj.getLong("calpersonid"), tempMap);
        }
        return accDetailMap;
    }

    private Map<Long, DynamicObject> getMaxIndexAccMap(List<Long> accResultIdList, Long calTaskId) {
        logger.info("getMaxIndexAccMap start");
        Integer size = ConfigurationUtil.getInteger("orm.opt.in.maxsize");
        // The IN chunk size comes from orm.opt.in.maxsize. When that is missing or 0, the whole
        // list goes in one chunk.
        if (size == null || size == 0) {
            size = accResultIdList.size();
        }
        List<List<Long>> batchAccResultIdList = SWCListUtils.split(accResultIdList, size);
        Map<Long, DynamicObject> maxIndexAccMap = new HashMap<>(accResultIdList.size());
        for (List<Long> tempIdList : batchAccResultIdList) {
            DynamicObjectCollection list = getMaxIndexAccDetailsData(tempIdList, calTaskId);
            for (DynamicObject obj : list) {
                // Rows arrive sorted by accresult asc and index desc, so the first row seen for an
                // accumulator has its highest index; containsKey keeps that one.
                if (!maxIndexAccMap.containsKey(obj.getLong("accresult.id"))) {
                    maxIndexAccMap.put(obj.getLong("accresult.id"), obj);
                }
            }
        }
        logger.info("getMaxIndexAccMap end,maxIndexAccMap size is {}", maxIndexAccMap.size());
        return maxIndexAccMap;

    }

    private DynamicObjectCollection getMaxIndexAccDetailsData(List<Long> accResultIdList, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("accresult", "in", accResultIdList);
        qFilter.and("caltask", "!=", calTaskId);
        qFilter.and("index", ">", 1);
        String fields = "id,caltask.id,caltask.name,accresult.id,index";
        // Only rows from other tasks with index above 1 are loaded, which is what
        // checkAccIndexIsMax compares against.
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter}, "accresult.id asc,index desc");
    }

    /**
     * Loads this task's accumulator detail rows for the given persons; the caller has already
     * returned early for an empty list.
     */
    private DynamicObjectCollection getAccDetailsData(List<Long> calPersonIdList, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        qFilter.and("calpersonid", "in", calPersonIdList);
        String fields = "id,caltask.id,caltask.name,accresult.id,calpersonid,index";
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter});

    }

    /**
     * 保存缓存信息
     */
    public Map<String, Object> cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap,
                                                boolean isCache) {
        // With isCache true, formulabaseMap and formulaVidAndGradeVidMap are read with String keys
        // and the base ids are parsed by Long.valueOf; otherwise the keys are read as Long. The
        // grade vid lists of all formulas are concatenated, keeping repeats.
        Map<String, Object> data = new HashMap<>(4);
        List<Long> formulaBaseIdList = new ArrayList<>(10);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        if (isCache) {
            Map<String, Integer> formulabaseMap = (Map<String, Integer>)formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<String, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(Long.valueOf(entry.getKey()));
            }
            Map<String, List<Long>> formulaVidAndGradeVidMap =
                    (Map<String, List<Long>>)formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<String, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        } else {
            Map<Long, Integer> formulabaseMap = (Map<Long, Integer>)formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(entry.getKey());
            }
            Map<Long, List<Long>> formulaVidAndGradeVidMap =
                    (Map<Long, List<Long>>)formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<Long, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        }
        Map<String, Object> formulaDataMap = (Map<String, Object>)formulaAndGradeMap.get("formulaMap");
        List<Long> formulaVidList = (List<Long>)formulaDataMap.get("formulaVidList");
        data.put("formulaBaseIdList", formulaBaseIdList);
        data.put("dataGradeVidList", dataGradeVidList);
        data.put("formulaVidList", formulaVidList);
        data.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
        // The input versionData is changed in place, gaining the key formula_grade_verion, and the
        // same map is returned.
        versionData.put("formula_grade_verion", data);
        return versionData;

    }

    /**
     * Reads calversionno from the task row returned by CalPayrollTaskHelper.
     */
    public String getTaskCalVersionNo(Long calTaskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        return task.getString("calversionno");
    }

    /**
     * Builds the version data for a run in steps. It gets the rule's formula base ids with their
     * seq, the formula versions valid between startDate and endDate, and the grade unique codes
     * those formulas depend on. It then resolves those codes to grade versions for the same dates
     * and links each formula version id to its grade vids.
     */
    public Map<String, Object> getCalFormulaGradeVInfo(Long calRuleVid, String calType, String startDate,
                                                       String endDate, String taxItemSchemeVid) {
        logger.info(
                "getCalFormulaGradeVInfo_param:calRuleVid:{},calType:{},startDate:{},endDate:{},taxItemSchemeVid:{}",
                calRuleVid, calType, startDate, endDate, taxItemSchemeVid);
        Map<String, Object> dataMap = new HashMap<>(4);

        // 计算规则中的公式id及序号
        Map<Long, Integer> formulabaseMap = assembleFormulaBaseIdList(calRuleVid);
        // 公式数据
        List<Long> formulabaseIdList = formulabaseMap.keySet().stream().collect(Collectors.toList());
        // The returned map carries formulaVidList, the grade code list under the key dataGradeMap,
        // and formulaDataList.
        Map<String, Object> formulaMap = assembleFormulaVidList(formulabaseIdList, startDate, endDate);

        // 转换gradeUniquecode为gradeVid
        List<String> gradeUnicodeList = (List<String>)formulaMap.get("dataGradeMap");
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>)formulaMap.get("formulaDataList");
        Map<String, Map<String, Object>> dataGradeVMap = new HashMap<>(16);
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);
        // Formula-to-grade links are built only when some formula depends on a grade; otherwise
        // formulaVidAndGradeVidMap stays empty rather than holding empty lists.
        if (gradeUnicodeList.size() > 0) {
            // 按算薪起止日期获取数据grade的V版本
            try {
                // A date parse failure is only logged, which leaves dataGradeVMap empty, so every
                // formula gets an empty grade list.
                dataGradeVMap = CalTableCalHelper.getGradeVidMap(gradeUnicodeList,
                        SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate));
            } catch (ParseException e) {
                logger.error("assembleGradeVidList_error");
            }
            for (Map<String, Object> formulaMapTemp : formulaDataList) {
                // 遍历公式取dependondatagrade字段信息
                String gradeunicode = formulaMapTemp.get("dependondatagrade") + "";
                List<Long> gradevidList = new ArrayList<>(10);
                if (!SWCStringUtils.isEmpty(gradeunicode)) {
                    List<String> split = Arrays.asList(gradeunicode.split(","));
                    for (String singleunicode : split) {
                        Map<String, Object> map = dataGradeVMap.get(singleunicode);
                        if (map != null && map.size() > 0) {
                            gradevidList.add(Long.parseLong(map.get("id").toString()));
                        }

                    }
                }
                // Every formula version gets an entry, possibly an empty list, and codes with no
                // resolved version are skipped.
                formulaVidAndGradeVidMap.put((Long.parseLong(formulaMapTemp.get("id").toString())), gradevidList);
            }
        }

        dataMap.put("formulabaseMap", formulabaseMap);
        dataMap.put("formulaMap", formulaMap);
        dataMap.put("calRuleHisVid", calRuleVid);
        dataMap.put("dataGradeVMap", dataGradeVMap);
        dataMap.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        dataMap.put("taxItemSchVMap", getTaxItemSchemeVersionDataMap(taxItemSchemeVid));
        logger.info("getCalFormulaGradeVInfo_result:{}", dataMap.toString());
        return dataMap;
    }

    /**
     * Returns an empty map when no scheme is bound (null or "0"). Otherwise it returns id, name
     * and the bsed date formatted as yyyyMMdd, read from hsbs_taxprojscheme by the parsed vid.
     */
    public Map<String, String> getTaxItemSchemeVersionDataMap(String taxItemSchemeVid) {
        // 个税项目方案数据
        Map<String, String> taxItemSchMap = new HashMap<>(16);
        // 未绑定个税项目方案时直接返回
        if (taxItemSchemeVid == null || "0".equals(taxItemSchemeVid)) {
            return taxItemSchMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        DynamicObject taxItem = helper.queryOne("id,name,bsed", Long.valueOf(taxItemSchemeVid));
        taxItemSchMap.put("id", taxItemSchemeVid);
        taxItemSchMap.put("name", taxItem.getString("name"));
        taxItemSchMap.put("bsed", SWCDateTimeUtils.format(taxItem.getDate("bsed"), "yyyyMMdd"));

        return taxItemSchMap;
    }

    /**
     * 拼装公式V数据，取出需要用的字段
     **/
    private Map<String, Object> assembleFormulaVidList(List<Long> formulaBoIdList, String startDate, String endDate) {
        // A date parse failure is logged and leaves formulaVData empty, so all three lists in the
        // result are empty. Each version row yields one entry in formulaDataList and its id in
        // formulaVidList.
        Map<String, Object> map = new HashMap<>(3);
        // 计算需用到的公式vid集合
        List<Long> formulaVidList = new ArrayList<>(10);
        // 计算需用到的取薪资数据集合

        List<String> dataGradeList = new ArrayList<>(10);

        List<DynamicObject> formulaVData = new ArrayList<>(10);
        try {
            formulaVData = CalTableCalHelper.getFormulaGradeData(SWCDateTimeUtils.parseDate(startDate),
                    SWCDateTimeUtils.parseDate(endDate), formulaBoIdList);
        } catch (ParseException e) {
            logger.error("assembleFormulaVidList_error", e);
        }

        // 拼接公式的数据信息

        List<Map<String, Object>> formulaVDataList = new ArrayList<>(formulaVData.size());
        for (DynamicObject obj : formulaVData) {
            Map<String, Object> single = new HashMap<>(16);
            single.put("id", obj.getLong("id"));
            single.put("originalexp", obj.getString("originalexp"));
            single.put("boid", obj.getLong("boid"));
            single.put("name", obj.getString("name"));
            single.put("number", obj.getString("number"));
            single.put("salaryitem.name", obj.getString("salaryitem.name"));
            single.put("dependondatagrade", obj.getString("dependondatagrade"));
            single.put("bsed", obj.getDate("bsed"));
            formulaVDataList.add(single);
            formulaVidList.add(obj.getLong("id"));

            // 拼装数据grade的bo_id
            String dependondatagrade = obj.getString("dependondatagrade");

            // The comma-separated grade codes are appended as-is, so a code used by two formulas
            // appears twice in dataGradeMap.
            if (SWCStringUtils.isNotEmpty(dependondatagrade)) {
                List<String> split = Arrays.asList(dependondatagrade.split(","));
                dataGradeList.addAll(split);
            }

        }

        // 公式对应的vid
        map.put("formulaVidList", formulaVidList);

        // 选中的薪资项目所需要的数据grade对应字段
        map.put("dataGradeMap", dataGradeList);

        // 根据算薪日期过滤后组装的相关数据
        map.put("formulaDataList", formulaVDataList);

        return map;
    }

    /**
     * 计算规则bo和公式bo
     */
    private Map<Long, Integer> assembleFormulaBaseIdList(Long calRuleHisVid) {
        // Maps each formula base id in the rule to its row seq. Rows whose formula id is 0 are
        // skipped, and a repeated formula id keeps the seq of the last row.
        Map<Long, Integer> formulaBaseMap = new HashMap<>(16);
        DynamicObjectCollection calRuleHisData = CalTableCalHelper.getCalRuleFormula(calRuleHisVid);
        for (DynamicObject entry : calRuleHisData) {
            if (entry.getLong("calruleitementry.formula.id") != 0) {
                formulaBaseMap.put(entry.getLong("calruleitementry.formula.id"),
                        entry.getInt("calruleitementry.seq"));
            }
        }
        return formulaBaseMap;
    }

    /**
     * 根据算薪版本号查询公式V版本和数据集V版本
     */
    public DynamicObjectCollection getCalVersionFormulaGradeVInfo(String calVersionNo, Long calRuleVid) {
        // 通过版本号直接关联获取公式bo_id，数据grade的V版本id
        return CalTableCalHelper.getCalVersionData(calVersionNo, calRuleVid);
    }

    /**
     * 通过算薪版本关联的数据获取需要用到的数据
     */
    public Map<String, Object> assembleFormulaGradeByDyObj(DynamicObjectCollection dynamicObjects) {
        // Every row adds its formulav.id, while grade ids of 0 are skipped. The base ids are then
        // looked up from the collected version ids in one call.
        Map<String, Object> versionData = new HashMap<>(3);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        List<Long> formulaVidList = new ArrayList<>(10);

        for (DynamicObject obj : dynamicObjects) {
            formulaVidList.add(obj.getLong("formulav.id"));
            long gradeVid = obj.getLong("datagradev.id");
            if (gradeVid != 0) {
                dataGradeVidList.add(gradeVid);
            }
        }
        List<Long> formulaBaseIdList = CalTableCalHelper.getFormulaBaseIdByVid(formulaVidList);

        versionData.put("formulaBaseIdList", formulaBaseIdList);
        versionData.put("dataGradeVidList", dataGradeVidList);
        versionData.put("formulaVidList", formulaVidList);
        return versionData;
    }

    /*
     * 拼接差异公式和数据集的名称
     *
     */
    public Map<String, String> checkCalVersionDiff(DynamicObjectCollection calVersionData,
                                                   Map<String, Object> formulaAndGradeMap) {
        // Saved rows of datatype "1" supply formula vids and rows of datatype "2" supply grade
        // vids. Any current formula or grade whose id is not saved contributes its name. For
        // example, saved formulas {10,11} against current {10,12} give the name of 12 in
        // diffFormula and an empty diffGrade. Both keys are put only when at least one list is
        // non-empty.
        Map<String, String> diffData = new HashMap<>(16);
        List<String> diffFormula = new ArrayList<>(10);
        List<String> diffGrade = new ArrayList<>(10);
        List<Long> formulaVids = new ArrayList<>(10);
        List<Long> gradeVids = new ArrayList<>(10);
        for (DynamicObject dyObj : calVersionData) {
            if (SWCStringUtils.equals("1", dyObj.getString("datatype"))) {
                formulaVids.add(dyObj.getLong("formulav.id"));
            }
            if (SWCStringUtils.equals("2", dyObj.getString("datatype"))) {
                gradeVids.add(dyObj.getLong("datagradev.id"));
            }
        }
        Map<String, Object> formulaMap = (Map<String, Object>)formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>)formulaMap.get("formulaDataList");

        Map<String, Map<String, Object>> dataGradeVMap =
                (Map<String, Map<String, Object>>)formulaAndGradeMap.get("dataGradeVMap");
        List<Map<String, Object>> gradeList = dataGradeVMap.values().stream().collect(Collectors.toList());
        for (Map<String, Object> formula : formulaDataList) {
            if (!formulaVids.contains(Long.valueOf(formula.get("id").toString()))) {
                diffFormula.add(formula.get("name").toString());
            }
        }
        for (Map<String, Object> grade : gradeList) {
            if (!gradeVids.contains(Long.valueOf(grade.get("id").toString()))) {
                diffGrade.add(grade.get("name").toString());
            }
        }
        if (CollectionUtils.isNotEmpty(diffFormula) || CollectionUtils.isNotEmpty(diffGrade)) {
            String diffFormulaNames = StringUtils.join(diffFormula, ',', 0, diffFormula.size());
            String diffGradeNames = StringUtils.join(diffGrade, ',', 0, diffGrade.size());
            diffData.put("diffFormula", diffFormulaNames);
            diffData.put("diffGrade", diffGradeNames);
        }
        return diffData;
    }

    /**
     * Stamps the modifier and time. It zeroes the success and fail counts for optype "1" records
     * or when the ids came from the cache. An empty person list sets calstatus "3", since no
     * remote stop will follow.
     */
    @NotNull
    private void assembleRecordObj(DynamicObject calRecord, boolean isFromCache, List<Long> calPersonIdList) {
        calRecord.set("modifytime", new Date());
        calRecord.set("modifier", RequestContext.get().getCurrUserId());
        if ("1".equals(calRecord.getString("optype")) || isFromCache) {
            calRecord.set("sucesscount", 0);
            calRecord.set("failcount", 0);
        }

        if (SWCListUtils.isEmpty(calPersonIdList)) {
            // 无待终止人员时更新计算状态
            calRecord.set("calstatus", "3");
        }

    }

    /**
     * Loads one hsas_calrecord by id with the fields read and rewritten by cancelCal and
     * assembleRecordObj.
     */
    private DynamicObject getCalRecordObj(long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String fields = "id,optype,calstatus,totalcount,sucesscount,failcount,modifytime,modifier";
        return helper.queryOne(fields, calRecordId);
    }

    /**
     * Builds, without saving, an operation row of type "7" for the record. starttime comes from
     * the caller and endtime is the time of building, with the current user as creator and
     * modifier.
     */
    private DynamicObject assembleOperationObj(Long calRecordId, SWCDataServiceHelper calOperationHelper,
                                               Date startDate) {
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", calRecordId);
        operationObj.set("optype", OPERATIONTYPE_CANCEL);
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", startDate);
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", RequestContext.get().getCurrUserId());
        operationObj.set("modifier", RequestContext.get().getCurrUserId());
        return operationObj;
    }
}
