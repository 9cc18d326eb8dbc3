/*
 * Copies person and employee data from hrpi_ source entities into matching hsas_ target entities,
 * chunk by chunk, and records failures and counts under a batch number. syncData cuts the
 * employee-to-person id maps into chunks of SAVE_DATA_SIZE and can stop early on a stop marker.
 * loopSyncData walks formIdMap in order, and each entity pair gets its own new transaction, in
 * which shared fields are upserted by id. Failures become log rows gathered per chunk, and
 * saveMonitorDy adds each chunk's counts to the batch row under a static lock before those rows
 * are saved. Static helpers turn a parameter map into employee filters and count or list current
 * employees.
 */
package kd.swc.hsas.business.personhr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Callers share the instance from getInstance. Its only instance state is the logger, so one
 * object serves every caller, and the batch counters are guarded by the static monitorLock.
 */
public class SyncPersonHelper {

    private final Log logger = LogFactory.getLog(SyncPersonHelper.class);
    private static final SyncPersonHelper service = new SyncPersonHelper();

    public static SyncPersonHelper getInstance() {
        return SyncPersonHelper.service;
    }

    /**
     * Static lock shared by every caller so that the read-add-write of a batch's counters in
     * saveMonitorDy runs on one thread at a time. Without it, two chunks finishing together could
     * read the same stored counts, and one addition would be lost.
     */
    private final static Object monitorLock = new Object();

    /**
     * Chunk size for syncData: 2500 maps, for example, become chunks of 1000, 1000 and 500, each
     * synced, counted and logged on its own.
     */
    public final int SAVE_DATA_SIZE = 1000;

