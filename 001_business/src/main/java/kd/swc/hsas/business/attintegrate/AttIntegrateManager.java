/*
 * Loads the enabled attendance-to-payroll mapping schemes once per instance, then moves one batch
 * version of attendance files from the wtc/wtis integration service into non-recurring payroll
 * business data. dispatchTask makes sure a PUSH summary log exists, pulls any file ids not yet
 * logged, and hands chunks of file ids to a four-thread pool. Each IntegrateTask pulls the summary
 * records of its RUNNING files and checks every deployed employee against salary files, mapping
 * schemes and calculation periods. It then validates item values, saves file, detail and item logs
 * plus the new business data in one transaction, and reports results back through
 * setAttRecordState. The scheme, item and period maps built in init are only read by tasks, while
 * the summary log row is shared and updated incrementally by concurrent tasks.
 */
package kd.swc.hsas.business.attintegrate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;
import kd.swc.hsas.business.attintegrate.enums.IgnoredState;
import kd.swc.hsas.business.attintegrate.enums.IntegrationProcessState;
import kd.swc.hsas.business.attintegrate.enums.IntegrationStatus;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsas.business.attintegrate.enums.ProcessResult;
import kd.swc.hsas.business.attintegrate.enums.WriteBackState;
import kd.swc.hsas.business.bizdata.service.BizDataServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataSrcSystemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-instance configuration maps that are built by the constructor and read by every
 * IntegrateTask it submits. The thread pool is static, so all instances queue work on the same
 * four threads.
 */
public class AttIntegrateManager {

    private static final Log logger = LogFactory.getLog(AttIntegrateManager.class);
    /**
     * Fixed pool of four threads shared by every manager instance. In async mode dispatchTask
     * returns once tasks are queued, and chunks beyond the fourth wait in the pool queue.
     */
    private static final ThreadPool pool = ThreadPools.newFixedThreadPool("AttIntegrateThreadPool", 4, "hsas");

    /**
     * Each helper is bound to one entity. The summary log has one row per batch version and
     * operation type, the detail log one row per file and deployed employee, and the item log one
     * row per attendance summary item of a failed file.
     */
    private SWCDataServiceHelper summaryLogService = new SWCDataServiceHelper("hsas_attintegsumlog");
    private SWCDataServiceHelper detailLogService = new SWCDataServiceHelper("hsas_attintegdetaillog");
    private SWCDataServiceHelper itemDetailLogService = new SWCDataServiceHelper("hsas_attintegitemlog");

    /**
     * One row per attendance file id and batch version; its processstate, writebackstate and
     * laststarttime decide whether dispatchTask sends the file to a task.
     */
    private SWCDataServiceHelper fileLogService = new SWCDataServiceHelper("hsas_attintegfilelog");
    private SWCDataServiceHelper salaryFileService = new SWCDataServiceHelper("hsas_salaryfile");
    /**
     * Mapping schemes are read from this entity only inside init.
     */
    private SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscm");
    private SWCDataServiceHelper calPeriodTypeService = new SWCDataServiceHelper("hsbs_calperiodtype");
    /**
     * Target entity for the created rows; it is also queried by batchnumber and identifynumber to
     * find rows that already exist, which produces reason 1010.
     */
    private SWCDataServiceHelper bizDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");

    /**
     * Supplies business item properties and the value validation used between the two checking
     * passes of doIntegrate.
     */
    private BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();

    /**
     * Width of each range requested from pullAttfile while filling in missing file logs.
     */
    private static final Integer PULL_FILE_BATCH_SIZE = 10000;
    /**
     * Number of file ids per task; for example 2500 pending ids become three tasks of 1000, 1000
     * and 500.
     */
    private static final Integer INTEGRATE_FILE_BATCH_SIZE = 1000;
    /**
     * 600 × 1000 = 600000, compared with dateDiff(laststarttime, now). Elsewhere the same helper's
     * result is divided by 1000 to give seconds, so a RUNNING file becomes eligible again after
     * ten minutes.
     */
    private static final Integer INTEGRATE_OVERTIME = 600 * 1000;
    /**
     * Maps "orgId_countryId" to a scheme id; it stays null when init finds no enabled scheme.
     */
    private Map<String, Long> orgCountToScmMap;

    private static final String TWO_LONG_TPL = "%d_%d";
    /**
     * Builds the "fileId_depEmpId_sumItemId" key. The item state map, newBizDataCollection and the
     * error codes returned by validation all use this same format, so their keys line up.
     */
    private static final String THIRD_LONG_TPL = "%d_%d_%d";

    /*
    key = "salaryCalcOrgId_countryId" , value = scmId
    */
    private static final String orgCountToScmMapKeyTpl = "%d_%d";

    /*
    三级， 批次件Id->人员Id->项目Id，存储校验是是否通过和忽略状态
    */
    private static final String fileDepEmpItemStateKeyTpl = "%d_%d_%d";

    /*
    二级，批次件id->人员Id, 存储校验人员是否通过和忽略状态
    */
    private static final String fileDepEmpStateKeyTpl = "%d_%d";

    /*
    二级 ， 人员ID+结束日期 ->文件
 * */
    private static final String depEmpToFileKeyTpl = "%d_%d";

