/*
 * Creates, links and abandons salary person-change records that arrive as lists of parameter maps
 * from four sources: salary-file entry, collaboration tasks, recalled business data, and an
 * external interface. Each entry point validates the maps and marks rejected ones in place with
 * "success" and "message", then passes the rest to genPersonChange. There, createPersonChange
 * works under a global distributed lock: it groups rows by salary file, change reason and change
 * day, reuses an active record or saves a new one, and writes the record id and number back into
 * every map. A pool task then polls until the records are readable and asks ProrationEventService
 * to generate events, and each returned status is saved on its record in a separate transaction.
 * Business-data recall also asks a rule engine for the change reason, links records to
 * business-data rows, and writes unmatched rows to the change log; abandonment sets status "0"
 * and, on the interface path, first withdraws generated events.
 */
package kd.swc.hsas.business.personchange;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hsas.business.extpoint.personchange.IPersonChangeGenerateExtService;
import kd.sdk.swc.hsas.common.events.personchagne.PersonChangeSaveArgs;
import kd.swc.hsas.business.prorationevent.ProrationEventService;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 人员变动记录获取 server 帮助类
 */
public class PersonChangeServiceHelper {

    public static final Log log = LogFactory.getLog(PersonChangeServiceHelper.class);

    /**
     * Each static helper is bound to one entity and is shared by every caller, including the pool
     * threads that run proration generation.
     */
    private static SWCDataServiceHelper pcHelper = new SWCDataServiceHelper("hsas_personchange");
    private static SWCDataServiceHelper pcLogHelper = new SWCDataServiceHelper("hsas_personchangelog");
    private static SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_personchgbizdata");
    private static SWCDataServiceHelper changeReasonHelper = new SWCDataServiceHelper("hsbs_changereason");
    private static SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
    /**
     * These entity types are resolved once when the class loads; initPersonChange,
     * initPersonChangeLog and handlerPersonChgBizData create new empty instances from them.
     */
    private static DynamicObjectType personChangeType = EntityMetadataCache.getDataEntityType("hsas_personchange");
    private static DynamicObjectType personChangeLogType = EntityMetadataCache.getDataEntityType("hsas_personchangelog");
    private static DynamicObjectType personChgBizDataType = EntityMetadataCache.getDataEntityType("hsas_personchgbizdata");

    /**
     * One shared service handles both generating proration events (generateProrationEvent) and
     * withdrawing them (abandonProrationEvent).
     */
    private static ProrationEventService prorationEventService = new ProrationEventService();

    /**
     * Placed between the names of missing fields in validation messages; for example, a row
     * without change reason and change date gets the prefix followed by the two field names joined
     * by this character.
     */
    private static final char SPLIT_CHAR = '、';

    /**
     * Suffix that getKey appends to a rule key so the rule engine's error text sits in the same
     * map as the matched ids; for example, errors for key "5-7-A01" are stored under
     * "5-7-A01-errorMsg".
     */
    private static final String ERROR_MSG = "errorMsg";

    /**
     * Number of threads in the proration-generation pool declared below; at most this many
     * generation tasks run at the same time.
     */
    public static final int MAX_THREAD_COUNT = 5;
    /**
     * 调用是否生成成功的标识
     */
    private static final int SUCCESS_CODE = 200;

    // 接口同步人员变动记录时的来源标识
    private static final String SOURCE_ITF = "-1";

    // 召回人员变动记录时的来源
    private static final String SOURCE_BIZDATA = "2";

    /**
     * 调用生成按比例计薪事件接口线程池
     */
    public static final ExecutorService HSAS_INVOKE_GENERATE_PRORATION_EVENT_POOL = ThreadPools
        .newExecutorService("HSAS_INVOKE_GENERATE_PRORATION_EVENT_POOL", MAX_THREAD_COUNT);

    /**
     * Each call returns a new object, but the class has only static fields, so every instance
     * shares the same helpers and pool.
     */
    public static PersonChangeServiceHelper getInstance() {
        return new PersonChangeServiceHelper();
    }

    /**
     * 调用生成按比例计薪事件
     * @param dataEntities 人员变动记录
     */
    public static List<Map<String, Object>> generateProrationEvent(DynamicObject[] dataEntities) {
        // Returns null, not an empty list, when there is nothing to send, so callers must check
        // for null before reading the result.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return null;
        }
        // 组装参数并调用生成按比例计薪事件
        List<Map<String, Object>> params = assembleGenProrationEvent(dataEntities);

        // 生成按比例计薪事件的返回结果
        List<Map<String, Object>> result = prorationEventService.autoGenrateEvent(params);

        // Indexes the service results by the "personChange" id they echo back, so each record
        // finds its own response; if two results share an id, the later one wins.
        Map<Long, Map<String, Object>> resMap = new HashMap<>(result.size());
        for (Map<String, Object> subMap : result) {
            resMap.put(MapUtils.getLong(subMap, "personChange"), subMap);
        }