    /**
     * 实体映射
     * key: 需要同步的数据源表单
     * value: 要写入的目标表单
     */
    private static Map<String, String> formIdMap = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps this insertion order, and loopSyncData syncs the entities in it.
        // hrpi_person comes first, so hsas_personhr names are saved and committed before
        // doAfterCopy looks them up for hsas_employee later in the same chunk.
        formIdMap.put("hrpi_person", "hsas_personhr");
        formIdMap.put("hrpi_employee", "hsas_employee");
        formIdMap.put("hrpi_cmpemp", "hsas_cmpemp");
        formIdMap.put("hrpi_depemp", "hsas_depemp");
        formIdMap.put("hrpi_pernontsprop", "hsas_pernontsprop");
        formIdMap.put("hrpi_empentrel", "hsas_empentrel");
        formIdMap.put("hrpi_empjobrel", "hsas_empjobrel");
        formIdMap.put("hrpi_trialperiod", "hsas_trialperiod");
        formIdMap.put("hrpi_empposorgrel", "hsas_empposorgrelhr");
        formIdMap.put("hrpi_managingscope", "hsas_managingscope");
        formIdMap.put("hrpi_perprotitle", "hsas_perprotitlehr");
        formIdMap.put("hrpi_perserlen", "hsas_perserlen");
        formIdMap.put("hrpi_pertsprop", "hsas_pertsprop");
        formIdMap.put("hrpi_pereduexp", "hsas_pereduexp");
        formIdMap.put("hrpi_projectmember", "hsas_projectmember");

    }
    /**
     * 生成日志批次号
     *
     * @return
     */
    public static String newRuleNumber() {
        // Builds an unsaved hsas_syncpersonmonitor object only so the code rule service has an
        // object of that entity to evaluate its rule against. saveMonitorDy looks up rows of that
        // entity by batchnumber.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hsas_syncpersonmonitor");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
            dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * Records a failed entity sync for each listed employee found in hrpi_employee, adding to
     * logDyList. For any source other than hrpi_person, a row already held for the same employee
     * is extended: source and target names are appended after a space and the message after " | ".
     * A failure in hrpi_employee and then in hrpi_cmpemp therefore gives sourceentity
     * "hrpi_employee hrpi_cmpemp". An hrpi_person failure always adds a new row. Ids missing from
     * hrpi_employee get no row.
     */
    public void buildSyncLogData(String orgEntity, String destEntity,
        List<Long> employeeIds, int way, List<DynamicObject> logDyList, String msg, String monitorNumber) {
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        // empname below is read as person.name from these rows.
        DynamicObject[] empDys = empHelper.query("id,empnumber,person", new QFilter[] {
            new QFilter("id", QCP.in, employeeIds) });
        for (DynamicObject empDy : empDys) {
            boolean flag = false;
            long employee = empDy.getLong("id");
            // Linear scan of the rows built so far, in which the first row with the same employee
            // decides, so the cost grows with rows times employees.
            for (DynamicObject logDy : logDyList) {
                long existEmployee = logDy.getLong("employee");
                if (employee == existEmployee) {
                    if (!"hrpi_person".equals(orgEntity)) {
                        logDy.set("targetentity", logDy.getString("targetentity") + " " + destEntity);
                        logDy.set("sourceentity", logDy.getString("sourceentity") + " " + orgEntity);
                        String failReason = logDy.getString("syncfailurereason");
                        // The reason is only extended while it is non-empty and under 1700
                        // characters. Once it passes that length, later messages are dropped,
                        // while the source and target names keep growing.
                        if (StringUtils.isNotEmpty(failReason) && failReason.length() < 1700) {
                            logDy.set("syncfailurereason", failReason + " | " + msg);
                        }
                        flag = true;
                        break;
                    } else {
                        break;
                    }
                }
            }
            // Reached when no row matched, or when the source is hrpi_person. The new row starts
            // with status F and carries only this message.
            if (!flag) {
                SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
                DynamicObject dy = logHelper.generateEmptyDynamicObject();
                dy.set("targetentity", destEntity);
                dy.set("sourceentity", orgEntity);
                dy.set("syncfailurereason", msg);
                dy.set("employee", employee);
                dy.set("empnumber", empDy.getString("empnumber"));
                dy.set("empname", empDy.getString("person.name"));
                dy.set("sourceapplication", "hrpi");
                dy.set("syncway", way);
                dy.set("syncstatus", "F");
                dy.set("syncdate", new Date());
                dy.set("batchnumber", monitorNumber);
                // Creator and modifier get the current user id as a long here, whereas the private
                // two-argument overload writes the string user id.
                setSystemFieldValue(dy);
                logDyList.add(dy);
            }
        }
    }

    /**
     * 设置系统字段
     *
     * @param destDy
     */
    public void setSystemFieldValue(DynamicObject destDy) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * Lists.partition returns consecutive views over empList, so the list must not change size
     * while this runs. A stop marker found before a chunk ends the run; earlier chunks stay
     * committed and counted.
     */
    public void syncData(int way, List<Map<Long, Long>> empList, String monitorNumber) {
        List<List<Map<Long, Long>>> subTmpList = Lists.partition(empList, SAVE_DATA_SIZE);
        for(List<Map<Long, Long>> currentList : subTmpList){
            // 存在停止标记时结束任务
            if(ifBreak()) {
                break;
            }
            loopSyncData(way, currentList, monitorNumber, "1");
        }
    }

    /**
     * 判断是否需要强制结束任务
     * @return
     */
    private boolean ifBreak() {
        // The stop marker is any hsas_employee row whose mid equals 9. It is checked only between
        // chunks, so a chunk already running always goes through every entity pair.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter qFilter = new QFilter("mid", QCP.equals, 9);
        DynamicObject stopDy = helper.queryOne("id", new QFilter[] {qFilter});
        if (stopDy != null) {
            return true;
        }
        return false;
    }

    /**
     * Syncs one chunk across every pair in formIdMap and returns its counts. All exceptions are
     * logged and swallowed, so callers see only the returned map, which stays empty when the
     * failure came before the counts were put.
     */
    public Map<String, Object> loopSyncData(int way, List<Map<Long, Long>> currentList, String monitorNumber, String syncStatus) {
        // 保存任务记录
        Map<String, Object> countMap = new HashMap<>(2);
        try {
            List<DynamicObject> logDyList = new ArrayList<>();
            // currentList.get(0) is read for logging, so an empty chunk throws here and ends in
            // the catch, returning an empty map.
            logger.info("SyncPersonDataList.syncAllPersons...execing...subList..loopSyncData..begin...{}...{}", monitorNumber, currentList.get(0).toString());
            // The same logDyList collects failures from every entity, and non-person failures
            // merge into an existing row for the employee, so an employee failing in several
            // entities adds one row.
            formIdMap.forEach((key , value) -> {
                // 遍历所有需要同步的实体，进行同步
                syncPersonInfo(key, value, currentList, way, logDyList, monitorNumber);
            });
            logger.info("SyncPersonDataList.syncAllPersons...execing...subList..loopSyncData..end...{}...{}", monitorNumber, currentList.get(0).toString());
            //保存信息（更新sucess、fail数据）
            countMap.put("failcount", logDyList.size());
            // Example: a chunk of 1000 maps with failures for 3 employees gives failcount 3 and
            // succcount 997. Counting is per map, so a map holding several keys still counts as
            // one.
            countMap.put("succcount", currentList.size() - logDyList.size());
            // totalCount 0 leaves the stored total unchanged. Counters are added before the log
            // rows are saved, so if saveMonitorDy throws, the catch skips the save below and this
            // chunk's log rows are not stored.
            saveMonitorDy(0, countMap, monitorNumber, syncStatus);
            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
            // 保存错误到日志表
            logHelper.save(logDyList.toArray(new DynamicObject[logDyList.size()]));
        } catch (Exception e) {
            logger.error("loopSyncData error.logHelper.save.. ", e);
        }
        return countMap;
    }
    /**
     * Copies one source entity into its target for a chunk inside a fresh transaction, so a
     * failure rolls back only this entity and the loop goes on with the next pair. Map keys are
     * employee ids and values are person ids. On failure, every employee of the chunk gets a log
     * entry, whichever rows caused it.
     */
    public void syncPersonInfo(String orgEntity, String destEntity,
        List<Map<Long, Long>> employeeDys, int way, List<DynamicObject> logDyList, String monitorNumber) {
        List<Long> idList = new ArrayList<>(10);
        List<Long> personList = new ArrayList<>(10);
        TXHandle txHandle = TX.requiresNew();
        try {
            // employeeDys.get(0) is read before the emptiness check, so an empty list reaches the
            // catch with no ids and buildSyncLogData adds no row.
            logger.info("syncAllPersons..syncPersonInfo..begin.orgEntity:{}, destEntity:{}, id=:{}", new Object[] {orgEntity, destEntity, employeeDys.get(0).toString()});
            if (CollectionUtils.isEmpty(employeeDys)) {
                return;
            }
            for (Map<Long, Long> idMap : employeeDys) {
                idList.addAll(idMap.keySet());
                personList.addAll(idMap.values());
            }
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            QFilter qFilter;
            // Person-level entities are filtered by person ids, hrpi_person through its own boid
            // and five others through person.boid. hrpi_employee uses its own boid, and every
            // other entity uses employee.boid, which is also where a new pair not listed here
            // lands.
            switch (orgEntity) {
                // 基本信息按人查
                case "hrpi_person":
                    qFilter = new QFilter("boid", QCP.in, personList);
                    break;
                case "hrpi_employee":
                    qFilter = new QFilter("boid", QCP.in, idList);
                    break;
                case "hrpi_pernontsprop":
                case "hrpi_perprotitle":
                case "hrpi_pertsprop":
                case "hrpi_pereduexp":
                case "hrpi_managingscope":
                    qFilter = new QFilter("person.boid", QCP.in, personList);
                    break;
                default:
                    qFilter = new QFilter("employee.boid", QCP.in, idList);
                    break;
            }
            // 获取需要同步字段
            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);
            // List.toString gives "[id, name]", so stripping the brackets leaves the
            // comma-separated field string "id, name" that the query expects.
            String fields = commFieldList.toString().replace("[", "").replace("]", "");
            DynamicObjectCollection orgDys = orgHelper.queryOriginalCollection(fields,
                new QFilter[] { qFilter });
            logger.info("syncAllPersons..syncPersonInfo..execing.orgEntity:{}, destEntity:{}, id=:{}", new Object[] {orgEntity, destEntity, employeeDys.get(0).toString()});

            syncPersonOneEntity(orgEntity, destEntity, commFieldList, orgDys);
            logger.info("syncAllPersons..syncPersonInfo..end.orgEntity:{}, destEntity:{}, id=:{}", new Object[] {orgEntity, destEntity, employeeDys.get(0).toString()});
            // The target save and both hooks run before this commit, so their work is committed or
            // rolled back together with this entity.
            txHandle.commit();
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("syncPersonInfo error. ", e);
            String msg = "";
            // Messages over 200 characters are cut to their first 190, and a null message is
            // concatenated as the text "null". A 250-character message, for example, keeps 190
            // characters inside "destEntity:hsas_cmpemp(...)".
            if (e.getMessage() != null && e.getMessage().length() > 200) {
                msg = e.getMessage().substring(0, 190);
            } else {
                msg = e.getMessage();
            }
            msg = "destEntity:" + destEntity + "(" + msg + ")";

            // 记录同步失败日志
            buildSyncLogData(orgEntity, destEntity, idList, way, logDyList, msg, monitorNumber);
        } finally {
            // close runs on every path, including the early return for an empty list.
            txHandle.close();
        }
    }
    /**
     * Creates or updates the batch row found by batchnumber in a new transaction under
     * monitorLock, and rethrows any failure as KDBizException. totalCount -1 resets the total to
     * 0, 0 leaves it as stored, and any other value replaces it. countMap, when given, is added to
     * the stored counters.
     */
    public void saveMonitorDy(int totalCount, Map<String, Object> countMap, String monitorNumber, String syncstatus) {
        synchronized (monitorLock) {
            TXHandle txHandle = TX.requiresNew();
            try {
                SWCDataServiceHelper monitorHelper = new SWCDataServiceHelper("hsas_syncpersonmonitor");
                DynamicObject monitorDy = monitorHelper.queryOne("id,totalcount,successcount,failcount,syncstatus,modifytime", new QFilter[] {
                    new QFilter("batchnumber", QCP.equals, monitorNumber) });
                // A missing row is created with zero counters, so the additions below start from
                // 0.
                if (SWCObjectUtils.isEmpty(monitorDy)) {
                    monitorDy = monitorHelper.generateEmptyDynamicObject();
                    monitorDy.set("batchnumber", monitorNumber);
                    monitorDy.set("successcount", 0);
                    monitorDy.set("failcount", 0);
                    setSystemFieldValue(null, monitorDy);
                }
                monitorDy.set("syncstatus", syncstatus);
                monitorDy.set("modifytime", new Date());
                if (totalCount == -1) {
                    monitorDy.set("totalcount", 0);
                } else if (totalCount != 0) {
                    monitorDy.set("totalcount", totalCount);
                }
                if (countMap != null) {
                    // Values pass through String.valueOf and Long.parseLong, so Integer or Long
                    // both work. A missing key becomes "null" and fails to parse, and the whole
                    // update is rolled back and rethrown. Example: stored success 500 plus
                    // succcount 997 saves 1497.
                    monitorDy.set("successcount", monitorDy.getLong("successcount") + Long.parseLong(String.valueOf(countMap.get("succcount"))));
                    monitorDy.set("failcount", monitorDy.getLong("failcount") + Long.parseLong(String.valueOf(countMap.get("failcount"))));
                }
                monitorHelper.saveOne(monitorDy);
                txHandle.commit();
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("saveMonitorDy error. ", e);
                // A monitor failure is rethrown after rollback.
                throw new KDBizException(e.getMessage());
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * 初始化系统字段
     *
     * @param orgDy
     * @param destDy
     */
    private void setSystemFieldValue(DynamicObject orgDy, DynamicObject destDy) {
        // Writes the string user id from the request context and is called only for new batch rows
        // in saveMonitorDy.
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        destDy.set("creator", userId);
        destDy.set("modifier", userId);
        destDy.set("createtime", now);
        destDy.set("modifytime", now);
    }

    /**
     * 获取需要同步的字段
     * @param orgEntity
     * @param destEntity
     * @return
     */
    @NotNull
    private List<String> getCommFieldList(String orgEntity, String destEntity) {
        // 两个实体均有的字段直接同步，同ID不同字段的不同步
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType(orgEntity);
        List<String> orgFieldList = SWCHisBaseDataHelper.getEntityFieldsOnlyId(orgEntityType, orgEntity);

        MainEntityType destEntityType = EntityMetadataCache.getDataEntityType(destEntity);
        List<String> destFieldList = SWCHisBaseDataHelper.getEntityFieldsOnlyId(destEntityType, destEntity);

        // Only fields present in both entities are kept, in the source entity's order. contains on
        // a list makes this quadratic in the number of fields.
        List<String> commFieldList = orgFieldList.stream().filter(orgField -> destFieldList.contains(orgField)).collect(Collectors.toList());
        // id is added so each source row's id is read and becomes the target row's id, letting
        // later syncs find and update the same target row.
        commFieldList.add("id");
        // 移除日志特有字段
        commFieldList.remove("changedescription");
        // These two are dropped even when both entities have them. remove(Object) drops only the
        // first match and ignores names that are absent.
        commFieldList.remove("ismodify");
        return commFieldList;
    }

    /**
     * Syncs one entity pair for given business object ids outside the chunk flow. Unlike
     * syncPersonInfo, it filters every entity on the source's own boid and records no log rows.
     */
    public void syncPersonOneEntity(String orgEntity, String destEntity,
        List<Long> entityBoIds) {
        TXHandle txHandle = TX.requiresNew();
        try {
            // 获取需要同步的字段
            List<String> commFieldList = getCommFieldList(orgEntity, destEntity);
            SWCDataServiceHelper orgHelper = new SWCDataServiceHelper(orgEntity);
            String fields = commFieldList.toString().replace("[", "").replace("]", "");
            QFilter qFilter = new QFilter("boid", QCP.in, entityBoIds);
            DynamicObjectCollection entityDys = orgHelper.queryOriginalCollection(fields,
                new QFilter[] { qFilter });
            syncPersonOneEntity(orgEntity, destEntity, commFieldList, entityDys);
            txHandle.commit();
        } catch (Exception ex) {
            txHandle.markRollback();
            // Errors here are rolled back, logged and rethrown to the caller.
            logger.error("syncPersonOneEntity error. ", ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            txHandle.close();
        }
    }

    /**
     * 同步一个实体的数据
     * @param orgEntity
     * @param destEntity
     * @param commFieldList
     * @param entityDys
     */
    private void syncPersonOneEntity(String orgEntity, String destEntity,
        List<String> commFieldList,
        DynamicObjectCollection entityDys) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // Target rows share ids with their source rows, so existing targets are found by the
        // source ids and updated, while missing ones are created.
        Set<Object> dataIds = entityDys.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", QCP.in, dataIds);
        DynamicObject[] dbDyList = desthelper.query(SWCHisBaseDataHelper.getSelectProperties(destEntity), new QFilter[] {
            filter });
        // If two rows share an id, the first is kept instead of making toMap throw.
        Map<Long, DynamicObject> dbDyMap = Arrays.stream(dbDyList).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        List<DynamicObject> destDyList = new ArrayList<>();
        entityDys.stream().forEach(orgDy -> {
            Long id = orgDy.getLong("id");
            DynamicObject newDy = dbDyMap.get(id);
            if (newDy == null) {
                // New rows are built from the entity type of a loaded row when one exists, and
                // otherwise as an empty object from the helper. Either way the id is set to the
                // source id.
                if (dbDyList != null && dbDyList.length >= 1) {
                    newDy = (DynamicObject) dbDyList[0].getDataEntityType().createInstance();
                } else {
                    newDy = desthelper.generateEmptyDynamicObject();
                }
                newDy.set("id", id);
            }
            // 同步字段
            SWCBaseUtils.copyFieldId(newDy, orgDy, commFieldList.toArray(new String[commFieldList.size()]));
            destDyList.add(newDy);
        });

        //数据同步完之后，若需要带出数据或者更改其他字段，在这里搞
        doAfterCopy(destEntity, destDyList);
        logger.info("syncAllPersons..syncPersonOneEntity...save begin orgEntity:{}, destEntity:{}, entityDys.size:{}", new Object[] {orgEntity, destEntity, entityDys.size()});
        DynamicObject[] destDys = destDyList.toArray(new DynamicObject[destDyList.size()]);
        desthelper.save(destDys);
        logger.info("syncAllPersons..syncPersonOneEntity...save begining orgEntity:{}, destEntity:{}, entityDys.size:{} saveend", new Object[] {orgEntity, destEntity, entityDys.size()});
        // 保存后处理
        doAfterSave(destEntity, destDyList);
        logger.info("syncAllPersons..syncPersonOneEntity...save end orgEntity:{}, destEntity:{}, entityDys.size:{}", new Object[] {orgEntity, destEntity, entityDys.size()});
    }

    /**
     * 同步后需要带出的逻辑写在这里
     * @param destEntity
     * @param destDyList
     */
    private void doAfterCopy(String destEntity, List<DynamicObject> destDyList) {
        if (CollectionUtils.isEmpty(destDyList)) {
            return;
        }
        // Names come from hsas_personhr, which formIdMap syncs earlier in the same chunk. A person
        // with no row there leaves showname null.
        if ("hsas_employee".equals(destEntity)) {
            // 根据person查询hsas_personhr的name
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "person", "hsas_personhr");
            for (DynamicObject newDy : destDyList) {
                // 赋值showname
                newDy.set("showname", nameMap.get(newDy.get("person")));
                // 数据来源
                newDy.set("datasource", "C");
            }
        } else if ("hsas_empposorgrelhr".equals(destEntity)) {
            // 根据position查询hbpm_positionhr的名称
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "position", "hbpm_positionhr");
            // 根据stdposition查询hbpm_stposition的名称
            Map<Long, String> nameMapStd = queryBaseDataNameMap(destDyList, "stdposition", "hbpm_stposition");
            for (DynamicObject newDy : destDyList) {
                // 赋值showname，优先取岗位名称，为空使用标准岗位
                String positionName = nameMap.get(newDy.get("position"));
                String stdpositionName = nameMapStd.get(newDy.get("stdposition"));
                // Example: an empty position name with a standard position name present gives the
                // standard name, and both empty gives null.
                String name = StringUtils.isNotEmpty(positionName) ? positionName : (StringUtils.isNotEmpty(stdpositionName)) ? stdpositionName : null;
                newDy.set("showname", name);
            }
        } else if ("hsas_depemp".equals(destEntity)) {
            // 根据dutyworkroles查询hbpm_dutyworkroles的名称
            Map<Long, String> nameMap = queryBaseDataNameMap(destDyList, "dutyworkroles", "hbpm_dutyworkroles");
            for (DynamicObject newDy : destDyList) {
                // 赋值showname
                newDy.set("showname", nameMap.get(newDy.get("dutyworkroles")));
            }
        }
    }

    /**
     * Loads id and name from the given entity for the ids held in propName of each row, and maps
     * id to name. Ids missing from that entity are simply absent, so lookups on them return null,
     * and a null name makes Collectors.toMap throw.
     */
    @NotNull
    private Map<Long, String> queryBaseDataNameMap(List<DynamicObject> destDyList, String propName, String entity) {
        List<Long> personIds = destDyList.stream().map(dy -> dy.getLong(propName)).collect(Collectors.toList());
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(entity);
        QFilter qFilter = new QFilter("id", QCP.in, personIds);
        DynamicObjectCollection personDys = personHelper.queryOriginalCollection("id, name", new QFilter[]{qFilter});
        return personDys.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
    }

    /**
     * 保存后处理
     * @param destEntity
     * @param destDyList
     */
    private void doAfterSave(String destEntity, List<DynamicObject> destDyList) {
        // Person rows refresh salary file names using the ids just saved.
        if ("hsas_personhr".equals(destEntity)) {
            Set<Long> personIds = destDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            SalaryFileHelper.refreshFileName(personIds);
        }
        // 兼任信息保存后，刷新当前版本兼任信息及相关任职经历的剩余时间标记
        if ("hsas_depemp".equals(destEntity)) {
            // Only current-version depemp ids get their time-remained flag refreshed, while every
            // employee touched by the save is refreshed.
            Set<Long> depEmpIds = destDyList.stream().filter(item -> item.getBoolean("iscurrentversion")).map(single -> single.getLong("id")).collect(Collectors.toSet());
            Set<Long> employeeIds = destDyList.stream().map(single -> single.getLong("employee")).collect(Collectors.toSet());
            SalaryFileEmpPosOrgRelHelper.updateDepEmpTimeRemainedFlag(depEmpIds);
            SalaryFileEmpPosOrgRelHelper.updateEmployeeRemainedFlag(employeeIds);
        }
    }


    /**
     * 返回值解析
     *
     * @param returnDataMap
     * @return
     */
    public static List<QFilter> getReturnDataQFilters(Map<String, Object> returnDataMap) {
        // Turns optional criteria into a list of filters of the kind queryTotalRows and
        // queryEmpIds take. A null map gives an empty list, and each missing or empty criterion
        // adds nothing. A value that is not a List or a Date fails with ClassCastException when
        // read.
        List<QFilter> qfilters = new ArrayList<>(10);
        if (returnDataMap == null) {
            return qfilters;
        }
        // 员工ID
        List<Long> empIdList = (List<Long>) returnDataMap.get("empIdList");
        if (kd.bos.util.CollectionUtils.isNotEmpty(empIdList)) {
            QFilter qfilter = new QFilter("id", QCP.in, empIdList);
            qfilters.add(qfilter);
        }
        // 工号或姓名
        List<String> empNumberOrNameList = (List<String>) returnDataMap.get("empNumberOrNameList");
        if (kd.bos.util.CollectionUtils.isNotEmpty(empNumberOrNameList)) {
            QFilter numberQfilter = new QFilter("empnumber", QCP.in, empNumberOrNameList);
            // One filter matches employee number or person name against the same list, so each
            // value may hit either field.
            numberQfilter.or("person.name", QCP.in, empNumberOrNameList);
            qfilters.add(numberQfilter);
        }
        // 企业
        List<Long> enterprise = (List<Long>) returnDataMap.get("enterprise");
        if (kd.bos.util.CollectionUtils.isNotEmpty(enterprise)) {
            QFilter qfilter = new QFilter("enterprise", QCP.in, enterprise);
            qfilters.add(qfilter);
        }
        // 获取数据权限
        String permEntity = "hsas_employee";
        String permItemId = "47150e89000000ac";
        long userId = RequestContext.get().getCurrUserId();
        // The user's data rule on enterprise is resolved to concrete hbss_enterprise ids, and the
        // filter is added only when at least one enterprise matches.
        QFilter entFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, "/UHMBBGZQ65X", permEntity, "enterprise", permItemId);
        if (entFilter != null) {
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hbss_enterprise");
            DynamicObject[] dynamicObject = empHelper.query("id", new QFilter[] { entFilter });
            List<Long> ids = Arrays.asList(dynamicObject).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(ids)) {
                QFilter qfilter = new QFilter("enterprise", QCP.in, ids);
                qfilters.add(qfilter);
            }
        }
        // 劳动关系类型
        List<Long> laborreltype = (List<Long>) returnDataMap.get("laborreltype");
        if (kd.bos.util.CollectionUtils.isNotEmpty(laborreltype)) {
            QFilter qfilter = new QFilter("laborreltype", QCP.in, laborreltype);
            qfilters.add(qfilter);
        }
        // 获取数据权限
        QFilter typeFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, "/UHMBBGZQ65X", permEntity, "laborreltype", permItemId);
        if (typeFilter != null) {
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hbss_laborreltype");
            DynamicObject[] dynamicObject = empHelper.query("id", new QFilter[] { typeFilter });
            List<Long> ids = Arrays.asList(dynamicObject).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            if (kd.bos.util.CollectionUtils.isNotEmpty(ids)) {
                QFilter qfilter = new QFilter("laborreltype", QCP.in, ids);
                qfilters.add(qfilter);
            }
        }
        // 起始日期
        Date startdate = (Date) returnDataMap.get("startdate");
        if (startdate != null) {
            // The two date bounds keep records whose period overlaps the requested range: enddate
            // on or after the requested start, and startdate on or before the requested end.
            // Either bound may be given alone.
            QFilter qfilter = new QFilter("enddate", QCP.large_equals, startdate);
            qfilters.add(qfilter);
        }
        // 结束日期
        Date enddate = (Date) returnDataMap.get("enddate");
        if (enddate != null) {
            QFilter qfilter = new QFilter("startdate", QCP.less_equals, enddate);
            qfilters.add(qfilter);
        }
        return qfilters;
    }

    /***
     * 获取人员总数
     *
     * @param qfilters
     * @return
     */
    public static int queryTotalRows(List<QFilter> qfilters) {
        if (qfilters == null) {
            return 0;
        }
        // Adds the current-version filter to the caller's own list, so the list grows by one on
        // each call. A null list counts as 0.
        QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
        qfilters.add(currFilter);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        return empHelper.count(qfilters.toArray(new QFilter[0]));
    }

    public static List<Long> queryEmpIds(List<QFilter> qfilters) {
        if (qfilters == null) {
            return null;
        }
        // Also appends the current-version filter to the caller's list. A null list returns null
        // rather than an empty list.
        QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
        qfilters.add(currFilter);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_employee");
        DynamicObject[] empDys = empHelper.query(qfilters.toArray(new QFilter[0]));
        return Arrays.stream(empDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