    /**
     * Scheme id to the full scheme object; tasks read its attperiod, matchtype and calperiodtype
     * from here.
     */
    private Map<Long, DynamicObject> scmMap;
    /**
     * Calculation period type id to its object. Its entryentity rows are sorted ascending by
     * startdate in init, and matchPeriod depends on that order.
     */
    private Map<Long, DynamicObject> periodTypeMap;
    /**
     * Scheme id to a map from attendance item id to business item id. An attendance item repeated
     * within one scheme keeps the last business item read.
     */
    private Map<Long, Map<Long, Long>> scmToItemMap;
    /**
     * Set to false when no enabled scheme exists; dispatchTask then does nothing, and the maps
     * above are never built.
     */
    private boolean initSuccess = true;
    /**
     * When false, dispatchTask waits for each chunk before submitting the next; exceptions from
     * waiting are only logged.
     */
    private boolean asyncModel = true;
    /**
     * Extension point that receives every newly built business data object and may replace it
     * before it is validated and saved.
     */
    private HRPluginProxy<IAttIntegrateExtPlugin> extProxy = HRPlugInProxyFactory.create(new DefaultAttIntegrateExtPlugin(), IAttIntegrateExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin#afterCreateBizData", null);

    /**
     * Runs init, so every new instance queries the schemes again. Construction fails with
     * KDBizException on a duplicated org and country pair or on a period row that lacks a date.
     */
    public AttIntegrateManager() {
        init();
    }

    /**
     * Must be called before dispatchTask to change how that call waits for its tasks.
     */
    public void setAsyncModel(boolean asyncModel) {
        this.asyncModel = asyncModel;
    }

    /**
     * Builds the four lookup maps from enabled schemes and their period types. Init either returns
     * early with initSuccess false or throws; there is no partial success.
     */
    private void init() {
        // Only enabled schemes take part; disabled ones cannot be matched by any employee.
        DynamicObject[] result =
                integMapScmService.query("org,country,attperiod,calperiodtype,matchtype,attitem,bizitem",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // With no schemes the maps stay null, and initSuccess is what keeps dispatchTask from
        // touching them.
        if (result.length == 0) {
            logger.warn("hsbs_attintegmapscm data is empty");
            initSuccess = false;
            return;
        }
        orgCountToScmMap = Maps.newHashMapWithExpectedSize(result.length);
        scmToItemMap = Maps.newHashMapWithExpectedSize(result.length);
        scmMap = Maps.newHashMapWithExpectedSize(result.length);
        periodTypeMap = Maps.newHashMapWithExpectedSize(result.length);
        Set<Long> periodTypeIdSet = Sets.newHashSetWithExpectedSize(result.length);

        for (DynamicObject dynamicObject : result) {
            long salaryCalcOrg = dynamicObject.getLong("org.id");
            long country = dynamicObject.getLong("country.id");
            // For example org 100 and country 86 give the key "100_86", which the task rebuilds
            // from a salary file's org and payrollregion.
            String key = String.format(orgCountToScmMapKeyTpl, salaryCalcOrg, country);

            // Two enabled schemes for the same org and country would make matching ambiguous, so
            // construction is aborted instead.
            if (orgCountToScmMap.containsKey(key)) {
                logger.warn(
                        String.format("hsbs_attintegmapscm data is duplicated, salaryCalcOrgId= %d ,countryId= %d ",
                                salaryCalcOrg, country));
                throw new KDBizException(
                        String.format("hsbs_attintegmapscm data is duplicated, salaryCalcOrgId= %d ,countryId= %d ",
                                salaryCalcOrg, country));
            }
            long scmId = dynamicObject.getLong("id");
            orgCountToScmMap.put(key, scmId);
            scmMap.put(scmId, dynamicObject);

            // Period type ids are collected so that all period types load in one query after the
            // loop.
            long calperiodTypeId = dynamicObject.getLong("calperiodtype.id");
            periodTypeIdSet.add(calperiodTypeId);

            // Each entry row pairs one attendance item with the business item it posts to.
            Map<Long, Long> pairs = scmToItemMap.computeIfAbsent(scmId, value -> Maps.newHashMap());
            DynamicObjectCollection entryRows = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                long attItemId = entryRow.getLong("attitem.id");
                long bizItemId = entryRow.getLong("bizitem.id");
                pairs.put(attItemId, bizItemId);
            }
        }

        // Loads every period type referenced by an enabled scheme, together with its period rows.
        DynamicObject[] periodTypeResult =
                calPeriodTypeService.query("id,startdate,enddate", new QFilter[]{new QFilter("id", "in", periodTypeIdSet)});
        periodTypeMap = Maps.newHashMapWithExpectedSize(periodTypeResult.length);
        for (DynamicObject periodTypeObj : periodTypeResult) {
            DynamicObjectCollection periodEntry = periodTypeObj.getDynamicObjectCollection("entryentity");
            long id = periodTypeObj.getLong("id");
            for (DynamicObject periodRow : periodEntry) {
                // Every period row needs both dates, because the sort below and matchPeriod call
                // getDate(...).getTime() on them.
                if (periodRow.get("startdate") == null || periodRow.get("enddate") == null) {
                    logger.warn("periodType data error");
                    throw new KDBizException("periodType data error");
                }
            }
            // Sorts in place, ascending by start. Match modes 2 and 4 return the row at index i +
            // 1 as the following period, which only holds after this sort.
            periodEntry.sort(Comparator.comparing(o -> o.getDate("startdate")));
            periodTypeMap.putIfAbsent(id, periodTypeObj);
        }
    }

    /**
     * Stamps laststarttime and moves PENDING files to RUNNING before queueing. Saving first means
     * a second dispatch within the overtime window skips these files, and the task finds them
     * RUNNING. Files already RUNNING after a timeout keep that state but get a fresh start time.
     */
    private Future submitIntegrateTask(DynamicObject summaryLog, String batchVersionId, List<Long> attFileIds) {
        logger.info("submitIntegrateTask param -> batchVersionId={}, attFileIds={}", batchVersionId, StringUtils.join(attFileIds, ","));
        DynamicObject[] fileLogObjs = fileLogService.query("id,laststarttime,processstate", new QFilter[]{new QFilter("attfileid", "in", attFileIds), new QFilter("batchversionid", "=", batchVersionId)});
        Date now = new Date();
        for (DynamicObject fileLogObj : fileLogObjs) {
            fileLogObj.set("laststarttime", now);
            String processState = fileLogObj.getString("processstate");
            // COMPLETE files are left as they are, so the task skips their integration and only
            // runs the write-back for them.
            if (StringUtils.equals(processState, IntegrationProcessState.PENDING.getCode())) {
                fileLogObj.set("processstate", IntegrationProcessState.RUNNING.getCode());
            }
        }
        fileLogService.save(fileLogObjs);
        // The task records the RequestContext of this thread when it is constructed, before the
        // pool runs it.
        return pool.submit(new IntegrateTask(summaryLog, attFileIds, batchVersionId));
    }


    /**
     * 集成任务分发
     *
     * @param batchVersionId 批次版本号
     * @param fileCount      批次件数量
     */
    public void dispatchTask(String batchVersionId, int fileCount, Long operator) {
        // No enabled schemes were found at construction, so there is nothing to integrate against.
        if (!initSuccess) {
            return;
        }
        // Reuses an existing PUSH summary for the batch version, so calling again with the same
        // version resumes the run instead of starting a new one.
        DynamicObject summaryLog = summaryLogService.queryOne("id,batchversionid,filequantity,processstate,writebackstate", new QFilter[]{new QFilter("batchversionid", "=", batchVersionId),
                new QFilter("operationtype", "=", OperationType.PUSH.getCode())});
        if (summaryLog == null) {
            // A zero file count is rejected only when the summary has to be created; later calls
            // with zero skip straight to the file log checks.
            if (fileCount == 0) {
                logger.warn("fileCount is zero,batchVersionId={}", batchVersionId);
                throw new KDBizException("fileCount is zero");
            }
            // The summary is saved before files are pulled, so tasks can refer to its id.
            summaryLog = initSummaryLog(batchVersionId, operator, OperationType.PUSH.getCode(), fileCount);
            summaryLogService.saveOne(summaryLog);
        }
        // Makes sure one file log exists for each of fileCount files before any filtering happens.
        checkAndCompleteFile(batchVersionId, fileCount);

        // Files whose write-back already completed are never dispatched again.
        DynamicObject[] result = fileLogService.query("id,attfileid,processstate,writebackstate,laststarttime", new QFilter[]{new QFilter("batchversionid", "=", batchVersionId),
                new QFilter("writebackstate", "=", WriteBackState.INCOMPLETE.getCode())});
        Date now = new Date();
        // Keeps files that are not RUNNING, plus RUNNING files started at least INTEGRATE_OVERTIME
        // ago. A file started four minutes ago is skipped; one started eleven minutes ago is sent
        // again.
        List<Long> fileIds = Arrays.stream(result).filter(o -> {
                    Date lastStartTime = o.getDate("laststarttime");
                    String processState = o.getString("processstate");
                    return !StringUtils.equals(IntegrationProcessState.RUNNING.getCode(), processState) ||
                            SWCDateTimeUtils.dateDiff(lastStartTime, now) >= INTEGRATE_OVERTIME;
                }
        ).map(o -> o.getLong("attfileid")).collect(Collectors.toList());
        logger.info("dispatchTask total file count ={}", fileIds.size());
        if (fileIds.size() == 0) {
            logger.info("after filtered,need deal file count =0 ,program may processing");
            return;
        }
        // Lists.partition returns consecutive views of at most INTEGRATE_FILE_BATCH_SIZE ids; the
        // last view may be shorter.
        List<List<Long>> partition = Lists.partition(fileIds, INTEGRATE_FILE_BATCH_SIZE);
        for (List<Long> longs : partition) {
            Future future = submitIntegrateTask(summaryLog, batchVersionId, longs);
            // Synchronous mode runs the chunks one after another. A failing chunk does not stop
            // the later ones, because call() already catches and logs its own errors.
            if (!asyncModel) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Builds an unsaved summary in RUNNING / PENDING / INCOMPLETE state. Its number comes from the
     * entity's code rule, and fileCount becomes the target that both completion checks compare
     * against.
     */
    private DynamicObject initSummaryLog(String batchVersionId, Long operator, String operationType, int fileCount) {
        DynamicObject logObj = summaryLogService.generateEmptyDynamicObject();
        logObj.set("number", CodeRuleHelper.getNumber(logObj, null));
        logObj.set("frontendsystem", BizDataSrcSystemEnum.WTC.getCode());
        logObj.set("createtime", new Date());
        logObj.set("creator", operator);
        logObj.set("operationtype", operationType);
        logObj.set("integrationstatus", IntegrationStatus.RUNNING.getCode());
        logObj.set("batchversionid", batchVersionId);
        logObj.set("filequantity", fileCount);
        logObj.set("processstate", IntegrationProcessState.PENDING.getCode());
        logObj.set("writebackstate", WriteBackState.INCOMPLETE.getCode());
        return logObj;
    }

    /**
     * Pulls only what is still missing. With fileCount 25000 and 10000 logs already stored,
     * pulling resumes at 10000.
     */
    private void checkAndCompleteFile(String batchVersionId, int fileCount) {
        int total = fileLogService.count(new QFilter[]{new QFilter("batchversionid", "=", batchVersionId)});
        if (total < fileCount) {
            logger.info("continue processing,current count is {} ,totalcount is {}", total, fileCount);
            tryPullFileIdsByRPC(total, fileCount, PULL_FILE_BATCH_SIZE, batchVersionId);
        }
    }

    /**
     * Requests file ids in ranges and stores a PENDING, INCOMPLETE file log for each id returned.
     * With start 0, fileCount 25000 and batchSize 10000, the ranges are 0–10000, 10001–20001 and
     * 20002–25000, and the loop ends once i reaches 25001.
     */
    private void tryPullFileIdsByRPC(int start, int fileCount, int batchSize, String batchVersionId) {
        logger.info("tryPullFileIdsByRPC param -> start={}; fileCount={}; batchSize={}; batchVersionId={}", start, fileCount, batchSize, batchVersionId);
        // Nothing is missing, so no remote call is made.
        if (start == fileCount) {
            return;
        }
        // One parameter map is reused for every range and cleared after each call.
        Map<String, Object> pullRpcParam = Maps.newHashMapWithExpectedSize(3);
        int i = start;
        while (i <= fileCount) {
            int begin = i;
            int end = Math.min(begin + batchSize, fileCount);
            i = end + 1;
            logger.info("tryPullFileIdsByRPC_invokeBizService_pullAttfile param -> begin={}; end={}; batchVersionId={}", begin, end, batchVersionId);
            pullRpcParam.put("version", batchVersionId);
            pullRpcParam.put("start", begin);
            pullRpcParam.put("end", end);
            List<Long> attFileIds = (List<Long>) SWCMServiceUtils.invokeBizService("wtc", "wtis", "ISalaryIntegrationService",
                    "pullAttfile", new Object[]{pullRpcParam});

            pullRpcParam.clear();

            logger.info("tryPullFileIdsByRPC_invokeBizService_pullAttfile response ->{}", JSON.toJSONString(attFileIds));

            // An empty answer stops pulling for this call. Ranges not yet pulled are picked up by
            // a later dispatch, because checkAndCompleteFile recounts the stored logs first.
            if (CollectionUtils.isEmpty(attFileIds)) {
                logger.error("wtc api response empty, start={} end={}", start, end);
                break;
            }
            // laststarttime stays unset on new logs; they pass the dispatch filter because they
            // are not RUNNING.
            List<DynamicObject> fileObjList = Lists.newArrayListWithExpectedSize(attFileIds.size());
            for (Long attFileId : attFileIds) {
                DynamicObject fileObj = fileLogService.generateEmptyDynamicObject();
                fileObjList.add(fileObj);

                fileObj.set("batchversionid", batchVersionId);
                fileObj.set("attfileid", attFileId);
                fileObj.set("processstate", IntegrationProcessState.PENDING.getCode());
                fileObj.set("writebackstate", WriteBackState.INCOMPLETE.getCode());
            }
            // Each range is saved on its own, so ranges pulled before a failure remain stored.
            fileLogService.save(fileObjList.toArray(new DynamicObject[0]));
        }

    }


    /**
     * 集成任务
     */
    class IntegrateTask implements Callable {

        /**
         * The chunk of attendance file ids this task handles, all from the same batch version.
         */
        private List<Long> attFileIds;
        private String batchVersionId;
        /**
         * Cached id of the summary row that this task updates with raw SQL. The summary object
         * itself is read only for filequantity.
         */
        private Long summaryLogId;
        private DynamicObject summaryLog;
        /**
         * Captured on the submitting thread so the pool thread can act as the same user;
         * createBizData reads the current user id from it.
         */
        private RequestContext context;

        /**
         * Runs on the dispatching thread, which is why RequestContext.get() here returns the
         * caller's context.
         */
        public IntegrateTask(DynamicObject summaryLog, List<Long> attFileIds, String batchVersionId) {
            this.summaryLogId = summaryLog.getLong("id");
            this.summaryLog = summaryLog;
            this.attFileIds = attFileIds;
            this.batchVersionId = batchVersionId;
            this.context = RequestContext.get();
        }

        /**
         * Installs the captured context on the pool thread before any service call. Exceptions are
         * logged and swallowed and null is returned, so Future.get in dispatchTask does not report
         * integration failures.
         */
        @Override
        public Object call() throws Exception {

            RequestContext.copyAndSet(this.context);
            try {
                doIntegrate();
            } catch (Exception e) {
                logger.error(e);
            }
            return null;
        }

        /**
         * Runs in phases: pick the RUNNING files, pull their summary rows, check each employee and
         * item, validate item values in bulk, turn the surviving states into logs and business
         * data, and save everything in one transaction. Write-back follows in every case that does
         * not throw, including when no file was RUNNING.
         */
        private void doIntegrate() {
            logger.info("doIntegrate param: summaryLogId={} ,attFileIds={} ,batchVersionId ={}", summaryLogId, StringUtils.join(new List[]{attFileIds}), batchVersionId);
            // Loads logs for every file of the chunk, not only the RUNNING ones, because all of
            // them go to doWriteBack at the end.
            DynamicObject[] fileLogObjs = fileLogService.query("id,attfileid,processstate,writebackstate,ignoredstate,processresult,endtime"
                    , new QFilter[]{new QFilter("batchversionid", "=", batchVersionId), new QFilter("attfileid", "in", attFileIds)});
            // Collectors.toMap throws if two logs of the batch share an attfileid; this map later
            // supplies the log that each processed file updates.
            Map<Long, DynamicObject> fileLogMap = Arrays.stream(fileLogObjs).collect(Collectors.toMap(fileLog -> fileLog.getLong("attfileid"), Function.identity()));

            // Only RUNNING files are integrated. Files already COMPLETE from an earlier run skip
            // to write-back.
            List<Long> attFileIdOfProcessing = Lists.newArrayListWithExpectedSize(attFileIds.size());
            for (DynamicObject fileLogObj : fileLogObjs) {
                String processState = fileLogObj.getString("processstate");
                Long attFileId = fileLogObj.getLong("attfileid");
                if (StringUtils.equals(IntegrationProcessState.RUNNING.getCode(), processState)) {
                    attFileIdOfProcessing.add(attFileId);
                }
            }
            // No RUNNING file means the pull, checks and transaction are all skipped.
            if (CollectionUtils.isNotEmpty(attFileIdOfProcessing)) {
                logger.info("doIntegrate_invokeBizService_pullAttRecord param -> batchVersionId={}; attfileid={}", batchVersionId, StringUtils.join(attFileIdOfProcessing, ","));
                Map<String, Object> pullAttRecordParam = Maps.newHashMapWithExpectedSize(3);
                pullAttRecordParam.put("version", batchVersionId);
                // The remote service takes the batch version and the ids of the files whose
                // records are wanted.
                pullAttRecordParam.put("successfileid", attFileIdOfProcessing);

                Map<String, Object> pullAttRecordResult = (Map<String, Object>) SWCMServiceUtils.invokeBizService("wtc",
                        "wtis",
                        "ISalaryIntegrationService",
                        "pullAttRecord",
                        new Object[]{pullAttRecordParam});
                logger.info("doIntegrate_invokeBizService_pullAttRecord response ->{}", JSON.toJSONString(pullAttRecordResult));

                /*
                数据结构：{"file1":{"employee1":{"attItem1":<>, "attItem2":<>} }, "file2":{"employee2":{}} }
                */
                List<String> dataIndex = (List<String>) pullAttRecordResult.get("dataindex");
                // dataindex lists field names in column order; this maps each name to its position
                // inside a data row.
                Map<String, Integer> dataIndexMap = Maps.newHashMapWithExpectedSize(dataIndex.size());
                for (int i = 0; i < dataIndex.size(); i++) {
                    dataIndexMap.put(dataIndex.get(i), i);
                }
                // Each data row is a positional list that follows the dataindex order.
                List<List> data = (List<List>) pullAttRecordResult.get("data");

                // Turns positional rows into maps keyed by field name, so later code reads fields
                // such as "tagnumber" or "enddate" by name.
                List<Map<String, Object>> rows = convertDataToMap(dataIndexMap, data);

                // Groups the rows as file → deployed employee → summary item row id, and throws on
                // any row that lacks a required field.
                Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap = groupByFileIdDepEmpIdAndSumItemId(rows);

                /*
                获取本批次集成数据id集合
                 */
                Set<String> tagNumberSet = Sets.newHashSetWithExpectedSize(rows.size());
                // The tag numbers of all pulled rows, used to find business data already created
                // for this batch.
                for (Map<String, Object> row : rows) {
                    tagNumberSet.add((String) row.get("tagnumber"));
                }

                // States at three levels: per file, per "fileId_depEmpId", and per
                // "fileId_depEmpId_sumItemId". A new IntegrateState is taken as passing and not
                // ignored until a check says otherwise.
                Map<Long, IntegrateState> fileStateMap = Maps.newHashMapWithExpectedSize(attFileIdOfProcessing.size());
                Map<String, IntegrateState> fileDepEmpStateMap = Maps.newHashMap();
                // Records the scheme found for each file and employee, so the detail log can name
                // it; employees that fail before scheme lookup have no entry.
                Map<String, Long> fileDepEmpToScmMap = Maps.newHashMap();
                Map<String, IntegrateState> fileDepEmpItemStateMap = Maps.newHashMap();

                SalaryFileServiceHelper fileServiceHelper = new SalaryFileServiceHelper();
                List<Map<String, Object>> queryParam = fetchParamForSalaryFileQuery(rows);
                // Sends one query per distinct employee and end date. Each result carries how many
                // salary files matched and the id of the match.
                List<Map<String, Object>> result = fileServiceHelper.matchSalaryFileAndValidate(queryParam);
                // Keys are "depEmpId_endDateMillis", built the same way as the lookup in the first
                // pass.
                Map<String, Long> depEmpToFileMap = groupByDepEmpAndDate(result);

                // Loads the org, payroll and grouping fields that createBizData copies onto each
                // new row.
                DynamicObject[] fileResult = salaryFileService.query("id,org,payrollregion,payrollgroup,adminorg,empgroup",
                        new QFilter[]{new QFilter("id", "in", depEmpToFileMap.values())});
                Map<Long, DynamicObject> fileMap = Arrays.stream(fileResult).collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));

                // Existing rows with the same batch number and tag number mark an item as already
                // integrated (1010).
                DynamicObject[] oldBizResult = bizDataService.query(
                        "id,batchnumber,identifynumber",
                        new QFilter[]{new QFilter("batchnumber", "=", batchVersionId), new QFilter("identifynumber", "in", tagNumberSet)}
                );
                // When several existing rows share a tag number, the first one returned is kept;
                // any one of them is enough to fail the item.
                Map<String, DynamicObject> oldBizMap = Maps.newHashMapWithExpectedSize(oldBizResult.length);
                for (DynamicObject dynamicObject : oldBizResult) {
                    oldBizMap.putIfAbsent(dynamicObject.getString("identifynumber"), dynamicObject);
                }

                // New business data keyed by THIRD_LONG_TPL, so the validation results map back
                // onto item states.
                Map<String, DynamicObject> newBizDataCollection = Maps.newHashMapWithExpectedSize(rows.size());
                String bizDataKeyTpl = THIRD_LONG_TPL;

                // First pass: structural checks per employee and the building of business data for
                // items that pass them.
                for (Long attFileId : attFileIdOfProcessing) {
                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap = dataMap.get(attFileId);
                    // A RUNNING file with no pulled rows aborts the whole task before anything is
                    // saved. Its logs stay RUNNING until the overtime lets a later dispatch retry
                    // them.
                    if (MapUtils.isEmpty(depEmpIdAndSumItemIdToDataMap)) {
                        throw new KDBizException(MessageFormat.format("attitem data error,attFileId={0}", attFileId));
                    }

                    IntegrateState attFileState = fileStateMap.computeIfAbsent(attFileId, v -> new IntegrateState());
                    // Counts employees of this file whose items are all ignored; it decides
                    // whether the whole file is ignored.
                    int curFileDepEmpIgnoredSize = 0;

                    for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : depEmpIdAndSumItemIdToDataMap.entrySet()) {
                        Long depEmpId = entry.getKey();
                        String fileDepEmpKey = String.format(fileDepEmpStateKeyTpl, attFileId, depEmpId);
                        // Employee states start as passing; failures found here are applied to
                        // every employee of the file at the end of the loop.
                        IntegrateState fileDepEmpState = fileDepEmpStateMap.computeIfAbsent(fileDepEmpKey, v -> new IntegrateState());

                        Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();

                        /*
                        默认每条数据都为通过状态
                         */
                        setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, null, true);

                        /*
                        如果当前人员在文件中，获取一条数据的开始日期和结束日期，用于匹配核算计期
                         */
                        Map<String, Object> firstDataOfCurrentFileDepEmp = Lists.newArrayList(sumItemIdToDataMap.values()).get(0);
                        // Only one item's dates and period are used for the employee, and which
                        // item comes first depends on HashMap order. Dates are epoch milliseconds.
                        Long startDate = (Long) firstDataOfCurrentFileDepEmp.get("startdate");
                        Long endDate = (Long) firstDataOfCurrentFileDepEmp.get("enddate");
                        Long attPeriodIdOfData = (Long) firstDataOfCurrentFileDepEmp.get("attperiodid");

                        /*
                        3010 薪资期间没有当前员工的档案
                         */
                        Long salaryFileId = depEmpToFileMap.get(String.format(depEmpToFileKeyTpl, depEmpId, endDate));
                        // The key is depEmpId and endDate, e.g. employee 7 with end date 1000
                        // gives "7_1000". No single matching salary file means every item gets
                        // 3010, the file fails, and the employee is skipped.
                        if (salaryFileId == null) {
                            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3010, false);
                            attFileState.setCheckPass(false);
                            continue;
                        }

                        DynamicObject salaryFileObj = fileMap.get(salaryFileId);
                        // org and payrollregion form the same "orgId_countryId" key used in init,
                        // so the region id plays the country role here.
                        long orgId = salaryFileObj.getLong("org.id");
                        long payRollRegionId = salaryFileObj.getLong("payrollregion.id");

                        /*
                        3020 没有办理地和发薪地的映射关系
                         */
                        Long scmId = orgCountToScmMap.get(String.format(orgCountToScmMapKeyTpl, orgId, payRollRegionId));
                        // No scheme for this org and region pair: every item gets 3020 and the
                        // file fails.
                        if (scmId == null) {
                            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3020, false);
                            attFileState.setCheckPass(false);
                            continue;
                        }

                        // Recorded only for employees that get past the scheme lookup.
                        fileDepEmpToScmMap.put(fileDepEmpKey, scmId);

                        DynamicObject scmObj = scmMap.get(scmId);
                        // The attendance period configured on the scheme, compared with the one on
                        // the pulled row.
                        long attPeriodTypeId = scmObj.getLong("attperiod.id");

                        String matchType = scmObj.getString("matchtype");

                        /*
                        3030 集成数据的考勤期间与设置的考勤期间不一致
                         */
                        if (attPeriodTypeId != attPeriodIdOfData) {
                            // The row's attendance period differs from the scheme's, so all items
                            // of the employee fail with 3030.
                            logger.info("FAILSTATUS_3030 ,attperiod = {} ,attPeriodIdOfData = {}", attPeriodTypeId, attPeriodIdOfData);
                            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3030, false);
                            attFileState.setCheckPass(false);
                            continue;
                        }

                        long calPeriodTypeId = scmObj.getLong("calperiodtype.id");
                        DynamicObject periodTypeObj = periodTypeMap.get(calPeriodTypeId);
                        DynamicObjectCollection periodEntry = periodTypeObj.getDynamicObjectCollection("entryentity");
                        // Picks the payroll period from the scheme's sorted period rows according
                        // to the scheme's match type; null means no period fits.
                        DynamicObject periodObj = matchPeriod(matchType, startDate, endDate, periodEntry);

                        /*
                        3030 期间无法匹配
                         */
                        if (periodObj == null) {
                            // No period fits: all items fail with 3030, and the log records the
                            // inputs needed to trace why.
                            logger.info("FAILSTATUS_3030 ,matchType={} ,startDate = {} " +
                                            ",endDate = {} ,calPeriodTypeId={} ,periodEntry.size = {}",
                                    matchType, startDate, endDate, calPeriodTypeId, periodEntry.size());
                            setItemState(fileDepEmpItemStateMap, attFileId, depEmpId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_3030, false);
                            attFileState.setCheckPass(false);
                            continue;
                        }

                        // Counts unmapped items, so an employee whose items are all unmapped is
                        // marked ignored below.
                        int curDepEmpIgnoredItemSize = 0;
                        for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
                            Long sumItemId = itemEntry.getKey();
                            Map<String, Object> itemData = itemEntry.getValue();
                            String tagNumber = (String) itemData.get("tagnumber");
                            Long attItemId = (Long) itemData.get("attitemid");

                            DynamicObject oldBizData = oldBizMap.get(tagNumber);
                            // Always present here, because setItemState created every item key of
                            // this employee just before.
                            IntegrateState itemState = fileDepEmpItemStateMap.computeIfAbsent(String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId), v -> new IntegrateState());

