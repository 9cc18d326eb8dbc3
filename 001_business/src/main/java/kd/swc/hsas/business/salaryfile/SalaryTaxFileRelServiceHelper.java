/*
 * Links salary files to personal tax files held by a remote "iit" service, and pushes staged tax
 * file records to that service with delayed retries. Push entry points send records from the
 * hsas_taxfiletmp staging entity through pushTaxFilesToItc. Successes become rows in
 * hsas_salarytaxfilerel and their staging rows are deleted. Failures are saved back with a push
 * count and reason, then retried on a background pool. The relate methods check salary files
 * locally and tax files remotely for existence, abandonment, person match and overlapping
 * effective dates. They then insert new relation rows with status "C" and set replaced ones to "E"
 * inside a transaction.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.common.enums.ResultStatusEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.common.utils.HsasDateUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

public class SalaryTaxFileRelServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);

    /**
     * Resource project key passed to ResManager.loadKDString for most messages below; a few
     * messages use the "swc-hsas-mservice" project instead.
     */
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    /**
     * Staging entity for tax file records waiting to be pushed; rows are deleted by
     * dealSuccessRecords once the remote save succeeds, and rows that keep failing stay for
     * pushTaxFileFormTemp.
     */
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";
    public static final String ITC_TAX_FILE = "itc_taxfile";

    /**
     * 个税档案推送ITC失败原因达到此值不再推送
     */
    public static final int FAIL_REASON_CEIL_FOR_DEAL = 200;
    /**
     * 个税档案推送ITC失败最大推送次数
     */
    public static final int MAX_PUSH_TIMES = 10;

    /**
     * failmsg values longer than this are cut to their first 254 characters before being stored.
     */
    public static final int MAX_MSG_LENGTH = 254;

    // 需要区分个税档案生效失效日期和人员薪资档案生效失效日期
    public static final String ITC_TAX_FILE_BSED = "bsed";
    public static final String ITC_TAX_FILE_BSLED = "bsled";
    public static final String SALARY_FILE_BSED = "bsed";
    public static final String SALARY_FILE_BSLED = "bsled";
    /**
     * Epoch start and the largest representable instant, usable as open bounds for date ranges.
     */
    protected static final Date MIN_DATE = new Date(0L);
    protected static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Holder class: its pool and delay table are created by the JVM only when pushTaxFileAndCycle
     * is first called, not when the outer class loads.
     */
    private static class ScheduledThreadPoolHolder {
        // 任务执行间隔 分钟
        private static final long[] JOB_EXEC_INTERVAL = {0, 1, 10, 20, 30,};
        /**
         * Cached pool, so each scheduled attempt gets a thread, and the sleep below holds that
         * thread for the whole delay.
         */
        private static final ThreadPool EXECUTOR = ThreadPools.newCachedThreadPool("swc-hsas-salary-tax");

        /**
         * Runs one push attempt on a pool thread after the delay for attempt count. Only the items
         * that failed are handed to the next attempt, so each round works on a shrinking list, and
         * the chain ends when the delay table is used up or nothing fails. The call returns at
         * once; results are only visible through the saved rows.
         */
        public static void pushTaxFileAndCycle(int count, List<DynamicObject> taxEntities, String actionWay, String action, SWCDataServiceHelper dataServiceHelper) {
            // Past the last delay entry the items are left in the staging table as they were last
            // saved, for a later pushTaxFileFormTemp run.
            if (count >= JOB_EXEC_INTERVAL.length) {
                return;
            }
            // Captured on the calling thread because the task runs on a pool thread; copyAndSet
            // below installs it there, so the current user for audit fields and remote calls, and
            // the next recursive call's RequestContext.get(), see the same context.
            RequestContext ctx = RequestContext.get();
            EXECUTOR.execute(() -> {
                // 延时
                try {
                    // If interrupted, the flag is restored and the attempt goes ahead without the
                    // rest of the delay.
                    TimeUnit.MINUTES.sleep(JOB_EXEC_INTERVAL[count]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                RequestContext.copyAndSet(ctx);
                BatchResult<DynamicObject> result = pushTaxFilesToItc(taxEntities, actionWay, action);
                List<DynamicObject> successResult = result.getSuccessResult();
                if (!SWCListUtils.isEmpty(successResult)) {
                    // Creates relation rows for the pushed items and deletes their staging rows;
                    // errors there are only logged inside dealSuccessRecords.
                    dealSuccessRecords(dataServiceHelper, successResult);
                }
                List<DynamicObject> failResult = result.getFailResult();
                if (!SWCListUtils.isEmpty(failResult)) {
                    try {
                        // Persists the updated pushcount, failmsg and failreason set by
                        // packageDefaultFailInfo for per-item failures, so the counters survive if
                        // the chain stops. When the whole remote call failed, that method was not
                        // run and the items are saved as they were.
                        dataServiceHelper.save(failResult.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        // A failed save is only logged; the next attempt is still scheduled with
                        // the in-memory items.
                        LOGGER.error("Error occurs when update tax file temp data", e);
                    }
                    // The next attempt reads RequestContext.get() on this pool thread, which
                    // copyAndSet filled, so the context carries through every round.
                    pushTaxFileAndCycle(count + 1, failResult, actionWay, action, dataServiceHelper);
                }
            }, ctx);
        }
    }

    /**
     * 从薪资汇总表复制属性到个税同步表
     *
     * @param dataServiceHelper SWCDataServiceHelper
     * @param salaryModel       薪资档案 or 社保公积金入账
     * @param taxEntity         个税同步表的空dy
     * @param salaryFileId      薪资同步时，salaryFileId != 0
     * @param taxFileTmpId      人员个税同步表Id
     * @return taxFileTmp 个税同步表dy
     */
    public static DynamicObject copySalaryPropToTax(SWCDataServiceHelper dataServiceHelper, DynamicObject salaryModel, DynamicObject taxEntity, long salaryFileId, long taxFileTmpId) {
        // Builds the staging record without saving it. An existing row with taxFileTmpId is
        // loaded, otherwise a fresh object is made; then every property of taxEntity is copied
        // over it. Person, salary file and employment references are filled from salaryModel,
        // pushcount is reset to 0, and creator, modifier and both timestamps are set to the
        // current user and time, even for a reloaded row.
        DynamicObject taxFileTmp;
        if (dataServiceHelper.isExists(taxFileTmpId)) {
            taxFileTmp = dataServiceHelper.loadSingle(taxFileTmpId);
        } else {
            taxFileTmp = dataServiceHelper.generateEmptyDynamicObject();
        }
        // The copy overwrites values read from the stored row, and the id is set again afterwards
        // so the record keeps taxFileTmpId rather than whatever id taxEntity carried.
        HRDynamicObjectUtils.copy(taxEntity, taxFileTmp);
        taxFileTmp.set("id", taxFileTmpId);
        SWCDataServiceHelper perServiceHelper = new SWCDataServiceHelper("hrpi_person");
        // Only a reference holding the id is built, taken from the employee's person on
        // salaryModel.
        DynamicObject person = perServiceHelper.generateDynamicObject(salaryModel.get("employee.person.id"), "id");
        taxFileTmp.set("person", person);
        // A salary file already present after the copy is kept; salaryFileId 0 means a sync not
        // tied to a salary file, and the field is left as copied.
        if (salaryFileId != 0 && SWCObjectUtils.isEmpty(taxFileTmp.get("salaryfile"))) {
            // When salaryModel is itself a salary file it is stored directly. Otherwise, for a
            // social insurance posting for example, a stub salary file with salaryFileId is built
            // and its empposinfo is taken from the model's empposorgrel.
            if ("hsas_salaryfile".equals(salaryModel.getDataEntityType().getName())) {
                taxFileTmp.set("salaryfile", salaryModel);
            } else {
                DynamicObject salaryFileEntity = dataServiceHelper.generateDynamicObject("hsas_salaryfile", salaryFileId, "id,empposinfo");
                salaryFileEntity.set("empposinfo", salaryModel.get("empposorgrel"));
                taxFileTmp.set("salaryfile", salaryFileEntity);
            }
        }
        // 判断任职经历信息是否为空
        long empId = taxFileTmp.getLong("salaryfile.empposinfo.id");
        if (empId != 0) {
            SWCDataServiceHelper empServiceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
            DynamicObject employment = empServiceHelper.generateDynamicObject(taxFileTmp.get("salaryfile.empposinfo.id"), "id");
            taxFileTmp.set("employment", employment);
        }
        // A rebuilt record starts its retry budget again; compare MAX_PUSH_TIMES.
        taxFileTmp.set("pushcount", 0);
        assignSystemFieldValue(taxFileTmp);
        return taxFileTmp;
    }

    /**
     * 推送个税档案数据至ITC 个税档案保存接口
     *
     * @param taxEntity 个税同步表dy
     * @param todoType  推送动作
     */
    public static BaseResult<DynamicObject> pushTaxFileToItc(DynamicObject taxEntity, int todoType) {
        // Single-item push with actionWay "0" and the numeric action type sent as text.
        BatchResult<DynamicObject> result = pushTaxFilesToItc(Collections.singletonList(taxEntity), "0", todoType + "");
        boolean success = true;
        List<DynamicObject> successResult = result.getSuccessResult();
        List<DynamicObject> failResult = result.getFailResult();
        DynamicObject data;
        // An empty success list is taken to mean the only item is in the fail list. The message
        // prefers the item's own failmsg and falls back to the batch message from the remote call.
        if (CollectionUtils.isEmpty(successResult)) {
            success = false;
            data = failResult.get(0);
        } else {
            data = successResult.get(0);
        }
        String message = data.getString("failmsg");
        message = StringUtils.isEmpty(message) ? result.getMessage() : message;
        BaseResult<DynamicObject> res = new BaseResult<>(success, data, message);
        return res.ofStatus(result.getStatus());
    }

    /**
     * Sends the records in one call to the remote saveTaxFiles operation and sorts them by the
     * per-item results. Each record is matched back through its "tmpid", the staging id. On
     * success the returned tax file id is written into "taxfile", so dealSuccessRecords can build
     * relations. On failure its failure fields are set by packageDefaultFailInfo. Items the remote
     * result does not list are put in neither list. A whole-call failure yields a failed batch
     * holding the input list unchanged.
     */
    public static BatchResult<DynamicObject> pushTaxFilesToItc(List<DynamicObject> taxEntities, String actionWay, String action) {
        List<Map<String, Object>> params = Lists.newArrayListWithCapacity(taxEntities.size());
        Map<Long, DynamicObject> objMap = Maps.newHashMapWithExpectedSize(taxEntities.size());
        for (DynamicObject taxEntity : taxEntities) {
            params.add(convertTaxDynamicObjToMap(taxEntity));
            // Keyed by the staging id, which convertTaxDynamicObjToMap also sends as "tmpid", so
            // per-item results can find their record.
            objMap.put(taxEntity.getLong("id"), taxEntity);
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "saveTaxFiles", new Object[]{params, actionWay, action});
        LOGGER.info("by lmz pushTaxFilesToItc" + " result = " + result);
        // A missing or unconvertible "success" counts as a failure of the whole call.
        Boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        LOGGER.info("by lmz pushTaxFilesToItc" + " success = " + success + " result = " + result);
        BatchResult<DynamicObject> res;
        if (!success) {
            res = new BatchResult<>(false, taxEntities);
        } else {
            res = new BatchResult<>(true, Lists.newArrayListWithCapacity(taxEntities.size()));
            // 处理返回的信息，确保信息的完整
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            // Walks the remote per-item list; its entries, not the input list, decide which
            // records are reported.
            for (Map<String, Object> datum : data) {
                DynamicObject object = objMap.get(datum.get("tmpid"));
                Long taxFileId = BaseDataConverter.convert(datum.get("id"), Long.class, 0L);
                Boolean successData = BaseDataConverter.convert(datum.get("success"), Boolean.class, Boolean.FALSE);
                LOGGER.info("by lmz pushTaxFilesToItc" + " taxFileId = " + taxFileId + "object = " + object);
                // Marking a success sets the remote tax file id on the staging object, which
                // convertTaxFileTempToRel later reads.
                if (successData != null && successData) {
                    object.set("taxfile", taxFileId);
                    res.addSuccessItem(object);
                } else {
                    // Bumps the push count and stores the remote message and status on the record
                    // before it is listed as failed.
                    packageDefaultFailInfo(datum, object);
                    res.addFailItem(object, MapUtils.getString(datum, "message"));
                }
            }
            LOGGER.info("by lmz pushTaxFilesToItc" + " objMap = " + objMap);
        }
        // 接口返回的message
        Integer status = BaseDataConverter.convert(result.get("status"), Integer.class, 200);
        return res.ofMessage(String.valueOf(result.get("message"))).ofStatus(status);

    }

    /**
     * 查找个税档案
     *
     * @param regionId      个税管理属地
     * @param taxFileIds    个税档案id
     * @param props         需要查找的个税档案属性
     * @param isShowStopTax 是否包含停用状态的个税档案
     * @param useHis        是否包含历史版本的个税档案
     * @return 查找到的个税档案，以个税档案id为key, DynamicObject 为 value 进行封装
     */
    public static Map<Long, DynamicObject> findTaxFiles(long regionId, List<Long> taxFileIds, Set<String> props, boolean isShowStopTax, boolean useHis) {
        // When a set is given, "id" is added to the caller's own set, so the caller sees the
        // change; a null set becomes a set holding only "id". The id is needed as the map key
        // below.
        if (props == null) {
            props = Sets.newHashSet("id");
        } else {
            props.add("id");
        }
        // 查询个税档案
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "findTaxFiles", new Object[]{regionId, taxFileIds, props, isShowStopTax, useHis});
        // 应用服务返回的是个税档案id=>档案信息的映射关系
        return packageTaxFileFromApi(result, props).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (k1, k2) -> k1));
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicObject> findTaxFilesOfPerson(long regionId, long personId, Set<String> props, Set<Long> excludeTaxFileIds) {
        // Same remote lookup by person, always sending true for the fourth argument; unlike
        // findTaxFiles, props is not extended with "id".
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "findTaxFilesOfPerson", new Object[]{regionId, personId, props, true, excludeTaxFileIds});
        return packageTaxFileFromApi(result, props);
    }

    /**
     * 将个税同步表dy转换为map给个税
     *
     * @param taxEntity 个税同步表dy
     * @return map
     */
    public static Map<String, Object> convertTaxDynamicObjToMap(DynamicObject taxEntity) {
        // Flattens a staging record into the parameter map the remote saveTaxFiles expects.
        // "tmpid" carries the staging id so results can be matched back, and "salaryfileid" is
        // read through the salary file reference, so a record without one sends no usable id. Null
        // isdeductexps is sent as true.
        Map<String, Object> map = new HashMap<>(32);
        map.put("number", taxEntity.get("number"));
        // 人员
        map.put("person", taxEntity.get("person"));
        // 任职受雇信息
        map.put("org", taxEntity.get("org"));
        // 国家/地区
        map.put("taxregion", taxEntity.get("taxregion"));
        // 任职组织
        map.put("empgroup", taxEntity.get("empgroup"));
        // 工资薪金所属组织
        map.put("taxunit", taxEntity.get("taxunit"));
        // 任职记录
        map.put("employment", taxEntity.get("employment"));
        // 薪资档案
        map.put("salaryfileid", taxEntity.get("salaryfile.id"));
        // 个税生效日期
        map.put("bsed", taxEntity.get("bsed"));
        // 是否委托代扣
        map.put("isescrowstaff", taxEntity.get("isescrowstaff"));
        // 同步表id
        map.put("tmpid", taxEntity.get("id"));
        // 纳税人类型
        map.put("taxpayertype", taxEntity.get("taxpayertype"));
        // 受雇型式
        map.put("emptype", taxEntity.get("emptype"));
        // 入职日期
        map.put("empdate", taxEntity.get("empdate"));
        // 任职受雇类型
        map.put("empsituation", taxEntity.get("empsituation"));
        // 是否享受住房租金专项附加扣除
        map.put("isdeductexps", taxEntity.get("isdeductexps") == null ? true : taxEntity.get("isdeductexps"));
        // system fields
        map.put("creator", taxEntity.get("creator"));
        map.put("createtime", taxEntity.get("createtime"));
        map.put("modifier", taxEntity.get("modifier"));
        map.put("modifytime", taxEntity.get("modifytime"));
        return map;
    }

    /**
     * 推送成功之后删除临时表数据，并在个税关联薪资表插入新数据
     *
     * @param tempDataServiceHelper SWCDataServiceHelper
     * @param successResult         推送成功了个税档案实体
     */
    public static void dealSuccessRecords(SWCDataServiceHelper tempDataServiceHelper, List<DynamicObject> successResult) {
        // Turns each pushed record into a relation row, saves all of them, then deletes the
        // staging rows. If saving throws, the delete is skipped and the rows stay for a retry. If
        // only the delete throws, the relations are already saved, and a later retry finds them
        // through convertTaxFileTempToRel instead of creating duplicates.
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        Object[] pkIds = new Object[successResult.size()];
        List<DynamicObject> relations = new ArrayList<>(pkIds.length);
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successResult.get(i);
            pkIds[i] = taxEntity.get("id");
            relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }
        try {
            relDataServiceHelper.save(relations.toArray(new DynamicObject[]{}));
            tempDataServiceHelper.delete(pkIds);
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
        }
    }

    /**
     * 打包默认的失败信息
     */
    public static void packageDefaultFailInfo(Map<String, Object> res, DynamicObject taxEntity) {
        // Fills a record's failure fields from one remote per-item result. Example: pushcount 3
        // becomes 4, a 300-character message keeps its first 254 characters, and a missing message
        // falls back to the localized network-timeout text. failreason takes the result's status,
        // or 0 when absent, and is compared against FAIL_REASON_CEIL_FOR_DEAL later.
        taxEntity.set("pushcount", taxEntity.getInt("pushcount") + 1);
        String message = MapUtils.getString(res, "message", ResManager.loadKDString("网络超时", "SalaryFileTaxAddNewPlugin_9", SWC_HSAS_BUSINESS));
        if (message.length() > MAX_MSG_LENGTH) {
            message = message.substring(0, MAX_MSG_LENGTH);
        }
        taxEntity.set("failmsg", message);
        // 这里放置的是返回信息的状态以及对应实体的数据状态
        taxEntity.set("failreason", MapUtils.getInteger(res, "status", 0));
    }

    /**
     * 将推送成功的个税同步表dy转换为关联关系数据，已存在关联关系时直接返回
     */
    private static DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper, DynamicObject taxEntity) {
        // Looks for an existing relation by tax file id and salary file id with no status
        // condition; a match is returned as read, holding only its id, and is saved again
        // unchanged by dealSuccessRecords.
        QFilter taxFileId = new QFilter("taxfile", "=", taxEntity.get("taxfile"));
        QFilter salaryFileId = new QFilter("salaryfile.id", "=", taxEntity.get("salaryfile.id"));
        DynamicObject relEntity = relDataServiceHelper.queryOne("id", new QFilter[]{taxFileId, salaryFileId});
        if (relEntity != null) {
            return relEntity;
        }
        // A new relation takes creator and modifier from the staging record but current times, and
        // starts with status "C", the value the validation queries treat as active.
        relEntity = relDataServiceHelper.generateEmptyDynamicObject();
        relEntity.set("creator", taxEntity.get("creator"));
        relEntity.set("createtime", new Date());
        relEntity.set("modifier", taxEntity.get("modifier"));
        relEntity.set("modifytime", new Date());
        relEntity.set("status", "C");
        relEntity.set("person", taxEntity.get("person"));
        relEntity.set("salaryfile", taxEntity.get("salaryfile"));
        relEntity.set("taxfile", taxEntity.get("taxfile"));
        return relEntity;
    }

    /**
     * 关联人员薪资档案和个税档案数据
     *
     * @param fromTax 操作来源，true个税页面 false薪资页面
     */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> cond, boolean fromTax) {
        // Map adapter for the single save: reads salaryFile, taxFile and oldRelId, and rejects a
        // missing or empty salary file or tax file id. It loads the salary file by primary key and
        // returns the result of the typed overload as a map.
        Long salaryFile = MapUtils.getLong(cond, "salaryFile");
        Long taxFile = MapUtils.getLong(cond, "taxFile");
        Long oldRelId = MapUtils.getLong(cond, "oldRelId");
        if (SWCObjectUtils.isEmpty(salaryFile) || SWCObjectUtils.isEmpty(taxFile)) {
            String msg = ResManager.loadKDString("参数不完整。", "HSASService_03", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileObj = salaryFileHelper.queryOne("id,bsed,bsled,payrollregion,employee.person.id,boid", salaryFile);
        if (salaryFileObj == null) {
            String msg = ResManager.loadKDString("人员薪资档案参数错误。", "HSASService_04", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        // The person passed along is the employee's person object loaded in the query above.
        return saveOrUpdateSalaryTaxFileRel(taxFile,
            salaryFileObj,
            salaryFileObj.getDynamicObject("employee.person"),
            oldRelId,
            fromTax).toMap(false);
    }

    /**
     * 关联人员薪资档案和人员个税档案
     *
     * @param taxFile   个税档案
     * @param salaryFile 薪资档案
     * @param oldRelId      原关联关系Id
     */
    public static BaseResult<?> relateSalaryWithTaxFile(Long taxFile, Long salaryFile, Long oldRelId) {
        // Wraps one pair into the batch form, calls the batch method and unwraps the first item.
        // An already existing identical relation comes back as a success carrying "newRelId". An
        // empty result list is reported as success with the input item.
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(1);
        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
        item.put("taxFileId", taxFile);
        item.put("salaryFileId", salaryFile);
        item.put("oldRelId", oldRelId);
        data.add(item);
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("data", data);
        Map<String, Object> map = relateSalaryWithTaxFile(param);
        // A missing overall "success" counts as true, because the batch method's early returns put
        // only "data" in the result.
        boolean success = MapUtils.getBooleanValue(map, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(map, "message"));
        }
        data = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return BaseResult.success(item);
        }
        item = data.get(0);
        success = MapUtils.getBooleanValue(item, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(item, "message"));
        }
        return BaseResult.success(item);
    }

    /**
     * 批量关联人员薪资档案和人员个税档案
     *
     * @param params 参数信息：
     *               data: 关联数据的信息
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, Object> relateSalaryWithTaxFile(Map<String, Object> params) {
        // Batch relation of salary files to tax files, returning a map with "data" listing every
        // input as a copy with success and message set. The full path also returns successRows,
        // failRows and waitDealRows. Items move from successParams to failParams at each check:
        // parameters, salary file existence, abandoned salary file, tax file existence, abandoned
        // tax file, person match, and tax and salary date overlap. Then they are checked against
        // existing relations. Survivors are inserted in one transaction. The copies are mutated in
        // place, so later steps read keys such as personId added earlier.
        String paramNotComplete = ResManager.loadKDString("参数不完整。", "SalaryTaxFileRelServiceHelper_11", SWC_HSAS_BUSINESS);
        if (params == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) params.get("data");
        if (data == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }
        // 执行成功的参数信息
        List<Map<String, Object>> successParams = Lists.newArrayListWithCapacity(data.size());
        // 执行失败的参数信息
        List<Map<String, Object>> failParams = Lists.newArrayListWithCapacity(data.size());
        // 所有的薪资档案Ids
        Set<Long> salaryFileIds = Sets.newHashSetWithExpectedSize(data.size());
        // 参数校验 加上所有的参数Ids
        for (Map<String, Object> datum : data) {
            Long salaryFile = MapUtils.getLong(datum, "salaryFileId");
            Long taxFile = MapUtils.getLong(datum, "taxFileId");
            if (salaryFile == null || salaryFile == 0 || taxFile == null || taxFile == 0) {
                Map<String, Object> failItem = Maps.newHashMap(datum);
                failItem.put("message", paramNotComplete);
                failItem.put("success", Boolean.FALSE);
                failParams.add(failItem);
            } else {
                successParams.add(Maps.newHashMap(datum));
                salaryFileIds.add(salaryFile);
            }
        }
        // 由于在一个方法中调用了两次接口交互，因此这里准备两份数据进行区分
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // These early returns carry only "data", without row counts; the single-item wrapper
        // relies on that.
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }
        // 获取薪资档案信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        // salaryFileId values are matched against boid, so every version of each salary file is
        // loaded, except those in the delete data status or "-1".
        QFilter idFilter = new QFilter("boid", "in", salaryFileIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"});
        DynamicObject[] salaryFiles = serviceHelper.query("id,boid,number,payrollregion.id,employee.person.id,employee.person.name,bsed,bsled,paystatus,iscurrentversion,status", new QFilter[]{idFilter, dataStatusFilter});
        String salaryFileNotExist = ResManager.loadKDString("人员薪资档案不存在。", "SalaryTaxFileRelServiceHelper_12", SWC_HSAS_BUSINESS);
        if (ArrayUtils.isEmpty(salaryFiles)) {
            for (Map<String, Object> param : successParams) {
                param.put("message", salaryFileNotExist);
                param.put("success", Boolean.FALSE);
            }
            failParams.addAll(successParams);
            result.put("data", failParams);
            return result;
        }
        // 个税档案信息及其管理属地 避免重复存储个税档案信息
        Map<Long, Long> taxFileIds = Maps.newHashMapWithExpectedSize(data.size());
        // Groups all loaded versions of each salary file under its boid; the later checks read the
        // first version of a group for region, person and number.
        Map<Long, List<DynamicObject>> salaryFilesGroupByBoId = Arrays.stream(salaryFiles).collect(Collectors.groupingBy(e -> e.getLong("boid")));
        String salaryFileAbd = ResManager.loadKDString("个税人员{0}的薪资档案为已废弃，无法关联。", "SalaryTaxFileRelServiceHelper_13", SWC_HSAS_BUSINESS);
        for (Iterator<Map<String, Object>> iterator = successParams.iterator(); iterator.hasNext(); ) {
            Map<String, Object> next = iterator.next();
            Long salaryFile = MapUtils.getLong(next, "salaryFileId");
            List<DynamicObject> objects = salaryFilesGroupByBoId.get(salaryFile);
            // 当前薪资档案在薪资档案系统中不存在
            if (CollectionUtils.isEmpty(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", salaryFileNotExist);
                failParams.add(next);
                continue;
            }
            // 尝试对当前薪资档案作是否可关联个税档案的判断
            if (isSalaryFileAbandon(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", MessageFormat.format(salaryFileAbd, objects.get(0).getString("employee.person.name")));
                failParams.add(next);
                continue;
            }
            Long taxFile = MapUtils.getLong(next, "taxFileId");
            // 管理属地id
            taxFileIds.put(taxFile, objects.get(0).getLong("payrollregion.id"));
            // Stored on the item so the insert step can set the relation's person without another
            // lookup.
            next.put("personId", objects.get(0).getLong("employee.person.id"));
        }
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }
        // 获取个税档案信息
        List<Map<String, Object>> iitParamsData = Lists.newArrayListWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Long> entry : taxFileIds.entrySet()) {
            Map<String, Object> item = Maps.newLinkedHashMapWithExpectedSize(2);
            // 需要查询的个税档案
            item.put("taxFileId", entry.getKey());
            // 个税管理属地
            item.put("regionId", entry.getValue());
            iitParamsData.add(item);
        }
        Map<String, Object> iitParams = Maps.newHashMapWithExpectedSize(2);
        iitParams.put("data", iitParamsData);
        // 定数据状态、人员
        // 定是否取历史数据
        iitParams.put("props", Sets.newHashSet("id", "boid", "number", "person.id", "bsed", "bsled", "status", "taxstatus"));
        iitParams.put("useHis", 0);
        // 定是否查询是否包含已废弃数据
        // 定是否包含已停薪数据
        iitParams.put("dataStatus", 2);
        iitParams.put("includeStop", Boolean.TRUE);
        iitParams.put("includeAbandon", 1);
        Map<String, Object> iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "findPropOfTaxFile", new Object[]{iitParams});
        // 为了避免功能报错，这里作了异常的处理
        String taxFileNotExist = ResManager.loadKDString("个税档案不存在。", "SalaryTaxFileRelServiceHelper_14", SWC_HSAS_BUSINESS);
        // A missing or failed response fails every remaining item with the remote message, or the
        // not-found text when there is none.
        if (iitResult == null || !MapUtils.getBooleanValue(iitResult, "success", false)) {
            String failMsg = MapUtils.getString(iitResult, "message", taxFileNotExist);
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", failMsg);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        // Versions of one tax file are grouped under their boid, which is what the request's
        // taxFileId values are compared with below.
        Map<Long, Map<String, Object>> iitResultData = (Map<Long, Map<String, Object>>) iitResult.get("data");
        if (CollectionUtils.isEmpty(iitResultData)) {
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        // 根据BoId进行归类
        Map<Long, List<Map<String, Object>>> taxFileGroupByBoId = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Map<String, Object>> entry : iitResultData.entrySet()) {
            Map<String, Object> datum = entry.getValue();
            Long boId = MapUtils.getLong(datum, "boid");
            List<Map<String, Object>> mapList = taxFileGroupByBoId.computeIfAbsent(boId, ky -> Lists.newArrayListWithExpectedSize(4));
            mapList.add(datum);
        }
        // 这里的减少操作以确保重新关联也可以做校验
        salaryFileIds.clear();
        for (Iterator<Map<String, Object>> iterator = successParams.iterator(); iterator.hasNext(); ) {
            Map<String, Object> param = iterator.next();
            Long taxFile = MapUtils.getLong(param, "taxFileId");
            List<Map<String, Object>> taxFiles = taxFileGroupByBoId.get(taxFile);
            // 当前个税档案在个税档案系统中不存在
            if (taxFiles == null) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // 当前个税档案处于已废弃状态
            // 获取当前个税档案的最新版本，直接读取索引为0的数据
            Map<String, Object> taxFileMap = taxFiles.get(0);
            String taxFileAbd = ResManager.loadKDString("人员个税档案状态为已废弃，无法关联人员薪资档案。", "SalaryTaxFileRelServiceHelper_10", SWC_HSAS_BUSINESS);
            if ("E".equals(MapUtils.getString(taxFileMap, "status"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileAbd);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            Long salaryFile = MapUtils.getLong(param, "salaryFileId");
            List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
            // 人员不匹配
            String personNotSame = ResManager.loadKDString("人员个税档案与人员薪资档案的人员不一致，无法关联。", "SalaryTaxFileRelServiceHelper_6", SWC_HSAS_BUSINESS);
            // A tax file without person.id is compared as 0, so it never matches a real person.
            if (salaryFileList.get(0).getLong("employee.person.id") != MapUtils.getLongValue(taxFileMap, "person.id", 0)) {
                param.put("success", Boolean.FALSE);
                param.put("message", personNotSame);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // The failure code 1, 2 or 3 from hasOverLapTaxSalary selects the message, which is
            // filled with the tax file number and the first salary file version's number.
            BaseResult<Integer> baseResult = hasOverLapTaxSalary(taxFiles, salaryFileList);
            if (!baseResult.isSuccess()) {
                String dateOverLap1 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_7", "swc-hsas-mservice");
                String dateOverLap2 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_8", "swc-hsas-mservice");
                String dateOverLap3 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。", "SalaryTaxFileRelServiceHelper_9", "swc-hsas-mservice");
                Map<Integer, String> dateOverLapMsg = Maps.newHashMapWithExpectedSize(3);
                dateOverLapMsg.put(1, dateOverLap1);
                dateOverLapMsg.put(2, dateOverLap2);
                dateOverLapMsg.put(3, dateOverLap3);
                param.put("success", Boolean.FALSE);
                param.put("message", MessageFormat.format(dateOverLapMsg.get(baseResult.getData()), MapUtils.getString(taxFileMap, "number"), salaryFileList.get(0).getString("number")));
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // 以上数据全部无异常后，可进行关联
            salaryFileIds.add(salaryFile);
        }
        // 当前假设已具备可关联人员薪资档案和个税档案的Ids
        // 查询是否存在历史关联数据，若存在，需要废弃旧数据，并保存新数据
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIds);
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hsas_salarytaxfilerel");
        DynamicObject[] relQuery = relServiceHelper.query("id,salaryfile,taxfile,person,status", new QFilter[]{salaryFileFilter, statusFilter});
        // 重复关联的次数
        int reRelateNum = 0;
        List<DynamicObject> deleteRel = Lists.newArrayListWithExpectedSize(salaryFileIds.size());
        if (!ArrayUtils.isEmpty(relQuery)) {
            //key => 薪资档案id,value =>个税档案id =>关联信息id
            Map<Long, Map<Long, Long>> taxFileOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, Set<Long>> oldRelIdOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, DynamicObject> oldRelMap = Maps.newHashMapWithExpectedSize(relQuery.length);
            for (DynamicObject object : relQuery) {
                //薪资档案id
                long salaryFileId = object.getLong("salaryfile.id");
                // 个税档案id
                long taxFileId = object.getLong("taxfile");
                long id = object.getLong("id");
                oldRelMap.put(id, object);
                Set<Long> oldRelIds = oldRelIdOfSalaryFile.computeIfAbsent(salaryFileId, ky -> Sets.newHashSetWithExpectedSize(4));
                oldRelIds.add(id);
                Map<Long, Long> oldTaxFileIds = taxFileOfSalaryFile.computeIfAbsent(salaryFileId, ky -> Maps.newHashMapWithExpectedSize(4));
                // 个税档案id => 关联id
                oldTaxFileIds.put(taxFileId, id);
            }
            // 判断当前关联关系有没有重复关联
            List<Map<String, Object>> iitParamsData2 = Lists.newArrayListWithExpectedSize(relQuery.length);
            // An exact existing link ends the item as a success and drops that salary file from
            // both maps, so the second pass below skips it. Otherwise every tax file already
            // related to it is queued for a date lookup in the salary file's region.
            for (Iterator<Map<String, Object>> iterator = successParams.iterator(); iterator.hasNext(); ) {
                Map<String, Object> next = iterator.next();
                Long salaryFileId = MapUtils.getLong(next, "salaryFileId");
                Long taxFileId = MapUtils.getLong(next, "taxFileId");
                Map<Long, Long> taxFileIdOld = taxFileOfSalaryFile.get(salaryFileId);
                // 当前人员薪资档案没有已有的关联关系
                if (taxFileIdOld == null) {
                    continue;
                }
                Long oldRelId = taxFileIdOld.get(taxFileId);
                // 当前人员薪资档案关联了相同的个税档案
                if (oldRelId != null) {
                    next.put("success", Boolean.TRUE);
                    next.put("newRelId", oldRelId);
                    failParams.add(next);
                    iterator.remove();
                    oldRelIdOfSalaryFile.remove(salaryFileId);
                    taxFileOfSalaryFile.remove(salaryFileId);
                    reRelateNum++;
                    continue;
                }
                long regionId = salaryFilesGroupByBoId.get(salaryFileId).get(0).getLong("payrollregion.id");
                // 需要检验新生效的个税档案数据和旧的个税档案数据不重叠
                for (Map.Entry<Long, Long> entry : taxFileIdOld.entrySet()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(2);
                    // 需要查询的个税档案
                    item.put("taxFileId", entry.getKey());
                    // 个税管理属地
                    item.put("regionId", regionId);
                    iitParamsData2.add(item);
                }
            }
            // Reached when every remaining item was already related; counts are reported here as
            // well.
            if (CollectionUtils.isEmpty(successParams)) {
                result.put("data", failParams);
                result.put("successRows", successParams.size() + reRelateNum);
                result.put("failRows", failParams.size() - reRelateNum);
                result.put("waitDealRows", 0);
                return result;
            }
            // The second lookup leaves out stopped and abandoned versions, so only active periods
            // of the old tax files can block the new one.
            iitParams.put("includeStop", false);
            iitParams.put("includeAbandon", 0);
            iitParams.put("data", iitParamsData2);
            iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService", "findPropOfTaxFile", new Object[]{iitParams});
            // When this second call fails, the overlap checks and the voiding below are skipped,
            // and the remaining items go on to the insert.
            if (iitResult != null && MapUtils.getBooleanValue(iitResult, "success", false)) {
                Map<Long, Map<String, Object>> iitResultData2 = (Map<Long, Map<String, Object>>) iitResult.get("data");
                Map<Long, List<Map<String, Object>>> taxFileGroupByBoId2 = Maps.newHashMapWithExpectedSize(taxFileIds.size());

                for (Map.Entry<Long, Map<String, Object>> entry : iitResultData2.entrySet()) {
                    Map<String, Object> datum = entry.getValue();
                    Long boId = MapUtils.getLong(datum, "boid");
                    List<Map<String, Object>> mapList = taxFileGroupByBoId2.computeIfAbsent(boId, ky -> Lists.newArrayListWithExpectedSize(4));
                    mapList.add(datum);
                }
                String oldRelDateOverlap = ResManager.loadKDString("关联失败，人员薪资档案{0}在生效日期范围内已关联人员个税档案{1}，需要确保人员薪资档案与人员个税档案的关联关系在一个时间段内唯一对应。", "SalaryTaxFileRelServiceHelper_15", SWC_HSAS_BUSINESS);

                for (Iterator<Map<String, Object>> iterator = successParams.iterator(); iterator.hasNext(); ) {
                    Map<String, Object> next = iterator.next();
                    Long salaryFile = MapUtils.getLong(next, "salaryFileId");
                    Long taxFile = MapUtils.getLong(next, "taxFileId");
                    Long relId = MapUtils.getLong(next, "oldRelId");
                    Map<Long, Long> oldTaxFileId = taxFileOfSalaryFile.get(salaryFile);
                    if (oldTaxFileId == null) {
                        continue;
                    }
                    Long oldRelId = oldTaxFileId.get(taxFile);
                    if (oldRelId != null) {
                        next.put("success", Boolean.TRUE);
                        next.put("newRelId", oldRelId);
                        failParams.add(next);
                        iterator.remove();
                        reRelateNum++;
                        continue;
                    }
                    // 校验这个人员薪资档案关联的旧的个税档案是否和本次关联的个税档案存在生效时间重叠
                    List<Map<String, Object>> oldTaxFiles = Lists.newArrayListWithExpectedSize(oldTaxFileId.size());
                    // The relation named by the caller's oldRelId is left out, so the link being
                    // replaced never blocks its successor.
                    for (Map.Entry<Long, Long> entry : oldTaxFileId.entrySet()) {
                        if (entry.getValue().equals(relId)) {
                            continue;
                        }
                        List<Map<String, Object>> maps = taxFileGroupByBoId2.get(entry.getKey());
                        if (maps != null) {
                            oldTaxFiles.addAll(maps);
                        }
                    }
                    List<Map<String, Object>> newFiles = taxFileGroupByBoId.get(taxFile);
                    // Any overlap between an old tax file's versions and the new tax file's
                    // versions fails the item; the message names the first collected old version.
                    if (hasOverLapTax(oldTaxFiles, newFiles)) {
                        List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
                        next.put("success", Boolean.FALSE);
                        next.put("message", MessageFormat.format(oldRelDateOverlap, salaryFileList.get(0).getString("number"), MapUtils.getString(oldTaxFiles.get(0), "number")));
                        failParams.add(next);
                        iterator.remove();
                        continue;
                    }
                    // 和之前的先到了一个不相交的个税档案，那么需要废弃之前的关联
                    Set<Long> oldRelIds = oldRelIdOfSalaryFile.get(salaryFile);
                    if (oldRelIds.contains(relId)) {
                        DynamicObject dynamicObject = oldRelMap.get(relId);
                        dynamicObject.set("status", "E");
                        deleteRel.add(dynamicObject);
                    }
                }
            }
        }
        // Same shape as the earlier counted return, for when all items ended in the overlap
        // checks.
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            result.put("successRows", successParams.size() + reRelateNum);
            result.put("failRows", failParams.size() - reRelateNum);
            result.put("waitDealRows", 0);
            return result;
        }
        // Insert and void run in one transaction. An exception is logged after marking a
        // rollback, and the items are then reported as failed, without "newRelId".
        TXHandle required = TX.required();
        try {
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            Map<DynamicObject, Map<String, Object>> mapping = Maps.newHashMapWithExpectedSize(successParams.size());
            List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(successParams.size());
            for (Map<String, Object> param : successParams) {
                DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
                newRelList.add(object);
                object.set("person", MapUtils.getLong(param, "personId"));
                object.set("salaryfile", MapUtils.getLong(param, "salaryFileId"));
                object.set("taxfile", MapUtils.getLong(param, "taxFileId"));
                object.set("status", "C");
                object.set("creator", userId);
                object.set("modifier", userId);
                object.set("createtime", now);
                object.set("modifytime", now);
                mapping.put(object, param);
            }
            relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            // 取ID
            for (DynamicObject object : newRelList) {
                // The generated id is only readable after save, which is why this second loop is
                // needed.
                mapping.get(object).put("newRelId", object.getLong("id"));
            }
            if (!CollectionUtils.isEmpty(deleteRel)) {
                relServiceHelper.update(deleteRel.toArray(new DynamicObject[0]));
            }
            required.commit();
        } catch (Exception ex) {
            LOGGER.error("Error occurs when relate salary with tax files", ex);
            required.markRollback();
            String saveFail = ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS);
            for (Map<String, Object> param : successParams) {
                param.remove("newRelId");
                param.put("success", Boolean.FALSE);
                param.put("message", saveFail);
            }
            failParams.addAll(successParams);
            successParams.clear();
        } finally {
            required.close();
        }
        // 以下的信息都是事务之外的信息
        result.put("successRows", successParams.size() + reRelateNum);
        result.put("failRows", failParams.size() - reRelateNum);
        result.put("waitDealRows", 0);
        successParams.addAll(failParams);
        result.put("data", successParams);
        return result;
    }

    /**
     * 判断当前薪资档案是否可用于关联个税档案
     *
     * @param salaryFiles 薪资档案
     * @return true 不可用 false 可用
     */
    public static boolean isSalaryFileAbandon(List<DynamicObject> salaryFiles) {
        // True only when a version flagged as current has status "E"; abandoned older versions are
        // ignored, and an empty list gives false.
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion") && "E".equals(salaryFile.getString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断人员个税档案是否存在生效时间重叠
     *
     * @param taxFiles      个税档案
     * @param salaryFileList 薪资档案
     */
    private static BaseResult<Integer> hasOverLapTaxSalary(List<Map<String, Object>> taxFiles, List<DynamicObject> salaryFileList) {
        // 当前是否存在生效时间重叠 1 -> 个税档案正常算税时间段是已停薪 | 2 -> 薪资档案正常算薪时间段是已停薪 3 -> 其他
        int resData = 3;
        for (Map<String, Object> taxFile : taxFiles) {
            Date taxFileEffect = BaseDataConverter.convert(taxFile.get("bsed"), Date.class);
            Date taxFileExpire = BaseDataConverter.convert(taxFile.get("bsled"), Date.class);
            boolean taxStop = "0".equals(BaseDataConverter.convert(taxFile.get("taxstatus"), String.class));
            for (DynamicObject object : salaryFileList) {
                Date salaryFileEffect = object.getDate("bsed");
                Date salaryFileExpire = object.getDate("bsled");
                boolean salaryStop = "0".equals(object.getString("paystatus"));
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    // 存在时间重叠且都未停薪，直接返回
                    if (!taxStop && !salaryStop) {
                        return BaseResult.success(0);
                    } else if (!taxStop) {
                        if (resData > 1) {
                            resData = 1;
                        }
                    } else if (!salaryStop) {
                        if (resData > 2) {
                            resData = 2;
                        }
                    }
                }
            }
        }
        BaseResult<Integer> result = BaseResult.fail(resData + "");
        result.setData(resData);
        return result;
    }

    /**
     * True as soon as any version in the first list overlaps any entry of the second; at the call
     * site the second list holds the new tax file's versions. An empty list on either side gives
     * false.
     */
    private static boolean hasOverLapTax(List<Map<String, Object>> taxFiles, List<Map<String, Object>> salaryFiles) {
        for (Map<String, Object> taxFile : taxFiles) {
            for (Map<String, Object> salaryFile : salaryFiles) {
                Date taxFileEffect = BaseDataConverter.convert(taxFile.get("bsed"), Date.class);
                Date taxFileExpire = BaseDataConverter.convert(taxFile.get("bsled"), Date.class);
                Date salaryFileEffect = BaseDataConverter.convert(salaryFile.get("bsed"), Date.class);
                Date salaryFileExpire = BaseDataConverter.convert(salaryFile.get("bsled"), Date.class);
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    // 存在任意个税档案与新的个税档案的生效时间重叠 直接返回
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 个税同步表数据批量关联人员薪资档案
     *
     * @param cond key: data -> key: 人员Id value：个税档案Id
     * @return key: success true成功，false失败 data 关联失败的数据 里面是key: person 人员Id message 信息 data 当前数据的总量 重复数据的量 失败的数据 失败的原因
     */
    public static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> cond) {
        // Bulk link by person for one payroll region: "data" maps person id to tax file id, and
        // "dateMap" maps tax file id to start-to-end date pairs. Each person needs exactly one
        // salary file, by boid, in the region that has a paid version overlapping those dates.
        // Persons that fail get a "data" entry. Existing active relations to another tax file are
        // voided, identical ones are reported, and the rest are inserted. "success" is true
        // whenever the save step finishes, even with per-person failures.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        Long regionId = BaseDataConverter.convert(cond.get("region"), Long.class);
        // 人员Id -> 个税档案Id
        Map<Long, Long> taxFileOfPerson = (Map<Long, Long>) cond.get("data");
        String noMatchSalaryFiles = ResManager.loadKDString("个税人员{0}无法匹配到可用的人员薪资档案。",
            "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS);
        // A missing region or empty data ends the call early with only success and message,
        // without "data".
        if (regionId == null || regionId == 0 || CollectionUtils.isEmpty(taxFileOfPerson)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        QFilter personFilter = new QFilter("employee.person.id", "in", taxFileOfPerson.keySet());
        // 状态不为废弃
        QFilter statusFilter = new QFilter("status", "!=", "E");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        // All versions not in status "E" are loaded for the persons; the boid filter below narrows
        // them.
        DynamicObject[] salaryFiles = serviceHelper.query("id,boid,number,payrollregion.id,employee.person.id,bsed,bsled,paystatus,iscurrentversion", new QFilter[]{personFilter, statusFilter});
        if (ArrayUtils.isEmpty(salaryFiles)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        // Only salary files with a current version take part; every version of such a file is then
        // checked, older ones included.
        Set<Long> salaryFileBoIds = Sets.newHashSetWithExpectedSize(salaryFiles.length / 2);
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion")) {
                salaryFileBoIds.add(salaryFile.getLong("boid"));
            }
        }

        // 存在多个人员薪资档案，则该个税人员无法被关联
        Map<Long, Long> salaryFileOfPerson = Maps.newHashMapWithExpectedSize(taxFileOfPerson.size());
        Set<Long> failPersonIds = Sets.newHashSetWithExpectedSize(taxFileOfPerson.size());
        // 个税人员的管理属地与人员薪资档案的管理属地不一致，则无法关联
        Map<Long, DynamicObject> diffRegionPersonIds = Maps.newHashMapWithExpectedSize(taxFileOfPerson.size());
        // 个税档案不存在正常算税时间段内，无法关联
        Set<Long> notOverlapPersons = Sets.newHashSetWithExpectedSize(taxFileOfPerson.size());
        Map<Long, Map<Date, Date>> dateMap = (Map<Long, Map<Date, Date>>) cond.get("dateMap");

        // For each version: a region mismatch records the person's first such salary file; missing
        // dates or no overlap with a paid version ("1") marks the person as not overlapping.
        // Otherwise the person is mapped to the salary file's boid.
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFileBoIds.contains(salaryFile.getLong("boid"))) {
                long regionIdSalary = salaryFile.getLong("payrollregion.id");
                long personId = salaryFile.getLong("employee.person.id");
                if (regionId.longValue() != regionIdSalary) {
                    // 人员薪资档案与个税档案的管理属地不相同，返回异常
                    diffRegionPersonIds.putIfAbsent(personId, salaryFile);
                    continue;
                }
                Long taxFileId = taxFileOfPerson.get(personId);
                Map<Date, Date> taxDates;
                if (dateMap == null || (taxDates = dateMap.get(taxFileId)) == null) {
                    notOverlapPersons.add(personId);
                    continue;
                }
                boolean overlap = false;
                for (Map.Entry<Date, Date> dateEntry : taxDates.entrySet()) {
                    if ("1".equals(salaryFile.getString("paystatus")) && HsasDateUtil.isDateRangeOverlap(dateEntry.getKey(), dateEntry.getValue(), salaryFile.getDate("bsed"), salaryFile.getDate("bsled"))) {
                        overlap = true;
                        break;
                    }
                }
                if (!overlap) {
                    // 不重叠的先只记录人员Id
                    notOverlapPersons.add(personId);
                    continue;
                }
                //salaryFileOfPerson = (personId - salaryFile.boid...)
                long salaryFileId = salaryFile.getLong("boid");
                // The first boid found for a person wins. A different boid found later marks the
                // person as ambiguous, while more versions of the same boid do not.
                Long oldSalaryFile = salaryFileOfPerson.putIfAbsent(personId, salaryFileId);
                if (oldSalaryFile != null && oldSalaryFile != salaryFileId) {
                    failPersonIds.add(personId);
                }
            }
        }
        // 失败的数据的回显
        // 开始真正的定分类处理
        List<Map<String, Object>> data = Lists.newArrayListWithCapacity(taxFileOfPerson.size());
        result.put("data", data);
        String repeatMatchSalaryFiles = ResManager.loadKDString("同一管理属地下，个税人员{0}存在多个人员薪资档案，无法批量关联人员个税档案。",
            "SalaryTaxFileRelServiceHelper_2", SWC_HSAS_BUSINESS);
        String regionNotMatchSalaryFiles = ResManager.loadKDString("个税人员{0}的人员个税档案{1}与人员薪资档案{2}不是同一管理属地，无法关联。",
            "SalaryTaxFileRelServiceHelper_3", SWC_HSAS_BUSINESS);
        String notOverlapFiles = ResManager.loadKDString("个税人员{0}的人员个税档案{1}正常算税时间段内，不存在正常算薪的人员薪资档案，无法关联。",
            "SalaryTaxFileRelServiceHelper_5", SWC_HSAS_BUSINESS);
        // A person with a single matching salary file gets no entry here and stays in
        // salaryFileOfPerson for linking. A person who also appeared in the region or overlap sets
        // is still linked, because the mapping is checked first.
        for (Map.Entry<Long, Long> entry : taxFileOfPerson.entrySet()) {
            if (salaryFileOfPerson.containsKey(entry.getKey())) {
                if (failPersonIds.contains(entry.getKey())) {
                    // 个税人员存在多个可用的人员薪资档案
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    item.put("message", repeatMatchSalaryFiles);
                    data.add(item);
                    salaryFileOfPerson.remove(entry.getKey());
                }
            } else {
                DynamicObject salaryFile;
                if ((salaryFile = diffRegionPersonIds.get(entry.getKey())) != null) {
                    // 个税档案与人员薪资档案管理属地不相同
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    // The first two placeholders are written back as literal "{0}" and "{1}", so
                    // only the salary file number is filled and the rest of the text keeps its
                    // markers.
                    item.put("message", MessageFormat.format(regionNotMatchSalaryFiles, "{0}", "{1}", salaryFile.getString("number")));
                    data.add(item);
                } else {
                    // 不存在可用的人员薪资档案
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    data.add(item);
                    if (notOverlapPersons.contains(entry.getKey())) {
                        // 个税档案不存在正常算税时间段内，无法关联
                        item.put("message", notOverlapFiles);
                    } else {
                        item.put("message", noMatchSalaryFiles);
                    }
                }
            }
        }

        // 判断薪资档案是否已经和个税档案建立关联关系
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileOfPerson.values());
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper("hsas_salarytaxfilerel");
        DynamicObject[] relQuery = relServiceHelper.query("id,salaryfile,taxfile,person,status", new QFilter[]{salaryFileFilter, statusFilter});
        TXHandle required = TX.required();
        try {
            if (!ArrayUtils.isEmpty(relQuery)) {
                String relatedMsg = ResManager.loadKDString("个税人员{0}的人员个税档案{1}已关联人员薪资档案{2}。",
                    "SalaryTaxFileRelServiceHelper_4", SWC_HSAS_BUSINESS);
                for (DynamicObject object : relQuery) {
                    long personId = object.getLong("person.id");
                    long oldTaxFileId = object.getLong("taxfile");
                    Long taxFileId = taxFileOfPerson.get(personId);
                    // 不同档案，则关联新数据，其余情况失败
                    // 由于不同的人员薪资档案可以关联相同的个税档案，因此只需要判断
                    if (oldTaxFileId != taxFileId) {
                        // 旧的关联关系失效
                        object.set("status", "E");
                    } else {
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                        item.put("person", object.getLong("person.id"));
                        item.put("success", Boolean.FALSE);
                        item.put("message", MessageFormat.format(relatedMsg, "{0}", "{1}", object.getString("salaryfile.number")));
                        data.add(item);
                        salaryFileOfPerson.remove(personId);
                    }
                }
                // Every queried relation is saved, including those left unchanged.
                relServiceHelper.save(relQuery);
            }
            if (!CollectionUtils.isEmpty(salaryFileOfPerson)) {
                List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(salaryFileOfPerson.size());
                Long userId = RequestContext.get().getCurrUserId();
                Date now = new Date();
                for (Map.Entry<Long, Long> entry : salaryFileOfPerson.entrySet()) {
                    DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
                    newRelList.add(object);
                    object.set("person", entry.getKey());
                    object.set("status", "C");
                    object.set("salaryfile", entry.getValue());
                    object.set("taxfile", taxFileOfPerson.get(entry.getKey()));
                    object.set("creator", userId);
                    object.set("modifier", userId);
                    object.set("createtime", now);
                    object.set("modifytime", now);
                }
                relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            }
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            LOGGER.error("Error occurs when batchRelateSalaryTaxFile By Ellis", e);
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            required.markRollback();
        } finally {
            required.close();
        }
        return result;
    }

    /**
     * 根据个税档案和薪资档案，保存或更新关联数据
     *
     * @param fromTax 操作来源，true个税页面 false薪资页面
     * @return result
     */
    public static BaseResult<Object> saveOrUpdateSalaryTaxFileRel(Long taxFile, DynamicObject salaryFile, DynamicObject person, Long oldRelId, boolean fromTax) {
        // Single relate: validates with bothAdd false and no start date, builds an active relation
        // with audit fields, then saves it and voids oldRelId in one transaction. A failed void
        // throws, so the insert is rolled back as well. The new primary key is returned.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        BaseResult<Object> result = validateRel(salaryFile, oldRelId, false, taxFile, null, dataServiceHelper, fromTax);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject dynamicObjectRel = dataServiceHelper.generateEmptyDynamicObject();
        dynamicObjectRel.set("salaryFile", salaryFile);
        dynamicObjectRel.set("taxFile", taxFile);
        dynamicObjectRel.set("person", person);
        dynamicObjectRel.set("status", "C");
        assignSystemFieldValue(dynamicObjectRel);
        Object pk;
        TXHandle required = TX.required();
        try {
            pk = dataServiceHelper.saveOne(dynamicObjectRel);
            // Neither null nor 0 means there is a relation to replace; both skip the void.
            if (oldRelId != null && !Long.valueOf(0L).equals(oldRelId)) {
                if (!deleteSalaryTaxFileRel(Collections.singletonList(oldRelId)).isSuccess()) {
                    throw new KDBizException("Data delete failed");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when save or update salary tax file relation", e);
            required.markRollback();
            return BaseResult.fail(ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS));
        } finally {
            required.close();
        }
        return BaseResult.success(pk);
    }

    /**
     * 校验关联是否正确
     *
     * @param salaryFile       即将要关联的薪资档案
     * @param oldRelId         旧关联关系Id
     * @param bothAdd          当编辑个税档案，且原有关联关系失效，新增关联关系时，true，其余情况false
     * @param taxFile          个税档案
     * @param taxBsed          个税生效日期，与个税档案二选一
     * @param dataServiceHelper SWCDataServiceHelper
     * @param fromTax          操作来源，true个税页面 false薪资页面
     */
    public static BaseResult<Object> validateRel(DynamicObject salaryFile, Long oldRelId, boolean bothAdd, Long taxFile, Date taxBsed, SWCDataServiceHelper dataServiceHelper, boolean fromTax) {
        // bothAdd skips every check, for the case where the old relation is replaced while the tax
        // file is being edited.
        if (bothAdd) {
            return BaseResult.success(null);
        }
        //校验人员薪资档案和个税档案的生效时间是否重叠
        BaseResult<Object> validateDateRangeResult = validateSalaryFileAndTaXfileDateRange(salaryFile, taxFile, taxBsed, fromTax);
        if (!validateDateRangeResult.isSuccess()) {
            return validateDateRangeResult;
        }
        List<QFilter> filters = Lists.newArrayListWithCapacity(4);
        // 判断当前人员薪资档案是否已经和个税档案建立了关联关系
        long salaryId = salaryFile.getLong("id");
        filters.add(new QFilter("salaryFile.id", "=", salaryId));
        filters.add(new QFilter("status", "=", "C"));
        // The relation being replaced is left out, so it is not counted as a conflict with the new
        // one.
        if (oldRelId != null && oldRelId != 0) {
            filters.add(new QFilter("id", "!=", oldRelId));
        }
        DynamicObject[] query = dataServiceHelper.query("id,taxFile", filters.toArray(new QFilter[]{}));
        // A salary file with no other active relation passes without the remote check.
        if (ArrayUtils.isEmpty(query)) {
            return BaseResult.success(null);
        }
        //检查个税档案生效时间是否和已关联的个税档案正常算税时间重叠
        Map<String, Object> params = new HashMap<>(16);
        // The remote check receives every tax file already linked to this salary file, plus either
        // the new tax file id or, when none is given, its start date.
        params.put("oldTaxFileIds", Arrays.stream(query).map(e -> e.getLong("taxfile")).collect(Collectors.toSet()));
        if (taxFile != null && taxFile != 0) {
            params.put("newTaxFileId", taxFile);
        } else {
            params.put("newTaxFileBsed", taxBsed);
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils
            .invokeSITService("iit", "IndividualTaxFileService", "validateSalaryTaxFileRel", new Object[]{salaryFile.getLong("payrollregion.id"), params});
        // A missing or unconvertible "success" counts as a failed validation.
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        if (success) {
            return BaseResult.success(null);
        }
        return BaseResult.fail((String) result.get("message"));
    }

    /**
     * Passes at once when neither a tax file id nor a start date is given. Otherwise at least one
     * paid ("1") version of the salary file, not in "E" and not deleted, must overlap the tax
     * period. With a start date that period is open-ended up to the maximum expiry date; with a
     * tax file it is any version returned remotely. When both are given, either match suffices,
     * and no paid version at all means failure.
     */
    private static BaseResult<Object> validateSalaryFileAndTaXfileDateRange(DynamicObject salaryFile, Long taxFile, Date taxBsed, boolean fromTax) {
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        if ((null != taxFile && 0 != taxFile) || null != taxBsed) {
            List<QFilter> salaryFilters = Lists.newArrayListWithCapacity(4);
            salaryFilters.add(new QFilter("boid", "=", salaryFile.getLong("boid")));
            salaryFilters.add(new QFilter("status", "!=", "E"));
            salaryFilters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"}));
            salaryFilters.add(new QFilter("paystatus", "=", "1"));
            DynamicObject[] salaryFiles = salaryFileHelper.query("bsed,bsled", salaryFilters.toArray(new QFilter[]{}));
            String msg;
            // The wording depends on which page started the action.
            if (fromTax) {
                msg = ResManager.loadKDString("当前人员个税档案正常算税时间段内，没有正常算薪的人员薪资档案。",
                    "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS);
            } else {
                msg = ResManager.loadKDString("当前人员薪资档案正常算薪时间段内，没有正常算税的人员个税档案。",
                    "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS);
            }
            boolean isOverlap = false;
            if (taxBsed != null) {
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate("bsled");
                    Date bsed = file.getDate("bsed");
                    if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxBsed, SWCBaseUtils.getMaxLoseEffectDate())) {
                        isOverlap = true;
                        break;
                    }
                }
            }
            if (null != taxFile && 0 != taxFile) {
                Map<String, Object> taxFileInfos = (Map<String, Object>) SWCMServiceUtils
                    .invokeSITService("iit", "IndividualTaxFileService", "findTaxFile", new Object[]{salaryFile.getLong("payrollregion.id"),
                        taxFile, Sets.newHashSet("datastatus", "taxstatus", "bsed", "bsled", "boid"), false});
                boolean success = BaseDataConverter.convert(taxFileInfos.get("success"), Boolean.class, Boolean.FALSE);
                if (!success) {
                    return BaseResult.fail((String) taxFileInfos.get("message"));
                }
                // The data maps the tax file id to its versions keyed by id; an empty result fails
                // with the generic no-match text.
                Map<Long, Object> datas = (Map<Long, Object>) taxFileInfos.get("data");
                if (CollectionUtils.isEmpty(datas)) {
                    return BaseResult.fail(ResManager.loadKDString("个税人员无法匹配到可用的人员薪资档案。",
                        "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS));
                }
                Map<Long, Map<String, Object>> taxFiles = (Map<Long, Map<String, Object>>) datas.get(taxFile);
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate("bsled");
                    Date bsed = file.getDate("bsed");
                    for (Map.Entry<Long, Map<String, Object>> entry : taxFiles.entrySet()) {
                        Map<String, Object> value = entry.getValue();
                        Date taxFileBsed = (Date) value.get("bsed");
                        Date taxFileBsled = (Date) value.get("bsled");
                        // The break leaves only the inner loop; once isOverlap is true the outcome
                        // is fixed anyway.
                        if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxFileBsed, taxFileBsled)) {
                            isOverlap = true;
                            break;
                        }
                    }
                }
            }
            if (!isOverlap) {
                return BaseResult.fail(msg);
            }
        }
        return BaseResult.success(null);
    }

    /**
     * 批量作废关联数据
     *
     * @param ids 需要作废的关联关系id集合
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> ids) {
        // Voids by setting status "E" instead of deleting rows. Ids not found are ignored, and the
        // result is always success.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter qFilter = new QFilter("id", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
        }
        return BaseResult.success(null);
    }

    /**
     * 根据个税档案id，作废对应的关联数据
     *
     * @param ids 个税档案id集合
     */
    public static BaseResult<Object> deleteSalaryTaxFileRelByTax(List<Long> ids) {
        // Voids every relation of the given tax files, including rows already in "E", which are
        // saved again.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter qFilter = new QFilter("taxfile", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
        }
        return BaseResult.success(null);
    }

    /**
     * 从表hsas_taxfiletmp获取重试的数据批量推送至个税
     */
    public static void pushTaxFileFormTemp() {
        // Picks staging rows still under both retry limits and starts the retry chain at attempt
        // 0, with no delay, on a pool thread; the call returns before any push happens.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        QFilter filterCount = new QFilter("pushcount", "<", MAX_PUSH_TIMES);
        QFilter filterReason = new QFilter("failreason", "<", FAIL_REASON_CEIL_FOR_DEAL);
        DynamicObject[] taxEntities = dataServiceHelper.query("id,number,person,org,taxregion,depcytype,adminorg,attachadminorg,empgroup,taxunit,employment,starttaxdate,bsed,bsled,isescrowstaff,salaryfile,taxappnumber,taxfile,taxpayertype,emptype,empdate,empsituation,isdeductexps,pushcount,failreason,failmsg,creator,createtime,modifier,modifytime", new QFilter[]{filterCount, filterReason});
        if (SWCArrayUtils.isEmpty(taxEntities)) {
            return;
        }
        // actionWay "0" with a null action, the same values the single-record backup uses.
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(0, Lists.newArrayList(taxEntities), "0", null, dataServiceHelper);
    }

    /**
     * 推送失败后，保持到临时表，异步多次重试
     *
     * @param taxEntity 个税同步表dy
     */
    public static void backUpForPushTaxFail(DynamicObject taxEntity) {
        // Saves first so the row exists for later retries and for the delete after a success. The
        // chain starts at attempt 1, so the first retry waits one minute.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.saveOne(taxEntity);
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, Collections.singletonList(taxEntity), "0", null, dataServiceHelper);
    }

    /**
     * 推送失败后，保存到临时表，异步多次重试
     *
     * @param taxEntities List<DynamicObject>
     */
    public static void backUpForPushTaxFail(List<DynamicObject> taxEntities, String actionWay, String action) {
        // Same as the single-record backup, but keeps the caller's actionWay and action for every
        // retry.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.save(taxEntities.toArray(new DynamicObject[0]));
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, taxEntities, actionWay, action, dataServiceHelper);
    }

    /**
     * 设置系统对象字段值（即创建人、修改人、创建时间、修改时间）
     */
    private static void assignSystemFieldValue(DynamicObject object) {
        // Needs a RequestContext on the current thread; on pool threads it is there because
        // pushTaxFileAndCycle calls copyAndSet first.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("createtime", now);
        object.set("modifytime", now);
    }

    /**
     * @param result 应用服务返回的结果
     * @param props  需要的个税档案信息
     */
    private static List<DynamicObject> packageTaxFileFromApi(Map<String, Object> result, Set<String> props) {
        // Turns a remote result into staging-entity objects used only as carriers: one object per
        // returned record, with only the requested props copied. A failed call gives an empty
        // list, and the map keys are ignored.
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        // 没有成功，直接给个空集合
        if (!success) {
            return Lists.newArrayList();
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        List<DynamicObject> res = Lists.newArrayListWithCapacity(data.size());
        for (Map.Entry<Long, Map<String, Object>> datum : data.entrySet()) {
            DynamicObject object = dataServiceHelper.generateEmptyDynamicObject();
            for (String prop : props) {
                object.set(prop, datum.getValue().get(prop));
            }
            res.add(object);
        }
        return res;
    }

    /**
     * 根据薪资档案查询对应个税档案
     *
     * @param salaryFileIds 薪资档案的boId
     * @param props         需要的个税档案属性
     */
    public static Map<Long, List<DynamicObject>> findSalaryTaxFileRel(Set<Long> salaryFileIds, Set<String> props) {
        // Returns null, not an empty map, when no ids are given or no active relation exists.
        // Relations are grouped by the salary file's payroll region, tax files are fetched per
        // region including history but not stopped ones, and each returned version is listed under
        // every salary file related to its boid. The lookup reads "boid", so props must contain
        // it.
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            return null;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter filter = new QFilter("salaryFile.id", "in", salaryFileIds);
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = serviceHelper.query("id,taxFile,salaryFile.id,salaryFile.payrollregion.id", new QFilter[]{filter});
        if (ArrayUtils.isEmpty(query)) {
            return null;
        } else {
            //管理属地对应的个税档案id
            Map<Long, List<Long>> regionTaxFileIds = Maps.newHashMapWithExpectedSize(4);
            //每一条数据，是taxfile id对应的salaryfile id
            Map<Long, Set<Long>> taxSalaryFileIds = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
            for (DynamicObject rel : query) {
                List<Long> taxFileIds = regionTaxFileIds.computeIfAbsent(rel.getLong("salaryFile.payrollregion.id"), k -> Lists.newArrayListWithCapacity(query.length));
                taxFileIds.add(rel.getLong("taxfile"));
                // Keyed by tax file id: a tax file related to several salary files keeps all of
                // them, so it is listed under each salary file.
                taxSalaryFileIds.computeIfAbsent(rel.getLong("taxfile"), k -> Sets.newHashSetWithExpectedSize(4)).add(rel.getLong("salaryFile.id"));
            }
            // salaryFileId - taxFileList
            Map<Long, List<DynamicObject>> salaryTaxFileMap = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
            for (Map.Entry<Long, List<Long>> regionEntry : regionTaxFileIds.entrySet()) {
                // findTaxFiles adds "id" to the caller's props set, so later regions in this loop
                // send the extended set.
                Map<Long, DynamicObject> taxFileMap = findTaxFiles(regionEntry.getKey(), regionEntry.getValue(), props, false, true);
                if (CollectionUtils.isEmpty(taxFileMap)) {
                    continue;
                }
                for (Map.Entry<Long, DynamicObject> entry : taxFileMap.entrySet()) {
                    DynamicObject taxFile = entry.getValue();
                    // A tax file whose boid matches no relation is collected under a null key
                    // instead of being dropped.
                    for (Long relSalaryFileId : taxSalaryFileIds.getOrDefault(taxFile.getLong("boid"), Collections.<Long>singleton(null))) {
                        List<DynamicObject> taxFiles = salaryTaxFileMap.computeIfAbsent(relSalaryFileId, k -> Lists.newArrayListWithCapacity(10));
                        taxFiles.add(taxFile);
                    }
                }
            }
            return salaryTaxFileMap;
        }
    }
}