        // 将生成结果及失败信息写回人员变动记录
        for (DynamicObject dataEntity : dataEntities) {
            // Records with no matching result are skipped and keep their stored generatedstatus
            // and errormsg.
            Long personChangeId = dataEntity.getLong("id");
            Map<String, Object> res = resMap.get(personChangeId);
            if (null != res) {
                // dealReturnData commits each record in its own new transaction, so a failure on
                // one record does not undo the others.
                dealReturnData(dataEntity, res);
            }
        }
        // The raw service result list is returned unchanged after the records have been updated.
        return result;
    }

    /**
     * 调用废弃按比例计薪事件
     * @param personChanges hsas_personchange
     */
    public static List<Map<String, Object>> abandonProrationEvent(List<DynamicObject> personChanges) {
        // Builds one map per record holding only its personChange id and salary file id;
        // doAbandonPersonChangeIF passes only records whose generatedstatus is "1".
        List<Map<String, Long>> params = new ArrayList<>(personChanges.size());
        for (DynamicObject personChange : personChanges) {
            Map<String, Long> param = new HashMap<>(16);
            param.put("personChange", personChange.getLong("id"));
            param.put("salaryFile", personChange.getLong("salaryfile.id"));

            params.add(param);
        }
        // doAbandonPersonChangeIF reads "code", "message" and "personChange" from each map in this
        // result.
        List<Map<String, Object>> result = prorationEventService.abandonProrationEvent(params);

        return result;
    }

    /**
     * Maps the service code to generatedstatus: "200" sets "1", clears errormsg and saves; "300"
     * sets "2" and "400" sets "0", both with the message. Any other code leaves status and message
     * as they are but still goes through the locked save. The code is read with String.valueOf, so
     * an Integer 200 and the string "200" both match, and a missing code becomes "null".
     */
    private static void dealReturnData(DynamicObject perosnChange, Map<String, Object> returnData) {
        String code = String.valueOf(returnData.get("code"));

        // requiresNew opens a transaction separate from any caller transaction, so this single
        // record commits or rolls back on its own.
        TXHandle txHandle = TX.requiresNew();
        try {
            if (String.valueOf(SUCCESS_CODE).equals(code)) {
                perosnChange.set("generatedstatus", "1");
                perosnChange.set("errormsg", null);
                pcHelper.saveOne(perosnChange);
            } else {
                if ("300".equals(code)) {
                    perosnChange.set("generatedstatus", "2");
                    perosnChange.set("errormsg", MapUtils.getString(returnData, "message"));
                } else if ("400".equals(code)) {
                    perosnChange.set("generatedstatus", "0");
                    perosnChange.set("errormsg", MapUtils.getString(returnData, "message"));
                }
                // A failure result is saved only when the stored record is not already "1", so a
                // late failure cannot overwrite a success that another thread wrote first. The
                // per-record lock keeps the check and the save together.
                Long personChangeId = perosnChange.getLong("id");
                // 该人员变动已生成成功时不再覆盖
                DLock lock = DLock.create("UPDATE_PERSON_CHANGE_LOCK_" + personChangeId);
                // tryLock does not wait; if another holder has the lock, this failure result is
                // dropped and the record is not saved.
                if (lock.tryLock()) {
                    try {
                        // Reads the record again from the database so the check sees the latest
                        // stored status rather than the in-memory copy.
                        DynamicObject personChangeNew = pcHelper.queryOne(personChangeId);
                        if (!"1".equals(personChangeNew.getString("generatedstatus"))) {
                            pcHelper.saveOne(perosnChange);
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
            txHandle.commit();
        } catch (Exception exp) {
            log.error("dealReturnData() Exception : ", exp);
            // Any exception is logged and the transaction rolled back; nothing is rethrown, so
            // generateProrationEvent and its callers do not see the failure.
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 组装生成按比例计薪事件参数
     * @param dataEntities 人员变动记录
     * @return 包含生成按比例计薪事件参数信息的list
     */
    private static List<Map<String, Object>> assembleGenProrationEvent(DynamicObject[] dataEntities) {
        // Builds one request map per record, in array order, with salaryFile, prorationDate (the
        // change date), changeReason, personChange, and operator set to the current request user.
        List<Map<String, Object>> params = new ArrayList<>(dataEntities.length);

        for (DynamicObject dy : dataEntities) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("salaryFile", dy.getLong("salaryfile.id"));
            map.put("prorationDate", dy.getDate("changedate"));
            map.put("changeReason", dy.getLong("changereason.id"));
            map.put("personChange", dy.getLong("id"));
            map.put("operator", RequestContext.get().getCurrUserId());

            params.add(map);
        }
        return params;
    }

    /**
     * 将多个参数转换为一个String (因为无法作为hashmap的key),该结果作为map的key 使用的时候要注意不同业务场景参数不能重复 否则会导致逻辑问题
     * 
     * @param params 多个object
     * @return 生成的key 使用连字符做了联接
     */
    public static String getKey(Object... params) {
        // Joins the String.valueOf of each argument with '-', so a null part becomes "null". For
        // example, getKey(12L, 34L, "A01") gives "12-34-A01" and getKey(12L, null) gives
        // "12-null".
        StringBuilder buf = new StringBuilder();
        for (Object param : params) {
            if (buf.length() > 0) {
                buf.append('-');
            }
            buf.append(param);
        }

        return buf.toString();
    }

    /**
     * 尝试调用生成按比例计薪事件接口方法，若生成人员变动记录并未创建成功，不调用该接口
     * @param personChanges hsas_personchange
     */
    private static void tryCallGenerateProrationEvent(List<DynamicObject> personChanges) {
        // Runs on a pool thread after createPersonChange returns. The records may not yet be
        // readable from here, so the method queries for them repeatedly before it asks for events.
        if (CollectionUtils.isEmpty(personChanges)) {
            return;
        }
        Set<Long> personChangeIds =
            personChanges.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", personChangeIds);
        // 最多尝试20次，每次间隔3秒
        for (int i = 0; i < 20; i++) {
            // The 3-second sleep comes before every query, including the first, so the earliest
            // attempt is after about 3 seconds and the last after about 60; if the records never
            // all appear, the method stops without generating anything.
            try {
                // 间隔3秒
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupt only ends that one wait early; the loop goes on and queries at
                // once.
                log.error("InterruptedException：", e);
            }
            DynamicObject[] personChagnesInDB = pcHelper.query("id", new QFilter[] {
                filter});
            // 若找不到这些数据不进行后续操作
            if (SWCArrayUtils.isEmpty(personChagnesInDB) || personChagnesInDB.length != personChangeIds.size()) {
                // Partial visibility counts as not ready; for example, with 3 ids and 2 rows
                // found, the loop tries again.
                continue;
            }
            // 若已创建成功进行后续操作
            generateProrationEvent(personChanges.toArray(new DynamicObject[personChanges.size()]));
            // Generation runs once, using the in-memory entities passed in rather than the rows
            // just queried, and then the loop ends.
            break;
        }
    }

    /**
     * 生成人员变动
     *
     * @param source 数据的来源
     * @param params 生成人员变动所需要用到的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> genPersonChange(final String source, final List<Map<String, Object>> params) {
        log.info("genPersonChange params size is :{}", params.size());
        // The returned map carries "success", "message" and "result"; "result" is the same params
        // list, whose maps have been updated in place.
        Map<String, Object> resultMap = new HashMap<>(16);

        // createPersonChange returns the created or reused records read back from the database.
        // The pool task is only submitted here and runs later, so proration results never appear
        // in this method's return value.
        try {
            // 生成人员变动记录
            DynamicObject[] personChangeArr = createPersonChange(source, params);

            // 调用生成按比例计薪事件
            HSAS_INVOKE_GENERATE_PRORATION_EVENT_POOL.submit(() -> {
                // 从人员变动记录集合中筛选没有生成成功的
                List<DynamicObject> waitGenerateEventDys =
                    Arrays.stream(personChangeArr).filter(dy -> !"1"
                            .equals(dy.getString("generatedstatus"))).collect(Collectors.toList());
                // 尝试调用生成按比例计薪事件；确保已生成按比例计薪事件的人员变动记录不会重复生成
                tryCallGenerateProrationEvent(waitGenerateEventDys);
            });

            // 生成人员变动成功
            resultMap.put("success", Boolean.TRUE);
            // Success here means only that createPersonChange did not throw; single rows may still
            // carry success=false if saving new records failed.
            resultMap.put("message", null);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("内部异常，生成人员变动记录失败", "PersonChangeServiceHelper_1",
                "swc-hsas-business");
            // On an exception every row is marked failed with the generic message, which
            // overwrites any per-row outcome createPersonChange had already written.
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", msg);
            markOperationResult(params, Boolean.FALSE, msg);
            log.error("genPersonChange() error {}:", e.getMessage());
        } finally {
            // "result" is set in finally, so it is present on both the success and the failure
            // path.
            resultMap.put("result", params);
        }

        return resultMap;
    }

    /**
     * 薪资档案 生成人员变动时调用的方法
     * @param params 生成人员变动所需要用到的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> genPersonChangeForSalaryFile(List<Map<String, Object>> params) {
        // "result" is set at once so it exists even if validation throws. After a normal run,
        // resultMap is replaced by genPersonChange's map, whose "result" is only the validated
        // rows; rejected rows are marked only in the caller's own list.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);

        try {
            log.info("genPersonChangeForSalaryFile() params size: {}", params.size());
            // MANUAL source requires only salaryFileId, changeReasonId and changeDate.
            List<Map<String, Object>> successList =
                checkMustInputCommon(PersonChangeSourceEnum.MANUAL.getCode(), params);
            log.info("genPersonChangeForSalaryFile() successList size: {}", successList.size());
            // The creator is filled from the current request user only when the row does not
            // already name one.
            successList.forEach(map -> {
                if (SWCObjectUtils.isEmpty(map.get("creatorId"))) {
                    map.put("creatorId", RequestContext.get().getCurrUserId());
                }
            });
            resultMap = genPersonChange(PersonChangeSourceEnum.MANUAL.getCode(), successList);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeForSalaryFile() error {0}", e);
        }

        return resultMap;
    }

    /**
     * 处理协作任务生成人员变动时调用的方法
     * @param params 生成人员变动所需要用到的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> genPersonChangeForColla(List<Map<String, Object>> params) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);

        try {
            log.info("genPersonChangeForColla() params size: {}", params.size());
            // COLLA source also requires taskCenterId.
            List<Map<String, Object>> successList = checkMustInputCommon(PersonChangeSourceEnum.COLLA.getCode(), params);
            log.info("genPersonChangeForColla() successList size: {}", successList.size());
            // Sets creatorId and actionId on every validated row before the records are created.
            dealPropInfoForColla(successList);
            resultMap = genPersonChange(PersonChangeSourceEnum.COLLA.getCode(), successList);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeForSalaryFile() error {0}", e);
        }

        return resultMap;
    }

    /**
     * Always overwrites creatorId with the current user, unlike the manual path. It loads every
     * referenced task-center row in one query, maps task id to the id of its linked message
     * action, and copies that id into actionId.
     */
    private void dealPropInfoForColla(List<Map<String, Object>> successList) {
        log.error("dealPropInfoForColla...{}", successList.size());
        successList.forEach(map -> map.put("creatorId", RequestContext.get().getCurrUserId()));

        List<Object> taskIds =
            successList.stream().map(map -> map.get("taskCenterId")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_taskcenter");
        QFilter filter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskArr = helper.query("id, orgmsgrecvcenter.msgaction.id", new QFilter[] {
            filter});
        // If the query returns the same id twice, the merge function keeps the first entry.
        Map<Long, Long> taskMap = Arrays.stream(taskArr).collect(Collectors.toMap(
            tk -> tk.getLong("id"), tk -> tk.getLong("orgmsgrecvcenter.msgaction.id"), (k1, k2) -> k1));
        log.error("dealPropInfoForColla...taskMap...{}", taskMap.toString());
        successList.forEach(map -> {
            // The map keys are Long, so taskCenterId must be held as a Long for the lookup to
            // match; an Integer 5 does not equal Long 5 and would fall through to 0.
            Long actionId = taskMap.get(map.get("taskCenterId"));
            if (actionId == null) {
                // 0L is written when no action is found, so actionId is never null on this path.
                actionId = 0L;
            }
            map.put("actionId", actionId);
        });
    }

    /**
     * 业务数据召回时调用的生成记录方法
     * @param params 生成人员变动所需要用到的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> genPersonChangeForBizData(List<Map<String, Object>> params) {
        long beginTime = System.currentTimeMillis();

        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);

        try {
            log.info("genPersonChangeForBizData() params size: {}", params.size());
            // 1.入参校验
            List<Map<String, Object>> successList = checkMustInputForBizData(params);

            // The salary-file lookup below uses all params, including rejected rows, but only
            // successList continues.
            log.info("genPersonChangeForBizData() successList size: {}", successList.size());

            // Loads each salary file's org number. It is the business-unit number sent to the rule
            // engine and the third part of every rule key.
            Set<Long> salaryFileIds =
                params.stream().map(entry -> MapUtils.getLong(entry, "salaryFileId")).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", salaryFileIds);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
            DynamicObject[] salaryFiles = helper.query("id,org.number", new QFilter[] {
                filter});
            // Maps salary file id to org number; a missing file yields null, which turns into
            // "null" inside the key.
            Map<Long, String> sfMap =
                Arrays.stream(salaryFiles).collect(Collectors.toMap(dy -> dy.getLong("id"),
                    dy -> dy.getString("org.number"), (k1, k2) -> k1));

            // 2.获取变动原因
            Map<String, Object> crMap = getChangeReason(successList, sfMap);

            // crMap holds, for each key salaryAdjustRsnId-actionId-orgNumber, the change reason id
            // from the rules, or the engine's error text under the same key plus "-errorMsg". Rows
            // are split into those with a reason, to generate, and those without, to log.
            List<Map<String, Object>> waitGenerateList = new ArrayList<>();
            List<Map<String, Object>> notMatchList = new ArrayList<>();
            // 当前时间
            Date currentDate = getCurrentDate();
            // The defaults (creator 1 and today's date at midnight) are applied to matched and
            // unmatched rows alike, so logged rows carry them too.
            successList.forEach(map -> {
                // For example, salaryAdjustRsnId 5, actionId 7 and a file in org "A01" give the
                // key "5-7-A01"; if crMap maps it to 88, changeReasonId becomes 88 and replaces
                // any value the caller passed.
                Long changeReasonId =
                    MapUtils.getLong(crMap, getKey(map.get("salaryAdjustRsnId"), map.get("actionId"), sfMap.get(map.get("salaryFileId"))));
                if (SWCObjectUtils.isEmpty(changeReasonId)) {
                    notMatchList.add(map);
                } else {
                    map.put("changeReasonId", changeReasonId);
                    waitGenerateList.add(map);
                }
                if (SWCObjectUtils.isEmpty(map.get("creatorId"))) {
                    // 未指定创建者时默认使用 id 1
                    map.put("creatorId", 1L);
                }
                if (SWCObjectUtils.isEmpty(map.get("changeDate"))) {
                    map.put("changeDate", currentDate);
                }
            });

            log.info("genPersonChangeForBizData() waitGenerateList size: {}", waitGenerateList.size());

            // 3.根据变动原因整理人员变动记录

            // 3.1 生成人员变动记录
            resultMap = genPersonChange(PersonChangeSourceEnum.BIZDATA.getCode(), waitGenerateList);

            // genPersonChange sets "success" on both of its paths, so unboxing the result here
            // does not meet a null.
            if (MapUtils.getBoolean(resultMap, "success")) {
                // 保存hsas_personchgbizdata关联记录的afterGenPersonChange方法
                afterGenPersonChange(waitGenerateList, true);
            }

            // Unmatched rows go to the change log; genPersonChangeLog prefers the engine's error
            // text for the row's key and falls back to this generic message.
            if (CollectionUtils.isNotEmpty(notMatchList)) {
                log.info("genPersonChangeForBizData() notMatchList size: {}", notMatchList.size());
                String notMatchMsg = ResManager.loadKDString("变动原因为空，请检查业务规则管理的策略管理配置。",
                    "PersonChangeLogHelper_0", "swc-hsas-business");
                genPersonChangeLog(PersonChangeSourceEnum.BIZDATA.getCode(), notMatchMsg, notMatchList, crMap, sfMap);
            }
        } catch (Exception e) {
            // An exception in any step, including rule-engine calls, marks only the overall result
            // as failed; rows already updated keep their per-row values.
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeForBizData() error {0}", e);
        }

        long endTime = System.currentTimeMillis();
        log.info("genPersonChangeForBizData() spend time : {}", endTime - beginTime);
        return resultMap;
    }

    /**
     * 接口同步人员变动
     * @param params 生成人员变动所需要用到的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> genPersonChangeIF(List<Map<String, Object>> params) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("result", params);
        // Empty or null input returns failure with no message and does no work.
        if (CollectionUtils.isEmpty(params)) {
            resultMap.put("success", Boolean.FALSE);
            return resultMap;
        }

        // The working list shrinks step by step: required fields (with "source" required), then
        // salary-file and change-reason checks, then the extension check, then date parsing. Each
        // step marks its rejected maps in place.
        try {
            log.info("genPersonChangeIF() params size: {}", params.size());
            // 1.入参校验
            List<Map<String, Object>> successList = checkMustInputCommon(SOURCE_ITF, params);
            // 2.校验数据有效性
            successList = checkDataValid(successList);

            // 3.校验扩展字段
            PersonChangeSaveArgs args = new PersonChangeSaveArgs();
            // The same list is set as both input and return value; if an extension replaces the
            // return list, that replacement is picked up below.
            args.setInputParams(successList);
            args.setReturnParams(successList);
            // 校验扩展字段
            invokeCheckExtFields(args);
            // From here on, only the maps the extension returned go on to date conversion and
            // creation.
            successList = args.getReturnParams();

            // 4.转换changeDate
            convertDate(successList);

            log.info("genPersonChangeIF() successList size: {}", successList.size());
            // The creator defaults to the current request user only when it is absent.
            successList.forEach(map -> {
                if (SWCObjectUtils.isEmpty(map.get("creatorId"))) {
                    map.put("creatorId", RequestContext.get().getCurrUserId());
                }
            });
            // 5.生成人员变动
            resultMap = genPersonChange(MapUtils.getString(params.get(0), "source"), successList);
            // genPersonChange receives the "source" of the first input map, even if that map was
            // rejected. initPersonChange still prefers each row's own "source" when the row has
            // that key.
            try {
                // 6.保存扩展信息
                args.setInputParams(successList);

                // The save extension sees the maps after creation, now carrying personChange and
                // number; a failure here is only logged and does not change the result.
                invokeSavePersonChange(args);
            } catch (Exception excp) {
                log.error("genPersonChangeIF() save extended fields error {0}", excp);
            }
            // "result" is reset to the full input list, so the caller also sees the rows rejected
            // during validation, unlike the other generate entries.
            resultMap.put("result", params);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("genPersonChangeIF() error {0}", e);
        }

        return resultMap;
    }

    /**
     * 接口废弃人员变动
     * @param params 废弃人员变动数据
     * @return 接口处理结果
     */
    public Map<String, Object> abandonPersonChangeIF(List<Map<String, Object>> params) {
        // Validation runs outside any try block, so a query failure here reaches the caller; only
        // doAbandonPersonChange catches exceptions.
        log.info("abandonPersonChangeIF() params size: {}", params.size());

        // 1.入参校验
        List<Map<String, Object>> successList = checkAbandonMustInput(SOURCE_ITF, params);
        // 2.检查状态
        successList = checkAbandonStatus(successList);

        // Rows reaching this point have a personChange id whose record exists and does not have
        // status "0".
        log.info("abandonPersonChangeIF() successList size: {}", successList.size());
        // 正式废弃数据
        Map<String, Object> resultMap = doAbandonPersonChange(SOURCE_ITF, successList);
        // "result" becomes the full input list, so rejected rows with their messages are returned
        // as well.
        resultMap.put("result", params);
        return resultMap;
    }

    /**
     * 废弃人员变动
     * @param params 需要废弃的数据
     * @return 返回调用的结果
     */
    public Map<String, Object> abandonPersonChange(String type, List<Map<String, Object>> params) {
        // Only SOURCE_ITF ("-1") and SOURCE_BIZDATA ("2") are handled; any other type validates
        // nothing, marks nothing, and returns success with no record changed.
        log.info("abandonPersonChange() params size: {}", params.size());

        // 1.入参校验
        List<Map<String, Object>> successList = checkAbandonMustInput(type, params);
        log.info("abandonPersonChange() successList size: {}", successList.size());
        // 2.正式废弃
        Map<String, Object> resultMap = doAbandonPersonChange(type, successList);
        resultMap.put("result", params);

        return resultMap;
    }

    /**
     * The whole body holds one global lock, so two callers cannot both create a record for the
     * same key between lookup and save. Rows sharing salaryFileId-changeReasonId-day share one
     * record, and an existing active record with that key is reused. changeDate must already be a
     * Date here because of the casts below; a String causes a ClassCastException.
     */
    public DynamicObject[] createPersonChange(String source, List<Map<String, Object>> params) {
        DynamicObject[] personChangeArr = new DynamicObject[0];

        // 分布式锁
        DLock lock = DLock.create("CREATE_PERSON_CHANGE_LOCK");
        long beginTime = System.currentTimeMillis();
        try {
            // lock() blocks until the global lock is free, so concurrent creations from every
            // source run one after another.
            lock.lock();

            // The query filters each column with its own "in" list, so it can return records
            // matching other combinations; the exact-key map below keeps only true matches.
            DynamicObject[] dbPersonChangeArr = getPersonChanges(params);
            // Key example: salary file 12, reason 34 and a change date with any time of day on day
            // D become "12-34-" plus D in yyyy-MM-dd. If two active records share a key, the first
            // is kept.
            Map<String, DynamicObject> dbMap =
                Arrays.stream(dbPersonChangeArr)
                    .collect(Collectors.toMap(
                        dy -> getKey(dy.getLong("salaryfile.id"), dy.getLong("changereason.id"),
                            SWCDateTimeUtils.format(dy.getDate("changedate"), "yyyy-MM-dd")),
                    dy -> dy, (k1, k2) -> k1));

            // Params are grouped with the same key, so rows for the same file, reason and day map
            // to one record whatever their time of day.
            Map<String, List<Map<String, Object>>> pMap = params.stream().collect(
                Collectors.groupingBy(item -> getKey(MapUtils.getLong(item, "salaryFileId"),
                    MapUtils.getLong(item, "changeReasonId"),
                    SWCDateTimeUtils.format((Date)MapUtils.getObject(item, "changeDate"), "yyyy-MM-dd"))));

            // One id is reserved for every group, including groups that will reuse a record; index
            // moves only when a record is created, so the ids for reused groups stay unused.
            long[] ids = DB.genLongIds("hsas_personchange", pMap.size());
            List<Long> personChangeIds = new ArrayList<>(ids.length);
            List<Map<String, Object>> successList = new ArrayList<>(params.size());
            List<Map<String, Object>> waitCreateList = new ArrayList<>(params.size());
            List<DynamicObject> personChangeList = new ArrayList<>(pMap.size());
            // 人员变动处理自增id
            int index = 0;
            // HashMap iteration order decides which new record gets which reserved id, not the
            // order of the input rows.
            for (Map.Entry<String, List<Map<String, Object>>> entry : pMap.entrySet()) {
                List<Map<String, Object>> entryValues = entry.getValue();
                DynamicObject dbPersonChange = dbMap.get(entry.getKey());
                // A reused record counts as success for every row in its group; no new record is
                // built.
                if (!SWCObjectUtils.isEmpty(dbPersonChange)) {
                    successList.addAll(entryValues);
                    personChangeIds.add(dbPersonChange.getLong("id"));
                    // 回写处理
                    writeBackProcessing(entryValues, dbPersonChange);
                    continue;
                }
                // A new record takes its fields from the first row of its group only; the other
                // rows just receive its id and number, and their own creator, source, actionId or
                // taskCenterId are not stored.
                Map<String, Object> param = entryValues.get(0);
                DynamicObject personChange = initPersonChange(ids[index], source, param);
                personChangeIds.add(ids[index]);
                personChangeList.add(personChange);
                waitCreateList.addAll(entryValues);
                // 回写处理
                writeBackProcessing(entryValues, personChange);
                // 自增id
                index++;
            }

            // All new records are saved in one batch in a separate transaction, so either all of
            // them commit or none do.
            if (CollectionUtils.isNotEmpty(personChangeList)) {

                TXHandle txHandle = TX.requiresNew();
                try {
                    pcHelper.save(personChangeList.toArray(new DynamicObject[personChangeList.size()]));
                    // New rows join successList only after the save has returned.
                    successList.addAll(waitCreateList);

                    txHandle.commit();
                } catch (Exception e) {
                    log.error(e);
                    String errorMsg =
                        ResManager.loadKDString("人员变动记录保存失败", "PersonChangeServiceHelper_0",
                            "swc-hsas-business");
                    // If the save fails, every row waiting for a new record is marked failed;
                    // their ids stay in the reload filter below but match no row.
                    markOperationResult(waitCreateList, Boolean.FALSE, errorMsg);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }

            }

            // Marks success on the reused and newly saved rows only, after any failed rows were
            // marked above.
            markOperationResult(successList, Boolean.TRUE, null);

            // Reloads every involved record, reused and new, with all selectable properties while
            // the lock is still held.
            QFilter filter = new QFilter("id", "in", personChangeIds);
            personChangeArr =
                pcHelper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_personchange"), new QFilter[] {
                    filter});
        } finally {
            // The lock is released in finally even when a step throws; the exception then passes
            // to genPersonChange.
            lock.unlock();
        }
        long endTime = System.currentTimeMillis();
        log.info("createPersonChange() spend time : {}", endTime - beginTime);
        return personChangeArr;
    }

    /**
     * Writes one change-log row with status "0" per param. When both maps are non-empty, the
     * message is read from errorMap under salaryAdjustRsnId-actionId-orgNumber-errorMsg, for
     * example "5-7-A01-errorMsg", and falls back to errorMsg when absent. afterGenPersonChange
     * passes empty maps, so its rows get the given text.
     */
    private void genPersonChangeLog(String source, String errorMsg, List<Map<String, Object>> params,
        Map<String, Object> errorMap, Map<Long, String> sfMap) {
        List<DynamicObject> waitCreateList = new ArrayList<>(params.size());

        for (Map<String, Object> param : params) {
            String returnMsg = errorMsg;

            if (MapUtils.isNotEmpty(errorMap) && MapUtils.isNotEmpty(sfMap)) {
                returnMsg =
                    MapUtils.getString(
                        errorMap,
                        getKey(param.get("salaryAdjustRsnId"), param.get("actionId"), sfMap.get(param.get("salaryFileId")), ERROR_MSG));

                if (SWCStringUtils.isEmpty(returnMsg)) {
                    returnMsg = errorMsg;
                }
            }

            DynamicObject dy = initPersonChangeLog(source, returnMsg, param);
            waitCreateList.add(dy);
        }

        // The log rows are saved in one batch with no transaction of their own.
        if (CollectionUtils.isNotEmpty(waitCreateList)) {
            pcLogHelper.save(waitCreateList.toArray(new DynamicObject[waitCreateList.size()]));
        }
    }

    /**
     * Returns success at once for an empty list. Otherwise it runs the path for the source and
     * then marks every passed row successful, or every row failed if that path throws.
     */
    private Map<String, Object> doAbandonPersonChange(String source, List<Map<String, Object>> params) {
        log.info("doAbandonPersonChange() params size is : {}", params.size());

        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("result", params);

        if (CollectionUtils.isEmpty(params)) {
            return resultMap;
        }

        try {
            // Any source other than the two constants changes nothing yet still marks every row
            // successful.
            switch (source) {
                case SOURCE_ITF:
                    // source 为接口
                    doAbandonPersonChangeIF(params);

                    break;
                case SOURCE_BIZDATA:
                    // source 为业务数据召回
                    doAbandonPersonChangeFromBizData(params);

                    break;
                default:
                    break;
            }

            markOperationResult(params, Boolean.TRUE, null);

        } catch (Exception e) {
            String msg = ResManager.loadKDString("内部异常，废弃人员变动记录失败", "PersonChangeServiceHelper_11",
                "swc-hsas-business");
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", msg);
            markOperationResult(params, Boolean.FALSE, msg);
            log.error("genPersonChange() error : {}", e.getMessage());
        }
        return resultMap;
    }

    /**
     * Removes the links for the given (bizDataId, cycle) pairs and then abandons records left with
     * no link at all. Links are queried by bizDataId only and filtered by the pair in memory, so
     * business data 9 linked in cycles "1" and "2" loses only the cycle-"1" link when only that
     * pair is sent.
     */
    private void doAbandonPersonChangeFromBizData(List<Map<String, Object>> params) {
        Set<Long> bizDataIds = new HashSet<>(params.size());
        Set<String> keySet = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            bizDataIds.add(MapUtils.getLong(param, "bizDataId"));
            keySet.add(getKey(MapUtils.getLong(param, "bizDataId"),
                MapUtils.getString(param, "cycle")));
        }

        // 删除人员变动和业务数据的关联关系
        QFilter bizFilter = new QFilter("bizdataid", "in", bizDataIds);
        DynamicObject[] bizDyArr = bizDataHelper.query("id, personchange.id, bizdataid, cycle", new QFilter[] {
            bizFilter});
        // If no link is found for these business data ids, no record is abandoned.
        if (SWCArrayUtils.isEmpty(bizDyArr)) {
            return;
        }
        List<DynamicObject> bizDys = Arrays.stream(bizDyArr).filter(
            dy -> keySet.contains(getKey(dy.getLong("bizdataid"), dy.getString("cycle")))).collect(
            Collectors.toList());

        if (CollectionUtils.isEmpty(bizDys)) {
            return;
        }

        List<Object> pkIds = new ArrayList<>(bizDys.size());
        Set<Long> pcIds = new HashSet<>(bizDys.size());
        for (DynamicObject bizDy : bizDys) {
            pkIds.add(bizDy.getPkValue());
            pcIds.add(bizDy.getLong("personchange.id"));
        }

        // Links are deleted before the re-query below, so that query sees only the links that
        // remain.
        bizDataHelper.delete(pkIds.toArray());

        // 若人员变动记录没有被业务数据关联，则废弃该人员变动
        QFilter filter;
        Set<Long> waitAbandonIds;

        // Records still linked to any other business data keep status "1"; only records with no
        // remaining link are abandoned.
        QFilter bizFilterNew = new QFilter("personchange.id", "in", pcIds);
        DynamicObject[] bizDyArrNew = bizDataHelper.query("id, personchange.id", new QFilter[] {
            bizFilterNew});
        if (SWCArrayUtils.isEmpty(bizDyArrNew)) {
            waitAbandonIds = pcIds;
        } else {
            final Set<Long> pcIdSet = Arrays.stream(bizDyArrNew)
                .map(dy -> dy.getLong("personchange.id")).collect(Collectors.toSet());

            waitAbandonIds = pcIds.stream().filter(id -> !pcIdSet.contains(id)).collect(Collectors.toSet());
        }

        if (CollectionUtils.isEmpty(waitAbandonIds)) {
            return;
        }

        // This path sets status "0" only; it does not call abandonProrationEvent.
        filter = new QFilter("id", "in", waitAbandonIds);
        DynamicObject[] personChanges = pcHelper.query("id, status", new QFilter[] {
            filter});
        for (DynamicObject personChange : personChanges) {
            personChange.set("status", "0");
        }
        pcHelper.update(personChanges);
    }

    /**
     * Withdraws proration events for records already generated, then abandons every record found
     * for the given ids and stores any withdrawal error on its record.
     */
    private void doAbandonPersonChangeIF(List<Map<String, Object>> params) {
        List<Long> personChangeIds =
            params.stream().map(param -> MapUtils.getLong(param, "personChange"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", personChangeIds);
        // 被废弃的对象
        DynamicObject[] personChangeArr = pcHelper.query("id, salaryfile.id, status, generatedstatus, errormsg", new QFilter[] {
            filter});

        // 若已生成按比例计薪事件，撤回按比例计薪事件
        List<DynamicObject> personChanges = Arrays.stream(personChangeArr).filter(
            dy -> "1".equals(dy.getString("generatedstatus")))
            .collect(Collectors.toList());

        // Only records with generatedstatus "1" are sent for withdrawal; the others are abandoned
        // without calling the service.
        List<Map<String, Object>> result = abandonProrationEvent(personChanges);
        // A result whose code is not 200, including one with no code (read as 0), counts as a
        // failure. toMap has no merge function, so two failures for the same personChange id raise
        // IllegalStateException, which doAbandonPersonChange catches.
        Map<Long, String> failMap =
            result.stream().filter(item -> SUCCESS_CODE != MapUtils.getIntValue(item, "code"))
                .collect(Collectors.toMap(item -> MapUtils.getLong(item, "personChange"),
                    item -> MapUtils.getString(item, "message")));

        // Every queried record gets status "0" whether or not its withdrawal succeeded; a failure
        // only adds the service message to errormsg.
        for (DynamicObject personChange : personChangeArr) {
            personChange.set("status", "0");
            String errorMsg = failMap.get(personChange.getLong("id"));
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                personChange.set("errormsg", errorMsg);
            }
        }

        pcHelper.update(personChangeArr);

    }

    /**
     * Keeps the rows that have every required value, in input order. Each other row gets
     * success=false and the prefix plus the missing names. All sources require salaryFileId,
     * changeReasonId and changeDate; COLLA also needs taskCenterId and SOURCE_ITF also needs
     * "source".
     */
    private List<Map<String, Object>> checkMustInputCommon(String source, List<Map<String, Object>> params) {
        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business");

        String msgSalaryFIle =
            ResManager.loadKDString("薪资档案", "PersonChangeServiceHelper_3", "swc-hsas-business");
        String msgChangeReason =
            ResManager.loadKDString("变动原因", "PersonChangeServiceHelper_4", "swc-hsas-business");
        String msgChangeDate =
            ResManager.loadKDString("变动日期", "PersonChangeServiceHelper_5", "swc-hsas-business");
        String msgTask =
            ResManager.loadKDString("协作任务", "PersonChangeServiceHelper_6", "swc-hsas-business");
        String msgSource =
            ResManager.loadKDString("来源", "PersonChangeServiceHelper_19", "swc-hsas-business");

        List<Map<String, Object>> successList = new ArrayList<>();

        for (Map<String, Object> param : params) {
            Boolean flag = Boolean.TRUE;
            StringBuilder stringBuilder = new StringBuilder();
            // MapUtils.getLong yields null when the key is missing or the value cannot be read as
            // a number, so unreadable ids are treated as missing.
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "salaryFileId"))) {
                flag = Boolean.FALSE;
                stringBuilder.append(msgSalaryFIle);
            }

            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "changeReasonId"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgChangeReason);
            }

            // changeDate is only checked for being non-empty as text; a Date and a date string
            // both pass, and its type is settled later.
            if (SWCStringUtils.isEmpty(MapUtils.getString(param, "changeDate"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgChangeDate);
            }

            if (PersonChangeSourceEnum.COLLA.getCode().equals(source)
                && SWCObjectUtils.isEmpty(MapUtils.getLong(param, "taskCenterId"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgTask);
            }

            if (SOURCE_ITF.equals(source) && SWCStringUtils.isEmpty(MapUtils.getString(param, "source"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgSource);
            }

            // Example: a row missing both change reason and change date gets the prefix followed
            // by those two names joined by SPLIT_CHAR.
            if (flag) {
                successList.add(param);
            } else {
                param.put("success", Boolean.FALSE);
                param.put("message", new StringBuilder(msgStart).append(stringBuilder).toString());
            }
        }

        return successList;
    }

    /**
     * Requires salaryFileId, bizDataId, bizDataCode and cycle, and at least one of
     * salaryAdjustRsnId and actionId. changeReasonId and changeDate are not required because the
     * rule engine supplies the reason and a missing date defaults to today.
     */
    private List<Map<String, Object>> checkMustInputForBizData(List<Map<String, Object>> params) {
        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business");
        String msgSalaryFIle =
            ResManager.loadKDString("薪资档案", "PersonChangeServiceHelper_3", "swc-hsas-business");
        String msgBizDataId =
            ResManager.loadKDString("业务数据ID", "PersonChangeServiceHelper_7", "swc-hsas-business");
        String msgBizDataCode =
            ResManager.loadKDString("业务数据识别号", "PersonChangeServiceHelper_8", "swc-hsas-business");
        String msgCycle =
            ResManager.loadKDString("循环项", "PersonChangeServiceHelper_9", "swc-hsas-business");

        String msgActionAndSalary =
            ResManager.loadKDString("“定调薪类型”和“业务操作”不能同时为空",
                "PersonChangeServiceHelper_10", "swc-hsas-business");

        List<Map<String, Object>> successList = new ArrayList<>();
        for (Map<String, Object> param : params) {
            Boolean flag = Boolean.TRUE;
            StringBuilder builder = new StringBuilder();
            // builder holds the "missing input" prefix and stringBuilder the details; they are
            // joined only for rejected rows.
            StringBuilder stringBuilder = new StringBuilder();
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "salaryFileId"))) {
                flag = Boolean.FALSE;
                stringBuilder.append(msgSalaryFIle);
            }

            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "bizDataId"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgBizDataId);
            }

            if (SWCStringUtils.isEmpty(MapUtils.getString(param, "bizDataCode"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgBizDataCode);
            }

            if (SWCStringUtils.isEmpty(MapUtils.getString(param, "cycle"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgCycle);
            }

            // The prefix is chosen before the either/or check, so when only that check fails the
            // message is the rule text alone. With salary file also missing it becomes the prefix,
            // the file name, '；' and the rule text.
            if (!flag) {
                builder.append(msgStart);
            }

            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "salaryAdjustRsnId"))
                && SWCObjectUtils.isEmpty(MapUtils.getLong(param, "actionId"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append('；');
                }
                stringBuilder.append(msgActionAndSalary);
            }

            if (flag) {
                successList.add(param);
            } else {
                param.put("success", Boolean.FALSE);
                param.put("message", builder.append(stringBuilder).toString());
            }
        }

        return successList;
    }

    /**
     * Picks the required-field check for the abandonment source; any other type returns an empty
     * list and leaves every map unmarked.
     */
    private List<Map<String, Object>> checkAbandonMustInput(String type, List<Map<String, Object>> params) {
        List<Map<String, Object>> successList = new ArrayList<>(10);

        switch (type) {
            case SOURCE_ITF:
                successList = checkAbandonMustInputIF(params);
                break;
            case SOURCE_BIZDATA:
                successList = checkAbandonMustInputBizData(params);
                break;
            default:
                break;

        }

        return successList;
    }

    /**
     * The interface path needs only a readable personChange id; every row without one gets the
     * same prefix-plus-name message.
     */
    private List<Map<String, Object>> checkAbandonMustInputIF(List<Map<String, Object>> params) {
        List<Map<String, Object>> successList = new ArrayList<>(params.size());

        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business");
        String msgPcId =
            ResManager.loadKDString("人员变动记录ID", "PersonChangeServiceHelper_16", "swc-hsas-business");
        String errMsg = msgStart + msgPcId;
        for (Map<String, Object> param : params) {
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "personChange"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", errMsg);

                continue;
            }

            successList.add(param);
        }

        return successList;
    }

    /**
     * Requires bizDataId and cycle. cycle is read with getLong here, so it must be numeric ("3"
     * passes, "A" is rejected), although doAbandonPersonChangeFromBizData later uses it as a
     * string.
     */
    private List<Map<String, Object>> checkAbandonMustInputBizData(List<Map<String, Object>> params) {
        List<Map<String, Object>> successList = new ArrayList<>();

        String msgStart =
            ResManager.loadKDString("必录项未录入：", "PersonChangeServiceHelper_2", "swc-hsas-business");
        String msgBizDataId =
            ResManager.loadKDString("业务数据ID", "PersonChangeServiceHelper_7", "swc-hsas-business");
        String msgCycle =
            ResManager.loadKDString("循环项", "PersonChangeServiceHelper_9", "swc-hsas-business");
        for (Map<String, Object> param : params) {
            Boolean flag = Boolean.TRUE;
            StringBuilder builder = new StringBuilder();
            StringBuilder stringBuilder = new StringBuilder();
            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "bizDataId"))) {
                flag = Boolean.FALSE;
                stringBuilder.append(msgBizDataId);
            }

            if (SWCObjectUtils.isEmpty(MapUtils.getLong(param, "cycle"))) {
                flag = Boolean.FALSE;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(SPLIT_CHAR);
                }
                stringBuilder.append(msgCycle);
            }

            if (flag) {
                successList.add(param);
            } else {
                builder.append(msgStart);
                param.put("success", Boolean.FALSE);
                param.put("message", builder.append(stringBuilder).toString());
            }
        }
        return successList;
    }

    /**
     * Loads the referenced records in one query. A row whose id matches no record gets the "not
     * exists" text, and a row whose record already has status "0" gets the "already abandoned"
     * text with the record number in {0}.
     */
    private List<Map<String, Object>> checkAbandonStatus(List<Map<String, Object>> params) {
        String notExistsMsg =
            ResManager.loadKDString("该人员变动记录不存在。", "PersonChangeServiceHelper_18", "swc-hsas-business");
        String statusErrMsg =
            ResManager.loadKDString("{0}：该数据已废弃。", "PersonChangeServiceHelper_17",
                "swc-hsas-business");
        List<Long> personChangeIds =
            params.stream().map(param -> MapUtils.getLong(param, "personChange"))
                .collect(Collectors.toList());

        QFilter filter = new QFilter("id", "in", personChangeIds);
        DynamicObject[] personChanges = pcHelper.query("id, number, status", new QFilter[] {
            filter});

        // If the query returns the same id twice, the first record is kept.
        final Map<Long, DynamicObject> pcStatusMap = Arrays.stream(personChanges).collect(
            Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        List<Map<String, Object>> successList = new ArrayList<>(personChanges.length);

        for (Map<String, Object> param : params) {
            DynamicObject personChange = pcStatusMap.get(MapUtils.getLong(param, "personChange"));
            if (SWCObjectUtils.isEmpty(personChange)) {
                param.put("success", Boolean.FALSE);
                param.put("message", notExistsMsg);
                continue;
            }

            if ("0".equals(personChange.getString("status"))) {
                param.put("success", Boolean.FALSE);
                // MessageFormat puts the record number into {0}; for example, number "PC001" gives
                // "PC001" followed by the rest of the text.
                param.put("message", MessageFormat.format(statusErrMsg, personChange.getString("number")));
                continue;
            }

            successList.add(param);
        }
        return successList;
    }

    /**
     * Loads salary files and change reasons in two batched queries, then checks each row in order:
     * file exists, file status is "C", reason exists, reason is enabled. Only the first failing
     * check sets the row's message.
     */
    private List<Map<String, Object>> checkDataValid(List<Map<String, Object>> params) {
        String msgSalaryFileNotExists =
            ResManager.loadKDString("薪资档案不存在。", "PersonChangeServiceHelper_12",
                "swc-hsas-business");
        String msgSalaryFileInvalid =
            ResManager.loadKDString("薪资档案不是已审核，不允许生成变动记录。",
                "PersonChangeServiceHelper_13", "swc-hsas-business");
        String msgChangeReasonNotExists =
            ResManager.loadKDString("变动原因不存在。", "PersonChangeServiceHelper_14",
                "swc-hsas-business");
        String msgChangeReasonInvalid =
            ResManager.loadKDString("变动原因不可用，不允许生成变动记录。",
                "PersonChangeServiceHelper_15", "swc-hsas-business");

        List<Long> salaryFileIds = new ArrayList<>(params.size());
        List<Long> changeReasonIds = new ArrayList<>(params.size());

        params.forEach(param -> {
            salaryFileIds.add(MapUtils.getLong(param, "salaryFileId"));
            changeReasonIds.add(MapUtils.getLong(param, "changeReasonId"));
        });

        QFilter crFilter = new QFilter("id", "in", changeReasonIds);
        DynamicObject[] changeReasonArr =
            changeReasonHelper.query("id, enable", crFilter.toArray());
        final Map<Long, DynamicObject> crMap =
            Arrays.stream(changeReasonArr).collect(
                Collectors.toMap(cr -> cr.getLong("id"), cr -> cr, (k1, k2) -> k1));

        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);
        DynamicObject[] salaryFileArr = salaryFileHelper.query("id, status", sfFilter.toArray());
        final Map<Long, DynamicObject> sfMap =
            Arrays.stream(salaryFileArr).collect(
                Collectors.toMap(sf -> sf.getLong("id"), sf -> sf, (k1, k2) -> k1));

        List<Map<String, Object>> successList = new ArrayList<>(params.size());

        for (Map<String, Object> param : params) {
            DynamicObject dy = sfMap.get(MapUtils.getLong(param, "salaryFileId"));
            if (SWCObjectUtils.isEmpty(dy)) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgSalaryFileNotExists);
                continue;
            }
            // Any salary file status other than "C" rejects the row.
            if (!"C".equals(dy.getString("status"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgSalaryFileInvalid);
                continue;
            }
            dy = crMap.get(MapUtils.getLong(param, "changeReasonId"));

            if (SWCObjectUtils.isEmpty(dy)) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgChangeReasonNotExists);
                continue;
            }
            if (!dy.getBoolean("enable")) {
                param.put("success", Boolean.FALSE);
                param.put("message", msgChangeReasonInvalid);
                continue;
            }
            successList.add(param);
        }

        return successList;
    }

    /**
     * Finds active records (status "1") that may share a key with the params. The three "in" lists
     * are independent, so rows (file 1, reason 10, day D1) and (file 2, reason 20, day D2) also
     * match a record (1, 20, D2); callers narrow the result by exact key.
     */
    private DynamicObject[] getPersonChanges(List<Map<String, Object>> params) {
        Set<Long> salaryFileIds = new HashSet<>(params.size());
        Set<Long> changeReasonIds = new HashSet<>(params.size());
        Set<Date> changeDates = new HashSet<>(params.size());

        // 收集查询条件
        for (Map<String, Object> param : params) {
            salaryFileIds.add(MapUtils.getLong(param, "salaryFileId"));
            changeReasonIds.add(MapUtils.getLong(param, "changeReasonId"));
            changeDates.add((Date)MapUtils.getObject(param, "changeDate"));
        }

        QFilter qFilter = new QFilter("status", "=", "1");
        qFilter.and("salaryfile.id", "in", salaryFileIds);
        qFilter.and("changereason.id", "in", changeReasonIds);
        qFilter.and("changedate", "in", changeDates);

        DynamicObject[] personChangeArr = pcHelper.query("id, number, salaryfile.id, changereason.id, changedate", new QFilter[] {
            qFilter});
        return personChangeArr;
    }

    /**
     * Returns links whose record id and business data id each fall in the given sets; this can
     * over-match in the same way as getPersonChanges, and afterGenPersonChange groups the links
     * per record id.
     */
    private DynamicObject[] getPersonChgBizDatas(Set<Long> personChangeIds, Set<Long> bizDataIds) {
        QFilter filter = new QFilter("personchange.id", "in", personChangeIds);
        filter.and("bizdataid", "in", bizDataIds);
        DynamicObject[] personChgBizDataArr =
            bizDataHelper.query("personchange.id, bizdataid", new QFilter[] {
                filter});
        return personChgBizDataArr;
    }

    /**
     * Builds an unsaved active record (status "1") with a generated number. References are set
     * through their "_id" fields with the raw ids from the param.
     */
    private DynamicObject initPersonChange(Long id, String source, Map<String, Object> param) {
        DynamicObject personChange = (DynamicObject)personChangeType.createInstance();
        personChange.set("id", id);
        personChange.set("number", CodeRuleHelper.getNumber(personChange, null));
        personChange.set("status", "1");
        personChange.set("salaryfile_id", param.get("salaryFileId"));
        personChange.set("changereason_id", param.get("changeReasonId"));
        personChange.set("changedate", param.get("changeDate"));
        // getOrDefault uses the row's own "source" whenever the key exists, even with a null
        // value, and falls back to the caller's source only when the key is absent.
        personChange.set("source", param.getOrDefault("source", source));
        personChange.set("action_id", param.get("actionId"));
        personChange.set("taskcenter_id", param.get("taskCenterId"));
        // creator_id is set only when the param gives one.
        if (!SWCObjectUtils.isEmpty(param.get("creatorId"))) {
            personChange.set("creator_id", param.get("creatorId"));
        }
        return personChange;
    }

    /**
     * Builds an unsaved change-log row with status "0", the given message and the current time as
     * the operation date.
     */
    private DynamicObject initPersonChangeLog(String source, String errorMsg, Map<String, Object> param) {
        DynamicObject personChangeLog = (DynamicObject)personChangeLogType.createInstance();
        personChangeLog.set("bizdataid", param.get("bizDataId"));
        personChangeLog.set("bizdatacode", param.get("bizDataCode"));
        personChangeLog.set("cycle", param.get("cycle"));
        personChangeLog.set("salaryfile_id", param.get("salaryFileId"));
        personChangeLog.set("salaryadjustrsn_id", param.get("salaryAdjustRsnId"));
        personChangeLog.set("action_id", param.get("actionId"));
        personChangeLog.set("changedate", param.get("changeDate"));
        personChangeLog.set("status", "0");
        personChangeLog.set("errormsg", errorMsg);
        personChangeLog.set("operatedate", new Date());
        personChangeLog.set("source", source);

        return personChangeLog;
    }

    /**
     * Adds one unsaved link per param, tying that param's bizDataId and cycle to the given record;
     * the caller saves the list in one batch.
     */
    private void handlerPersonChgBizData(Long personChangeId, List<Map<String, Object>> params,
        List<DynamicObject> personChgBizDataList) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        EntityMetadataCache.getDataEntityType("hsas_personchgbizdata");

        for (Map<String, Object> param : params) {
            DynamicObject dy = (DynamicObject)personChgBizDataType.createInstance();
            dy.set("personchange", personChangeId);
            dy.set("bizdataid", param.get("bizDataId"));
            dy.set("cycle", param.get("cycle"));

            personChgBizDataList.add(dy);
        }
    }

    /**
     * Overwrites both keys on every map; a null msg clears any earlier message.
     */
    private void markOperationResult(List<Map<String, Object>> params, Boolean result, String msg) {
        for (Map<String, Object> param : params) {
            param.put("success", result);
            param.put("message", msg);
        }
    }

    /**
     * Calls the rule engine once per distinct salaryAdjustRsnId-actionId-orgNumber key, using the
     * first row of each group; for example, ten rows sharing those three values make one call.
     * Results and errors accumulate in the returned map.
     */
    private Map<String, Object> getChangeReason(List<Map<String, Object>> params,
        Map<Long, String> sfMap) {
        Map<String, List<Map<String, Object>>> gMap =
            params.stream()
                .collect(
                    Collectors.groupingBy(item -> getKey(item.get("salaryAdjustRsnId"),
                        item.get("actionId"), sfMap.get(item.get("salaryFileId")))));

        Map<String, Object> resMap = new HashMap<>(gMap.size());

        for (Map.Entry<String, List<Map<String, Object>>> entry : gMap.entrySet()) {
            Map<String, Object> map = entry.getValue().get(0);
            // sfMap is keyed by Long, so salaryFileId must be held as a Long for the org number to
            // be found; otherwise buNumber is null.
            String buNumber = MapUtils.getString(sfMap, map.get("salaryFileId"));
            Long salaryAdjustRsnId = MapUtils.getLong(map, "salaryAdjustRsnId");
            Long actionId = MapUtils.getLong(map, "actionId");
            callRuleEngine(buNumber, salaryAdjustRsnId, actionId, entry.getKey(), resMap);
        }
        return resMap;
    }

    /**
     * 调用规则引擎方法
     * @param buNumber 业务单元编码
     * @param salaryAdjustRsnId 定调薪类型id
     * @param actionId 业务操作id
     * @param key 结果key
     * @param result 规则结果
     */
    public void callRuleEngine(String buNumber, Long salaryAdjustRsnId, Long actionId,
        String key, Map<String, Object> result) {

        // The request holds fixed identifiers, the business-unit number, and inputParams with the
        // loaded salary adjust reason and action objects; either object is null when its id is
        // null or 0.
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("cloudId", "/U+QDTL900//");
        requestMap.put("bizApp", "hsas");
        requestMap.put("sceneNumber", "SCENE202303151725");
        requestMap.put("buNumber", buNumber);
        Map<String, Object> inputParam = new HashMap<>(16);
        inputParam.put("hsbs_salaryadjustrsn",
            getDynamicInfo("hsbs_salaryadjustrsn", salaryAdjustRsnId, "id"));
        inputParam.put("hbss_action", getDynamicInfo("hbss_action", actionId, "id"));
        requestMap.put("inputParams", inputParam);
        log.info("RequestContext : {}", RequestContext.get());

        // 调用规则引擎服务并返回结果
        Map<String, Object> resultMap = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("brm",
            "IBRMRuleService", "callRuleEngineForOriginal", new Object[] {
                requestMap});
        log.info("PersonChangeServiceHelper.callRuleEngine resultMap: {}", resultMap);
        // The response is parsed into result under key, or under key plus "-errorMsg" on failure.
        convertRuleResponse(resultMap, key, result);
    }

    /**
     * A responseCode other than "200", including a missing one read as "null", stores errorMsg
     * under key-errorMsg and no id. On success, the value of the first match result of the first
     * rule that has any, across policies in order, is stored under key; if none is found nothing
     * is stored, and the caller treats the row as unmatched.
     */
    private void convertRuleResponse(Map<String, Object> resultMap, String key,
        Map<String, Object> result) {
        String responseCode = String.valueOf(resultMap.get("responseCode"));
        if (!String.valueOf(SUCCESS_CODE).equals(responseCode)) {
            String errorMsg = MapUtils.getString(resultMap, "errorMsg");
            result.put(getKey(key, ERROR_MSG), errorMsg);
            return;
        }

        List<Map<String, Object>> policys = (List<Map<String, Object>>)resultMap.get("policyResults");

        if (CollectionUtils.isEmpty(policys)) {
            return;
        }

        for (Map<String, Object> policy : policys) {
            List<Map<String, Object>> matchRules = (List<Map<String, Object>>)policy.get("ruleResults");
            if (CollectionUtils.isEmpty(matchRules)) {
                continue;
            }

            for (Map<String, Object> matchRule : matchRules) {
                List<Map<String, Object>> matchResults = (List<Map<String, Object>>)matchRule.get("matchResults");

                if (CollectionUtils.isEmpty(matchResults)) {
                    continue;
                }

                // Only the first match result is used; later rules and policies are not read.
                result.put(key, MapUtils.getLong(matchResults.get(0), "value"));
                return;

            }
        }
    }

    /**
     * A null or 0 id returns null without a query; otherwise one object is loaded whose
     * filterField equals the id.
     */
    private DynamicObject getDynamicInfo(String entityName, Long filterId, String filterField) {
        if (null == filterId || 0 == filterId) {
            return null;
        }
        log.info(MessageFormat.format("ERManFileListGetDynamicInfo==={0}", filterId));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter(filterField, "=", filterId);
        QFilter[] qFilters = new QFilter[] {
            qFilter};
        return serviceHelper.loadDynamicObject(qFilters);
    }

    /**
     * Returns today at 00:00:00.000 in the JVM's default time zone, so default change dates form
     * the same day key in createPersonChange.
     */
    private Date getCurrentDate() {
        java.util.Date now = new java.util.Date();
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTime(now);
        //时
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        //分
        dayStart.set(Calendar.MINUTE, 0);
        //秒
        dayStart.set(Calendar.SECOND, 0);
        //毫秒
        dayStart.set(Calendar.MILLISECOND, 0);
        return dayStart.getTime();
    }

    /**
     * Returns null when the user may see every org, so callers apply no filter. When the org list
     * is null it returns the condition "1" != 1 rather than null; otherwise it returns fieldKey in
     * the permitted org ids.
     */
    public static QFilter getFilterHasPermOrg(String fieldKey) {

        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
            "hsas_salaryfile", "47150e89000000ac");

        if (permOrgResult.hasAllOrgPerm()) {
            return null;
        }

        List<Long> orgIds = permOrgResult.getHasPermOrgs();

        if (null == orgIds) {
            return new QFilter("1", "!=", 1);
        }

        return new QFilter(fieldKey, "in", orgIds);
    }

    /**
     * Links recalled business-data rows to the records createPersonChange produced, using the same
     * salaryFileId-changeReasonId-day key, and creates links only for bizDataIds not yet linked to
     * that record. With needLog, rows whose key has no record or whose link save failed go to the
     * change log with the generic save-failed message.
     */
    public void afterGenPersonChange(List<Map<String, Object>> params, Boolean needLog) {
        String errorMsg =
            ResManager.loadKDString("人员变动记录保存失败", "PersonChangeServiceHelper_0",
                "swc-hsas-business");
        DynamicObject[] dbPersonChangeArr = getPersonChanges(params);

        Map<String, Object> errorMap = new HashMap<>(16);
        Map<Long, String> sfMap = new HashMap<>(16);

        // With no record found and needLog true, every param is logged at once; with needLog
        // false, the method returns below because the id set is empty.
        if (SWCArrayUtils.isEmpty(dbPersonChangeArr) && needLog) {
            genPersonChangeLog(PersonChangeSourceEnum.BIZDATA.getCode(), errorMsg, params, errorMap, sfMap);
            return;
        }

        Set<Long> personChangeIds =
            Arrays.stream(dbPersonChangeArr).filter(dy -> !SWCObjectUtils.isEmpty(dy)).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(personChangeIds)) {
            return;
        }
        Map<String, Long> dbMap =
            Arrays.stream(dbPersonChangeArr)
                .collect(Collectors.toMap(
                    dy -> getKey(dy.getLong("salaryfile.id"), dy.getLong("changereason.id"),
                        SWCDateTimeUtils.format(dy.getDate("changedate"), "yyyy-MM-dd")),
                    dy -> dy.getLong("id"), (k1, k2) -> k1));

        Map<String, List<Map<String, Object>>> pMap = params.stream().collect(
            Collectors.groupingBy(item -> getKey(MapUtils.getLong(item, "salaryFileId"),
                MapUtils.getLong(item, "changeReasonId"),
                SWCDateTimeUtils.format((Date)MapUtils.getObject(item, "changeDate"), "yyyy-MM-dd"))));

        Set<Long> allBizDataIds =
            params.stream().map(param -> MapUtils.getLong(param, "bizDataId"))
                .collect(Collectors.toSet());

        // 查询人员变动记录与业务数据的关联记录
        DynamicObject[] personChgBizDataArr = getPersonChgBizDatas(personChangeIds, allBizDataIds);
        // relateMap maps each record id to the business data ids already linked to it, limited to
        // the ids in this call.
        Map<Long, Set<Long>> relateMap = Arrays.stream(personChgBizDataArr).collect(Collectors.groupingBy(
            dy -> dy.getLong("personchange.id"),
            Collectors.mapping(dy -> dy.getLong("bizdataid"), Collectors.toSet())));

        List<Map<String, Object>> waitCreateLogList = new ArrayList<>(params.size());
        List<Map<String, Object>> waitCreateList = new ArrayList<>(params.size());
        List<DynamicObject> personChgBizDataList = new ArrayList<>(params.size());

        for (Map.Entry<String, List<Map<String, Object>>> entry : pMap.entrySet()) {
            List<Map<String, Object>> entryValues = entry.getValue();

            Long personChangeId = dbMap.get(entry.getKey());

            // A key with no active record means that group was not created, so its rows are queued
            // for the log.
            if (null == personChangeId || 0L == personChangeId) {
                waitCreateLogList.addAll(entryValues);
                continue;
            }

            // A record with no existing link gets an empty set, so every row in its group is
            // linked.
            Set<Long> bizDataIds = relateMap.getOrDefault(personChangeId, new HashSet<>());

            // 尚未关联过的业务数据
            List<Map<String, Object>> unRelatedList =
                entryValues.stream()
                    .filter(subMap -> !bizDataIds.contains(MapUtils.getLong(subMap, "bizDataId")))
                    .collect(Collectors.toList());

            handlerPersonChgBizData(personChangeId, unRelatedList, personChgBizDataList);

            waitCreateList.addAll(unRelatedList);
        }

        // The link save has no transaction of its own; on failure only the message is logged and
        // every row waiting for a link is moved to the log list.
        try {
            if (CollectionUtils.isNotEmpty(personChgBizDataList)) {
                bizDataHelper.save(personChgBizDataList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            log.error("afterGenPersonChange() save personChgBizData fail : {}", e.getMessage());

            waitCreateLogList.addAll(waitCreateList);
        }

        // errorMap and sfMap are empty here, so every logged row carries the generic save-failed
        // message.
        if (needLog && CollectionUtils.isNotEmpty(waitCreateLogList)) {

            genPersonChangeLog(PersonChangeSourceEnum.BIZDATA.getCode(), errorMsg, waitCreateLogList,
                errorMap, sfMap);
        }
    }

    /**
     * Strings are parsed in place. A value that cannot be parsed is logged, marked failed and
     * removed from the list.
     */
    private void convertDate(List<Map<String, Object>> params) {
        Iterator<Map<String, Object>> iterator = params.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            Object changeDate = param.get("changeDate");
            // Values that are already a Date are left as they are; any other value, including a
            // String, is parsed through String.valueOf.
            if (changeDate instanceof Date) {
                continue;
            }
            try {
                Date newChangeDate = SWCDateTimeUtils.parseDate(String.valueOf(changeDate));
                param.put("changeDate", newChangeDate);
            } catch (ParseException e) {
                log.error("ChangeDate Format Error!");
                param.put("success", Boolean.FALSE);
                param.put("message", e.getMessage());
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException; the caller's later steps see only parsed rows.
                iterator.remove();
            }
        }
    }

    /**
     * Copies the record id and number into every row of a group, so callers read the created or
     * reused record from their own maps.
     */
    private void writeBackProcessing(List<Map<String, Object>> params,
        DynamicObject personChange) {
        for (Map<String, Object> param : params) {
            param.put("personChange", personChange.getLong("id"));
            param.put("number", personChange.getString("number"));
        }
    }

    /**
     * Routes the checkExtFields call through a plugin proxy built for that extension point, with a
     * new PersonChangeGenerateExtService as the base implementation; any change it makes lands in
     * args.
     */
    private void invokeCheckExtFields(PersonChangeSaveArgs args) {
        IPersonChangeGenerateExtService extService = new PersonChangeGenerateExtService();
        HRPluginProxy<IPersonChangeGenerateExtService> hrPluginProxy =
            HRPlugInProxyFactory.create(extService, IPersonChangeGenerateExtService.class,
                "kd.sdk.swc.hsas.business.extpoint.personchange.IPersonChangeGenerateExtService#checkExtFields", null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.checkExtFields(args);
            return null;
        });
    }

    /**
     * Same routing for savePersonChange, using the savePersonChange extension point; args carries
     * the maps after creation.
     */
    private void invokeSavePersonChange(PersonChangeSaveArgs args) {
        IPersonChangeGenerateExtService extService = new PersonChangeGenerateExtService();
        HRPluginProxy<IPersonChangeGenerateExtService> hrPluginProxy =
            HRPlugInProxyFactory.create(extService, IPersonChangeGenerateExtService.class,
                "kd.sdk.swc.hsas.business.extpoint.personchange.IPersonChangeGenerateExtService#savePersonChange", null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.savePersonChange(args);
            return null;
        });
    }

}