                            /*
                            1010 已存在
                             */
                            if (oldBizData != null) {
                                // An item already integrated for this batch fails with 1010, and
                                // so does its file. No new row is built for it.
                                itemState.setCheckPass(false);
                                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                                attFileState.setCheckPass(false);
                                continue;
                            }

                            Map<Long, Long> pairs = scmToItemMap.get(scmId);
                            // Items the scheme does not map are ignored rather than failed, so
                            // they alone never fail a file.
                            Long bizItemId = pairs.get(attItemId);

                            /*
                            3050  考勤集成映射中没有配置此项目的映射
                             */
                            if (bizItemId == null) {
                                // Marked ignored with 3050 while checkPass stays true, which is
                                // why the later passes skip it.
                                itemState.setIgnored(true);
                                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
                                curDepEmpIgnoredItemSize++;
                                continue;
                            }

                            // Builds the row from the salary file, the mapped business item, the
                            // item value and the matched period.
                            DynamicObject newBizData = createBizData(batchVersionId, salaryFileObj, bizItemId, itemData, periodObj, periodTypeObj);

                            AfterCreateBizDataEvent event = new AfterCreateBizDataEvent(this);
                            event.setSalaryFileId(salaryFileId);
                            event.setBizItemId(bizItemId);
                            event.setItemData(itemData);
                            event.setPeriodTypeObj(periodTypeObj);
                            event.setPeriodObj(periodObj);
                            event.setBizData(newBizData);
                            // Every registered plugin runs after creation. A plugin can swap the
                            // row by setting bizData; leaving it null keeps the original.
                            extProxy.callAfter(plugin -> {
                                plugin.afterCreateBizData(event);
                                return null;
                            });
                            if (event.getBizData() != null) {
                                newBizData = event.getBizData();
                            }

                            String bizDataKey = String.format(bizDataKeyTpl, attFileId, depEmpId, sumItemId);
                            // putIfAbsent keeps the first row for a key; a second row for the same
                            // key is only logged.
                            DynamicObject duplicateObj = newBizDataCollection.putIfAbsent(bizDataKey, newBizData);
                            if (duplicateObj != null) {
                                logger.error(MessageFormat.format("attbizdata is error , key is {0}", bizDataKey));
                            }
                        }
                        // The employee counts as ignored only when every item was unmapped.
                        // Employees that failed earlier never reach this check.
                        if (curDepEmpIgnoredItemSize == sumItemIdToDataMap.size()) {
                            fileDepEmpState.setIgnored(true);
                            curFileDepEmpIgnoredSize++;
                        }
                    }

                    // The file is ignored only when every employee was counted as ignored.
                    if (curFileDepEmpIgnoredSize == depEmpIdAndSumItemIdToDataMap.size()) {
                        attFileState.setIgnored(true);
                    }

                    /*
                    3060 文件存在错误
                    */
                    if (!attFileState.isCheckPass()) {
                        // Any failure in the file fails all of its employees; their still-passing
                        // items later get reason 3060.
                        setDepEmpState(fileDepEmpStateMap, attFileId, depEmpIdAndSumItemIdToDataMap.keySet(), false);
                    }
                }

                // Validation runs on every new row, including rows from files that already failed,
                // but its results are applied only to passing files.
                List<Map<String, Object>> params = transBizObjsToValidateParam(newBizDataCollection);
                logger.info("validateDataValue before,param={}", params);
                Map<Long, DynamicObject> bizItemPropMap = bizDataServiceHelper.getBizItemProp(params);
                Map<String, Object> validateResult = bizDataServiceHelper.validateDataValue(params, bizItemPropMap);
                // Maps each row key to the first error code reported for it; keys without an error
                // are absent.
                Map<String, String> validateErrorCode = fetchErrorCode(validateResult);
                logger.info("validateDataValue after,validateResult={}", validateResult);

                // Second pass: applies value errors only to files that are still passing and not
                // ignored.
                for (Long attFileId : attFileIdOfProcessing) {
                    IntegrateState attFileState = fileStateMap.get(attFileId);
                    if (!attFileState.isCheckPass() || attFileState.isIgnored()) {
                        continue;
                    }
                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndSumItemIdToDataMap = dataMap.get(attFileId);
                    for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : depEmpIdAndSumItemIdToDataMap.entrySet()) {
                        Long depEmpId = entry.getKey();
                        IntegrateState fileDepEmpState = fileDepEmpStateMap.get(String.format(fileDepEmpStateKeyTpl, attFileId, depEmpId));

                        // Ignored employees have no new rows, so there is nothing to match
                        // against.
                        if (fileDepEmpState.isIgnored()) {
                            continue;
                        }

                        Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();

                        for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
                            Long sumAttItemId = itemEntry.getKey();
                            String itemKey = String.format(bizDataKeyTpl, attFileId, depEmpId, sumAttItemId);
                            IntegrateState itemState = fileDepEmpItemStateMap.get(itemKey);

                            // Ignored items produced no row, so no error code can refer to them.
                            if (itemState.isIgnored()) {
                                continue;
                            }

                            // A missing code means the value passed validation.
                            String errorCode = validateErrorCode.get(itemKey);
                            if (errorCode == null) {
                                continue;
                            }

                            // The failure moves up to the employee and file, and the employee loop
                            // then fails every employee of the file.
                            itemState.setCheckPass(false);
                            itemState.setReasonCode(errorCode);
                            fileDepEmpState.setCheckPass(false);
                            attFileState.setCheckPass(false);

                        }
                    }
                    // Same rule as the first pass: one failing item fails every employee of the
                    // file.
                    if (!attFileState.isCheckPass()) {
                        setDepEmpState(fileDepEmpStateMap, attFileId, depEmpIdAndSumItemIdToDataMap.keySet(), false);
                    }
                }

                List<DynamicObject> detailLogCollection = Lists.newArrayListWithExpectedSize(fileDepEmpStateMap.size());
                List<DynamicObject> itemDetailLogCollection = Lists.newArrayListWithExpectedSize(fileDepEmpStateMap.size());
                List<DynamicObject> bizDataCollection = Lists.newArrayListWithExpectedSize(newBizDataCollection.size());
                // One id is reserved per file-employee state. The loop below takes one per
                // employee of the same files, so the index never runs past the array. Reserving
                // ids up front lets item logs point at their detail log before anything is saved.
                long[] detailLogIds = DBServiceHelper.genLongIds("t_hsas_attintegdetaillog", fileDepEmpStateMap.size());
                int detailLogIdUsedIndex = -1;

                for (Long attFileId : attFileIdOfProcessing) {

                    IntegrateState attFileState = fileStateMap.get(attFileId);

                    DynamicObject fileLogObj = fileLogMap.get(attFileId);
                    // Every processed file ends COMPLETE. The result and ignored flag come from
                    // the file state after both passes.
                    fileLogObj.set("processstate", IntegrationProcessState.COMPLETE.getCode());
                    fileLogObj.set("processresult", attFileState.isCheckPass() ? ProcessResult.SUCCESS.getCode() : ProcessResult.FAILURE.getCode());
                    fileLogObj.set("ignoredstate", attFileState.isIgnored() ? IgnoredState.YES.getCode() : IgnoredState.NO.getCode());

                    Map<Long, Map<Long, Map<String, Object>>> depEmpIdAndItemIdToDataMap = dataMap.get(attFileId);
                    for (Map.Entry<Long, Map<Long, Map<String, Object>>> depEmpEntry : depEmpIdAndItemIdToDataMap.entrySet()) {
                        Long depEmpId = depEmpEntry.getKey();
                        Map<Long, Map<String, Object>> itemDataMap = depEmpEntry.getValue();

                        String fileDepEmpKey = String.format(fileDepEmpStateKeyTpl, attFileId, depEmpId);
                        Long scmId = fileDepEmpToScmMap.get(fileDepEmpKey);

                        IntegrateState fileDepEmpState = fileDepEmpStateMap.get(fileDepEmpKey);

                        if (!fileDepEmpState.isCheckPass()) {
                            // The failed employee's passing, non-ignored items get 3060 so their
                            // logs show why they were not posted; items with their own reason keep
                            // it.
                            setReasonToItemOfCheckPass(fileDepEmpItemStateMap, attFileId, depEmpId, itemDataMap, BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
                        }

                        // Expected for employees that failed before the scheme lookup; their
                        // detail log is saved with an empty scheme.
                        if (scmId == null) {
                            logger.info("current file depemp has no scm,fileDepEmpKey={}", fileDepEmpKey);
                        }
                        detailLogIdUsedIndex++;
                        long detailLogId = detailLogIds[detailLogIdUsedIndex];
                        // Every employee of a processed file gets a detail log, whatever its
                        // result.
                        DynamicObject detailLog = createDetailLog(detailLogId, summaryLogId, attFileId, depEmpId, scmId,
                                IntegrationProcessState.COMPLETE, WriteBackState.INCOMPLETE, fileDepEmpState);
                        detailLogCollection.add(detailLog);

                        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemDataMap.entrySet()) {
                            Long sumAttItemId = itemEntry.getKey();
                            Map<String, Object> itemData = itemEntry.getValue();

                            String fileDepEmpItemStateKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumAttItemId);
                            IntegrateState itemState = fileDepEmpItemStateMap.get(fileDepEmpItemStateKey);
                            // Item logs are written only for failed files, with each item's own
                            // state and reason; such files produce no business data.
                            if (!attFileState.isCheckPass()) {
                                DynamicObject itemDetailLog = createItemDetailLog(detailLogId, itemData, itemState);
                                itemDetailLogCollection.add(itemDetailLog);
                                continue;
                            }

                            // Passing files write no item logs. Only items passing at every level,
                            // and not ignored, have their business data saved.
                            if (!attFileState.isIgnored() && fileDepEmpState.isCheckPass() && !fileDepEmpState.isIgnored() && itemState.isCheckPass() && !itemState.isIgnored()) {
                                String bizDataKey = String.format(bizDataKeyTpl, attFileId, depEmpId, sumAttItemId);
                                DynamicObject bizDataObj = newBizDataCollection.get(bizDataKey);
                                bizDataCollection.add(bizDataObj);
                            }
                        }
                    }
                }

                logger.info("fileStateMap: {}", JSON.toJSONString(fileStateMap));
                logger.info("fileDepEmpStateMap: {}", JSON.toJSONString(fileDepEmpStateMap));
                logger.info("fileDepEmpItemStateMap: {}", JSON.toJSONString(fileDepEmpItemStateMap));

                // All saves and the summary counter update commit or roll back together.
                try (TXHandle h = TX.required()) {
                    //1 修改文件状态
                    //2 保存人员人次状态
                    //3 插入检验成功的次记录
                    //4 修改集成主表的集成数量,成功数量和失败数量
                    try {
                        // Persists the COMPLETE state, result and ignored flag of the processed
                        // files.
                        fileLogService.update(fileLogObjs);
                        detailLogService.save(detailLogCollection.toArray(new DynamicObject[0]));
                        itemDetailLogService.save(itemDetailLogCollection.toArray(new DynamicObject[0]));
                        bizDataService.save(bizDataCollection.toArray(new DynamicObject[0]));

                        // The summary row is locked first so parallel tasks of the same batch count
                        // one after another and see each other's committed files.
                        SWCDbUtil.execute(DBRoute.of("swc"), "update t_hsas_attintegsumlog set fprocessstate=fprocessstate where fid= ? ",
                                new Object[]{summaryLogId});
                        // Counted after the lock, so files completed by other tasks that already
                        // committed are included.
                        int count = fileLogService.count(new QFilter[]{new QFilter("batchversionid", "=", batchVersionId),
                                new QFilter("processstate", "=", IntegrationProcessState.COMPLETE.getCode())});

                        IntegrationProcessState processState = IntegrationProcessState.RUNNING;
                        // The batch becomes COMPLETE once the completed file logs reach the file
                        // quantity stored on the summary.
                        if (count >= summaryLog.getInt("filequantity")) {
                            processState = IntegrationProcessState.COMPLETE;
                        }

                        // Increments instead of setting absolute values, so the counts of
                        // concurrent tasks add up.
                        String sql =
                                "update t_hsas_attintegsumlog set fintegrationquantity=fintegrationquantity+ ? ," +
                                        "fsuccessquantity=fsuccessquantity+ ? ,ffailquantity=ffailquantity+ ? ," +
                                        "fprocessstate= ? " +
                                        " where fid= ? ";
                        // Success counts employees that still pass, including ignored ones;
                        // everything else counts as failed. For example 10 employees with 3
                        // failing add 10 integrated, 7 success and 3 fail.
                        int successDepEmpCount = sumCount(fileDepEmpStateMap, true);
                        int failDepEmpCount = fileDepEmpStateMap.size() - successDepEmpCount;
                        SWCDbUtil.execute(DBRoute.of("swc"), sql, new Object[]{detailLogCollection.size(), successDepEmpCount,
                                failDepEmpCount, processState.getCode(), summaryLogId});
                    } catch (Throwable e) {
                        // Rolls back all four saves and rethrows; call() logs the error, and
                        // doWriteBack is not reached.
                        h.markRollback();
                        logger.error("doIntegrate transaction error", e);
                        throw e;
                    }
                }
            }
            // Reports results back even when no file was integrated in this run, so COMPLETE files
            // that were never written back get another attempt.
            doWriteBack(fileLogObjs);
        }

        /* *
        将人员下未通过校验的数据,设置通过校验且未忽略的数据的原因
        * */
        private void setReasonToItemOfCheckPass(Map<String, IntegrateState> fileDepEmpItemStateMap, Long attFileId,
                                                Long depEmpId, Map<Long, Map<String, Object>> itemDataMap,
                                                String code) {
            // Overwrites the reason only on passing, non-ignored items, so 1010, 3050 and
            // validation codes are kept.
            for (Long sumItemId : itemDataMap.keySet()) {
                String itemKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId);
                IntegrateState itemState = fileDepEmpItemStateMap.get(itemKey);
                if (itemState != null && itemState.isCheckPass() && !itemState.isIgnored()) {
                    itemState.setReasonCode(code);
                }
            }
        }

        /* *
         * 设置人员检验状态
         */
        private void setDepEmpState(Map<String, IntegrateState> fileDepEmpStateMap, Long attFileId, Set<Long> depEmpIdSet, boolean isCheckPass) {
            // Every employee id passed in must already have a state; a missing one means the maps
            // are out of step, and the task aborts.
            for (Long depEmpId : depEmpIdSet) {
                String fileDepEmpItemStateKey = String.format(fileDepEmpStateKeyTpl, attFileId, depEmpId);
                IntegrateState depEmpState = fileDepEmpStateMap.get(fileDepEmpItemStateKey);
                if (depEmpState == null) {
                    throw new KDBizException("fileDepEmpStateMap data error");
                }
                depEmpState.setCheckPass(isCheckPass);
            }
        }

        /**
         * Counts states whose checkPass equals the flag; the ignored flag plays no part.
         */
        private int sumCount(Map<String, IntegrateState> fileDepEmpStateMap, boolean checkPass) {

            int count = 0;
            for (Map.Entry<String, IntegrateState> stateEntry : fileDepEmpStateMap.entrySet()) {
                if (stateEntry.getValue().isCheckPass() == checkPass) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Links the item to its detail log through the pre-reserved id and to the summary through
         * the task's summaryLogId.
         */
        private DynamicObject createItemDetailLog(long detailLogId, Map<String, Object> itemData, IntegrateState itemState) {
            DynamicObject dynamicObject = itemDetailLogService.generateEmptyDynamicObject();
            dynamicObject.set("integdetailedlog", detailLogId);
            dynamicObject.set("attintegsumlog", summaryLogId);
            dynamicObject.set("attitem", itemData.get("attitemid"));
            dynamicObject.set("tagnumber", itemData.get("tagnumber"));
            dynamicObject.set("attsummaryitemid", itemData.get("id"));
            dynamicObject.set("value", itemData.get("value"));
            dynamicObject.set("reason", itemState.getReasonCode());
            // A failure outranks the ignored flag, so an item that is both gets FAILURE; only
            // passing items can be IGNORED or SUCCESS.
            dynamicObject.set("state", !itemState.isCheckPass() ? ProcessResult.FAILURE.getCode()
                    : itemState.isIgnored() ? ProcessResult.IGNORED.getCode()
                    : ProcessResult.SUCCESS.getCode());

            return dynamicObject;
        }

        /**
         * One row per file and employee. The result comes from checkPass alone, and ignored is
         * recorded separately.
         */
        private DynamicObject createDetailLog(long detailLogId, Long summaryLogId, Long attFileId, Long depEmpId, Long scmId,
                                              IntegrationProcessState processState, WriteBackState writeBackState,
                                              IntegrateState fileDepEmpState) {
            DynamicObject dynamicObject = detailLogService.generateEmptyDynamicObject();
            dynamicObject.set("id", detailLogId);
            dynamicObject.set("attintegsumlog", summaryLogId);
            dynamicObject.set("attfile", attFileId);
            dynamicObject.set("depemp", depEmpId);
            dynamicObject.set("attintegmapscm", scmId);
            dynamicObject.set("processstate", processState.getCode());
            dynamicObject.set("writebackstate", writeBackState.getCode());
            dynamicObject.set("ignoredstate", fileDepEmpState.isIgnored() ? IgnoredState.YES.getCode() : IgnoredState.NO.getCode());
            dynamicObject.set("processresult", fileDepEmpState.isCheckPass() ? ProcessResult.SUCCESS.getCode() : ProcessResult.FAILURE.getCode());
            return dynamicObject;
        }

        /**
         * Only entries with status 0 are taken as errors. When one key has several error entries,
         * the first code wins.
         */
        private Map<String, String> fetchErrorCode(Map<String, Object> validateResult) {
            List<Map<String, Object>> result = (List<Map<String, Object>>) validateResult.get("result");
            Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
            for (Map<String, Object> oneData : result) {
                int status = (int) oneData.get("status");
                if (status == 0) {
                    String bizDataCode = (String) oneData.get("bizdatacode");
                    String errorCode = (String) oneData.get("errorcode");
                    resultMap.putIfAbsent(bizDataCode, errorCode);
                }
            }
            return resultMap;
        }

        /**
         * The row key goes out as bizdatacode, which is how fetchErrorCode ties each error back to
         * its item.
         */
        private List<Map<String, Object>> transBizObjsToValidateParam(Map<String, DynamicObject> newBizDataCollection) {
            List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(newBizDataCollection.size());

            for (Map.Entry<String, DynamicObject> entry : newBizDataCollection.entrySet()) {
                String key = entry.getKey();
                DynamicObject itemData = entry.getValue();

                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("bizdatacode", key);
                // The business item id and the string value are the only row fields sent for
                // validation.
                hashMap.put("bizitemid", itemData.getLong("bizitem"));
                hashMap.put("value", itemData.getString("datavalue"));
                result.add(hashMap);
            }
            return result;
        }

        private DynamicObject createBizData(String batchVersionId, DynamicObject salaryFileObj, Long bizItemId,
                                            Map<String, Object> itemData,
                                            DynamicObject periodObj, DynamicObject periodTypeObj) {
            DynamicObject dynamicObject = bizDataService.generateEmptyDynamicObject();
            dynamicObject.set("batchnumber", batchVersionId);
            dynamicObject.set("salaryfile", salaryFileObj.getLong("id"));
            dynamicObject.set("groupid", itemData.get("attfileid"));
            dynamicObject.set("depemp", itemData.get("depempid"));
            dynamicObject.set("employee", itemData.get("employeeid"));
            dynamicObject.set("bizitem", bizItemId);

            // The pulled value must be a BigDecimal. toPlainString avoids exponent form, so 1E+2
            // is stored as "100".
            dynamicObject.set("datavalue", ((BigDecimal) itemData.get("value")).toPlainString());
            // Business dates come from the matched payroll period, not from the attendance row's
            // own dates.
            dynamicObject.set("bsed", periodObj.getDate("startdate"));
            dynamicObject.set("bsled", periodObj.getDate("enddate"));
            dynamicObject.set("calperiodtype", periodTypeObj.get("id"));
            dynamicObject.set("calperiod", periodObj.get("id"));

            dynamicObject.set("identifynumber", itemData.get("tagnumber"));
            dynamicObject.set("srcsystem", BizDataSrcSystemEnum.WTC.getCode());
            // Fixed status and source codes given to every row created by this integration.
            dynamicObject.set("auditstatus", "C");
            dynamicObject.set("billstatus", "C");
            dynamicObject.set("datasources", "2");
            // The unique code combines the attendance tag number with the business item the row
            // posts to.
            dynamicObject.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode((String) itemData.get("tagnumber"), bizItemId));

            // Org and grouping fields are copied from the salary file matched for the employee.
            dynamicObject.set("org", salaryFileObj.get("org"));
            dynamicObject.set("payrollregion", salaryFileObj.get("payrollregion"));
            dynamicObject.set("payrollgroup", salaryFileObj.get("payrollgroup"));
            dynamicObject.set("adminorg", salaryFileObj.get("adminorg"));
            dynamicObject.set("empgroup", salaryFileObj.get("empgroup"));
            // Reads the user from the context that call() installed, so the creator is the user
            // who dispatched.
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            return dynamicObject;
        }

        /**
         * Walks the period rows in ascending order and returns the first match, with inclusive
         * bounds. With periods P0, P1, P2: mode 1 returns the Pi containing startDate, and mode 2
         * returns P(i+1), or nothing when Pi is P2. Modes 3 and 4 do the same with endDate. Any
         * other mode returns null.
         */
        private DynamicObject matchPeriod(String matchType, Long startDate, Long endDate, DynamicObjectCollection periodEntry) {
            int lastIndex = periodEntry.size() - 1;
            String timeFormatTpl = "yyyy-MM-dd HH:mm:ss";
            for (int i = 0; i < periodEntry.size(); i++) {
                DynamicObject periodRow = periodEntry.get(i);
                long periodStartDate = periodRow.getDate("startdate").getTime();
                long periodEndDate = periodRow.getDate("enddate").getTime();
                switch (matchType) {
                    case "1":
                        if (startDate >= periodStartDate &&
                                startDate <= periodEndDate) {
                            return periodRow;
                        }
                        break;
                    case "2":
                        if (startDate >= periodStartDate &&
                                startDate <= periodEndDate &&
                                (i + 1 <= lastIndex)) {

                            return periodEntry.get(i + 1);
                        }
                        break;
                    case "3":
                        if (endDate >= periodStartDate &&
                                endDate <= periodEndDate) {

                            return periodRow;
                        }
                        break;
                    case "4":
                        if (endDate >= periodStartDate &&
                                endDate <= periodEndDate &&
                                (i + 1 <= lastIndex)) {

                            return periodEntry.get(i + 1);
                        }
                        break;
                    default:
                }
            }
            return null;
        }

        /**
         * Sets checkPass on every item of the employee, creating states as needed. A null reason
         * leaves any existing reason in place.
         */
        private void setItemState(Map<String, IntegrateState> fileDepEmpItemStateMap, Long attFileId, Long depEmpId, Map<Long, Map<String, Object>> sumItemIdToDataMap, BizDataFailStatusEnum reasonCode, boolean checkPass) {
            for (Long sumItemId : sumItemIdToDataMap.keySet()) {
                String fileDepEmpItemStateKey = String.format(THIRD_LONG_TPL, attFileId, depEmpId, sumItemId);
                IntegrateState fileDepEmpItemState = fileDepEmpItemStateMap.computeIfAbsent(fileDepEmpItemStateKey, v -> new IntegrateState());
                fileDepEmpItemState.setCheckPass(checkPass);
                if (reasonCode != null) {
                    fileDepEmpItemState.setReasonCode(reasonCode.getCode());
                }
            }
        }

        /**
         * Turns salary file matches into "depEmpId_endDateMillis" → salary file id. The millis
         * equal the row's enddate as long as the helper returns the endDate it was sent.
         */
        private Map<String, Long> groupByDepEmpAndDate(List<Map<String, Object>> result) {
            Map<String, Long> resultMap = Maps.newHashMapWithExpectedSize(result.size());
            String keyTpl = "%d_%d";
            for (Map<String, Object> map : result) {
                int queryRowCount = (int) map.get("queryRowCount");
                Long matchSalaryFileId = (Long) map.get("matchSalaryFileId");
                Long depEmpId = (Long) map.get("depEmpId");
                Date date = (Date) map.get("endDate");
                // No matching file is skipped here; the first pass then finds no key and fails the
                // employee with 3010.
                if (queryRowCount == 0) {
                    logger.info("queryRowCount = 0,current result is ->{}", JSON.toJSONString(map));
                    continue;
                }
                // More than one matching file aborts the whole task, because the employee's salary
                // file would be ambiguous.
                if (queryRowCount > 1) {
                    throw new KDBizException(MessageFormat.format("current depemp has more than one file,depempid = {0},date = {1}", depEmpId, SWCDateTimeUtils.format(date)));
                }
                if (queryRowCount == 1) {
                    String key = String.format(keyTpl, depEmpId, date.getTime());
                    resultMap.putIfAbsent(key, matchSalaryFileId);
                }
            }
            return resultMap;
        }

        /**
         * Sends one query per distinct employee and end date, so several items of one employee
         * share a single lookup.
         */
        private List<Map<String, Object>> fetchParamForSalaryFileQuery(List<Map<String, Object>> rows) {
            List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(rows.size());
            Set<String> keySet = Sets.newHashSet();
            String keyTpl = "%d_%d_%d";

            for (Map<String, Object> row : rows) {
                Long depEmpId = (Long) row.get("depempid");
                Long employeeId = (Long) row.get("employeeid");
                Long startDate = (Long) row.get("startdate");
                Long endDate = (Long) row.get("enddate");

                // For example employee 3 of deployed employee 7 with end date 1000 gives
                // "7_3_1000"; later rows with that key are not sent again.
                String key = String.format(keyTpl, depEmpId, employeeId, endDate);
                if (keySet.add(key)) {
                    Map<String, Object> subParam = Maps.newHashMapWithExpectedSize(3);
                    subParam.put("employeeId", employeeId);
                    subParam.put("depEmpId", depEmpId);
                    subParam.put("endDate", new Date(endDate));
                    result.add(subParam);
                }

            }
            return result;
        }

        /**
         * Besides grouping, this checks each row. A missing or zero file, employee, item, period
         * or person id, or a missing date or value, aborts the task before any state is built.
         */
        private Map<Long, Map<Long, Map<Long, Map<String, Object>>>> groupByFileIdDepEmpIdAndSumItemId(
                List<Map<String, Object>> rows) {
            Map<Long, Map<Long, Map<Long, Map<String, Object>>>> resultMap = Maps.newHashMap();
            for (Map<String, Object> row : rows) {
                Long fileId = (Long) row.get("attfileid");
                Long depEmpId = (Long) row.get("depempid");
                Long attItemId = (Long) row.get("attitemid");
                Long sumItemId = (Long) row.get("id");
                Long attPeriodId = (Long) row.get("attperiodid");
                Long employeeId = (Long) row.get("employeeid");
                Long startDate = (Long) row.get("startdate");
                Long endDate = (Long) row.get("enddate");
                Object value = row.get("value");

                if (fileId == null || fileId == 0L
                        || depEmpId == null || depEmpId == 0L
                        || attItemId == null || attItemId == 0L
                        || attPeriodId == null || attPeriodId == 0L
                        || employeeId == null || employeeId == 0L
                        || startDate == null
                        || endDate == null
                        || value == null) {
                    throw new KDBizException(MessageFormat.format("att summary data error, data is -> {0}", JSON.toJSONString(row)));
                }

                Map<Long, Map<Long, Map<String, Object>>> depEmpMap = resultMap.computeIfAbsent(fileId, k -> new HashMap<>());
                Map<Long, Map<String, Object>> itemMap = depEmpMap.computeIfAbsent(depEmpId, k -> new HashMap<>());
                // Keyed by the row's own id; a second row with the same id replaces the first.
                itemMap.put(sumItemId, row);
            }
            return resultMap;
        }

        /**
         * 组织新的数据结构，按字段名存放每行数据
         */
        private List<Map<String, Object>> convertDataToMap(Map<String, Integer> dataIndexMap, List<List> data) {
            List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(data.size());
            for (List datum : data) {
                HashMap<String, Object> rowMap = Maps.newHashMapWithExpectedSize(16);
                result.add(rowMap);
                // Copies every named field from its position. For example dataindex ["id","value"]
                // and the row [5, 2.5] give {id=5, value=2.5}.
                for (Map.Entry<String, Integer> entry : dataIndexMap.entrySet()) {
                    Integer fieldIndex = entry.getValue();
                    String fieldName = entry.getKey();
                    rowMap.put(fieldName, datum.get(fieldIndex));
                }
            }
            return result;
        }

        /**
         * 批量回写批次件的处理结果：成功、忽略和失败的批次件
         */
        private void doWriteBack(DynamicObject[] unWriteBackFile) {
            // Sorts the chunk's files by their stored result. Success needs SUCCESS and not
            // ignored; any FAILURE goes to the failed list; any ignored file goes to the ignored
            // list.
            List<Long> attFileIdOfFail = Lists.newArrayListWithExpectedSize(unWriteBackFile.length);
            List<Long> attFileIdOfSuccess = Lists.newArrayListWithExpectedSize(unWriteBackFile.length);
            List<Long> attFileIdOfIgnore = Lists.newArrayListWithExpectedSize(unWriteBackFile.length);

            for (DynamicObject fileLogObj : unWriteBackFile) {
                String processResult = fileLogObj.getString("processresult");
                String ignoredState = fileLogObj.getString("ignoredstate");
                Long attFileId = fileLogObj.getLong("attfileid");

                if (StringUtils.equals(ProcessResult.FAILURE.getCode(), processResult)) {
                    attFileIdOfFail.add(attFileId);
                }

                if (StringUtils.equals(ProcessResult.SUCCESS.getCode(), processResult) && StringUtils.equals(IgnoredState.NO.getCode(), ignoredState)) {
                    attFileIdOfSuccess.add(attFileId);
                }

                if (StringUtils.equals(IgnoredState.YES.getCode(), ignoredState)) {
                    attFileIdOfIgnore.add(attFileId);
                }

            }

            // Loads detail logs of this summary for all files of the chunk, including logs left by
            // earlier runs of the same files.
            DynamicObject[] detailLogResult = detailLogService.query("id,writebackstate,attfile,depemp,processresult", new QFilter[]{new QFilter("attintegsumlog", "=", summaryLogId),
                    new QFilter("attfile", "in", attFileIds)});

            Map<Long, List<DynamicObject>> fileToDetailMap = Maps.newHashMapWithExpectedSize(attFileIds.size());

            List<Long> detailLogIdList = Lists.newArrayListWithExpectedSize(detailLogResult.length);
            // Only the detail logs of failed employees are kept, because only their item logs go
            // into the error report.
            List<Long> detailLogIdOfFail = Lists.newArrayListWithExpectedSize(attFileIdOfFail.size() * 4);
            for (DynamicObject object : detailLogResult) {

                long detailLogId = object.getLong("id");
                detailLogIdList.add(detailLogId);

                long attFileId = object.getLong("attfile.id");
                List<DynamicObject> values = fileToDetailMap.computeIfAbsent(attFileId, v -> Lists.newArrayList());
                values.add(object);
                if (ProcessResult.FAILURE.getCode().equals(object.getString("processresult"))) {
                    detailLogIdOfFail.add(detailLogId);
                }
            }

            // Item logs exist only for failed files, so this query returns nothing for employees
            // of passing files.
            DynamicObject[] itemDetailLogResult = itemDetailLogService.query(
                    "id,tagnumber,attsummaryitemid,integdetailedlog,reason,state",
                    new QFilter[]{new QFilter("integdetailedlog", "in", detailLogIdOfFail)}
            );
            Map<Long, List<DynamicObject>> detailToItemDetailMap = Maps.newHashMapWithExpectedSize(detailLogIdList.size());
            for (DynamicObject object : itemDetailLogResult) {

                long detailLogId = object.getLong("integdetailedlog.id");
                List<DynamicObject> values = detailToItemDetailMap.computeIfAbsent(detailLogId, v -> Lists.newArrayList());
                values.add(object);
            }

            List<Map<String, Object>> errorInfo = Lists.newArrayListWithExpectedSize(attFileIdOfFail.size());
            // Each failed file becomes one entry listing, for its failed employees, every item's
            // summary id, state and reason.
            for (Long attFileId : attFileIdOfFail) {
                List<DynamicObject> detailLogList = fileToDetailMap.get(attFileId);
                Map<String, Object> attFileError = Maps.newHashMap();
                List<Object> detail = Lists.newArrayList();
                attFileError.put("attfileid", attFileId);
                attFileError.put("detail", detail);
                errorInfo.add(attFileError);
                for (DynamicObject detailLog : detailLogList) {
                    long detailLogId = detailLog.getLong("id");
                    List<DynamicObject> itemDetailLogList = detailToItemDetailMap.get(detailLogId);
                    if (CollectionUtils.isNotEmpty(itemDetailLogList)) {

                        for (DynamicObject itemDetailLog : itemDetailLogList) {
                            Map<String, Object> itemDetailInfo = Maps.newHashMap();
                            detail.add(itemDetailInfo);

                            itemDetailInfo.put("id", itemDetailLog.getLong("attsummaryitemid"));
                            itemDetailInfo.put("state", itemDetailLog.getString("state"));
                            itemDetailInfo.put("reasonCode", itemDetailLog.getString("reason"));
                        }
                    }
                }
            }

            Map<String, Object> resultMap = Maps.newHashMap();
            resultMap.put("version", batchVersionId);
            resultMap.put("successfileid", attFileIdOfSuccess);
            resultMap.put("ignoredfileid", attFileIdOfIgnore);
            resultMap.put("errorinfo", errorInfo);
            logger.info("doWriteBack_invokeBizService_setAttRecordState param -> batchVersionId={} ; successfileSize={}; ignoredfileSize={}; errorinfoSize={}"
                    , batchVersionId, attFileIdOfSuccess.size(), attFileIdOfIgnore.size(), errorInfo.size());
            // Sends the success, ignored and error lists for the batch version in a single call.
            Map<String, Object> setAttRecordResult = (Map<String, Object>) SWCMServiceUtils.invokeBizService("wtc", "wtis", "ISalaryIntegrationService",
                    "setAttRecordState", new Object[]{resultMap});
            logger.info("doWriteBack_invokeBizService_setAttRecordState response ->{}", JSON.toJSONString(setAttRecordResult));

            // Marked only after the remote call returns. If it throws, the files stay INCOMPLETE
            // and a later dispatch sends them again.
            Date now = new Date();
            for (DynamicObject fileLog : unWriteBackFile) {
                fileLog.set("writebackstate", WriteBackState.COMPLETE.getCode());
                fileLog.set("endtime", now);
            }
            for (DynamicObject detailObj : detailLogResult) {
                detailObj.set("writebackstate", WriteBackState.COMPLETE.getCode());
            }
            // Write-back states and the summary counter are committed together.
            try (TXHandle h = TX.required()) {
                try {
                    fileLogService.save(unWriteBackFile);
                    detailLogService.save(detailLogResult);

                    // Adds the number of file logs in this call, which counts every file of the
                    // chunk, not only those integrated now.
                    String sql = "update t_hsas_attintegsumlog set fwritebackfilequantity=fwritebackfilequantity+ ?  where fid= ? ";
                    SWCDbUtil.execute(DBRoute.of("swc"), sql, new Object[]{unWriteBackFile.length, summaryLogId});

                    DynamicObject summaryLogResult = summaryLogService.queryOne(
                            "id,filequantity,integrationquantity,integrationstatus,writebackstate,writebackfilequantity,createtime,endtime,timeconsume",
                            new QFilter[]{new QFilter("id", "=", summaryLogId)}
                    );
                    int writeBackFileQuantity = summaryLogResult.getInt("writebackfilequantity");
                    // The run finishes when the written-back count reaches the file quantity. The
                    // positive check keeps a summary with zero files from being closed here.
                    if (writeBackFileQuantity > 0 && writeBackFileQuantity == summaryLogResult.getInt("filequantity")) {
                        summaryLogResult.set("writebackstate", WriteBackState.COMPLETE.getCode());
                        summaryLogResult.set("integrationstatus", IntegrationStatus.COMPLETE.getCode());
                        summaryLogResult.set("endtime", now);
                        // Elapsed time since the summary was created, divided by 1000 and floored,
                        // which gives whole seconds when dateDiff returns milliseconds.
                        summaryLogResult.set("timeconsume", Math.floor(SWCDateTimeUtils.dateDiff(summaryLogResult.getDate("createtime"), now) / 1000L));
                    }
                    // Saved even when the batch is not finished, which stores the reloaded row
                    // unchanged.
                    summaryLogService.saveOne(summaryLogResult);
                } catch (Throwable e) {
                    h.markRollback();
                    logger.error("doWriteBack transaction error", e);
                    throw e;
                }
            }
        }
    }

}
